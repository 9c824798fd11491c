package progress.message.net.https.client.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.https.IHttpsSocket;
import progress.message.net.ssl.ProgressSslSocketFactory;
import progress.message.security.cert.X509Certificate;

/**
 * HttpsClientSocket is the client end of an HTTPS tunnel: it opens an SSL
 * connection to the broker, POSTs to it, and once the broker answers 200
 * carries the raw stream both ways.
 */
public class HttpsClientSocket extends Socket implements IHttpsSocket {
    // flag for debug printing
    private static boolean debug = false;

    private ProgressSocket tunnel = null;

    /**
     * Open the tunnel to the broker.
     *
     * @param server the broker's host.
     * @param port the broker's HTTPS port.
     * @param config settings for the SSL factory, such as a proxy.
     * @exception IOException if the tunnel cannot be opened or the broker refuses it.
     */
    public HttpsClientSocket(String server, int port, Object config) throws IOException {
        tunnel = ProgressSocketFactory.getFactory(1).createProgressSocket(null, server, port, config);
        try {
            OutputStream out = tunnel.getOutputStream();
            out.write(("POST / HTTP/1.0\r\nHost: " + server + ":" + port + "\r\n\r\n").getBytes());
            out.flush();
            ProgressSslSocketFactory.readOk(tunnel.getInputStream());
        } catch (IOException e) {
            tunnel.close();
            throw e;
        }
        if (debug)
            System.out.println("HTTPS_DEBUG: tunnel open to " + server + ":" + port);
    }

    /**
     * @return the stream from the broker.
     */
    public InputStream getInputStream() throws IOException {
        return tunnel.getInputStream();
    }

    /**
     * @return the stream to the broker.
     */
    public OutputStream getOutputStream() throws IOException {
        return tunnel.getOutputStream();
    }

    /**
     * Close the tunnel.
     */
    public synchronized void close() throws IOException {
        tunnel.close();
    }

    /**
     * @return the broker's certificate from the SSL session.
     */
    public X509Certificate getPeerCertificate() {
        return tunnel.getPeerCertificate();
    }
}
