package progress.message.net;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * ProgressServerSocket accepts ProgressSockets on a java.net.ServerSocket;
 * subclasses say how a connection is accepted.
 */
public abstract class ProgressServerSocket {
    /**
     * The server socket that connections arrive on.
     */
    protected ServerSocket serverSocket = null;

    /**
     * Create a ProgressServerSocket listening on the given server socket.
     *
     * @param serverSocket the bound server socket.
     */
    public ProgressServerSocket(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /**
     * Wait for the next connection.
     *
     * @return the accepted socket.
     * @exception IOException if no connection can be accepted.
     */
    public abstract ProgressSocket accept() throws IOException;

    /**
     * @return the port that the server socket listens on.
     */
    public int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Close the server socket.
     */
    public void close() throws IOException {
        serverSocket.close();
    }
}
