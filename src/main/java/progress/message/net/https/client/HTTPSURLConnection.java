package progress.message.net.https.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import progress.message.net.ISocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.https.Handler;
import progress.message.zclient.SessionConfig;

/**
 * HTTPSURLConnection sends an HTTP POST request over an SSL socket
 * and reads the response, reusing pooled sockets where possible.
 */
public final class HTTPSURLConnection extends URLConnection {

  /**
   * Flag for debug printing.
   *
   */
  private static boolean debug = false;

  /**
   * trace SSL socket
   *
   */
  private static boolean traceSocket = false;

  /**
   * LF is the character to look for in readChar.
   *
   */
  private static int LF = '\n';


  /**
   * CR is the other character to look for in readChar.
   *
   */
  private static int CR = '\r';

  /**
   * SPACE is the character to look for in readChar.
   *
   */
  private static int SPACE = ' ';

  /**
   * CRLF is the hex CRLF bytes.
   *
   */
  private static byte[] CRLF = "\r\n".getBytes();

  /**
   * HTTP_VERSION is the HTTP version bytes.
   *
   */
  private static byte[] HTTP_VERSION = "HTTP/1.0".getBytes();

  /**
   * The vector to hold the header names.
   *
   */
  private Vector headerNames = null;

  /**
   * The hastable to hold the header key/values.
   *
   */
  private Hashtable headers = null;


  /**
   * The hashtable to hold the requestProperties added
   * by the client.
   */
  private Hashtable requestProperties = null;

  /**
   * Flag marking the connection as not being used.
   *
   */
  private Boolean unusedFlag = new Boolean(true);

  /**
   * A static Vector of our open SSL connections
   * for reuse.
   *
   */
  private static Vector pool = new Vector();

  /**
   * A holder for the SSLSocket reference.
   * Used for reattaching to the SSLSocket object.
   * in case it was detached earlier.
   *
   */
  private SocketHolder holder = null;


  /**
   * The responseCode.
   */
  private int responseCode = 0;

  /**
   * The responseMessage.
   */
  private String responseMessage = "";


  /**
   * The requestBody is the accumulation of the requestBody.
   */
  private ByteArrayOutputStream requestBody = null;


  /**
   * InputStream we read the response from.
   */
  protected InputStream inputStream = null;

  /**
   * OutputStream we send the request to.
   */
  protected OutputStream outputStream = null;

  /**
   * An unused buffer.
   *
   */
  private byte[] unusedBuffer =  new byte[512];

  /**
   * Position in the unused buffer.
   *
   */
  private int unusedCount = 0;


  /**
   * HTTP request method value
   */
  private String requestMethod = "POST";

  /**
   * The most redirects followed for one request.
   */
  private static int MAX_REDIRECTS = 20;

  /**
   * The number of redirects followed so far.
   */
  private int redirects = 0;

  /**
   * Properties holding the tunneling configuration.
   */
  private static Properties systemProperties = System.getProperties();

	private static boolean initialized = false;
	private static boolean usingProxy = false;  

	// Copies the standard proxy settings into the tunneling properties
	private static void config() 
	{
    Object value = null;
    if (systemProperties.get("TUNNELING_PROXY_HOST") == null) 
		{
      if ((value = systemProperties.get("http.proxyHost")) != null) 
	      {
		      systemProperties.put("TUNNELING_PROXY_HOST", value);
		      if ((value = systemProperties.get("http.proxyPort")) != null) 
		      {
			       systemProperties.put("TUNNELING_PROXY_PORT", value);
		      }
					HTTPSURLConnection.usingProxy = true;
		    }
      if ((value = systemProperties.get("https.proxyHost")) != null) 
	    {
		     systemProperties.put("TUNNELING_PROXY_HOST", value);
		    if ((value = systemProperties.get("https.proxyPort")) != null) 
		    {
		       systemProperties.put("TUNNELING_PROXY_PORT", value);
		    }
				HTTPSURLConnection.usingProxy = true;
		    }
    } 
		else 
		{
	    HTTPSURLConnection.usingProxy = true;
    }
	}

	private static void initProperties() 
	{

		if (initialized)
			return;
		if (SessionConfig.IN_BROKER)
		{
			try 
			{
		  Class broker_config =  Class.forName("progress.message.broker.Config");
 		  Method getInternalProps =  broker_config.getMethod("getConnectionProperties", Hashtable.class);
 		  getInternalProps.invoke(null,new Object[]{systemProperties});
			} catch (Exception e){};
		}

		config(); 

		initialized = true;
	}

