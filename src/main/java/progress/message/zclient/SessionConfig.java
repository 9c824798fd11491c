package progress.message.zclient;

/**
 * Session settings shared by the network layer.
 */
public class SessionConfig {
    /**
     * The class name of the default SSL provider.
     */
    public static final String SSL_PROVIDER_CLASS = "progress.message.net.ssl.JsseSSLImpl";

    /**
     * True when running inside a broker.
     */
    public static boolean IN_BROKER = false;
}
