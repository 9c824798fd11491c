package progress.message.net.https.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.https.IHttpsServerSocketFactory;
import progress.message.net.https.ProgressHttpsSocketFactory;
import progress.message.net.https.client.ProgressHttpsSocket;
import progress.message.net.ssl.ProgressSslSocketFactory;
import progress.message.zclient.Principal;

/**
 * Makes the broker's HTTPS server sockets: each accepted connection
 * reads the client's request, answers 200 and then carries the raw
 * stream both ways.
 */
public class HttpsServerSocketFactory implements IHttpsServerSocketFactory {
    // flag for debug printing
    private static boolean debug = false;

    /**
     * Create a secure broker server socket.
     */
    public ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
                                                           InetAddress bindAddr) throws IOException {
        return new ProgressServerSocket(ProgressHttpsSocketFactory.getSSLFactory().createServerSocket(port, backlog, bindAddr)) {
            public ProgressSocket accept() throws IOException {
                Socket socket = serverSocket.accept();
                try {
                    String request = ProgressSslSocketFactory.readHead(socket.getInputStream());
                    if (debug)
                        System.out.println("HTTPS_DEBUG: accepted " + request);
                    socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                    socket.getOutputStream().flush();
                } catch (IOException e) {
                    socket.close();
                    throw e;
                }
                return new ProgressHttpsSocket(socket);
            }
        };
    }

    /**
     * Create a secure broker server socket; no further configuration is used.
     */
    public ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
                                                           InetAddress bindAddr, Properties properties) throws IOException {
        return createProgressServerSocket(principal, port, backlog, bindAddr);
    }
}