  private static URLStreamHandler handler = new Handler();


  /**
   * Create an HTTPSURLConnection to the specified URL.
   *
   * @param url is the URL we want to connect to
   *
   * @exception IOException if the Query string parameters are invalid.
   */
  public HTTPSURLConnection(URL url) throws IOException {
    super(url);

    if (debug) {
      System.out.println("Creating a new HTTPSURLConnection: url = " +
			 url);
    }

    initProperties();

    headerNames = new Vector();
    headers = new Hashtable();
    requestProperties = new Hashtable();
    String host = url.getHost();
    if (url.getPort() > 0) {
	    host = url.getHost() + ":" + url.getPort();
    }
    requestProperties.put("Host", host);
  }



  /**
   * Connect to the url.
   *
   * @exception IOException if the connection cannot be made
   */
  public synchronized void connect() throws IOException {

    // Reuse an available pooled SSLSocket for the same URL if possible

    ISocket s = null;

    if (outputStream == null || inputStream == null) {
      synchronized(pool) {
        Enumeration e = pool.elements();
        while(e.hasMoreElements()) {
          SocketHolder h = (SocketHolder)e.nextElement();
          if (debug) {
            System.out.println("HTTPS_DEBUG: HTTPSURLConnection.connect(): " +
                               "checking for existing " + url + " socket: " +
                               "available = " + h.isAvailable() +
                               " holder.URI = " + h.getUrl());
          }
          if (h.isAvailable() && h.getUrl().equals(url)) {
            s = h.getSocket();
            try {
              s.getOutputStream().flush();
                h.setAvailable(false);
                if (debug || traceSocket)
                      System.out.println("HTTPS_DEBUG: HTTPSURLConnection.connect(): " +
                               "Reusing existing " +
                               "SSLSocket:" + h.getUrl().toExternalForm());
                this.holder = h;
            } catch(Exception ee) {
              if (debug || traceSocket)
                  System.out.println("HTTPS_DEBUG: HTTPSURLConnection.connect(); Cannot reuse this " +
                               h.getUrl() + " SSLSocket " + ee.getMessage());

              s = null;
              holder = null;
              continue;
            } finally {
              pool.removeElement(h);
            }
            break;
          }
        }

        if (s == null) {
          if (debug || traceSocket) {
            System.out.println("HTTPS_DEBUG: HTTPSURLConnection.connect(): Creating SSLSocket for " + url);
          }
          s = createSocket(url);
          SocketHolder h = new SocketHolder(this, s, url);
          h.setAvailable(false);
          holder = h;
        }
      }

      inputStream = s.getInputStream();
      outputStream = s.getOutputStream();
      connected = true;
    }
  }

    /**
     * Create an SSLSocket connected to host and port of the url.
     */

    private ISocket createSocket(URL url) throws IOException {
       return ProgressSocketFactory.getFactory(1).createProgressSocket(null, url.getHost(), (url.getPort() < 0) ? url.getDefaultPort() : url.getPort(), systemProperties);
    }


  /**
   * Disconnect from the url.
   *
   */
  public void disconnect() {
    if (!connected) return;
    try 
    {
	if (outputStream != null)
	    outputStream.close();

	if (inputStream != null)
	    inputStream.close();
    } 
    catch (IOException ignore) 
    {}

   try 
   {
	if (holder != null) 
	{
	    if (traceSocket) {
		System.out.println("HTTPS_DEBUG: closing socket for " + holder.getUrl());
	    }
	    holder.getSocket().close();
	}
    } 
    catch (Exception e) 
    {
	// No exception handling.
    }
    finally
    {
	outputStream = null;
	inputStream = null;
	connected = false;
	holder = null;
	headerNames.clear();
	headers.clear();
    }
  }


  /**
   * If this was an SSL socket, we want to mark it as being
   * available for further use.
   *
   */
  public void markSSLSocketAvailable() {
    if (holder != null) {
      holder.setAvailable(true);
      synchronized(pool) {
        pool.addElement(holder);
      }
    }
    holder = null;
  }

  public boolean usingProxy() 
  {
	  return usingProxy;
  }
	

