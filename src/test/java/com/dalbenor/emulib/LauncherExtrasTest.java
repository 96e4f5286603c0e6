/*
 * Robolectric tests that drive the launcher's extra screens: the picture gallery, box-art
 * fetching, the row context menu, the what's-new dialog, the emulator switcher bar, the round
 * button, the store gates and the update-list check. Each test calls Gates.behindChecks, usually
 * Gates.seenVersion too, and then opens a chooser through LauncherTest.open, which records the
 * controller in the shared static opened list. closeAll tears down those controllers, the
 * emulators and the host redirects. Box-art and update tests point a host name at a local server
 * with Redirect.host and stop that server in a finally block. The helpers at the end build PNG
 * bytes, fake the Wi-Fi state, find a row's image and pick context-menu items.
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.Gates.logged;
import static com.dalbenor.emulib.Gates.pref;
import static com.dalbenor.emulib.Gates.write;
import static com.dalbenor.emulib.LauncherTest.click;
import static com.dalbenor.emulib.LauncherTest.folder;
import static com.dalbenor.emulib.LauncherTest.item;
import static com.dalbenor.emulib.LauncherTest.open;
import static com.dalbenor.emulib.LauncherTest.opened;
import static com.dalbenor.emulib.LauncherTest.rows;
import static com.dalbenor.emulib.LauncherTest.tape;
import static com.dalbenor.emulib.LauncherTest.visitStore;
import static com.dalbenor.emulib.LauncherTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import servers.BoxArtServer;
import servers.UpdateListServer;

/** The launcher's gallery, box art and extras: context menu, what's new, bar, store, updates. */
@RunWith(RobolectricTestRunner.class)
public class LauncherExtrasTest {

  @After
  public void closeAll() {
    // Emulators stop before the activities close, and the redirects are cleared last so that a
    // later test never reaches a server this test has stopped.
    Gates.stopEmulators();
    // opened is static, so a fresh LauncherTest instance drains the same list and also resets
    // Gates.standalone to true.
    new LauncherTest().closeAll();
    Redirect.clear("covers.example");
    Redirect.clear("updates.example");
  }

