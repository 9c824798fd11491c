/*
 * Builds a ProgressSocket whose inherited socket field holds either a new tunnelling client socket
 * to the given server and port, or an existing socket passed in.
 */
package progress.message.net.https.client;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import progress.message.net.ProgressSocket;
import progress.message.net.https.IHttpsSocket;
import progress.message.net.https.client.tunnel.HttpsClientSocket;
import progress.message.security.cert.X509Certificate;
import progress.message.zclient.Principal;

/**
 * ProgressHttpsSocket is a ProgressSocket that wraps either an https client
 * tunnel socket or a given socket, and delegates to whatever instance is stored.
 */ 
public final class ProgressHttpsSocket extends ProgressSocket
{           
    public ProgressHttpsSocket(Principal principal, String server, int port, Object obj) throws java.net.UnknownHostException, IOException {
        Object config = null;
        try {
            // With no config object, the system properties are used; if reading them throws a
            // SecurityException, config stays null and is still passed on.
            config = (obj == null) ?  System.getProperties() : obj;             
        } catch (SecurityException e) {}              
        socket = new HttpsClientSocket(server, port, config);
    }


    public ProgressHttpsSocket(Socket realsocket) 
    {
	super.socket = realsocket;
    }
    
    public X509Certificate getPeerCertificate() {
        X509Certificate cert = null;
        try {
            // Any other socket type, or any exception from the lookup, yields null rather than an
            // error.
            if (socket instanceof IHttpsSocket) {
                cert = ((IHttpsSocket) socket).getPeerCertificate();
            }
        } catch (Exception e) {}
        return cert;
    }            
}
