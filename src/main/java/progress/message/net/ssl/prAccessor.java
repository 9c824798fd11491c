package progress.message.net.ssl;

import java.util.ResourceBundle;

/**
 * prAccessor gives the messages of the SSL layer from its message catalogue.
 */
public class prAccessor {
    private static ResourceBundle messages = ResourceBundle.getBundle("progress.message.net.ssl.prMessages");

    /**
     * @param key the message key, such as STR002.
     * @return the message text.
     */
    public static String getString(String key) {
        return messages.getString(key);
    }
}
