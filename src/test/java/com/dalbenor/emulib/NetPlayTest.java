/*
 * Checks the net play screen: two fixed rows for hosting and for connecting by address, followed
 * by rows for the servers that a local registry lists for the current game's id and for Bluetooth
 * devices that are found. Tests either open it from a running emulator's menu for a result and
 * feed that result back to check what the emulator core is sent, or open it directly on a game
 * file. The static helpers at the end click rows, read row text and fill in text dialogs, and the
 * other Net*Test classes use them too.
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.Gates.game;
import static com.dalbenor.emulib.Gates.sent;
import static com.dalbenor.emulib.Gates.start;
import static com.dalbenor.emulib.Gates.startedFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import servers.NetPlayRegistry;

/** Job 12, net play: host, connect by address, server list, Bluetooth discovery. */
@RunWith(RobolectricTestRunner.class)
public class NetPlayTest {
  /**
   * Registry behind the mapped host: tests add servers, read the hosts registered with it, and can
   * hold back its reply or send it on one line.
   */
  private NetPlayRegistry registry;

  @Before
  public void setUp() throws Exception {
    Gates.behindChecks();
    registry = new NetPlayRegistry();
    Redirect.host("netplay.example", registry.port());
  }

  @After
  public void tearDown() {
    Gates.stopEmulators();
    Redirect.clear("netplay.example");
    registry.stop();
  }

  @Test
  public void pickedServerConnectsTheEmulatorCore() throws Exception {
    File game = game("manic.tap");
    // Only the entry with the game's id is listed; with the two fixed rows this gives the count of
    // 3 below.
    registry.add(FileInfo.getFileId(game.getPath()), "Willy", "10.0.0.7", 5000, 1700000000);
    registry.add("other-game", "Nobody", "10.0.0.9", 1, 1);
    MainActivity emu = start(game);
    IntentForResult req = startedFromMenu(emu, R.id.j0, NetPlay.class);

    NetPlay np = netPlay(req.intent);
    assertEquals(3, np.getListAdapter().getCount());
    assertEquals("Willy", rowText(np, 2, R.id.e1));
    assertEquals("10.0.0.7:5000", rowText(np, 2, R.id.f1));
    // Row 2 is the first server, after the host and connect rows.
    click(np, 2);

    assertTrue(np.isFinishing());
    Intent result = shadowOf(np).getResultIntent();
    assertEquals(Activity.RESULT_OK, shadowOf(np).getResultCode());
    // The address travels as the result's action and the port as a long Port extra.
    assertEquals("10.0.0.7", result.getAction());
    assertEquals(5000L, result.getLongExtra("Port", 0));
    shadowOf(emu).receiveResult(req.intent, Activity.RESULT_OK, result);
    // Fed back to the emulator, this becomes a connect command with that address.
    assertTrue(sent("+connect=10.0.0.7"));
  }

  @Test
  public void serversOnOneLineAreAllListedOnceTheListIsIn() throws Exception {
    File game = game("manic.tap");
    registry.add(FileInfo.getFileId(game.getPath()), "Willy", "10.0.0.7", 5000, 1700000000);
    registry.add(FileInfo.getFileId(game.getPath()), "Jet", "10.0.0.8", 5001, 1700000001);
    registry.oneLine = true;
    // The latch keeps the registry's reply open until it is counted down.
    registry.hold = new CountDownLatch(1);
    NetPlay np = Robolectric.buildActivity(NetPlay.class, viewOf(game)).setup().get();
    // The list is sent but the reply is still open: the shown rows do not change meanwhile.
    Thread.sleep(1000);
    // Still only the two fixed rows: nothing is added from a reply that has not finished.
    assertEquals(2, np.getListAdapter().getCount());
    // Releasing the latch completes the reply; both servers then follow the fixed rows in the
    // order they were added.
    registry.hold.countDown();
    Gates.idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
    assertEquals(4, np.getListAdapter().getCount());
    assertEquals("Willy 10.0.0.7:5000", rowText(np, 2, R.id.e1) + " " + rowText(np, 2, R.id.f1));
    assertEquals("Jet 10.0.0.8:5001", rowText(np, 3, R.id.e1) + " " + rowText(np, 3, R.id.f1));
  }

