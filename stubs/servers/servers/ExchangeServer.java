// Stand-in for the state exchange (https://state-exchange.example/exchange/). A form POST
// action=list&id=G&name=N[&state=B64&screen=B64] keeps an upload when N is not empty and both parts
// are there, then always replies with game G's states, one a line:
// <key>K</key><name>N</name><date>S</date>, S in epoch seconds (all on one line with oneLine).
// GET ?action=screen&key=K serves the PNG, GET ?action=state&key=K the state bytes.
package servers;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class ExchangeServer extends Http {
  /** A kept state. */
  public static class State {
    public final String id, name;
    public final long date;
    public final byte[] state, screen;

    State(String id, String name, long date, byte[] state, byte[] screen) {
      this.id = id; this.name = name; this.date = date; this.state = state; this.screen = screen;
    }
  }

  /** Sends the listed states all on one line. */
  public volatile boolean oneLine;

  public final Map<Integer, State> states = Collections.synchronizedSortedMap(new TreeMap<Integer, State>());

  public ExchangeServer() throws IOException {
    super("/exchange/");
  }

  public synchronized int add(String id, String name, long date, byte[] state, byte[] screen) {
    int key = states.size() + 1;
    states.put(key, new State(id, name, date, state, screen));
    return key;
  }

  protected synchronized void serve(HttpExchange ex) throws IOException {
    if (ex.getRequestMethod().equals("POST")) {
      Map<String, String> f = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String id = f.get("id"), name = f.get("name");
      if (name != null && !name.isEmpty() && f.get("state") != null && f.get("screen") != null)
        add(id, name, System.currentTimeMillis() / 1000,
            Base64.getMimeDecoder().decode(f.get("state")), Base64.getMimeDecoder().decode(f.get("screen")));
      StringBuilder out = new StringBuilder();
      for (Map.Entry<Integer, State> e : states.entrySet())
        if (e.getValue().id.equals(id))
          out.append("<key>").append(e.getKey()).append("</key><name>").append(e.getValue().name)
              .append("</name><date>").append(e.getValue().date).append(oneLine ? "</date>" : "</date>\n");
      reply(ex, 200, out.toString().getBytes(StandardCharsets.UTF_8));
      return;
    }
    Map<String, String> q = params(ex.getRequestURI().getRawQuery());
    State s = q.get("key") == null ? null : states.get(Integer.valueOf(q.get("key")));
    byte[] body = s == null ? null : "screen".equals(q.get("action")) ? s.screen : "state".equals(q.get("action")) ? s.state : null;
    if (body == null) reply(ex, 404, new byte[0]);
    else reply(ex, 200, body);
  }
}
