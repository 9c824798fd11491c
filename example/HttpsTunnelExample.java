import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.https.ProgressHttpsSocketFactory;
import progress.message.net.https.client.ProgressHttpsSocket;

/**
 * Opens a broker-side HTTPS server socket on a free loopback port, connects a
 * client to it through the HTTPS tunnel, sends the arguments as one line and
 * prints the line that the broker side echoes back, with the subject of the
 * broker's certificate.
 */
public class HttpsTunnelExample {
    public static void main(String[] args) throws Exception {
        ProgressHttpsSocketFactory factory = new ProgressHttpsSocketFactory();
        InetAddress loopback = InetAddress.getByName("localhost");
        ProgressServerSocket server = factory.createProgressServerSocket(null, 0, 0, loopback);
        Thread broker = new Thread(() -> {
            try {
                ProgressSocket accepted = server.accept();
                String line = new BufferedReader(new InputStreamReader(accepted.getInputStream())).readLine();
                accepted.getOutputStream().write((line + "\n").getBytes());
                accepted.getOutputStream().flush();
                accepted.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        broker.start();

        ProgressSocket client = factory.createProgressSocket(null, "localhost", server.getLocalPort(), null);
        OutputStream out = client.getOutputStream();
        out.write((String.join(" ", args) + "\n").getBytes());
        out.flush();
        System.out.println("echo: " + new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
        System.out.println("broker: " + ((ProgressHttpsSocket) client).getPeerCertificate().getCertificate().getSubjectX500Principal());
        client.close();
        broker.join();
        server.close();
    }
}
