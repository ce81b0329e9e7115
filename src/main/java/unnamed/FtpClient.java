package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A client for the FTP control connection. Commands are written to output and each reply
 * is kept in lastMessage, its three digit code first.
 */
public final class FtpClient {

    public URL url;

    // 1 for active, 0 for passive data connections
    public int mode = 0;

    public Socket control;
    public OutputStream output;
    public BufferedReader reader;
    public String lastMessage = "";

    /**
     * Matches the six comma-separated numbers of a 227 reply: four address parts, then the port's
     * high and low byte.
     */
    private static final Pattern ADDRESS = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");

    /**
     * Opens the control connection, on port 21 when the URL names none.
     */
    public void connect() throws IOException {
        control = new Socket(url.getHost(), url.getPort() < 0 ? 21 : url.getPort());
        output = control.getOutputStream();
        // ISO-8859-1 maps every byte to one char, so any reply byte reads without a decoding
        // error.
        reader = new BufferedReader(new InputStreamReader(control.getInputStream(), "ISO-8859-1"));
    }

    /**
     * Reads the server's greeting.
     */
    public void setup() throws IOException {
        expectReply("220");
    }

    /**
     * Logs in. Once logged in, the system type tells RemoteFile which listing form to expect.
     */
    public boolean authenticate(String user, String password) throws IOException {
        command("USER " + user);

        // 331 asks for a password; a server that answers 230 to USER alone gets no PASS.
        if (lastMessage.startsWith("331")) {
            command("PASS " + password);
        }

        if (!lastMessage.startsWith("230")) {
            return false;
        }

        command("SYST");
        RemoteFile.detectWindows(lastMessage);
        return true;
    }

    public void setType(String type) throws IOException {
        command("TYPE " + type);
    }

    /**
     * Whether the last reply was a positive completion (2xx).
     */
    public boolean isReady() {
        return lastMessage.startsWith("2");
    }

    /**
     * Reads the reply to a command written to output; 1xx and 2xx are positive.
     */
    public boolean isPositive() throws IOException {
        readReply();
        return lastMessage.startsWith("1") || lastMessage.startsWith("2");
    }

    public boolean expectReply(String code) throws IOException {
        readReply();
        return lastMessage.startsWith(code);
    }

    /**
     * The size of a remote file, or -1 when the server knows none.
     */
    public long remoteSize(String name) throws IOException {
        command("SIZE " + name);

        if (lastMessage.startsWith("213")) {
            try {
                // "213 1024" gives 1024, because substring(4) skips the code and its space. A size
                // that does not parse falls through to -1.
                return Long.parseLong(lastMessage.substring(4).trim());
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    public boolean makeDirectory(String name) throws IOException {
        command("MKD " + name);
        return isReady();
    }

    public boolean changeDirectory(String name) throws IOException {
        command("CWD " + name);
        return isReady();
    }

    /**
     * Opens a data connection, or returns null when the server refuses PASV or PORT.
     */
    public DataConnection openDataConnection() throws IOException {
        if (mode == 1) {
            InetAddress local = control.getLocalAddress();
            // Port 0 lets the system pick a free port, with a backlog of 1. Binding to the control
            // connection's local address offers the server the interface it already reaches.
            ServerSocket listener = new ServerSocket(0, 1, local);
            int port = listener.getLocalPort();

            // Port 50000 is sent as "195,80": 50000 >> 8 = 195 and 50000 & 255 = 80.
            command("PORT " + local.getHostAddress().replace('.', ',') + "," + (port >> 8) + "," + (port & 255));

            if (!isReady()) {
                listener.close();
                return null;
            }
            return new DataConnection(listener);
        }

        command("PASV");
        Matcher m = ADDRESS.matcher(lastMessage);

        if (!lastMessage.startsWith("227") || !m.find()) {
            return null;
        }

        String host = m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4);
        // "...,195,80" gives 195 * 256 + 80 = 50000.
        int port = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
        return new DataConnection(new Socket(host, port));
    }

    /**
     * Lists a remote directory ("" for the current one) as RemoteFile entries; null when the
     * listing fails.
     */
    public List listDirectory(String path) throws IOException {
        // PASV or PORT has to come before the transfer command, so the data connection is set up
        // before LIST.
        DataConnection data = openDataConnection();

        if (data == null) {
            return null;
        }

        command(path.equals("") ? "LIST" : "LIST " + path);

        // Only a 1xx reply means the listing will be sent on the data connection.
        if (!lastMessage.startsWith("1")) {
            return null;
        }

        List entries = new ArrayList();
        BufferedReader lines = new BufferedReader(new InputStreamReader(data.getInputStream(), "ISO-8859-1"));
        String line;

        while ((line = lines.readLine()) != null) {
            // Lines for which create returns null are left out of the list.
            RemoteFile entry = RemoteFile.create(line);

            if (entry != null) {
                entries.add(entry);
            }
        }
        lines.close();

        // The 226 is read only after the data stream has ended, since the server sends it once the
        // listing is complete.
        return expectReply("226") ? entries : null;
    }

    private void command(String line) throws IOException {
        // Every command reads exactly one reply, so lastMessage holds this command's reply. A
        // transfer command's closing reply is read later by the caller.
        output.write((line + "\r\n").getBytes("ISO-8859-1"));
        output.flush();
        readReply();
    }

    /**
     * Reads one reply; a multi-line reply ends with the line that repeats its code and a space.
     */
    private void readReply() throws IOException {
        String line = reader.readLine();

        if (line == null) {
            throw new IOException("FTP connection closed");
        }

        // A reply such as "150-..." runs until the line starting "150 "; only that last line is
        // kept.
        if (line.length() > 3 && line.charAt(3) == '-') {
            String end = line.substring(0, 3) + " ";

            while (!line.startsWith(end)) {
                line = reader.readLine();

                if (line == null) {
                    throw new IOException("FTP connection closed");
                }
            }
        }
        lastMessage = line;
    }
}
