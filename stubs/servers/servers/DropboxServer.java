// Stand-in for the Dropbox API v2 (https://api.dropboxapi.com/2/ and https://content.dropboxapi.com/2/,
// both sent here). The "cloud" is a local folder: remote path "/a/b" is the file a/b in it. Every
// request needs "Authorization: Bearer <token>" with the token it was made with, else 401.
// - files/get_metadata {"path"}: the file's metadata;
// - files/list_folder {"path"} ("" is the root): its files and folders by name, pageSize a page;
//   files/list_folder/continue {"cursor"} gives the next page;
// - files/download, Dropbox-API-Arg {"path"}: the bytes, metadata in the Dropbox-API-Result header;
// - files/upload, Dropbox-API-Arg {"path", "client_modified"}: writes the bytes (always overwrites),
//   client_modified becomes the file's time, and answers with the metadata.
// A missing path answers 409 path/not_found. Both dates are the file's time, to the second.
package servers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class DropboxServer extends Http {
  private static final String NOT_FOUND =
      "{\"error_summary\": \"path/not_found/.\", \"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}";

  private final File root;
  private final String token;
  /** Entries in one listing page. */
  public volatile int pageSize = 1000;
  /** The endpoint of each request, in order (e.g. "files/list_folder"). */
  public final List<String> requests = new CopyOnWriteArrayList<>();

  public DropboxServer(File root, String token) throws IOException {
    super("/2/");
    this.root = root;
    this.token = token;
  }

  protected synchronized void serve(HttpExchange ex) throws IOException {
    String endpoint = ex.getRequestURI().getPath().substring("/2/".length());
    requests.add(endpoint);
    byte[] body = ex.getRequestBody().readAllBytes();
    if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
      json(ex, 401, "{\"error_summary\": \"invalid_access_token/.\", \"error\": {\".tag\": \"invalid_access_token\"}}");
      return;
    }
    String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
    if (arg == null) arg = new String(body, StandardCharsets.UTF_8);
    String path = field(arg, "path");
    File file = path == null ? null : new File(root, path);
    switch (endpoint) {
      case "files/get_metadata":
        if (file.exists()) json(ex, 200, metadata(path, file));
        else json(ex, 409, NOT_FOUND);
        break;
      case "files/list_folder":
        if (file.isDirectory()) json(ex, 200, page(path, 0));
        else json(ex, 409, NOT_FOUND);
        break;
      case "files/list_folder/continue": {
        String cursor = field(arg, "cursor");
        int colon = cursor.indexOf(':');
        json(ex, 200, page(cursor.substring(colon + 1), Integer.parseInt(cursor.substring(0, colon))));
        break;
      }
      case "files/download":
        if (!file.isFile()) {
          json(ex, 409, NOT_FOUND);
          break;
        }
        ex.getResponseHeaders().set("Dropbox-API-Result", ascii(metadata(path, file)));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        reply(ex, 200, Files.readAllBytes(file.toPath()));
        break;
      case "files/upload":
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
          out.write(body);
        }
        String modified = field(arg, "client_modified");
        if (modified != null) file.setLastModified(parseDate(modified));
        json(ex, 200, metadata(path, file));
        break;
      default:
        json(ex, 400, "{\"error_summary\": \"unknown endpoint\"}");
    }
  }

  /** One page of a folder's listing from entry start; the cursor is "<next start>:<path>". */
  private String page(String path, int start) {
    File[] files = new File(root, path).listFiles();
    if (files == null) files = new File[0];
    Arrays.sort(files);
    int end = Math.min(files.length, start + pageSize);
    StringBuilder out = new StringBuilder("{\"entries\": [");
    for (int i = start; i < end; i++) {
      if (i > start) out.append(", ");
      out.append(metadata(path + "/" + files[i].getName(), files[i]));
    }
    return out.append("], \"cursor\": ").append(quote(end + ":" + path))
        .append(", \"has_more\": ").append(end < files.length).append("}").toString();
  }

  private static String metadata(String path, File file) {
    String name = file.getName();
    String common = "\"name\": " + quote(name) + ", \"id\": " + quote("id:" + path)
        + ", \"path_lower\": " + quote(path.toLowerCase(Locale.ROOT)) + ", \"path_display\": " + quote(path);
    if (file.isDirectory()) return "{\".tag\": \"folder\", " + common + "}";
    String date = quote(format().format(new Date(file.lastModified())));
    return "{\".tag\": \"file\", " + common + ", \"client_modified\": " + date + ", \"server_modified\": " + date
        + ", \"rev\": " + quote(String.format("%016x", file.lastModified()))
        + ", \"size\": " + file.length() + "}";
  }

  private static void json(HttpExchange ex, int code, String json) throws IOException {
    ex.getResponseHeaders().set("Content-Type", "application/json");
    reply(ex, code, json.getBytes(StandardCharsets.UTF_8));
  }

  /** A string field of a JSON object, or null. */
  private static String field(String json, String name) throws IOException {
    try (JsonParser p = new JsonFactory().createParser(json)) {
      if (p.nextToken() != JsonToken.START_OBJECT) return null;
      while (p.nextToken() == JsonToken.FIELD_NAME) {
        String key = p.currentName();
        if (p.nextToken() == JsonToken.VALUE_STRING && key.equals(name)) return p.getText();
        p.skipChildren();
      }
    }
    return null;
  }

  private static String quote(String s) {
    return '"' + new String(JsonStringEncoder.getInstance().quoteAsString(s)) + '"';
  }

  /** JSON with every non-ASCII character escaped, as a header carries it. */
  private static String ascii(String json) {
    StringBuilder out = new StringBuilder();
    for (char c : json.toCharArray())
      if (c < 0x80) out.append(c);
      else out.append(String.format("\\u%04x", (int) c));
    return out.toString();
  }

  private static SimpleDateFormat format() {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f;
  }

  private static long parseDate(String s) throws IOException {
    try {
      return format().parse(s).getTime();
    } catch (ParseException e) {
      throw new IOException(e);
    }
  }
}
