// Stand-in for the box-art lookup (https://covers.example/boxart/?id=<platformId>[&name=<words+box>]).
// The reply's first line is the URL of the cover kept for that id and name, or an empty line when
// there is none. The covers themselves are served from https://covers.example/covers/<id>.png.
package servers;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BoxArtServer {
  private final HttpServer server;
  private final Map<String, byte[]> covers = new ConcurrentHashMap<>();
  private final Map<String, String> names = new ConcurrentHashMap<>();
  /** The query of each lookup, in order. */
  public final List<String> lookups = new CopyOnWriteArrayList<>();

  public BoxArtServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/boxart/", ex -> {
      String query = ex.getRequestURI().getRawQuery();
      lookups.add(query);
      String id = query == null ? "" : query.replaceFirst("^id=([^&]*).*$", "$1");
      String name = query == null || !query.contains("&name=") ? "" : query.replaceFirst("^.*&name=([^&]*).*$", "$1");
      send(ex, 200, (name.equals(names.get(id)) ? "https://covers.example/covers/" + id + ".png" : "")
          .concat("\n").getBytes(StandardCharsets.UTF_8));
    });
    server.createContext("/covers/", ex -> {
      byte[] png = covers.get(ex.getRequestURI().getPath().replaceAll("^/covers/|\\.png$", ""));
      send(ex, png == null ? 404 : 200, png == null ? new byte[0] : png);
    });
    server.start();
  }

  /** Keeps a cover (PNG bytes) for a platform id and the name (as sent, "words+box") it is asked by. */
  public void put(String id, String name, byte[] png) {
    covers.put(id, png);
    names.put(id, name);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private static void send(com.sun.net.httpserver.HttpExchange ex, int code, byte[] body) throws IOException {
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    ex.close();
  }
}
