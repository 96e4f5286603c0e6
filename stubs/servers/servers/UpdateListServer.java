// Stand-in for the update list (https://updates.example/versions.txt): plain text, one line per
// package, "<package>: <versionCode>".
package servers;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateListServer {
  private final HttpServer server;
  private volatile String list;

  public UpdateListServer(String list) throws IOException {
    this.list = list;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/versions.txt", ex -> {
      byte[] body = this.list.getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
      try (OutputStream out = ex.getResponseBody()) { out.write(body); }
      ex.close();
    });
    server.start();
  }

  /** Replaces the list served from now on. */
  public void serve(String list) {
    this.list = list;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }
}
