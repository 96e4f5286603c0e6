// Stand-in for the online catalog site (https://www.worldofspectrum.org/): serves pages, images and
// download zips from a folder. A request for /a/b?q is the file a/b?q under it (the query kept in
// the name, e.g. "infoseekid.cgi?id=7"); a missing file is a 404.
package servers;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CatalogSite extends Http {
  private final File root;

  public CatalogSite(File root) throws IOException {
    super("/");
    this.root = root;
  }

  protected void serve(HttpExchange ex) throws IOException {
    String query = ex.getRequestURI().getRawQuery();
    File file = new File(root, ex.getRequestURI().getPath() + (query != null ? "?" + query : ""));
    if (file.isFile()) reply(ex, 200, Files.readAllBytes(file.toPath()));
    else reply(ex, 404, new byte[0]);
  }
}
