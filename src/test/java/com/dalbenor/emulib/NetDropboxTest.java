/*
 * Exercises the file chooser's Dropbox features through the SDK, against a server whose stored
 * files are the cloud folder made in setUp, with both API hosts mapped to that server's port. One
 * test goes through the whole sign-in via signIn; the others store an access token first through
 * linked so the chooser starts already linked. Uploads and downloads are chosen by contextClick,
 * which passes a menu item carrying the row position of a named file, and names reads the rows the
 * chooser currently shows.
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.Gates.pref;
import static com.dalbenor.emulib.Gates.write;
import static com.dalbenor.emulib.NetPlayTest.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import com.dropbox.core.android.AuthActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import servers.DropboxServer;

/**
 * Job 16, Dropbox saves: link, listing, upload and download, through the Dropbox SDK to the
 * stand-in API server (its "cloud" is a local folder).
 */
@RunWith(RobolectricTestRunner.class)
public class NetDropboxTest {
  /**
   * Given to the server and also sent back in the sign-in reply, so the test can check that
   * sign-in stored exactly this value.
   */
  private static final String TOKEN = "test-token";
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private File cloud;
  private DropboxServer server;
  private File games;
  /**
   * Kept so tearDown can destroy the activity that open built.
   */
  private ActivityController<FileChooser> chooser;

