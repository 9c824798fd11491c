package progress.message.net.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.https.ProgressHttpsSocketFactory;
import progress.message.zclient.Principal;

/**
 * The SSL socket factory: its client sockets are TLS over a connection
 * to the server, or through an HTTP proxy when one is configured.
 */
public class ProgressSslSocketFactory extends ProgressSocketFactory {
    // flag for debug printing
    private static boolean debug = false;

    /**
     * Connect to host:port, or through the proxy that config names in
     * TUNNELING_PROXY_HOST and TUNNELING_PROXY_PORT, and layer TLS over it.
     *
     * @param principal the owner of the socket.
     * @param host the host to connect to.
     * @param port the port to connect to.
     * @param config a Hashtable of settings, or null.
     * @return the TLS socket.
     * @exception IOException if the socket cannot be connected, or the proxy refuses.
     */
    public ProgressSocket createProgressSocket(Principal principal, String host, int port, Object config) throws IOException {
        String proxyHost = null;
        String proxyPort = null;
        if (config instanceof Hashtable) {
            proxyHost = (String) ((Hashtable) config).get("TUNNELING_PROXY_HOST");
            proxyPort = (String) ((Hashtable) config).get("TUNNELING_PROXY_PORT");
        }
        Socket socket;
        if (proxyHost != null && proxyPort != null) {
            if (debug)
                System.out.println("SSL_DEBUG: connecting to " + host + ":" + port + " through " + proxyHost + ":" + proxyPort);
            socket = new Socket(proxyHost, Integer.parseInt(proxyPort.trim()));
            try {
                OutputStream out = socket.getOutputStream();
                out.write(("CONNECT " + host + ":" + port + " HTTP/1.0\r\n\r\n").getBytes());
                out.flush();
                readOk(socket.getInputStream());
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        } else {
            socket = new Socket(host, port);
        }
        ISSLImpl sslImpl = ProgressHttpsSocketFactory.getSSLFactory(true, config);
        return new ProgressSocket(sslImpl.createSocket(socket, host, port));
    }

    /**
     * Read an HTTP head byte by byte up to its blank line, so that no
     * byte after it is consumed.
     *
     * @param in the stream to read.
     * @return the first line of the head.
     * @exception IOException if the stream ends before the blank line.
     */
    public static String readHead(InputStream in) throws IOException {
        String first = null;
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\r')
                continue;
            if (c != '\n') {
                line.append((char) c);
            } else if (line.length() == 0) {
                return first;
            } else {
                if (first == null)
                    first = line.toString();
                line.setLength(0);
            }
        }
        throw new IOException("Connection closed before the end of the HTTP head");
    }

    /**
     * Read an HTTP response head and check that its status is 200.
     *
     * @param in the stream to read.
     * @exception IOException naming the status line when it is not 200.
     */
    public static void readOk(InputStream in) throws IOException {
        String status = readHead(in);
        if (debug)
            System.out.println("SSL_DEBUG: " + status);
        if (status == null || !status.startsWith("HTTP/") || !status.substring(status.indexOf(' ') + 1).startsWith("200"))
            throw new IOException("HTTP request refused: " + status);
    }
}
