/*
 * Checks the state exchange screen against a local exchange server: it lists the states saved for
 * the current game's id, downloads one into the game's .sta file along with its screenshot,
 * uploads the local state and screenshot under a typed name, and covers the free build and an
 * unreachable server. Row 0 is the upload row and states follow from row 1. Tests open the screen
 * from a running emulator's menu when they check what the core is told afterwards, and directly on
 * the game otherwise. pressOk and png are also used by NetCatalogTest.
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.Gates.game;
import static com.dalbenor.emulib.Gates.logged;
import static com.dalbenor.emulib.Gates.sent;
import static com.dalbenor.emulib.Gates.start;
import static com.dalbenor.emulib.Gates.startedFromMenu;
import static com.dalbenor.emulib.NetPlayTest.click;
import static com.dalbenor.emulib.NetPlayTest.rowText;
import static com.dalbenor.emulib.NetPlayTest.type;
import static com.dalbenor.emulib.NetPlayTest.viewOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import servers.ExchangeServer;

/** Job 13, state exchange: list, upload, download. */
@RunWith(RobolectricTestRunner.class)
public class NetStateExchangeTest {
  /**
   * Bytes served or uploaded as a state and compared byte for byte.
   */
  private static final byte[] STATE = "a frozen game".getBytes();
  private ExchangeServer exchange;
  private File game;
  /**
   * The game's file id; states stored under other ids are not listed.
   */
  private String id;

  @Before
  public void setUp() throws Exception {
    Gates.behindChecks();
    exchange = new ExchangeServer();
    Redirect.host("state-exchange.example", exchange.port());
    game = game("manic.tap");
    id = FileInfo.getFileId(game.getPath());
  }

  @After
  public void tearDown() {
    Gates.stopEmulators();
    Redirect.clear("state-exchange.example");
    exchange.stop();
  }

  @Test
  public void downloadedStateIsRestoredByTheCore() throws Exception {
    exchange.add(id, "Level 3", 1700000000L, STATE, png(32, 24));
    // Stored under another id, so the count below stays at 2, the upload row plus one state.
    exchange.add("other-game", "Elsewhere", 1, STATE, png(8, 8));
    MainActivity emu = start(game);
    Gates.standalone(false);
    IntentForResult req = startedFromMenu(emu, R.id.L, StateExchange.class);
    StateExchange sx = open(req.intent);

    assertEquals(2, sx.getListAdapter().getCount());
    assertEquals("Upload your state", rowText(sx, 0, R.id.e1));
    assertEquals("Level 3", rowText(sx, 1, R.id.f1));
    // The stored time is in seconds, so it is multiplied by 1000 for Date, then shown in the
    // default date-time format.
    assertEquals(DateFormat.getDateTimeInstance().format(new Date(1700000000L * 1000)), rowText(sx, 1, R.id.e1));
    ListView list = sx.getListView();
    View row = list.getAdapter().getView(1, null, list);
    ImageView shot = row.findViewById(R.id.d0);
    // Waits until row 1's screenshot has loaded into its image view.
    Gates.idleUntil(() -> shot.getDrawable() != null);

    click(sx, 1);
    // Confirms the download prompt.
    pressOk();
    Gates.idleUntil(sx::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(sx).getResultCode());
    // The state is saved beside the game as manic.sta, replacing the extension, and the screenshot
    // as the game's full path plus .png.
    File sta = new File(game.getParent(), "manic.sta");
    assertArrayEquals(STATE, Files.readAllBytes(sta.toPath()));
    assertTrue(new File(game.getPath() + ".png").length() > 0);

    shadowOf(emu).receiveResult(req.intent, Activity.RESULT_OK, null);
    // Fed back to the emulator, the result makes it restore from that .sta path.
    assertTrue(sent("!restore " + sta.getPath()));
  }

  @Test
  public void statesOnOneLineAreListedAndAReusedRowGetsNoLateShot() throws Exception {
    exchange.add(id, "Level 3", 1700000000L, STATE, png(32, 24));
    exchange.add(id, "Level 4", 1700000100L, STATE, png(32, 24));
    exchange.oneLine = true;
    StateExchange sx = open(viewOf(game));
    assertEquals(3, sx.getListAdapter().getCount());
    assertEquals("Level 3", rowText(sx, 1, R.id.f1));
    assertEquals("Level 4", rowText(sx, 2, R.id.f1));

    // A row is reused for the upload row while its screenshot is still on the way.
    ListView list = sx.getListView();
    View reused = list.getAdapter().getView(1, null, list);
    list.getAdapter().getView(0, reused, list);
    View row = list.getAdapter().getView(1, null, list);
    // Waits until the fresh row 1 view has its bitmap, so the screenshot has arrived.
    Gates.idleUntil(() -> bitmapOf(row) != null);
    // The sleep and a further idle pass give a late delivery for the first request time to land.
    Thread.sleep(300);
    Gates.idleUntil(() -> true);
    // The view rebound as the upload row must stay without a bitmap.
    assertNull(bitmapOf(reused));
  }