  @Before
  public void setUp() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    cloud = folder.newFolder("cloud");
    server = new DropboxServer(cloud, TOKEN);
    Redirect.host("api.dropboxapi.com", server.port());
    Redirect.host("content.dropboxapi.com", server.port());
    // Folder holding manic.tap: the local side the chooser shows and that uploads and downloads
    // pair with the cloud.
    games = Gates.game("manic.tap", "tape".getBytes()).getParentFile();
  }

  @After
  public void tearDown() {
    if (chooser != null) chooser.destroy();
    Gates.standalone(true);
    Redirect.clear("api.dropboxapi.com");
    Redirect.clear("content.dropboxapi.com");
    server.stop();
    // AuthActivity.result is a static field of the SDK, so a sign-in answer from one test would
    // otherwise carry over to the next.
    AuthActivity.result = null;
  }

  @Test
  public void linkedChooserListsTheCloudRunsAGameAndSendsItsSavesBack() throws Exception {
    // A game, its state, a file of another type, and a folder with a game-like name; only the game
    // may be listed.
    write(new File(cloud, "jet.z80"), "snapshot");
    write(new File(cloud, "jet.sta"), "state");
    write(new File(cloud, "notes.txt"), "not a game");
    new File(cloud, "more.z80").mkdir();
    // With a page size of 2 and four entries the listing needs a second page, which the check for
    // the continue request confirms.
    server.pageSize = 2;
    Gates.standalone(false);
    FileChooser fc = open();
    assertTrue(shadowOf(fc).clickMenuItem(R.id.I));
    signIn(fc);
    chooser.pause().resume(); // back from the sign-in
    Gates.idleUntil(() -> "DropBox Contents".equals(fc.getTitle().toString()));
    assertEquals(TOKEN, EMULib.getPreferencesFor(fc).getString("ACCESS_TOKEN", null));
    assertTrue(names(fc).toString(), names(fc).contains("jet.z80"));
    assertFalse(names(fc).contains("notes.txt"));
    assertFalse(names(fc).contains("more.z80")); // a folder
    assertTrue(server.requests.contains("files/list_folder/continue"));

    // Clicking the cloud game copies it and its state into the cache before the emulator is
    // launched.
    click(fc, names(fc).indexOf("jet.z80"));
    // Waits past the storage permission request that the chooser made at its start.
    Gates.idleUntil(() -> {
      IntentForResult next = shadowOf(fc).peekNextStartedActivityForResult();
      return next != null && next.intent.getComponent() != null;
    });
    // The emulator is started for a result, and its return is what triggers the upload of the
    // changed state.
    IntentForResult run = shadowOf(fc).getNextStartedActivityForResult();
    assertEquals(MainActivity.class.getName(), run.intent.getComponent().getClassName());
    File cache = fc.getCacheDir();
    assertEquals("snapshot", read(new File(cache, "jet.z80")));
    assertEquals("state", read(new File(cache, "jet.sta")));

    // The cached state is changed first, so the result must push the new content to the cloud.
    write(new File(cache, "jet.sta"), "played");
    shadowOf(fc).receiveResult(run.intent, Activity.RESULT_OK, null);
    Gates.idleUntil(() -> read(new File(cloud, "jet.sta")).equals("played"));
  }

  @Test
  public void uploadCopiesTheSavesAndTheGameToTheCloud() throws Exception {
    // State, save and screenshot files that share the game's name, so the upload sends four files.
    write(new File(games, "manic.sta"), "state");
    write(new File(games, "manic.sav"), "save");
    write(new File(games, "manic.tap.png"), "screen");
    FileChooser fc = linked();
    // Item E on the manic.tap row uploads.
    contextClick(fc, "manic.tap", R.id.E);
    Gates.idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
    assertEquals(4, cloud.list().length);
    for (String name : new String[] {"manic.tap", "manic.sta", "manic.sav", "manic.tap.png"})
      assertArrayEquals(name, Files.readAllBytes(new File(games, name).toPath()),
          Files.readAllBytes(new File(cloud, name).toPath()));

    // A cancelled upload drops what is left of it; the next upload still goes.
    contextClick(fc, "manic.tap", R.id.E);
    ShadowAlertDialog.getLatestDialog().cancel();
    Gates.idleUntil(() -> true);
    // Changing the state after the cancel and uploading again shows that a cancel does not stop
    // later uploads.
    write(new File(games, "manic.sta"), "played");
    contextClick(fc, "manic.tap", R.id.E);
    Gates.idleUntil(() -> read(new File(cloud, "manic.sta")).equals("played"));
  }

  @Test
  public void downloadCopiesNewerSavesBack() throws Exception {
    write(new File(games, "manic.sta"), "old state");
    // Backdated by a minute so the cloud copy is the newer one and wins.
    new File(games, "manic.sta").setLastModified(System.currentTimeMillis() - 60_000);
    write(new File(cloud, "manic.sta"), "new state");
    // The screenshot exists only in the cloud, so it is copied down as well.
    write(new File(cloud, "manic.tap.png"), "screen");
    FileChooser fc = linked();
    // Item D on the same row downloads.
    contextClick(fc, "manic.tap", R.id.D);
    Gates.idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
    assertEquals("new state", read(new File(games, "manic.sta")));
    assertEquals("screen", read(new File(games, "manic.tap.png")));
  }

  @Test
  public void missingCloudFolderFailsTheListingWithAToast() throws Exception {
    // With the cloud folder gone the listing fails: the chooser shows string z as a toast and
    // keeps its local rows.
    assertTrue(cloud.delete());
    FileChooser fc = linked();
    assertTrue(shadowOf(fc).clickMenuItem(R.id.I));
    Gates.idleUntil(() -> ShadowToast.getLatestToast() != null);
    assertEquals(fc.getString(R.string.z), ShadowToast.getTextOfLatestToast());
    assertTrue(names(fc).contains("manic.tap"));
  }

  /**
   * Goes through the SDK's sign-in that the chooser started: its activity sends the browser to
   * Dropbox, and Dropbox's answer comes back to it on its db-<key> link.
   */
  private static void signIn(FileChooser fc) {
    // The chooser started the sign-in for a result; its intent must target the SDK's AuthActivity.
    Intent start = shadowOf(fc).getNextStartedActivityForResult().intent;
    assertEquals(AuthActivity.class.getName(), start.getComponent().getClassName());
    ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, start).setup();
    // Idling lets AuthActivity start the browser step, whose intent is read next.
    shadowOf(Looper.getMainLooper()).idle();
    Uri web = shadowOf(auth.get()).getNextStartedActivityForResult().intent.getData();
    assertEquals("www.dropbox.com", web.getHost());
    // Replays the browser's reply, with the token in oauth_token_secret and the state value copied
    // from the outgoing request so it matches what the SDK sent.
    auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-placeholder-key://1/connect?oauth_token=oauth2:"
        + "&oauth_token_secret=" + TOKEN + "&uid=1&state=" + Uri.encode(web.getQueryParameter("state")))));
    // Finishing shows that the SDK accepted the reply.
    assertTrue(auth.get().isFinishing());
  }

  /** A deluxe chooser already linked: the token saved by an earlier sign-in. */
  private FileChooser linked() throws Exception {
    pref("ACCESS_TOKEN", TOKEN);
    Gates.standalone(false);
    return open();
  }

  private FileChooser open() {
    // Opened on the games folder; waiting for manic.tap to be listed lets later index lookups find
    // it.
    chooser = Robolectric.buildActivity(FileChooser.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(games)));
    FileChooser fc = chooser.setup().get();
    Gates.idleUntil(() -> names(fc).contains("manic.tap"));
    return fc;
  }

  private static void contextClick(FileChooser fc, String name, int id) {
    // Only the position is set, taken from the row now showing that name; a name not listed gives
    // -1.
    AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, names(fc).indexOf(name));
    assertTrue(fc.onContextItemSelected(new RoboMenuItem(id) {
      @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return info; }
    }));
  }

  private static List<String> names(FileChooser fc) {
    List<String> out = new ArrayList<>();
    ListAdapter a = fc.getListAdapter();
    // A null adapter gives an empty list, so names can be polled before the chooser has listed
    // anything.
    for (int i = 0; a != null && i < a.getCount(); i++)
      out.add(((FCFactory.FCItem) a.getItem(i)).getName());
    return out;
  }

  private static String read(File file) {
    try {
      // A missing file reads as an empty string, so idleUntil can poll for content that has not
      // arrived yet without throwing.
      return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
