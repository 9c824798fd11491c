/*
 * Tests the HTTPS tunnel from end to end on loopback. The tests set the SSL provider from a
 * Hashtable, connect a client to a broker server socket directly, and connect through a CONNECT
 * proxy that the test runs itself. exchange runs the broker's accept on a second thread while the
 * test thread connects. It then checks bytes in both directions and the broker certificate. The
 * proxy test then connects through the same relay again to check that a refusal is reported.
 */
package progress.message.net.https;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.https.client.ProgressHttpsSocket;
import progress.message.net.ssl.JsseSSLImpl;
import progress.message.net.ssl.ProgressSslSocketFactory;

/**
 * The timeout runs each test on its own thread, so a blocked accept or read fails that test after
 * 30 seconds instead of hanging the run.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HttpsTunnelTest {

    @Test
    void providerIsConfiguredFromAHashtable() throws Exception {
        // The first name is a class that cannot be loaded and the second is a class that loads but
        // is not an ISSLImpl; each must give ESocketConfigException naming the class.
        for (String name : new String[] { "no.such.Provider", "java.lang.String" }) {
            Hashtable config = new Hashtable();
            config.put("SSL_PROVIDER_CLASS", name);
            ESocketConfigException e = assertThrows(ESocketConfigException.class, () -> ProgressHttpsSocketFactory.initSSL(config));
            assertTrue(e.getMessage().contains(name), e.getMessage());
        }
        // An empty Hashtable has to bring back the default JSSE provider, which getSSLFactory
        // returns statically, so the later tests also run on JSSE.
        ProgressHttpsSocketFactory.initSSL(new Hashtable());
        assertTrue(ProgressHttpsSocketFactory.getSSLFactory() instanceof JsseSSLImpl);
    }

    @Test
    void clientTunnelsToTheBrokerServerSocket() throws Exception {
        exchange(new Hashtable());
    }

    @Test
    void clientTunnelsThroughAConnectProxy() throws Exception {
        ServerSocket relay = new ServerSocket(0, 0, InetAddress.getByName("localhost"));
        // A one-element array lets the proxy thread hand back the last request line it read.
        String[] request = new String[1];
        Thread proxy = new Thread(() -> {
            try {
                // The relay takes exactly two connections: the first is forwarded for exchange and
                // the second gets a 403 for the refusal check at the end.
                for (int i = 0; i < 2; i++) {
                    Socket in = relay.accept();
                    // readHead stops at the blank line, so no bytes that follow the CONNECT head
                    // are taken from the stream.
                    request[0] = ProgressSslSocketFactory.readHead(in.getInputStream());
                    if (i == 1) {
                        in.getOutputStream().write("HTTP/1.0 403 Forbidden\r\n\r\n".getBytes());
                        in.close();
                        break;
                    }
                    // From "CONNECT localhost:5000 HTTP/1.0", the second word is "localhost:5000",
                    // which splits into the host and the port to dial.
                    String[] target = request[0].split(" ")[1].split(":");
                    Socket out = new Socket(target[0], Integer.parseInt(target[1]));
                    in.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
                    // One pipe thread per direction relays the tunnel until either side closes.
                    pipe(in.getInputStream(), out.getOutputStream());
                    pipe(out.getInputStream(), in.getOutputStream());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        proxy.setDaemon(true);
        proxy.start();
        Hashtable config = new Hashtable();
        config.put("TUNNELING_PROXY_HOST", "localhost");
        config.put("TUNNELING_PROXY_PORT", "" + relay.getLocalPort());
        int port = exchange(config);
        // The proxy must have seen the broker's port from exchange in the CONNECT line.
        assertEquals("CONNECT localhost:" + port + " HTTP/1.0", request[0]);

        IOException refused = assertThrows(IOException.class,
            () -> new ProgressHttpsSocketFactory().createProgressSocket(null, "localhost", port, config));
        // readOk puts the status line into its message, so the proxy's 403 text must show in the
        // error.
        assertTrue(refused.getMessage().contains("403 Forbidden"), refused.getMessage());
        relay.close();
    }

    /** Sends bytes both ways between a tunnel client and the socket that the broker accepts; returns the broker's port. */
    private static int exchange(Hashtable config) throws Exception {
        ProgressHttpsSocketFactory factory = new ProgressHttpsSocketFactory();
        ProgressServerSocket server = factory.createProgressServerSocket(null, 0, 0, InetAddress.getByName("localhost"));
        ProgressSocket[] accepted = new ProgressSocket[1];
        Thread broker = new Thread(() -> {
            try {
                accepted[0] = server.accept();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        broker.start();
        ProgressSocket client = factory.createProgressSocket(null, "localhost", server.getLocalPort(), config);
        // Once joined, accepted[0] holds the broker end, or null if accept failed.
        broker.join();

        client.getOutputStream().write("ping".getBytes());
        client.getOutputStream().flush();
        assertEquals("ping", read(accepted[0].getInputStream(), 4));
        accepted[0].getOutputStream().write("pong".getBytes());
        accepted[0].getOutputStream().flush();
        assertEquals("pong", read(client.getInputStream(), 4));
        assertEquals("CN=localhost",
            ((ProgressHttpsSocket) client).getPeerCertificate().getCertificate().getSubjectX500Principal().getName());
        client.close();
        accepted[0].close();
        server.close();
        // A ServerSocket still reports its bound port after close.
        return server.getLocalPort();
    }

    /**
     * Reads exactly n bytes. A single read may return fewer, and a negative count means the stream
     * ended first.
     */
    private static String read(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int i = 0; i < n; ) {
            int r = in.read(b, i, n - i);
            if (r < 0)
                throw new IOException("closed");
            i += r;
        }
        return new String(b);
    }

    private static void pipe(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            try {
                byte[] b = new byte[4096];
                // Each chunk is flushed as soon as it is written, and the loop ends at end of
                // stream.
                for (int r; (r = in.read(b)) > 0; out.flush())
                    out.write(b, 0, r);
            } catch (IOException ignore) {
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
