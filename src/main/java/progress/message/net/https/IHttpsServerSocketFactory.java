package progress.message.net.https;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import progress.message.net.ProgressServerSocket;
import progress.message.zclient.Principal;

/**
 * Makes the broker's HTTPS server sockets.
 */
public interface IHttpsServerSocketFactory {
    /**
     * Create a secure broker server socket.
     *
     * @param principal the owner of this server socket.
     * @param port the port, or 0 for a free port.
     * @param backlog the backlog, or 0 for the default.
     * @param bindAddr the local address to bind to.
     * @return the server socket.
     * @exception IOException if the server socket cannot be made.
     */
    ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
                                                    InetAddress bindAddr) throws IOException;

    /**
     * Create a secure broker server socket with further configuration.
     *
     * @param principal the owner of this server socket.
     * @param port the port, or 0 for a free port.
     * @param backlog the backlog, or 0 for the default.
     * @param bindAddr the local address to bind to.
     * @param properties may contain some further config info.
     * @return the server socket.
     * @exception IOException if the server socket cannot be made.
     */
    ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
                                                    InetAddress bindAddr, Properties properties) throws IOException;
}
