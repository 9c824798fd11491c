package progress.message.net.https;

import progress.message.security.cert.X509Certificate;

/**
 * A socket that reaches its peer over HTTPS.
 */
public interface IHttpsSocket {
    /**
     * @return the certificate of the peer, or null if it is not known.
     */
    X509Certificate getPeerCertificate();
}
