/*
 * Drives the catalog browser activity against a local site built from HTML pages, an image and
 * tape files written into a temporary folder, then checks the rows shown at each level, how
 * screenshots load, and what a Run click produces. setUp writes the whole site tree and empties
 * the app's download folder before it starts the site server and maps the catalog host to it;
 * tearDown undoes these steps. Tests go down the menu through next, which clicks a row and waits
 * until a new list adapter is in place and no dialog is showing. toGame makes three such steps to
 * reach the first game's info page, and rows joins every row's title and value into one string so
 * a whole page is checked in one assertion.
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.Gates.game;
import static com.dalbenor.emulib.Gates.logged;
import static com.dalbenor.emulib.Gates.sent;
import static com.dalbenor.emulib.Gates.start;
import static com.dalbenor.emulib.Gates.startedFromMenu;
import static com.dalbenor.emulib.NetPlayTest.click;
import static com.dalbenor.emulib.NetStateExchangeTest.png;
import static com.dalbenor.emulib.NetStateExchangeTest.pressOk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import servers.CatalogSite;

/** Job 14, online catalog: browse, info, screenshots, download and run. */
@RunWith(RobolectricTestRunner.class)
public class NetCatalogTest {
  /**
   * Host the activity fetches from; setUp maps it to the local site's port and tearDown removes
   * the mapping again.
   */
  private static final String HOST = "www.worldofspectrum.org";
  /**
   * Payload packed into the test downloads; extracted or downloaded tapes are compared with it
   * byte for byte, so any change made while unpacking shows up.
   */
  private static final byte[] TAPE = "tape blocks".getBytes();
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private CatalogSite site;
  /**
   * Document root of the site: page, info and file all write under it, and a file's relative path
   * is the path the activity requests, as the download link and the IMG source show.
   */
  private File root;

  @Before
  public void setUp() throws Exception {
    Gates.behindChecks();
    root = folder.getRoot();
    // Top page: its two links become the two folder rows of the first level.
    page("archive.html", "<A HREF=\"games/index.html\">Games</A><BR><A HREF=\"utils/index.html\">Utilities</A>");
    // Letter index under games; the first link leads to the game list.
    page("games/index.html", "<A HREF=\"a.html\">A</A> <A HREF=\"b.html\">B</A>");
    // Game list: each table row that links to the info script and gives a year becomes one
    // software row, showing the title and then the year. Only id 7 gets an info page, written by
    // info below.
    page("games/a.html", "<TR><TD><A HREF=\"/infoseekid.cgi?id=7\">Ant Attack</A></FONT><TD ALIGN=C><FONT SIZE=2>1983\n"
        + "<TR><TD><A HREF=\"/infoseekid.cgi?id=9\">Atic Atac</A> 1983");
    // Download link as a root-relative path on the same site; the FTP test calls info again with
    // an absolute link.
    info("/pub/sinclair/games/a/AntAttack.tap.zip");
    // A 20-by-10 screenshot at the path that the info page's IMG tag names.
    Files.write(file("pub/sinclair/screens/load/a/gif/AntAttack.gif").toPath(), png(20, 10));
    // The file the download link points at: a zip holding one .tap entry with the TAPE bytes.
    // Other tests overwrite it before they open the activity.
    Files.write(file("pub/sinclair/games/a/AntAttack.tap.zip").toPath(), zip("AntAttack.tap", TAPE));
    File speccy = new File(WorldOfSpectrum.speccyDirectory); // the app's fixed folder outlives a test
    speccy.mkdirs();
    // Emptied because several tests assert that a file is absent here afterwards, and a tape left
    // by an earlier test would break them.
    for (File f : speccy.listFiles()) f.delete();
    site = new CatalogSite(root);
    // The mapping needs the port, which exists only once the site has been created, so this order
    // is required.
    Redirect.host(HOST, site.port());
  }

  @After
  public void tearDown() {
    Gates.stopEmulators();
    // Redirect.host is a static call, so its mapping is not tied to this test instance and has to
    // be removed here.
    Redirect.clear(HOST);
    site.stop();
  }

