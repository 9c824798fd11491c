package progress.message.security.cert;

/**
 * The certificate of a peer, holding the JDK's X.509 certificate.
 */
public class X509Certificate {
    private java.security.cert.X509Certificate certificate;

    /**
     * @param certificate the JDK certificate to hold.
     */
    public X509Certificate(java.security.cert.X509Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * @return the JDK certificate.
     */
    public java.security.cert.X509Certificate getCertificate() {
        return certificate;
    }
}