  /**
   * Get the inputStream to the url. This method sends the POST request
   * with the data buffered in our requestBody, and waits for
   * the response.
   */
  public final InputStream getInputStream() throws IOException {
    if(!connected) {
      connect();
      sendRequestLine();
      sendHeaders();
      sendBody();
      readResponseCode();
      readResponseHeaders();
      handleRedirect();
      handleContinue();
    }

    if (doInput)
      return inputStream;
    else
      return null;
  }


    /**
     * Some servers may return an HTTP 100 response ("Continue")
     * even if no "Expect: 100-continue" request header was sent.
     * In such case a zero byte is written and the following
     * response is read.
     */
    private void handleContinue() throws IOException {
        if (responseCode != 100) {
            return;
        }

        byte[] buf = new byte[1];
        buf[0] = '\0';
        outputStream.write(buf);

        readResponseCode();
        readResponseHeaders();
    }

    /**
    * There can be redirection in the HTTP potocol, we simulate it
    * here so that it is transparent to the callers of this class,
    * reproducing the original request on the new location.
    */
   private void handleRedirect() throws IOException {
      if (responseCode < 300 ||  responseCode >= 400 )
          return;
     
      String location = getHeaderField("location");
      if (location == null)
          return;
      if (++redirects > MAX_REDIRECTS)
          throw new ProtocolException("Server redirected too many times: " + location);

          if (location.regionMatches(true, 0, "https", 0, 5))
            url = new URL(null,location,handler);
          else
            url = new URL(location);
	  requestProperties.put("Host", (url.getPort() > 0) ? url.getHost() + ":" + url.getPort() : url.getHost());

	  try {
	      inputStream.close();
	      outputStream.close();
	  }  catch (IOException ignore) {}

	  connected = false;
	  inputStream = null;
	  outputStream = null;
	  headerNames.clear();
	  headers.clear();

	      getInputStream();
   }





  /**
   * Get the outputStream to the url. The client writes name/value
   * parameters of <name>=<value>&<name>=<value>... to this stream
   * which is added to the requestBody. After this is done, 
   * the client calls getInputStream, which sends a POST with
   * the requestBody. The input stream is the response of the
   * post.
   */
  public final OutputStream getOutputStream() throws IOException {
    if (connected)
      return outputStream;

    if (doOutput) {
      if (!getRequestMethod().equals("POST"))
        setRequestMethod("POST");

      if (requestBody == null)
	      requestBody = new ByteArrayOutputStream(512);
      return requestBody;
    } else
      throw new ProtocolException("Cannot write to a URLConnection"
				  + " if doOutput == false");
  }



  /**
   * Send the Post command.
   *
   */
  private void sendRequestLine() throws IOException {
    String file = url.getFile();
    if (file == null || file.length() == 0) file = "/";


    String cmd =
      getRequestMethod() + " " + file + " HTTP/1.0";

    // If a reused socket fails, replace it with a new one and resend

    try {
      outputStream.write(cmd.getBytes());
      outputStream.write(CRLF);
    } catch (IOException ee) {
      if (traceSocket)
        System.out.println("HTTPS_DEBUG: Failed to send the http command - " + cmd);
    synchronized(this) {
        ISocket s = createSocket(url);

        try {
          holder.getSocket().close();
        } catch (Exception e) {
        // No exception handling.
        }

        holder.setSocket(s);
        this.inputStream = s.getInputStream();
        this.outputStream = s.getOutputStream();
        outputStream.write(cmd.getBytes());
        outputStream.write(CRLF);
      }
    }
  }


  /**
   * Send the headers.
   *
   */
  private void sendHeaders() throws IOException {
    Enumeration e = requestProperties.keys();
    String key = null;
    String value = null;
    while (e.hasMoreElements()) {
      key = (String)e.nextElement();
      value = key + ": " + requestProperties.get(key);
      outputStream.write(value.getBytes());
      outputStream.write(CRLF);
    }
    outputStream.write(CRLF);
  }

  /**
   * Send the requestBody.
   *
   */
  private void sendBody() throws IOException {
    if (requestBody == null)
      return;
    requestBody.writeTo(outputStream);
    outputStream.flush();
  }


  /**
   * Read the response and store it in our responseBody buffer.
   *
   */
  private void readResponseCode() throws IOException {
    String responseLine = readLine();
    if (debug)
      System.out.println("HTTPS_DEBUG: in readResponseCode - responseLine = " + responseLine);

    int i = responseLine.indexOf(" ");
    String number = responseLine.substring(i + 1, i + 4);
    try {
      responseCode = Integer.parseInt(number);
    } catch (NumberFormatException ne) {
     throw new IOException("Could not read response code: " + ne.getMessage());
   }
    responseMessage = responseLine.substring(i + 5).trim();
  }


