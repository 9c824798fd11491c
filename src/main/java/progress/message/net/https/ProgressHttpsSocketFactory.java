package progress.message.net.https;

import java.applet.Applet;
import java.io.IOException;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.https.client.ProgressHttpsSocket;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.prAccessor;
import progress.message.zclient.Principal;
import progress.message.zclient.SessionConfig;

/**
 *
 * The https socket factory. This factory is the entry point for https connections.
 * 
 */

public final class ProgressHttpsSocketFactory extends ProgressSocketFactory {
    // flag for debug printing
    private static boolean debug = false;                    
    
   /**
    * The SSL socket factory to create and configure ssl/tls connections.
    */
   private static ISSLImpl sslImpl = null;   
   
   
   /**
    * Reference to an applet in which we are running.
    */
   private static Applet applet = null;
   
   /**
    * The properties object which is used to hold config information.
    */
   private static Hashtable properties = null;
    
    private static final String HTTPS_SERVER_FACTORY_CLASS = "progress.message.net.https.server.HttpsServerSocketFactory";    
   
    public static final void initSSL(Object obj) throws ESocketConfigException {
        // Configuration is read from either an applet's parameters or a Hashtable
        if (obj != null ) {
           if (obj instanceof Applet ) {                                      
                  applet = (Applet)obj;
                  properties = null;
           } else if (obj instanceof Hashtable) {
                  properties = (Hashtable)obj;
                  applet = null;
           }            
        }
        initSslImpl();    
    }   
  
    /**
    * instantiates the sslimpl. the classname of the implementation
    * is read from the SSL_PROVIDER_CLASS property.
    */
    private static void initSslImpl() throws ESocketConfigException {                                          
        String sslClassName = null;
        /*
        * Instantiate an Ssl implementation. The default can be overridden
        * through the SSL_PROVIDER_CLASS setting.
        */
        try {
            sslClassName = getProperty("SSL_PROVIDER_CLASS");
            if (sslClassName == null)           
                sslClassName = SessionConfig.SSL_PROVIDER_CLASS;                             
            
            sslImpl = (ISSLImpl)Class.forName(sslClassName).newInstance();                
            String debugString = getProperty("SSL_DEBUG");
            if (debugString != null ) {
                debug = debugString.equalsIgnoreCase("true");
            }            
            if (debug)
                sslImpl.setDebug(true);                                         
        } catch(ClassNotFoundException cnfe) {                        
            throw new ESocketConfigException(prAccessor.getString("STR002") + sslClassName);
        } catch (Exception e) {                    
            // the exception text is passed as an argument so that braces in it are not parsed as a pattern
            String msgString = prAccessor.getString("STR003"); 
            Object[] msgArgs = { e + e.getMessage() };
            System.out.println(MessageFormat.format(msgString, msgArgs));
            msgString = prAccessor.getString("STR004"); 
            msgArgs = new Object[] { sslClassName };
            throw new ESocketConfigException(MessageFormat.format(msgString, msgArgs));
        }
        if (debug) {                    
            String msgString = prAccessor.getString("STR005"); 
            Object[] msgArgs = { sslClassName };        
            System.out.println(MessageFormat.format(msgString, msgArgs));                               
        }
    }    
    
    /**
    * Return the SSL socket factory used to create secure server or client sockets,
    * or null if it has not been initialized yet.
    * 
    * @return the ssl factory used for creating ssl sockets and server sockets.
    * @exception ESocketConfigException if the ssl configuration fails.
    */
    public static ISSLImpl getSSLFactory() throws ESocketConfigException{
        return getSSLFactory(false, null);
    }
    
    public static ISSLImpl getSSLFactory(boolean forcreation, Object config) throws ESocketConfigException{
        if (forcreation && (sslImpl == null) )
            initSSL(config);                
        return sslImpl;
    }
    
    public static String getProperty(String name) {        
        String value = null;
        if (properties != null) {
            value = (String)properties.get(name);
        } else if (applet != null) {
            value = applet.getParameter(name);
        } else {
            // not applet
            try {
                value = System.getProperty(name);
            } catch (SecurityException se) {
                // do nothing
            }
        }        
        return value; 
    }
    
    
    /**
     * Create a secure broker server socket.
     * @param principal the owner of this server socket that will own the
     *  session that connected to this socket.
     * @param port port the port number, or <code>0 </code> to use a port
     *  number that is automatically allocated.
     * @param backlog the backlog, or <code>0 </code> to use default value.
     * @param bindAddr the local InetAddress the server will bind to.
     * @return a server socket that uses SSL as the underlying transport.
     * @exception java.io.IOException if an I/O error occurs during server
     *  socket creation.
     */
    public final ProgressServerSocket createProgressServerSocket(Principal principal,                                                      
                                            int port, int backlog,
                                            InetAddress bindAddr)
        throws IOException {
            
        ProgressServerSocket pss = null;        
        if (sslImpl == null)
            initSSL(null);                            
        IHttpsServerSocketFactory sslssf = null;    
        try {
            Class cls = Class.forName(HTTPS_SERVER_FACTORY_CLASS);
            sslssf = (IHttpsServerSocketFactory)cls.newInstance();
        } catch(Exception e )   {
            throw new IOException();
        }
        if (sslssf != null) {
            pss = sslssf.createProgressServerSocket(principal, port, backlog, bindAddr);
        }
        return pss;
    }    
   
    
    /**
     * Create a secure broker server socket, passing further configuration
     * on to the server socket factory.
     * @param principal the owner of this server socket that will own the
     *  session that connected to this socket.
     * @param port port the port number, or <code>0 </code> to use a port
     *  number that is automatically allocated.
     * @param backlog the backlog, or <code>0 </code> to use default value.
     * @param bindAddr the local InetAddress the server will bind to.
     * @param properties may contain some further config info.
     * @return a server socket that uses SSL as the underlying transport.
     * @exception java.io.IOException if an I/O error occurs during server
     *  socket creation.
     */
    public final ProgressServerSocket createProgressServerSocket(Principal principal,        
            int port, int backlog, InetAddress bindAddr, Properties properties)
        throws IOException {                    
            
            ProgressServerSocket pss = null;        
            if (sslImpl == null)
                initSSL(properties);                                        
            IHttpsServerSocketFactory sslssf = null;    
            try {
                Class cls = Class.forName(HTTPS_SERVER_FACTORY_CLASS);
                sslssf = (IHttpsServerSocketFactory)cls.newInstance();
            } catch(Exception e )   {
                throw new IOException();
            }
            if (sslssf != null) {
                pss = sslssf.createProgressServerSocket(principal, port, backlog, bindAddr, properties);
            }
            return pss;
        }    
    /**
     * Using the given configuration, construct a ProgressSocket for a client to utilize.
     */
    public final ProgressSocket createProgressSocket(Principal principal, String server, int port, Object obj) throws IOException {        
         if (sslImpl == null)
            initSSL(obj);                        
        return new ProgressHttpsSocket(principal, server, port, obj);        
    }
   
}
