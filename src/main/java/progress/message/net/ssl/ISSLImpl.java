package progress.message.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * An SSL provider: it makes the TLS client and server sockets.
 */
public interface ISSLImpl {
    /**
     * Turn debug printing on or off.
     *
     * @param debug true to print a line for each socket made.
     */
    void setDebug(boolean debug);

    /**
     * Layer a TLS client socket over a connected socket.
     *
     * @param socket the connected socket, closed with the TLS socket.
     * @param host the server's host name.
     * @param port the server's port.
     * @return the TLS socket.
     * @exception IOException if the socket cannot be made.
     */
    Socket createSocket(Socket socket, String host, int port) throws IOException;

    /**
     * Create a TLS server socket.
     *
     * @param port the port, or 0 for a free port.
     * @param backlog the backlog, or 0 for the default.
     * @param bindAddr the local address to bind to, or null for all.
     * @return the TLS server socket.
     * @exception IOException if the server socket cannot be made.
     */
    ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException;
}
