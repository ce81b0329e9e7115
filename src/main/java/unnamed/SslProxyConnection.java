package unnamed;

import javax.net.ssl.SSLContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/* ********************************************************
   SslProxyConnection

   Makes HTTPS connections, directly or tunnelled through
   an HTTP proxy.

   ******************************************************** */
public final class SslProxyConnection extends HttpRequest {
	
	/**
	 * Created in the constructor; a failure there is rethrown unchecked, so a constructed instance
	 * always has a context.
	 */
	public SSLContext sslContext = null;
	
    public SslProxyConnection(String upload) throws MalformedURLException {
        super(upload);
   
        try {
        	// create SSL context with the default trust managers
        	sslContext = SSLContext.getInstance("SSL");
            // Null managers and random source mean the provider defaults are used for keys, trust
            // and randomness.
            sslContext.init(null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

    /** connect using HTTP/1.1 proxy protocol
     *  if a proxy host is set
     *  else connect using HTTPS stream
     * @throws IOException
     */
    public final void connect() throws IOException, UnknownHostException {
 
    	// get connection vars
        String destHost;
        // A URL without an explicit port gives -1, which maps to the HTTPS default 443.
        int destPort = (url.getPort() < 0) ? 443 : url.getPort();

        // create the socket depending on the proxy
        if (proxyHost == null) {
            destHost = url.getHost();
            socket = sslContext.getSocketFactory().createSocket(destHost, destPort);
            ((SSLSocket) socket).startHandshake();
            input = socket.getInputStream();
            out = socket.getOutputStream();			
        } else {
        	
        	// request with HTTP proxy
        	Socket proxySocket = new Socket(proxyHost, proxyPort);
            SSLSocketFactory factory = sslContext.getSocketFactory();
            input = proxySocket.getInputStream();
            out = proxySocket.getOutputStream();
            destHost = url.getHost();
            // The proxy is asked to open a raw tunnel to the target; TLS is then layered over that
            // same socket.
            String cmdLine = "CONNECT " + destHost + ":" + destPort + " HTTP/1.1\r\n";
            out.write(cmdLine.getBytes());
            out.write("\r\n".getBytes());
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            // Only the proxy's status line is read, and its content is not checked before the
            // handshake starts.
            cmdLine = reader.readLine();
            // The true flag makes closing the TLS socket also close the underlying proxy socket.
            socket = factory.createSocket(proxySocket, destHost, destPort, true);
            ((SSLSocket) socket).startHandshake();
            // The streams are swapped to the TLS socket so later traffic is encrypted inside the
            // tunnel.
            out = socket.getOutputStream();
            input = socket.getInputStream();
        }
    }
}
