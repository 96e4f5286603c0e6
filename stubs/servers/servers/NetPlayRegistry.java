// Stand-in for the net-play registry (https://netplay.example/netplay/). A host registers with
// ?name=N&id=G&server=yes&ip=A (reply body unused; it gets port 0, "none"); a list request
// ?name=N&id=G&ip=A gets the hosts registered for game G, one a line:
// <name>N</name><ip>A</ip><port>P</port><date>S</date>, S in epoch seconds (all on one line with
// oneLine). With hold set, the list is sent and the reply kept open until hold is counted down.
package servers;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NetPlayRegistry extends Http {
  /** Each host: id, name, ip, port, date. */
  public final List<String[]> hosts = Collections.synchronizedList(new ArrayList<String[]>());
  public volatile boolean oneLine;
  public volatile CountDownLatch hold;

  public NetPlayRegistry() throws IOException {
    super("/netplay/");
  }

  public synchronized void add(String id, String name, String ip, int port, long date) {
    hosts.add(new String[] { id, name, ip, String.valueOf(port), String.valueOf(date) });
  }

  protected synchronized void serve(HttpExchange ex) throws IOException {
    Map<String, String> q = params(ex.getRequestURI().getRawQuery());
    StringBuilder out = new StringBuilder();
    if ("yes".equals(q.get("server")))
      add(q.get("id"), q.get("name"), q.get("ip"), 0, System.currentTimeMillis() / 1000);
    else
      for (String[] h : hosts)
        if (h[0].equals(q.get("id")))
          out.append("<name>").append(h[1]).append("</name><ip>").append(h[2]).append("</ip><port>")
              .append(h[3]).append("</port><date>").append(h[4]).append(oneLine ? "</date>" : "</date>\n");
    if (hold != null) {
      ex.sendResponseHeaders(200, 0);
      ex.getResponseBody().write(out.append('\n').toString().getBytes(StandardCharsets.UTF_8));
      ex.getResponseBody().flush();
      try { hold.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) {}
      ex.getResponseBody().close();
      return;
    }
    reply(ex, 200, out.toString().getBytes(StandardCharsets.UTF_8));
  }
}
