package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import progress.message.security.cert.X509Certificate;

/**
 * ProgressSocket is an ISocket that delegates to the java.net.Socket
 * stored in its socket field, which subclasses set.
 */
public class ProgressSocket implements ISocket {
    /**
     * The socket that is delegated to.
     */
    protected Socket socket = null;

    /**
     * Create a ProgressSocket whose socket a subclass sets.
     */
    public ProgressSocket() {
    }

    /**
     * Create a ProgressSocket that delegates to the given socket.
     *
     * @param socket the connected socket.
     */
    public ProgressSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * @return the input stream of the wrapped socket.
     */
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    /**
     * @return the output stream of the wrapped socket.
     */
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    /**
     * Close the wrapped socket.
     */
    public void close() throws IOException {
        socket.close();
    }

    /**
     * @return the certificate of the peer when the wrapped socket is an SSL
     *  socket whose peer has been authenticated, else null.
     */
    public X509Certificate getPeerCertificate() {
        try {
            if (socket instanceof SSLSocket) {
                return new X509Certificate((java.security.cert.X509Certificate)
                    ((SSLSocket) socket).getSession().getPeerCertificates()[0]);
            }
        } catch (Exception e) {}
        return null;
    }
}