  @Test
  public void browseInfoAndRunStartsTheEmulatorWithTheGame() throws Exception {
    // A plain main intent opens the top page, and each next call goes down one level through row
    // 0.
    WorldOfSpectrum wos = open(new Intent(Intent.ACTION_MAIN));
    assertEquals("[Games FOLDER, Utilities FOLDER]", rows(wos));
    wos = next(wos, 0);
    assertEquals("[A FOLDER, B FOLDER]", rows(wos));
    wos = next(wos, 0);
    assertEquals("[Ant Attack 1983, Atic Atac 1983]", rows(wos));
    SoftwareEntry ant = (SoftwareEntry) wos.getListView().getItemAtPosition(0);
    assertEquals("Ant Attack", ant.title);
    wos = next(wos, 0);
    // Info page rows: a header pair, an empty screenshot row, the Run row named after the download
    // link's file without .zip and tagged with its type, then the publisher field. Exactly four
    // rows means the second link, to another host, adds no row.
    assertEquals("[SOFTWARE Ant Attack,  , RUN TAP AntAttack.tap, Publisher Quicksilva]", rows(wos));
    ListView list = wos.getListView();
    assertEquals("SOFTWARE", ((Pair) list.getItemAtPosition(0)).first);
    // A screenshot row reused for the title row while its screenshot loads keeps the title's icon.
    ant.images.clear();
    // Row 1's view is created, which starts its screenshot load, and it is then rebound at once as
    // row 0 while that load is still pending.
    View reused = list.getAdapter().getView(1, null, list);
    list.getAdapter().getView(0, reused, list);
    // A fresh row 1 view; the wait ends once its image is set, which shows that the load has
    // finished.
    ImageView shot = list.getAdapter().getView(1, null, list).findViewById(R.id.item_image);
    Gates.idleUntil(() -> shot.getDrawable() != null);
    assertEquals(60, shot.getDrawable().getIntrinsicWidth());
    // The sleep and a further idle pass give any late delivery for the first request time to run,
    // so the check below would see it if it had overwritten the reused view's icon.
    Thread.sleep(300);
    Gates.idleUntil(() -> true);
    // The reused view must have the same drawable width as a freshly bound title row, so it holds
    // the title icon and not the 60-wide screenshot.
    ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.item_image);
    assertEquals(icon.getDrawable().getIntrinsicWidth(),
        ((ImageView) reused.findViewById(R.id.item_image)).getDrawable().getIntrinsicWidth());