  /**
   * Read the headers.
   *
   */
  private void readResponseHeaders() throws IOException {
    String line = "";
    while ((line = readLine()) != null) {
      if (debug)
        System.out.println("HTTPS_DEBUG: in readResponseHeaders - line = " + line);
      int i = line.indexOf(":");
      String key = line.substring(0, i).toLowerCase();
      String value = line.substring(i + 1).trim();
      headerNames.addElement(key);
      headers.put(key, value);
    }
  }


  /**
   * Read a line of input.
   * Throw an IOException if input.read returns -1;
   *
   */
  private String readLine() throws IOException {
    int c = 0;
    StringBuffer sb = new StringBuffer();
    while ( (c = inputStream.read()) != LF) {
      if (c == -1) {
        if (debug || traceSocket)
            System.out.println("HTTPS_DEBUG: Failed to read the response - connection reset by the peer.");
	throw new IOException("Failed to read the response - connection reset by the peer.");
      }
      if (c != CR)
        sb.append((char)c);
    }
    if (sb.length() > 0) {
      return sb.toString();
    } else {
      return null;
    }
  }


  /**
   * Set the request method. Just POST is allowed.
   *
   * @param s the request method
   *
   * @exception ProtocolException if the method is not POST.
   */
  public final void setRequestMethod(String s) throws ProtocolException {
    if (s.equalsIgnoreCase("POST"))
      return;
    else
      throw new ProtocolException("Invalid HTTP method: " + s);
  }


  /**
   * Returns the value of the named header field.
   *
   * @param name the name of the header field.
   *
   * @return the value of the named header field, or null
   *         if there is no such field in the header.
   */
  public final String getHeaderField(String name) {
    if (!connected) {
      try {
        getInputStream();
      } catch (IOException e) {
       e.printStackTrace();
     }
    }
    return (String)headers.get(name.toLowerCase());
  }



  /**
   * Returns the value of the nth header field.
   *
   * @param n the index of the header field.
   *
   * @return the value of the nth header field, or null if there is
   *         fewer than n+1 fields
  */
  public final String getHeaderField(int n) {
    String name = null;
    String value = null;
    name = getHeaderFieldKey(n);
    if (name != null)
      value = getHeaderField(name);
    return value;
  }

  /**
   * Returns the key of the nth header field.
   *
   * @param n an index.
   *
   * @return the key of the nth header field, or null if there is
   *         fewer than n+1 fields.
   */
  public final String getHeaderFieldKey(int n) {
    String key = null;
    if (n < (headerNames.size())) {
      key = (String)headerNames.elementAt(n);
    }
    return key;
  }


  /**
   * Returns the value of the nth field parsed as date.
   *
   * @param n the index of the field.
   * @param Default the default value if the field is not found
   *        or malformed.
   *
   * @return the date value of the field, or a given default if the
   *         field is not found or cannot be parsed.
   */
  public final long getHeaderFieldDate(int n, long Default) {

    String value = getHeaderField(n);
    try {
      if(value != null){
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
        return sdf.parse(value).getTime();
      }
    } catch (ParseException e) {
    }
    return Default;
  }

  /**
   * Returns the value of the named field parsed as date.
   *
   * @param name the name of the field.
   * @param Default the default value if the field is not found
   *        or malformed.
   *
   * @return the date value of the field, or a given default if the
   *         field is not found or cannot be parsed.
   */
  public final long getHeaderFieldDate(String name, long Default) {

    String value = getHeaderField(name.toLowerCase());
    try {
      if(value != null){
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
        return sdf.parse(value).getTime();
      }
    } catch (ParseException e) {
    }
    return Default;
  }

  /**
   * Returns the value of the nth field parsed as a number.
   *
   * @param n the index of the field.
   * @param Default the default value if the field is not found
   *        or malformed.
   *
   * @return the value of the field, or a given default if the
   *         field is not found or cannot be parsed.
   */
  public final int getHeaderFieldInt(int n, int Default) {

    int num = Default;
    String value = getHeaderField(n);
    if(value != null){
      try {
        num = Integer.parseInt(value);
      } catch (NumberFormatException ex) {
        num = Default;
      }
    }
    return num;
  }


