package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 *	A class to represent an HTTP request
 */
public class HttpRequest {

    public URL url;
    public OutputStream out;
    public InputStream input;
    public BufferedReader reader;
    public String statusCode, responseHeaders = null, transferEncoding = "";
    public Socket socket;
    public static final byte[] CRLF = {13, 10};

    public String contentType = "text/html";
    public String method = "POST";
    public boolean closeConnection = true, expectMoreHeaders = false;
    public String proxyHost = null, authorization;
    public int proxyPort, bytesRead = 0, contentLength;

    /**
     *	Creates a new HTTP request using a url
     *
     *	@param url
     */
    public HttpRequest(String url) throws MalformedURLException {

        this.url = new URL(url);
    }

    /**
     *	Connects the HTTP request
     */
    public void connect() throws IOException, UnknownHostException {

        socket = new Socket();

        InetSocketAddress address = null;

        if (proxyHost != null) {

            address = new InetSocketAddress(proxyHost, proxyPort);

        } else {

            // A URL with no explicit port goes to its scheme's default port.
            address = new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
        }

        if (!socket.isConnected()) {

            // The socket is always new here, so each call opens a fresh connection with no
            // timeout.
            socket.connect(address);

            input = socket.getInputStream();
            out = socket.getOutputStream();
        }
    }

    /**
     *	Writes a line to output stream followed by a CRLF
     *
     *	@param line
     */
    public final void writeLine(String line) throws IOException {

        out.write(line.getBytes());
        out.write(HttpRequest.CRLF);
    }

    /**
     *	Writes all the HTTP request headers
     */
    public final void sendRequestHeaders() throws IOException {

        String urlString = new StringBuffer().append(method).append(" ").toString();

        if (proxyHost != null) {

            // Proxies need the absolute URL in the request line; direct requests send only the
            // path and query.
            urlString = new StringBuffer().append(urlString).append(url).toString();

        } else {

            // An empty path asks for the root, "/".
            urlString = new StringBuffer().append(urlString).append(url.getPath().equals("") ? "/" : url.getPath()).toString();

            if (url.getQuery() != null) {

                urlString = new StringBuffer().append(urlString).append("?").append(url.getQuery()).toString();
            }
        }

        urlString = new StringBuffer().append(urlString).append(" HTTP/1.1").toString();

        // send url
        writeLine(urlString);

        // send host
        writeLine(new StringBuffer().append("Host: ").append(url.getHost()).toString());

        // send auth 
        if (authorization != null) {

            // authorization must already be Base64 encoded.
            writeLine(new StringBuffer().append("Authorization: Basic ").append(authorization).toString());
        }

        // send connection
        if (closeConnection) {

            writeLine("Connection: close");
        }

        // Cleared so readBody reads this request's headers instead of the previous response's.
        responseHeaders = null;
    }

    /**
     *	Finishes the request and reads the headers if the server already sent them
     */
    public final void finishRequest() throws IOException {

        // The blank line ends the header block.
        out.write(HttpRequest.CRLF);
        // A 4 minute read timeout covers slow server responses.
        socket.setSoTimeout(4 * 60 * 1000);

        // Headers are read here only if data has already arrived; otherwise readBody reads them.
        if (input.available() != 0) {

            readHeaders();
        }
    }

    /**
     *	Reads and stores the headers sent from the server
     */
    public final String readHeaders() {

        if (responseHeaders == null) {

            responseHeaders = "";

            try {

                // One reader serves the whole response, so a second pass after 100 Continue keeps
                // what it has buffered. Each char is one byte, so chunk sizes count in chars; the
                // body is decoded as UTF-8 once it is read.
                if (reader == null) {
                    reader = new BufferedReader(new InputStreamReader(input, "ISO-8859-1"));
                }
                String line = null;

                // expectMoreHeaders allows one more pass after end of stream, and that pass only
                // clears the flag.
                while ((line = reader.readLine()) != null || expectMoreHeaders) {

                    // end of stream while more headers are expected: read once more
                    if (line == null) {

                        expectMoreHeaders = false;
                        continue;
                    }

                    line = line.trim();

                    responseHeaders = new StringBuffer().append(responseHeaders).append(line).append("\n").toString();

                    if (line.startsWith("Transfer-Encoding")) {

                        String split[] = line.split(":");
                        // A header line with no ":" throws ArrayIndexOutOfBoundsException.
                        transferEncoding = split[1].trim();

                        if (!transferEncoding.endsWith("chunked")) {

                            // Any encoding other than chunked returns null and leaves
                            // responseHeaders partly filled.
                            return null;
                        }

                    } else if (line.startsWith("Content-Type")) {

                        String split[] = line.split(":");
                        contentType = split[1].trim();
                    }

                    // The status line starts with "HTTP/", and its second word becomes statusCode.
                    if (line.startsWith("HTTP/")) {

                        statusCode = line.split(" ")[1];
                    }

                    // The blank line after the headers ends them, and the body is left in reader.
                    if (line.length() == 0) {

                        break;
                    }
                }

            } catch (IOException e) {

                e.printStackTrace();

                return null;
            }
        }

        return responseHeaders;
    }

    /**
     *	Reads the body contents from the server in a string
     *
     *	@return body of server response as an object (a string, or null when reading it failed)
     */
    public final Object readBody() {

        StringBuffer body = new StringBuffer();

        if (statusCode == null) {

            statusCode = "";
        }

        // no body means received RC 204
        if (statusCode.equals("204")) {

            return "";
        }

        // A 100 Continue response is followed by the real headers, so they are read again.
        if (responseHeaders == null || statusCode.equals("100")) {

            responseHeaders = null;
            readHeaders();
        }

        // read actual document if not read in readHeaders
        char buffer[] = new char[1024];

        try {

            String line = null;

            while ((line = reader.readLine()) != null) {

                // Counts the bytes of the line without its line end.
                bytesRead += line.length();

                if (transferEncoding.equals("chunked") && !line.equals("")) {

                    int length = 0;
                    // chunk size is given in hex

                    int size = Integer.parseInt(line.trim(), 16);

                    // A zero size chunk marks the end of the body, and any trailers are not read.
                    if (size == 0) {

                        break;
                    }

                    while (size > length) {

                        int readSoFar = reader.read(buffer, 0, Math.min(buffer.length, size - length));

                        if (readSoFar == -1) {

                            break;
                        }

                        line = new String(buffer, 0, readSoFar);

                        // Each char stands for one byte, so the chars read count against the
                        // chunk size.
                        int len = line.length();

                        length = length + len;

                        body.append(line);
                    }

                } else {

                    body.append(line);

                    // A plain body keeps its line ends; in a chunked body this is the empty line
                    // after a chunk.
                    if (!transferEncoding.equals("chunked")) {

                        body.append("\n");
                    }

                    // If bytesRead never equals contentLength exactly, reading continues until end
                    // of stream.
                    if (bytesRead == contentLength && bytesRead != 0) {

                        break;
                    }
                }
            }

        } catch (IOException e) {

            // A body cut off by a timeout or a reset is no answer.
            e.printStackTrace();

            return null;
        }

        if (body.length() != 0) {

            return new String(body.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);

        } else {

            // An empty body is returned as this message text, not as "".
            return "The document contained no data";
        }
    }
}