  private static Bitmap bitmapOf(View row) {
    Drawable d = ((ImageView) row.findViewById(R.id.d0)).getDrawable();
    // A row with no drawable gives null rather than throwing.
    return d == null ? null : ((BitmapDrawable) d).getBitmap();
  }

  @Test
  public void freeBuildOpensTheStoreInsteadOfDownloading() throws Exception {
    exchange.add(id, "Level 3", 1700000000L, STATE, png(32, 24));
    StateExchange sx = open(viewOf(game));
    click(sx, 1);
    pressOk(); // the deluxe prompt, then the store
    Intent store = shadowOf(sx).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // Accepts either form of store link.
    assertTrue(store.getDataString(), store.getDataString().matches("(market://|https?://play\\.google\\.com/).*"));
    assertTrue(logged("ExchStatesBlock"));
    assertFalse(new File(game.getParent(), "manic.sta").exists());
  }

  @Test
  public void uploadSendsStateAndScreenUnderTheTypedName() throws Exception {
    // The upload needs both files: the state beside the game and the screenshot at the game's path
    // plus .png.
    Files.write(new File(game.getParent(), "manic.sta").toPath(), STATE);
    byte[] screen = png(16, 12);
    Files.write(new File(game.getPath() + ".png").toPath(), screen);
    StateExchange sx = open(viewOf(game));
    assertEquals(1, sx.getListAdapter().getCount());

    click(sx, 0);
    // Outer spaces are trimmed, but the inner spaces and the & and + characters must reach the
    // server unchanged.
    type("  Tom & Jerry + 1 ");
    Gates.idleUntil(() -> sx.getListAdapter().getCount() == 2);
    ExchangeServer.State kept = exchange.states.get(1);
    assertEquals(id, kept.id);
    assertEquals("Tom & Jerry + 1", kept.name);
    assertArrayEquals(STATE, kept.state);
    assertArrayEquals(screen, kept.screen);
    assertEquals("Tom & Jerry + 1", rowText(sx, 1, R.id.f1));
  }

  @Test
  public void uploadNeedsANameAndBothFiles() throws Exception {
    Files.write(new File(game.getParent(), "manic.sta").toPath(), STATE);
    StateExchange sx = open(viewOf(game));
    click(sx, 0);
    type("   ");
    // A blank name gets this error message and nothing is sent.
    assertEquals("A name is required.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

    // With a name but no screenshot the state is dropped and only the list is asked for.
    click(sx, 0);
    type("Mine");
    Gates.idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
    // With no screenshot file nothing reaches the server, and the list is fetched again unchanged.
    assertTrue(exchange.states.isEmpty());
    assertEquals(1, sx.getListAdapter().getCount());
  }

  @Test
  public void unreachableExchangeLeavesTheListEmptyAndNothingSaved() throws Exception {
    exchange.add(id, "Level 3", 1700000000L, STATE, png(32, 24));
    Gates.standalone(false);
    StateExchange sx = open(viewOf(game));
    // Stopped after the list has loaded, so the download that follows fails.
    exchange.stop();
    click(sx, 1);
    pressOk();
    Gates.idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
    assertFalse(sx.isFinishing());
    assertFalse(new File(game.getParent(), "manic.sta").exists());

    StateExchange again = open(viewOf(game));
    // Opening again with the server down leaves no adapter at all, not even the upload row.
    assertNull(again.getListAdapter());
    assertFalse(again.isFinishing());
  }

  private static StateExchange open(Intent intent) {
    StateExchange sx = Robolectric.buildActivity(StateExchange.class, intent).setup().get();
    // Waits until the latest dialog is no longer showing, that is until the list request has
    // ended.
    Gates.idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
    return sx;
  }

  static void pressOk() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Clicks the latest alert's positive button and idles the main looper so the click's effects
    // are done on return.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static byte[] png(int w, int h) throws Exception {
    // Encodes a w-by-h RGB image as PNG bytes in memory; setting the pixel at (1,1) requires w and
    // h of at least 2.
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    image.setRGB(1, 1, 0xff0000);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }
}