  @Test
  public void galleryShowsPicturedGamesAndRunsThePickedOne() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    // Only shot.tap and boxed.sna are given pictures below, as .png and .box, so the gallery shows
    // 2 items and plain.tap is left out.
    File dir = folder("gallery", "plain.tap", "shot.tap", "boxed.sna");
    write(new File(dir, "shot.tap.png"), png(64, 48));
    write(new File(dir, "boxed.sna.box"), png(64, 80));
    FileChooser fc = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)));
    waitRows(fc, "plain.tap");
    // A row drawn with its picture lets go of the picture's file.
    fc.getListAdapter().getView(rows(fc).indexOf("shot.tap"), null, fc.getListView());
    assertFalse(held(new File(dir, "shot.tap.png")));
    // Menu item R.id.B starts FileGallery with the folder's Uri as data, which the next two
    // asserts check.
    shadowOf(fc).clickMenuItem(R.id.B);
    Intent show = shadowOf(fc).getNextStartedActivity();
    assertEquals(FileGallery.class.getName(), show.getComponent().getClassName());
    assertEquals(Uri.fromFile(dir), show.getData());

    ActivityController<FileGallery> g = Robolectric.buildActivity(FileGallery.class, show);
    opened.add(g);
    FileGallery gallery = g.setup().get();
    Gallery view = galleryOf(gallery);
    assertEquals(2, view.getAdapter().getCount());
    // The test does not rely on the adapter's order. If item 0 is named boxed.sna it is clicked,
    // otherwise item 1.
    int boxed = ((SAFFile) view.getAdapter().getItem(0)).getName().equals("boxed.sna") ? 0 : 1;
    view.performItemClick(null, boxed, boxed);
    assertTrue(gallery.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());

    // The gallery's result intent is handed back to the chooser, which then starts MainActivity
    // with the picked file.
    shadowOf(fc).receiveResult(show, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
    Intent run = shadowOf(fc).getNextStartedActivity();
    assertEquals("com.dalbenor.emulib.MainActivity", run.getComponent().getClassName());
    assertEquals(new File(dir, "boxed.sna").getPath(), new SAFFile(fc, run.getData()).getPath());

    // Started with no folder to show, the gallery just closes.
    ActivityController<FileGallery> none = Robolectric.buildActivity(FileGallery.class, new Intent());
    opened.add(none);
    assertTrue(none.setup().get().isFinishing());
  }

  @Test
  public void boxArtIsFetchedSavedAndShownInTheRow() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    BoxArtServer server = new BoxArtServer();
    try {
      // covers.example now resolves to the local BoxArtServer's port.
      Redirect.host("covers.example", server.port());
      // Fetching is done only on Wi-Fi, as the next test shows when Wi-Fi is off.
      wifi(true);
      File dir = folder("art");
      // A snapshot has no title of its own: the name is taken from the file's name alone,
      // though the folder's path has a dot in it.
      File rom = new File(dir, "ManicMiner.sna");
      assertTrue(dir.getPath().contains("."));
      write(rom, "snapshot");
      String id = FileInfo.getFileId(rom.getPath());
      // The server answers only for this file id and this exact query. A name that took in the
      // dotted folder path would miss it, and no box would be saved.
      server.put(id, "manic+miner+sinclair+box", png(512, 640));
      // Box art is fetched only while the GetBoxArt preference is on.
      pref("GetBoxArt", true);
      FileChooser fc = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)));
      waitRows(fc, "ManicMiner.sna");
      File box = new File(rom.getPath() + ".box");
      // The test waits for the item's state to reach 2, then for the row's image to switch to
      // FIT_XY.
      Gates.idleUntil(() -> item(fc, "ManicMiner.sna").state == 2);
      Gates.idleUntil(() -> rowImage(fc, "ManicMiner.sna").getScaleType() == ImageView.ScaleType.FIT_XY);
      // The server sent a 512x640 image, but the saved .box file is 256 wide, so the picture is
      // scaled before it is saved.
      assertEquals(256, BitmapFactory.decodeFile(box.getPath()).getWidth());
    } finally {
      server.stop();
    }
  }

  @Test
  public void boxArtStopsQuietlyWithoutWifiOrACover() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    BoxArtServer server = new BoxArtServer();
    try {
      Redirect.host("covers.example", server.port());
      wifi(false);
      File dir = folder("noart");
      write(new File(dir, "jet.tap"), tape("JET"));
      pref("GetBoxArt", true);
      FileChooser fc = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)));
      waitRows(fc, "JET");
      // With Wi-Fi off the item settles at state 1 and the server sees no lookup at all.
      Gates.idleUntil(() -> item(fc, "JET").state == 1);
      assertTrue(server.lookups.isEmpty());

      // With Wi-Fi, "refresh box art" asks the server, which has no cover.
      wifi(true);
      contextItem(fc, "JET", R.id.j);
      // Both conditions are needed: the lookup proves a request was made, and state 1 shows the
      // item has finished after the empty answer.
      Gates.idleUntil(() -> !server.lookups.isEmpty() && item(fc, "JET").state == 1);
      assertFalse(new File(dir, "jet.tap.box").exists());
      assertFalse(fc.isFinishing());
    } finally {
      server.stop();
    }
  }

  @Test
  public void boxArtKeptInTheAppFolderIsFoundAndNotFetchedAgain() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    BoxArtServer server = new BoxArtServer();
    File dir = folder("artapp", "a.tap");
    FileChooser fc = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)));
    // The fetcher is built directly rather than taken from the chooser, so art.stop in finally
    // shuts down its queue.
    BoxArtFetcher art = new BoxArtFetcher(fc, null);
    try {
      Redirect.host("covers.example", server.port());
      // The server answers for id SNA-1 and the query made from the title "Knight Lore".
      server.put("SNA-1", "knight+lore+sinclair+box", png(512, 640));
      // The ROM's folder can't be written (it is gone), so the art is saved to the app's folder.
      String rom = new File(dir, "gone/Knight.sna").getPath();
      assertTrue(art.fetchBoxArt(fc, rom, "SNA-1", "Knight Lore"));
      assertTrue(new File(new EMULib(fc).getAppFilePath(rom + ".box")).exists());
      // A second fetch also succeeds. The single lookup asserted below proves that it found the
      // saved file and did not ask the server again.
      assertTrue(art.fetchBoxArt(fc, rom, "SNA-1", "Knight Lore"));
      // A one-element array lets the callback lambda store the entry, since a local variable it
      // captures must be effectively final.
      BoxArtFetcher.BoxArtEntry[] got = new BoxArtFetcher.BoxArtEntry[1];
      // A queued request finds the same saved art and reports state 2, still with no new lookup.
      assertTrue(art.queueBoxArt(rom, "SNA-1", "Knight Lore", e -> got[0] = e));
      Gates.idleUntil(() -> got[0] != null);
      assertEquals(2, got[0].state);
      assertEquals(1, server.lookups.size());
    } finally {
      art.stop();
      server.stop();
    }
  }

  @Test
  public void contextMenuDeletesAndAddsAShortcutThatRunsTheGame() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    // rick.tap is the game. The other three files share its name, which is how the context-menu
    // actions find them.
    File dir = folder("ctx", "rick.tap", "rick.tap.png", "rick.sta", "rick.sav");
    FileChooser fc = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)));
    waitRows(fc, "rick.tap");

    // Item C0 removes rick.sta and the rick.tap.png picture but keeps rick.sav.
    contextItem(fc, "rick.tap", R.id.C0);
    assertFalse(new File(dir, "rick.sta").exists());
    assertFalse(new File(dir, "rick.tap.png").exists());
    assertTrue(new File(dir, "rick.sav").exists());

    // Item X0 pins a shortcut labelled with the file name and carrying the row's own icon, which
    // must be a real resource id, not 0.
    contextItem(fc, "rick.tap", R.id.X0);
    ShortcutManager sm = fc.getSystemService(ShortcutManager.class);
    ShortcutInfo shortcut = sm.getPinnedShortcuts().get(0);
    assertEquals("rick.tap", shortcut.getShortLabel().toString());
    assertEquals(item(fc, "rick.tap").getIconRes(), shortcut.getIcon().getResId());
    assertTrue(shortcut.getIcon().getResId() != 0);
    // A chooser opened with the shortcut's intent closes at once and starts the game.
    FileChooser viaShortcut = open(shortcut.getIntent());
    assertTrue(viaShortcut.isFinishing());
    Intent run = shadowOf(viaShortcut).getNextStartedActivity();
    assertEquals(new File(dir, "rick.tap").getPath(), new SAFFile(fc, run.getData()).getPath());

    // Item G deletes only after its confirm dialog. It removes the game along with rick.sav, and
    // the row then leaves the list.
    contextItem(fc, "rick.tap", R.id.G);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Gates.idleUntil(() -> !rows(fc).contains("rick.tap"));
    assertFalse(new File(dir, "rick.tap").exists());
    assertFalse(new File(dir, "rick.sav").exists());
  }

  @Test
  public void whatsNewShowsOnceAfterAnUpgradeThenTheFolderLists() throws Exception {
    // seenVersion is not called here, so this start counts as an upgrade and the what's-new dialog
    // appears.
    Gates.behindChecks();
    File dir = folder("news", "a.tap");
    // ACTION_MAIN lists the folder saved under the Path preference.
    pref("Path", dir.getPath());
    FileChooser fc = open(new Intent(Intent.ACTION_MAIN));
    AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(fc.getString(R.string.whats_new_in) + " Spectrum Emulator",
        shadowOf(news).getTitle().toString());
    // No adapter is set until the dialog is dismissed, so nothing is listed while it shows.
    assertNull(fc.getListAdapter());
    news.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitRows(fc, "a.tap");
    assertTrue(logged("Upgrade"));

    // The first chooser is stopped before a second one opens on the same preferences.
    opened.get(0).pause().stop();
    FileChooser again = open(new Intent(Intent.ACTION_MAIN));
    waitRows(again, "a.tap");
    // The latest dialog is still the first one, so no second what's-new dialog was shown.
    assertSame(news, ShadowAlertDialog.getLatestAlertDialog());
  }

  /** The shipped changelog can't be read: this chooser's assets lack it. */
  public static class NoChangelogChooser extends FileChooser {
    @Override
    public AssetManager getAssets() {
      // Resources.getSystem holds only the framework's resources, so none of the app's own assets
      // can be opened through it.
      return Resources.getSystem().getAssets();
    }
  }

  @Test
  public void anUnreadableChangelogStillListsTheFolder() throws Exception {
    Gates.behindChecks();
    File dir = folder("nonews", "a.tap");
    pref("Path", dir.getPath());
    // The subclass is built directly, because open always builds a plain FileChooser.
    ActivityController<NoChangelogChooser> c =
        Robolectric.buildActivity(NoChangelogChooser.class, new Intent(Intent.ACTION_MAIN));
    opened.add(c);
    FileChooser fc = c.setup().get();
    waitRows(fc, "a.tap");
    // A changelog that fails to load shows no dialog at all, and the listing goes ahead.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void switcherBarStartsAnotherEmulator() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    FileChooser fc = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(folder("bar", "a.tap"))));
    // The switcher bar is the first child of the R.id.i1 layout.
    View bar = ((LinearLayout) fc.findViewById(R.id.i1)).getChildAt(0);
    assertEquals(View.VISIBLE, bar.getVisibility());
    // The running emulator's label, speccy, is drawn in bold.
    assertSame(Typeface.DEFAULT_BOLD, ((TextView) bar.findViewById(R.id.speccy)).getTypeface());
    ((View) bar.findViewById(R.id.colem).getParent()).performClick();
    Intent sw = shadowOf(fc).getNextStartedActivity();
    // The other emulator is started by its explicit component in its own package, and this chooser
    // finishes.
    assertEquals("com.dalbenor.colem.deluxe/com.dalbenor.emulib.FileChooser", sw.getComponent().flattenToString());
    assertEquals(Intent.ACTION_MAIN, sw.getAction());
    assertTrue(fc.isFinishing());
    assertTrue(logged("AppSwitch com.dalbenor.colem.deluxe"));
  }

  @Test
  public void roundButtonOpensTheStoreInTheFreeBuildAndRunsTheLastGameInDeluxe() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    File dir = folder("fab", "last.tap");
    pref("LastFile", new File(dir, "last.tap").getPath());
    FileChooser fc = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)));
    View fab = fc.findViewById(R.id.rateButton);
    assertEquals(View.VISIBLE, fab.getVisibility());
    // Until standalone(false) is called below, the click logs MarketFAB and raises the rate
    // prompt.
    fab.performClick();
    assertTrue(logged("MarketFAB"));
    Intent store = visitStore(fc, fc.getString(R.string.rateMessage).replace("XXX", "Spectrum Emulator"));
    assertEquals("market://details?id=com.dalbenor.speccy.deluxe", store.getDataString());
    assertTrue(logged("EmuMarket com.dalbenor.speccy.deluxe"));

    // After standalone(false) the same button runs the file saved under LastFile.
    Gates.standalone(false);
    fab.performClick();
    Intent run = shadowOf(fc).getNextStartedActivity();
    assertEquals("com.dalbenor.emulib.MainActivity", run.getComponent().getClassName());
    assertEquals(new File(dir, "last.tap").getPath(), new SAFFile(fc, run.getData()).getPath());
  }

  @Test
  public void freeBuildOpensTheStoreWhereTheChooserBlocksDropbox() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    FileChooser fc = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(folder("gate", "a.tap"))));
    waitRows(fc, "a.tap");
    // Both blocked actions show the same h0 message, with the app name in place of XXX.
    String deluxe = fc.getString(R.string.h0).replace("XXX", "Spectrum Emulator");
    // The menu item and the context item E below both lead to the deluxe store page.
    shadowOf(fc).clickMenuItem(R.id.I);
    assertEquals("market://details?id=com.dalbenor.speccy.deluxe", visitStore(fc, deluxe).getDataString());
    assertTrue(logged("DBoxBlock"));
    contextItem(fc, "a.tap", R.id.E);
    assertEquals("market://details?id=com.dalbenor.speccy.deluxe", visitStore(fc, deluxe).getDataString());
  }

  @Test
  public void aNewerVersionOnTheUpdateListPromptsForTheStore() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    // A line for a different package with a higher number must not count. The line with a leading
    // space, version 1, is the one for this app.
    UpdateListServer server = new UpdateListServer("com.dalbenor.speccyx: 9\n com.dalbenor.speccy: 1\n");
    try {
      Redirect.host("updates.example", server.port());
      FileChooser fc = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(folder("upd", "a.tap"))));
      waitRows(fc, "a.tap");
      click(fc, "a.tap");
      Intent run = shadowOf(fc).getNextStartedActivity();
      // Gates.emulator builds the MainActivity that the run intent asks for.
      MainActivity same = Gates.emulator(run).setup().get();
      // GVC reaching 1 shows the update list was read. The next idle then lets any follow-up work
      // run before the test checks that nothing closed.
      Gates.idleUntil(() -> Gates.prefs().getInt("GVC", 0) == 1);
      Gates.idleUntil(() -> true);
      assertFalse(same.isFinishing());

      // Once the list names version 2, a new emulator start logs OldVersion 1<2, closes, and
      // prompts for the store.
      server.serve("com.dalbenor.speccy: 2\n");
      MainActivity old = Gates.emulator(run).setup().get();
      Gates.idleUntil(old::isFinishing);
      assertTrue(logged("OldVersion 1<2"));
      Intent store = visitStore(old, old.getString(R.string.new_version_available).replace("XXX", "Spectrum Emulator"));
      assertEquals("market://details?id=com.dalbenor.speccy", store.getDataString());
    } finally {
      server.stop();
    }
  }

  // ---- helpers ----

  static Gallery galleryOf(FileGallery g) {
    // The test looks inside the content frame: its first child is the layout, and that layout's
    // first child is the Gallery.
    ViewGroup container = (ViewGroup) ((ViewGroup) g.findViewById(android.R.id.content)).getChildAt(0);
    return (Gallery) container.getChildAt(0);
  }

  static byte[] png(int w, int h) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A blank w by h RGB image is encoded as PNG by the host JVM's ImageIO, not by Android.
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
    return out.toByteArray();
  }

  /** Whether this process has the file open. */
  static boolean held(File f) throws Exception {
    // On Linux each entry in /proc/self/fd is a symbolic link to a file the process has open.
    for (File fd : new File("/proc/self/fd").listFiles())
      try {
        // Both sides are compared as canonical paths. Entries that can't be read, such as
        // descriptors closed meanwhile, are skipped by the empty catch.
        if (Files.readSymbolicLink(fd.toPath()).equals(f.getCanonicalFile().toPath())) return true;
      } catch (Exception e) { }
    return false;
  }

  static void wifi(boolean on) {
    ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    // The arguments are the detailed state, type Wi-Fi, subtype 0, available, and connected only
    // when on is true.
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
        on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, on));
  }

  static ImageView rowImage(FileChooser fc, String name) {
    ListView lv = fc.getListView();
    // ListView children are only the rows on screen, so the adapter position is offset by the
    // first visible position.
    View row = lv.getChildAt(rows(fc).indexOf(name) - lv.getFirstVisiblePosition());
    return row.findViewById(R.id.d0);
  }

  /** A long press on the row, then a tap on the context menu item id. */
  static void contextItem(FileChooser fc, String name, int id) {
    // Idling first lets the rows be laid out, so getChildAt finds the row.
    Gates.idleUntil(() -> true);
    ListView lv = fc.getListView();
    assertTrue(lv.showContextMenuForChild(lv.getChildAt(rows(fc).indexOf(name) - lv.getFirstVisiblePosition())));
    // Robolectric shows the context menu as an AlertDialog whose list holds the MenuItems.
    ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
    for (int i = 0; i < items.getAdapter().getCount(); i++)
      if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
        // The item is clicked by its list position, and the idle lets the action's work finish
        // before the test goes on.
        items.performItemClick(null, i, id);
        Gates.idleUntil(() -> true);
        return;
      }
    // The test fails when the id is not offered for that row.
    fail("no context item " + id);
  }
}
