package progress.message.net;

import java.io.IOException;

import progress.message.net.ssl.ProgressSslSocketFactory;
import progress.message.zclient.Principal;

/**
 * Base of the socket factories.
 */
public abstract class ProgressSocketFactory {
    private static ProgressSocketFactory sslFactory = null;

    /**
     * Return the factory of a transport.
     *
     * @param type the transport: 1 is SSL.
     * @return the one factory of that transport, or null for an unknown type.
     */
    public static synchronized ProgressSocketFactory getFactory(int type) {
        if (type != 1)
            return null;
        if (sslFactory == null)
            sslFactory = new ProgressSslSocketFactory();
        return sslFactory;
    }

    /**
     * Using the given configuration, construct a ProgressSocket for a client to utilize.
     *
     * @param principal the owner of the socket.
     * @param host the host to connect to.
     * @param port the port to connect to.
     * @param config further configuration, or null.
     * @return the connected socket.
     * @exception IOException if the socket cannot be connected.
     */
    public abstract ProgressSocket createProgressSocket(Principal principal, String host, int port, Object config) throws IOException;
}
