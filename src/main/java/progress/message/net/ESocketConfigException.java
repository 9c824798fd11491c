package progress.message.net;

import java.io.IOException;

/**
 * Thrown when a socket factory cannot be configured, for instance when
 * the SSL provider class cannot be loaded.
 */
public class ESocketConfigException extends IOException {
    /**
     * Create the exception with a message.
     *
     * @param message the text describing the configuration failure.
     */
    public ESocketConfigException(String message) {
        super(message);
    }
}