  @Test
  public void hostRegistersReturnsEmptyAndIsListedWithoutPort() throws Exception {
    File game = game("manic.tap");
    MainActivity emu = start(game);
    IntentForResult req = startedFromMenu(emu, R.id.j0, NetPlay.class);
    NetPlay np = netPlay(req.intent);
    // The host row shows this device's local address for other players.
    String ip = EMULib.getLocalIpAddress();
    assertEquals("Players join at " + ip, rowText(np, 0, R.id.f1));

    click(np, 0);
    // All spaces are removed, the inner ones too: " Jet  Set " becomes JetSet, which is both
    // stored and registered.
    type(" Jet  Set ");
    Gates.idleUntil(np::isFinishing);
    assertEquals("JetSet", EMULib.getPreferencesFor(np).getString("NetPlayName", null));
    String[] host = registry.hosts.get(0);
    assertEquals(FileInfo.getFileId(game.getPath()), host[0]);
    assertEquals("JetSet", host[1]);
    assertEquals(ip, host[2]);
    Intent result = shadowOf(np).getResultIntent();
    // An empty action marks hosting; fed back, the emulator sends a bare connect with no address.
    assertEquals("", result.getAction());
    shadowOf(emu).receiveResult(req.intent, Activity.RESULT_OK, result);
    assertTrue(sent("+connect"));
    assertFalse(sent("+connect="));

    // The registered host (no port) is listed to the next player of this game.
    NetPlay next = netPlay(req.intent);
    // Listed with its address only, since it was registered without a port.
    assertEquals("JetSet", rowText(next, 2, R.id.e1));
    assertEquals(ip, rowText(next, 2, R.id.f1));
  }

  @Test
  public void connectByAddressReturnsTheTypedAddressButNotABlank() throws Exception {
    NetPlay np = netPlay(viewOf(game("manic.tap")));
    click(np, 1);
    // A blank address leaves the screen open and sets no result.
    type("   ");
    assertFalse(np.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(np).getResultCode());
    click(np, 1);
    // Outer spaces are trimmed, and the address is also remembered as NetPlayIP.
    type(" 10.1.2.3 ");
    assertTrue(np.isFinishing());
    assertEquals("10.1.2.3", shadowOf(np).getResultIntent().getAction());
    assertEquals("10.1.2.3", EMULib.getPreferencesFor(np).getString("NetPlayIP", null));
  }

  @Test
  public void bluetoothDiscoveryListsFoundDevices() throws Exception {
    NetPlay np = netPlay(viewOf(game("manic.tap")));
    // Discovery is already running once the screen has opened.
    assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    shadowOf(device).setName("Pad");
    // Broadcasting ACTION_FOUND with the device simulates the system reporting it.
    np.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    Gates.idleUntil(() -> np.getListAdapter().getCount() == 3);
    assertEquals("Bluetooth Pad", rowText(np, 2, R.id.e1));
    assertEquals("00:11:22:33:44:55", rowText(np, 2, R.id.f1));
    assertEquals("Pad - 00:11:22:33:44:55", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void unreachableRegistryLeavesTheFixedRows() throws Exception {
    registry.stop();
    NetPlay np = netPlay(viewOf(game("manic.tap")));
    // With the registry down only the two fixed rows remain and the screen stays open.
    assertEquals(2, np.getListAdapter().getCount());
    assertFalse(np.isFinishing());
  }

  // --- helpers, also used by the other Net*Test classes ---

  static Intent viewOf(File file) {
    return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
  }

  /** Opens NetPlay and waits for its server list. */
  private static NetPlay netPlay(Intent intent) {
    NetPlay np = Robolectric.buildActivity(NetPlay.class, intent).setup().get();
    // Waits until no dialog is showing, that is until the registry request has ended.
    Gates.idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
    return np;
  }

  static String rowText(android.app.ListActivity screen, int row, int id) {
    ListView list = screen.getListView();
    // A fresh view from the adapter rather than a laid-out child, so any row can be read.
    View v = list.getAdapter().getView(row, null, list);
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  static void click(android.app.ListActivity screen, int row) {
    // populateItems makes the ListView create its children so performItemClick finds the row; the
    // assert fails the test if the click is not handled.
    shadowOf(screen.getListView()).populateItems();
    assertTrue(shadowOf(screen.getListView()).performItemClick(row));
    // Runs what the click posted to the main thread before the caller checks the outcome.
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  /** Types into the latest dialog's text field and presses its OK button. */
  static void type(String text) {
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    ((EditText) shadowOf(dialog).getView()).setText(text);
    // Presses OK, then idles so whatever the handler posted has run.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }
}
