package progress.message.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The default SSL provider: JSSE's default factories, so that keys and
 * trust come from the standard javax.net.ssl system properties.
 */
public class JsseSSLImpl implements ISSLImpl {
    private boolean debug = false;

    /**
     * Turn debug printing on or off.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Layer a TLS client socket over a connected socket.
     */
    public Socket createSocket(Socket socket, String host, int port) throws IOException {
        if (debug)
            System.out.println("SSL_DEBUG: JsseSSLImpl: TLS socket to " + host + ":" + port);
        return ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
    }

    /**
     * Create a TLS server socket.
     */
    public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
        if (debug)
            System.out.println("SSL_DEBUG: JsseSSLImpl: TLS server socket on port " + port);
        return SSLServerSocketFactory.getDefault().createServerSocket(port, backlog, bindAddr);
    }
}
