package progress.message.net.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import progress.message.net.https.client.HTTPSURLConnection;

/**
 * The URL stream handler of the https protocol: its connections are
 * HTTPSURLConnections.
 */
public class Handler extends URLStreamHandler {
    /**
     * @param url the https URL.
     * @return a new HTTPSURLConnection to the URL.
     */
    protected URLConnection openConnection(URL url) throws IOException {
        return new HTTPSURLConnection(url);
    }

    /**
     * @return 443, the port of a URL that names none.
     */
    protected int getDefaultPort() {
        return 443;
    }
}
