package com.dalbenor.emulib;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * Sends the code's fixed http and https hosts to stand-in servers on 127.0.0.1, over plain http.
 * Any other outside host is refused, so nothing leaves this machine. The state lives in the JVM's
 * system properties, as Robolectric sandboxes come and go while the URL factory is set once.
 */
public final class Redirect {
  /**
   * The base URL is stored as a URL object and not as a String, so it is read back with get();
   * getProperty would return null for it.
   */
  private static final String BASE = "redirect.base";

  private Redirect() {}

  /** Points host at a server listening on 127.0.0.1:port. */
  public static void host(String host, int port) {
    install();
    // Each redirect is a system property "redirect.<host>" that holds the port as text, so calling
    // this again for the same host replaces the port.
    System.setProperty("redirect." + host, String.valueOf(port));
  }

  /** Stops sending host anywhere: it is refused again. */
  public static void clear(String host) {
    System.clearProperty("redirect." + host);
  }

  private static synchronized void install() {
    Properties props = System.getProperties();
    // URL.setURLStreamHandlerFactory may be called only once per JVM, so the stored base URL marks
    // that it already was; because it lives in the system properties, a later sandbox sees it too.
    if (props.get(BASE) != null) return;
    try {
      // Made before the factory is set, so it keeps the JDK's own http handler.
      props.put(BASE, new URL("http://127.0.0.1/"));
    } catch (IOException e) {
      throw new AssertionError(e);
    }
    // Returning null for other protocols leaves them on their default handlers.
    URL.setURLStreamHandlerFactory(protocol ->
        protocol.equals("http") || protocol.equals("https") ? new Handler() : null);
  }

  private static final class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL u) throws IOException {
      String host = u.getHost();
      String port = System.getProperty("redirect." + host);
      if (port == null && (host.equals("127.0.0.1") || host.equals("localhost")))
        port = String.valueOf(u.getPort() < 0 ? 80 : u.getPort());
      if (port == null) throw new UnknownHostException(host);
      URL base = (URL) System.getProperties().get(BASE);
      return new URL(base, "http://127.0.0.1:" + port + u.getFile()).openConnection();
    }

    /** As above: the proxy a caller asks for is not used for 127.0.0.1. */
    @Override
    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
      return openConnection(u);
    }
  }
}
