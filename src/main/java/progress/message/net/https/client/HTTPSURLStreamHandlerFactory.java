/*
 * Maps any protocol name that starts with https, in any letter case, to a new instance of the
 * handler class loaded by name, and returns null for every other protocol.
 */
package progress.message.net.https.client;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 *
 * The HTTPSURLStreamHandlerFactory instantiates a handler
 * for the HTTPS protocol.
 */
public class HTTPSURLStreamHandlerFactory implements URLStreamHandlerFactory {
    private static String HANDLER_CLASS = "progress.message.net.https.Handler";
    public URLStreamHandler createURLStreamHandler(String protocol) {
        try {
            if (protocol.toLowerCase().startsWith("https")) {
                // A failure to load or create the handler is swallowed, so the caller gets null,
                // just as for an unsupported protocol.
                return (URLStreamHandler)Class.forName(HANDLER_CLASS).newInstance();            
            }
        } catch(Exception e) {}
        return null;
    }
}
