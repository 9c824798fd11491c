/*
 * Tests HTTPSURLConnection through the https handler factory, against TLS responders in the same
 * JVM. Each responder answers one request after another on a connection, choosing its reply from
 * the path. The replies are an echo, redirects, a 100 Continue, and a chunked body. The tests and
 * the responder threads share static state: the log of requests, the last Host header and the
 * count of accepted connections.
 */
package progress.message.net.https.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

import javax.net.ssl.SSLServerSocketFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HTTPSURLConnectionTest {
    static ServerSocket responder, other;
    /**
     * It is volatile because responder threads write it and the test thread reads it.
     */
    static volatile String lastHost;
    /**
     * The port of a socket that was bound and then closed, so it has no listener and connecting to
     * it is refused.
     */
    static int closedPort;
    /** "path body" of each request that the responder read. */
    static Vector requests = new Vector();
    /**
     * The markedSocketIsReused test compares this count of connections before and after a request
     * to see whether a new connection was opened.
     */
    static volatile int accepted = 0;

    @BeforeAll
    static void start() throws Exception {
        // URL allows this factory to be set only once per JVM, so every https URL in these tests
        // goes through HTTPSURLConnection.
        URL.setURLStreamHandlerFactory(new HTTPSURLStreamHandlerFactory());
        responder = listen();
        other = listen();
        ServerSocket closed = new ServerSocket(0);
        closedPort = closed.getLocalPort();
        closed.close();
    }

    private static ServerSocket listen() throws IOException {
        // Uses the default JSSE server factory, so keys come from the standard javax.net.ssl
        // properties.
        ServerSocket ss = SSLServerSocketFactory.getDefault().createServerSocket(0, 0, InetAddress.getByName("localhost"));
        daemon(() -> {
            while (true) {
                Socket s = ss.accept();
                accepted++;
                daemon(() -> serve(s));
            }
        });
        return ss;
    }

    @Test
    void postsThroughTheHandlerFactory() throws Exception {
        HTTPSURLConnection c = post("/echo", "hello");
        assertEquals("/echo hello", requests.lastElement());
        assertEquals(200, c.getHTTPResponseCode());
        assertEquals("OK", c.getResponseMessage());
        assertEquals("hello", c.getHeaderField("X-Echo"));
        // The echo reply sends Date, X-Echo and Content-Length in that order, so index 1 is
        // expected to give the lower-cased X-Echo key, and index 2 the length 5 of "hello".
        assertEquals("x-echo", c.getHeaderFieldKey(1));
        assertEquals(5, c.getHeaderFieldInt(2, -1));
        assertEquals(1797424200000L, c.getDate()); // Wed, 16 Dec 2026 12:30:00 GMT
        assertEquals("hello", body(c));
        c.disconnect();
    }

    @Test
    void redirectResendsTheRequestToTheLocation() throws Exception {
        // The responder answers /to/... with a 302 whose Location is the rest of the path. Here
        // that is the full URL of /Echo, so the POST must be sent again there.
        HTTPSURLConnection c = post("/to/" + url("/Echo"), "again");
        assertEquals("/Echo again", requests.lastElement());
        assertEquals(200, c.getHTTPResponseCode());
        assertEquals("again", body(c));
        c.disconnect();
        // A redirect to the second listener must carry that listener's host and port in its Host
        // header.
        post("/to/https://localhost:" + other.getLocalPort() + "/echo", "there").disconnect();
        assertEquals("localhost:" + other.getLocalPort(), lastHost);
    }

    @Test
    void failedRedirectIsThrown() throws Exception {
        // /loop redirects to itself every time, so following it never ends unless the connection
        // gives up.
        assertThrows(ProtocolException.class, () -> post("/loop", "x"));
        assertThrows(MalformedURLException.class, () -> post("/to/::", "x"));
        assertThrows(ConnectException.class, () -> post("/to/https://localhost:" + closedPort + "/echo", "x"));
    }

    @Test
    void continueIsFollowedByTheAnswer() throws Exception {
        HTTPSURLConnection c = post("/continue", "x");
        assertEquals(200, c.getHTTPResponseCode());
        assertEquals("ok", body(c));
        c.disconnect();
    }

    @Test
    void chunkedLengthIsReadFromTheChunkHeader() throws Exception {
        HTTPSURLConnection c = post("/chunked", "x");
        assertEquals("hello", body(c));
        c.disconnect();
    }

    @Test
    void markedSocketIsReused() throws Exception {
        HTTPSURLConnection c = post("/echo", "one");
        body(c);
        // After the body has been read, the connection is marked free. Because serve keeps reading
        // requests on the same socket, the next POST must be sent without a new accept.
        c.markSSLSocketAvailable();
        int before = accepted;
        c = post("/echo", "two");
        assertEquals("two", body(c));
        assertEquals(before, accepted);
        c.disconnect();
    }

    @Test
    void onlyPostWithOutputAndOnlyHttps() throws Exception {
        HTTPSURLConnection c = (HTTPSURLConnection) url("/echo").openConnection();
        // Only POST is accepted, and output needs setDoOutput(true) first.
        assertThrows(ProtocolException.class, () -> c.setRequestMethod("GET"));
        assertThrows(ProtocolException.class, () -> c.getOutputStream());
        assertNull(new HTTPSURLStreamHandlerFactory().createURLStreamHandler("ftp"));
    }

    private static URL url(String path) throws IOException {
        return new URL("https://localhost:" + responder.getLocalPort() + path);
    }

    private static HTTPSURLConnection post(String path, String body) throws IOException {
        HTTPSURLConnection c = (HTTPSURLConnection) url(path).openConnection();
        c.setDoOutput(true);
        // The responder reads exactly Content-Length bytes of body, so this must match the bytes
        // written.
        c.setRequestProperty("Content-Length", "" + body.length());
        c.getOutputStream().write(body.getBytes());
        c.getInputStream();
        return c;
    }

    private static String body(HTTPSURLConnection c) throws IOException {
        byte[] b = new byte[c.getContentLength()];
        // Each read adds its count to the offset until the buffer is full.
        for (int i = 0; i < b.length; i += c.getInputStream().read(b, i, b.length - i));
        return new String(b);
    }

    /** Answers each request on one connection according to its path. */
    private static void serve(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        // One pass answers one request on the connection. A null request line means the client
        // closed it, and each answer is flushed before the next request is read.
        for (String request; (request = line(in)) != null; out.flush()) {
            int length = 0;
            // Headers are read up to the blank line. 15 and 5 are the lengths of "content-length:"
            // and "host:".
            for (String h; (h = line(in)).length() > 0; )
                if (h.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(h.substring(15).trim());
                else if (h.toLowerCase().startsWith("host:"))
                    lastHost = h.substring(5).trim();
            byte[] b = new byte[length];
            for (int i = 0; i < length; i++)
                b[i] = (byte) in.read();
            // The path is the second word of a request line such as "POST /echo HTTP/1.0".
            String path = request.split(" ")[1];
            String body = new String(b);
            requests.addElement(path + " " + body);
            if (path.startsWith("/to/"))
                out.write(("HTTP/1.0 302 Found\r\nLocation: " + path.substring(4) + "\r\n\r\n").getBytes());
            else if (path.equals("/loop"))
                out.write(("HTTP/1.0 302 Found\r\nLocation: " + url(path) + "\r\n\r\n").getBytes());
            else if (path.equals("/continue"))
                out.write("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
            else if (path.equals("/chunked"))
                out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n".getBytes());
            else
                out.write(("HTTP/1.0 200 OK\r\nDate: Wed, 16 Dec 2026 12:30:00 GMT\r\nX-Echo: " + body + "\r\nContent-Length: " + length + "\r\n\r\n" + body).getBytes());
        }
    }

    /** Reads a line without its CRLF, or null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        // Reading stops at LF and carriage returns are dropped, so both CRLF and bare LF lines
        // work.
        for (int c; (c = in.read()) != '\n'; )
            if (c < 0)
                return null;
            else if (c != '\r')
                sb.append((char) c);
        return sb.toString();
    }

    /**
     * Unlike Runnable, a Job may throw IOException, so accept and serve can be passed to daemon
     * directly.
     */
    interface Job { void run() throws IOException; }

    /**
     * The threads are daemons so that listeners blocked in accept do not keep the JVM alive. An
     * IOException just ends the thread.
     */
    private static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (IOException ignore) {
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
