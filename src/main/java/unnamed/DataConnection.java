package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The data connection of one FTP transfer: a socket to the server (passive mode) or a
 * listening socket that the server connects to (active mode).
 */
public final class DataConnection {

    /**
     * The constructors set exactly one of socket and listener. In active mode socket stays null
     * until a stream is asked for.
     */
    public Socket socket;
    public ServerSocket listener;

    public DataConnection(Socket socket) {
        this.socket = socket;
    }

    public DataConnection(ServerSocket listener) {
        this.listener = listener;
    }

    public OutputStream getOutputStream() throws IOException {
        return open().getOutputStream();
    }

    public InputStream getInputStream() throws IOException {
        return open().getInputStream();
    }

    /**
     * Closes a connection that no transfer used.
     */
    public void close() throws IOException {
        // Once open() has taken a socket, the listener is already closed, so only the socket is
        // closed here.
        if (socket != null) {
            socket.close();
        } else {
            listener.close();
        }
    }

    /**
     * In active mode the server connects once the transfer command is accepted, so the
     * connection is taken only when a stream is asked for.
     */
    private Socket open() throws IOException {
        if (socket == null) {
            try {
                socket = listener.accept();
            } finally {
                // The listener is closed after one accept, whether it succeeded or failed, so at
                // most one incoming connection is taken.
                listener.close();
            }
        }
        return socket;
    }
}