    // The free-build test does not make this call, and its Run click gets the upgrade prompt
    // instead of a download.
    Gates.standalone(false);
    // Row 2 is the Run row.
    click(wos, 2);
    // Copied into an effectively final local so the lambda can capture it, because wos is
    // reassigned above.
    WorldOfSpectrum w = wos;
    Gates.idleUntil(() -> shadowOf(w).peekNextStartedActivity() != null);
    // Opened with a main intent, the activity starts the emulator itself; the FTP test, which
    // starts it for a result, gets the tape back as a result instead.
    Intent run = shadowOf(wos).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), run.getComponent().getClassName());
    File tape = new File(WorldOfSpectrum.speccyDirectory, "AntAttack.tap");
    // The zip is unpacked into the download folder under the tape's name, and the archive itself
    // is not kept there.
    assertEquals(tape, new File(run.getData().getPath()));
    assertArrayEquals(TAPE, Files.readAllBytes(tape.toPath()));
    assertFalse(new File(WorldOfSpectrum.speccyDirectory, "AntAttack.tap.zip").exists());
    assertTrue(logged("WOSRun"));
  }

  @Test
  public void freeBuildOpensTheStoreInsteadOfRunning() throws Exception {
    // No standalone(false) here, so the Run click meets the upgrade prompt.
    WorldOfSpectrum wos = toGame(open(new Intent(Intent.ACTION_MAIN)));
    click(wos, 2);
    pressOk(); // the deluxe prompt, then the store
    Intent store = shadowOf(wos).getNextStartedActivity();
    assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=com.dalbenor.speccy.deluxe"));
    // The block is logged together with the title, and nothing reaches the download folder.
    assertTrue(logged("WOSBlock Ant Attack"));
    assertFalse(new File(WorldOfSpectrum.speccyDirectory, "AntAttack.tap").exists());
  }

  @Test
  public void ftpLinkDownloadsAndReturnsTheGameToTheEmulator() throws Exception {
    // Changes the download link to an ftp link on the local machine, so Run fetches over FTP from
    // the fake server set up next.
    info("ftp://127.0.0.1/pub/sinclair/games/j/JetSet.tzx.zip");
    FakeFtpServer ftp = new FakeFtpServer();
    // 21 is the standard FTP control port, and the link gives no port of its own.
    ftp.setServerControlPort(21);
    // Anonymous account whose home is /, so the link's path resolves in the fake file system.
    ftp.addUserAccount(new UserAccount("anonymous", "anonymous@", "/"));
    UnixFakeFileSystem fs = new UnixFakeFileSystem();
    FileEntry zip = new FileEntry("/pub/sinclair/games/j/JetSet.tzx.zip");
    // The entry name is upper case, yet the expected tape is JetSet.tzx: the saved name follows
    // the link's file name without .zip, not the entry.
    zip.setContents(zip("JETSET.TZX", TAPE));
    fs.add(zip);
    ftp.setFileSystem(fs);
    ftp.start();
    Gates.idleUntil(ftp::isStarted);
    // The finally block stops the server even when an assertion fails, so the port is free for
    // later tests.
    try {
      // Opened from a running emulator's menu so the catalog is started for a result.
      MainActivity emu = start(game("manic.tap"));
      Gates.standalone(false);
      IntentForResult req = startedFromMenu(emu, R.id.s1, WorldOfSpectrum.class);
      WorldOfSpectrum wos = toGame(open(req.intent));
      assertEquals("RUN TZX JetSet.tzx", rows(wos).split(", ")[2]);
      click(wos, 2);
      // Started for a result, the activity finishes and returns the tape's path instead of
      // starting the emulator.
      Gates.idleUntil(wos::isFinishing);
      Intent result = shadowOf(wos).getResultIntent();
      File tape = new File(WorldOfSpectrum.speccyDirectory, "JetSet.tzx");
      assertEquals(tape, new File(result.getData().getPath()));
      assertArrayEquals(TAPE, Files.readAllBytes(tape.toPath()));
      // Feeding that result back to the emulator must make it send the tape's path on, which sent
      // checks.
      shadowOf(emu).receiveResult(req.intent, Activity.RESULT_OK, result);
      assertTrue(sent(tape.getPath()));
    } finally {
      ftp.stop();
    }
  }

  @Test
  public void zipWithoutAGameStartsNothing() throws Exception {
    // The zip now holds only a text file, so there is nothing to run.
    Files.write(file("pub/sinclair/games/a/AntAttack.tap.zip").toPath(), zip("README.TXT", TAPE));
    WorldOfSpectrum wos = toGame(open(new Intent(Intent.ACTION_MAIN)));
    Gates.standalone(false);
    click(wos, 2);
    Gates.idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
    // Nothing is started, the activity stays open, and neither the zip nor a tape is left behind.
    assertNull(shadowOf(wos).getNextStartedActivity());
    assertFalse(wos.isFinishing());
    assertFalse(new File(WorldOfSpectrum.speccyDirectory, "AntAttack.tap.zip").exists());
    assertFalse(new File(WorldOfSpectrum.speccyDirectory, "AntAttack.tap").exists());
  }

  @Test
  public void plainTapeDownloadRunsAsItIs() throws Exception {
    // The .zip path now holds the raw tape bytes; they are still saved as AntAttack.tap,
    // unchanged.
    Files.write(file("pub/sinclair/games/a/AntAttack.tap.zip").toPath(), TAPE);
    WorldOfSpectrum wos = toGame(open(new Intent(Intent.ACTION_MAIN)));
    Gates.standalone(false);
    click(wos, 2);
    Gates.idleUntil(() -> shadowOf(wos).peekNextStartedActivity() != null);
    File tape = new File(WorldOfSpectrum.speccyDirectory, "AntAttack.tap");
    assertEquals(tape, new File(shadowOf(wos).getNextStartedActivity().getData().getPath()));
    assertArrayEquals(TAPE, Files.readAllBytes(tape.toPath()));
  }

  @Test
  public void unreachableSiteSendsTheUserToTheArchivePage() throws Exception {
    // Stopping the site first makes the very first fetch fail.
    site.stop();
    // Built directly rather than through open, because open waits for a list adapter that never
    // appears here.
    WorldOfSpectrum wos = Robolectric.buildActivity(WorldOfSpectrum.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    Gates.idleUntil(wos::isFinishing);
    // On failure the activity finishes and sends the user to the site's archive page in a browser.
    assertEquals("https://www.worldofspectrum.org/archive/", shadowOf(wos).getNextStartedActivity().getDataString());
  }

  private WorldOfSpectrum open(Intent intent) {
    WorldOfSpectrum wos = Robolectric.buildActivity(WorldOfSpectrum.class, intent).setup().get();
    // A non-null adapter with no dialog showing means the first page has been fetched and parsed.
    Gates.idleUntil(() -> wos.getListAdapter() != null && !ShadowAlertDialog.getLatestDialog().isShowing());
    return wos;
  }

  /** Clicks a row and waits for the next page. */
  private static WorldOfSpectrum next(WorldOfSpectrum wos, int row) {
    // Compared by identity: each page installs a new adapter, so a different instance tells the
    // new page from the old one still on screen.
    ListAdapter before = wos.getListAdapter();
    click(wos, row);
    Gates.idleUntil(() -> wos.getListAdapter() != before && !ShadowAlertDialog.getLatestDialog().isShowing());
    return wos;
  }

  private static WorldOfSpectrum toGame(WorldOfSpectrum wos) {
    // Three first-row clicks: top page to Games, Games to A, A to the first game's info page.
    return next(next(next(wos, 0), 0), 0);
  }

  /** Each row's title and value, as shown. */
  private static String rows(WorldOfSpectrum wos) {
    ListView list = wos.getListView();
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Each view is made through the adapter with no convertView, so rows read the same whether
      // or not the ListView has laid them out.
      View v = list.getAdapter().getView(i, null, list);
      out.append(i > 0 ? ", " : "").append(((TextView) v.findViewById(R.id.item_title)).getText())
          .append(' ').append(((TextView) v.findViewById(R.id.item_value)).getText());
    }
    // For example, titles Games and Utilities with the value FOLDER give [Games FOLDER, Utilities
    // FOLDER].
    return "[" + out + "]";
  }

  private void info(String download) throws Exception {
    // The query string is part of the file name, matching the link that the game list gives for id
    // 7.
    page("infoseekid.cgi?id=7",
        "<TR><TD><FONT FACE=\"Arial\" COLOR=\"#000000\">Publisher</FONT><TD WIDTH=60%><FONT FACE=\"Arial\"><A HREF=\"/x\">Quicksilva</A></FONT>\n"
        + "<IMG SRC=\"/pub/sinclair/screens/load/a/gif/AntAttack.gif\" BORDER=0>\n"
        + "<A HREF=\"" + download + "\">download</A>\n"
        + "<A HREF=\"https://mirror.example/AntAttack.z80.zip\">mirror</A>");
  }

  private void page(String name, String html) throws Exception {
    Files.write(file(name).toPath(), html.getBytes());
  }

  private File file(String name) {
    // Parent folders are created so callers can write nested paths directly.
    File f = new File(root, name);
    f.getParentFile().mkdirs();
    return f;
  }

  private static byte[] zip(String entry, byte[] data) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the stream writes the zip's central directory, so the bytes are read out only after
    // the try block; read earlier, they would not form a complete archive.
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      out.putNextEntry(new ZipEntry(entry));
      out.write(data);
    }
    return bytes.toByteArray();
  }
}
