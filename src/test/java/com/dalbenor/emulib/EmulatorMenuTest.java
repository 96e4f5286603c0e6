/*
 * Clicks the emulator's options-menu items on a started game and checks what each one does: the
 * commands it sends to the native core, the dialogs and activities it opens, and the analytics
 * events it logs. Each test starts in the free build, where deluxe items log a block event and
 * show a prompt whose confirmation opens the deluxe store page. Gates.standalone(false) then
 * switches the same activity to the bought behaviour. Gates.stopEmulators runs after each test.
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.EmulatorTest.assertStore;
import static com.dalbenor.emulib.EmulatorTest.lastStarted;
import static com.dalbenor.emulib.EmulatorTest.storeAfterPrompt;
import static com.dalbenor.emulib.Gates.game;
import static com.dalbenor.emulib.Gates.logged;
import static com.dalbenor.emulib.Gates.menu;
import static com.dalbenor.emulib.Gates.sent;
import static com.dalbenor.emulib.Gates.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.RadioButton;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The emulator's options menu: machine commands, cheats and hunt, share, FAQ and media. */
@RunWith(RobolectricTestRunner.class)
public class EmulatorMenuTest {

  @After
  public void stop() {
    Gates.stopEmulators();
  }

  @Test
  public void machineCommands() throws Exception {
    Gates.behindChecks();
    MainActivity a = start(game("manic.tap"));
    // The emulator name "speccy" finds the machine's editors, so their items show
    Menu menu = menu(a);
    // All seven must be visible, including J for the cheat editor and x for Cheatopedia.
    for (int id : new int[] {R.id.K, R.id.J, R.id.x, R.id.B0, R.id.b1, R.id.D0, R.id.z0})
      assertTrue(menu.findItem(id).isVisible());
    // items and commands are parallel arrays: the item at each index must send the command at the
    // same index.
    int[] items = {R.id.B0, R.id.b1, R.id.D0, R.id.z0};
    String[] commands = {"!reset", "!tape", "!rewind", "!replay"};
    for (int i = 0; i < items.length; i++) {
      shadowOf(a).clickMenuItem(items[i]);
      assertTrue(commands[i], sent(commands[i]));
    }
  }

  @Test
  public void cheatsToggleAndMemoryHunt() throws Exception {
    Gates.behindChecks();
    File g = game("manic.tap");
    MainActivity a = start(g);
    // Free build: the cheats toggle opens the store for the deluxe version
    shadowOf(a).clickMenuItem(R.id.z);
    // The block event is logged first; storeAfterPrompt then confirms the prompt and returns the
    // store intent.
    assertTrue(logged("CheatsBlock"));
    assertStore("com.dalbenor.speccy.deluxe", storeAfterPrompt(a));

    Gates.standalone(false);
    // One item toggles: the first click after the switch sends on, the next sends off.
    shadowOf(a).clickMenuItem(R.id.z);
    assertTrue(sent("!cheats on"));
    shadowOf(a).clickMenuItem(R.id.z);
    assertTrue(sent("!cheats off"));

    // Item a opens the memory-hunt dialog, whose two numbers and two radio choices are sent after
    // a hunt reset.
    shadowOf(a).clickMenuItem(R.id.a);
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) d.findViewById(R.id.O0)).setText("5");
    ((EditText) d.findViewById(R.id.l0)).setText("7");
    ((RadioButton) d.findViewById(R.id.n1)).setChecked(true);
    ((RadioButton) d.findViewById(R.id.o1)).setChecked(true);
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling runs the work posted by the OK click before the commands are checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(sent("!hunt reset"));
    // 5 and 7 pass through as typed; the third value follows from the two radio choices.
    assertTrue(sent("!hunt 5,7,2304"));

    shadowOf(a).clickMenuItem(R.id.N0);
    assertTrue(sent("!hunt scan"));
    shadowOf(a).clickMenuItem(R.id.C);
    assertTrue(sent("!hunt cheats"));
    // Collecting hunt results also saves them to the ROM's .cht path, the same file the cheat
    // editor writes.
    assertTrue(sent("!savecheats " + g.getParent() + "/manic.cht"));
  }

  @Test
  public void shareSendsTheScreenshotAndFaqOpensItsPage() throws Exception {
    Gates.behindChecks();
    File g = game("manic.tap");
    MainActivity a = start(g);
    // Share writes a screenshot beside the ROM as <rom>.png, then wraps a SEND intent carrying its
    // file URI in a chooser.
    shadowOf(a).clickMenuItem(R.id.c1);
    assertTrue(logged("EmuShare"));
    File shot = new File(g.getPath() + ".png");
    assertTrue(shot.isFile());
    Intent chooser = lastStarted(a);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(Uri.fromFile(shot), send.getParcelableExtra(Intent.EXTRA_STREAM));

    // The FAQ item opens a VIEW intent whose data ends in the FAQ anchor.
    shadowOf(a).clickMenuItem(R.id.U);
    Intent faq = lastStarted(a);
    assertEquals(Intent.ACTION_VIEW, faq.getAction());
    assertTrue(faq.getDataString(), faq.getDataString().endsWith("#FAQ"));
  }

  @Test
  public void freeBuildBlocksDeluxeItemsWhichWorkWhenBought() throws Exception {
    Gates.behindChecks();
    MainActivity a = start(game("manic.tap"));
    // blocks holds, at the same index, the event each item must log.
    int[] items = {R.id.F, R.id.b, R.id.e0, R.id.h0};
    String[] blocks = {"DebugBlock", "MenuBlock", "CartBlock", "DiskBlock"};
    for (int i = 0; i < items.length; i++) {
      shadowOf(a).clickMenuItem(items[i]);
      assertTrue(blocks[i], logged(blocks[i]));
      // storeAfterPrompt drains all started activities, so each pass sees only its own store
      // intent.
      assertStore("com.dalbenor.speccy.deluxe", storeAfterPrompt(a));
    }

    Gates.standalone(false);
    shadowOf(a).clickMenuItem(R.id.F);
    assertTrue(sent("!debug"));
    shadowOf(a).clickMenuItem(R.id.b);
    assertTrue(sent("!menu"));
    File cart = game("cart.rom");
    int[] media = {R.id.e0, R.id.h0};
    String[] commands = {"!carta ", "!diskb "};
    for (int i = 0; i < media.length; i++) {
      shadowOf(a).clickMenuItem(media[i]);
      // Several activities may have been started; the loop skips ahead to the PICK request aimed
      // at the file chooser.
      ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
      while (!Intent.ACTION_PICK.equals(pick.intent.getAction()))
        pick = shadowOf(a).getNextStartedActivityForResult();
      assertEquals(FileChooser.class.getName(), pick.intent.getComponent().getClassName());
      // The picked file comes back as a SAFFile URI, while the command carries its plain path, so
      // the emulator turns the URI back into a path.
      Intent picked = new Intent(Intent.ACTION_VIEW,
          new SAFFile(RuntimeEnvironment.getApplication(), cart.getPath()).getUri());
      shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, picked);
      assertTrue(commands[i], sent(commands[i] + cart.getPath()));
    }
  }
}
