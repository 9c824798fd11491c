package progress.message.net.https.client;

import java.net.URL;

import progress.message.net.ISocket;

/**
 * SocketHolder holds a pooled socket together with its URL
 * and whether it is available for reuse.
 *
 */

class SocketHolder {
  private URL url = null;
  private ISocket socket = null;
  private boolean available = false;

  private final HTTPSURLConnection parent;

  SocketHolder(HTTPSURLConnection parent, ISocket s, URL url) {
    this.parent = parent;
    this.url = url;
    this.socket = s;
  }
  URL getUrl() {
	  return url;
  }
  ISocket getSocket() {
	  return socket;
  }
  void setSocket(ISocket s) {
	  socket = s;
  }
  void setAvailable(boolean available) {
	  this.available = available;
  }
  boolean isAvailable() {
	  return available;
  }
}
