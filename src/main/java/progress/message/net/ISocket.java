package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connected socket, whatever transport carries it.
 */
public interface ISocket {
    /**
     * @return the stream to read from the peer.
     */
    InputStream getInputStream() throws IOException;

    /**
     * @return the stream to write to the peer.
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * Close the socket.
     */
    void close() throws IOException;
}