  /**
   * Returns the value of the named field parsed as a number.
   *
   * @param name the name of the field.
   * @param Default the default value if the field is not found
   *        or malformed.
   *
   * @return the value of name, or a given default if the
   *         field is not found or cannot be parsed.
   */
  public final int getHeaderFieldInt(String name, int Default) {

    int num = Default;
    String value = getHeaderField(name.toLowerCase());
    if(value != null){
      try {
        num = Integer.parseInt(value);
      } catch (NumberFormatException ex) {
        num = Default;
      }
    }
    return num;
  }

    /**
   * Returns the value of the content-encoding header field.
   *
   * @return the value of the content-encoding header field,
   *         or null if it is not known.
   */
  public final String getContentEncoding() {
    return getHeaderField("Content-Encoding");
  }


  /**
   * Returns the value of the content-length header field.
   * If it is missing, the length is read from a chunk header.
   *
   * @return the value of the content-length header field,
   *         or -1 if it is not known.
   */
  public final int getContentLength() {
    int len = getHeaderFieldInt("Content-Length", -1);
    try
    {
      if (len < 0)
      {
        byte[] chunkHeader = new byte [8];
        int position = 0;
        int b;
        while (((b = inputStream.read()) != CR) && (b != LF) &&
          (b != ';') && (position < chunkHeader.length))  
        {
          chunkHeader[position++] = (byte)b;
        } // end while
        if (b == ';')
        {
          while (((b = inputStream.read()) != CR) && (b != LF)) {
            ; // skip to the end of the line.
          }
        }
        if ((b != LF) && ((b != CR) || (inputStream.read() != LF)))
          throw new Exception("Didn't find valid chunk length: " +
              new String(chunkHeader, 0, 0, position));
        try {
          len = Integer.parseInt(new String(chunkHeader, 0, 0, position).trim(), 16);
        } catch (NumberFormatException exp) {
          throw new Exception("Didn't find valid chunk length: " +
              new String(chunkHeader, 0, 0, position));
        }
        
      }
    } catch (Exception e) {
      len = -1;
    }
    
    if (debug)
      System.out.println("HTTPS_DEBUG: getContentLength returning " + len);
    
    return len;
  }


  /**
   * Returns the value of the content-type header field.
   *
   * @return the content type of the resource, or null if it
   *         is not known.
   */
  public final String getContentType() {
    return getHeaderField("Content-Type");
  }


    /**
   * Returns the value of the date header field.
   *
   * @return the sending date of the resource, or 0 if unknown.
   */
  public final long getDate() {
    String value = getHeaderField("Date");
    try {
      if(value != null){
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
        return sdf.parse(value).getTime();
      }
    } catch (ParseException e) {
    }
    return 0L;
  }


  /**
   * Returns the value of the last-modified header field.
   * The result is the number of milliseconds since
   * January 1, 1970 GMT.
   *
   * @return the date the resource was last modified, or 0 if not known.
   */
  public final long getLastModified() {
    String value = getHeaderField("Last-Modified");
    try {
      if(value != null){
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
        return sdf.parse(value).getTime();
      }
    } catch (ParseException e) {
      if (debug)
        System.out.println("Failed parsing date ((" +  value + ")).");
     e.printStackTrace();
   }
    return 0L;
  }


  /**
   * Returns the request method.
   *
   * @return the request method.
   */
  public final String getRequestMethod() { 
    return requestMethod;
  }

  /**
   * Returns the HTTP response code.
   *
   * @return the HTTP response code.
   */
  public final int getHTTPResponseCode() {
    return responseCode;
  }

  /**
   * Returns the HTTP response message.
   *
   * @return the text after the code in the status line.
   */
  public final String getResponseMessage() {
    return responseMessage;
  }


    /** Sets the general request property.  If a property
     *  with the key already exists, overwrite its value with the
     *  new value.
     *
     * @param key the name of the request property to be set.
     * @param value the value of the request property to be set.
     */
    public final void setRequestProperty(String key, String value) {
	requestProperties.put(key, value);
    }

    /**
     * Returns the value of the named general request property for this
     * connection.
     *
     * @param key the key sought.
     * @return the value of the named general request property for this
     *   connection, or <code>null</code> if the named general request
     *   property has not been set.
     */
    public final String getRequestProperty(String key) {
        return (String)requestProperties.get(key);
    }
}
