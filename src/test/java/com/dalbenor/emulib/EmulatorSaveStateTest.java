/*
 * Exercises the save-state dialog opened by menu item a1. Its list has eight slots. The negative
 * button saves by freezing the core into a slot file with a screenshot, the positive button
 * restores, and a long press deletes. openSlots, select and save drive the dialog the way a user
 * would. count tallies how often a command reached the core, which is how the overwrite prompt is
 * measured. Restore is a deluxe feature, so it meets the store prompt until
 * Gates.standalone(false).
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.EmulatorTest.assertStore;
import static com.dalbenor.emulib.EmulatorTest.storeAfterPrompt;
import static com.dalbenor.emulib.Gates.core;
import static com.dalbenor.emulib.Gates.game;
import static com.dalbenor.emulib.Gates.logged;
import static com.dalbenor.emulib.Gates.sent;
import static com.dalbenor.emulib.Gates.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The save-state dialog: eight slots with dates and thumbnails; save, restore, delete. */
@RunWith(RobolectricTestRunner.class)
public class EmulatorSaveStateTest {

  @After
  public void stop() {
    Gates.stopEmulators();
  }

  static AlertDialog openSlots(MainActivity a) {
    shadowOf(a).clickMenuItem(R.id.a1);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static void select(AlertDialog d, int slot) {
    // Calls the list's click handling with position and id both set to the slot and no row view,
    // which selects that slot.
    d.getListView().performItemClick(null, slot, slot);
  }

  /** Saves a slot with the dialog's Save button, as a user would. */
  static void save(MainActivity a, int slot) {
    AlertDialog d = openSlots(a);
    select(d, slot);
    // Save is the negative button here; the positive one restores.
    d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
  }

  static View row(AlertDialog d, int slot) {
    ListAdapter adapter = d.getListView().getAdapter();
    // Builds a fresh row from the adapter with a throwaway parent, so its fields can be read
    // without showing the list.
    return adapter.getView(slot, null, new FrameLayout(d.getContext()));
  }

  @Test
  public void slotsSaveRestoreAndDelete() throws Exception {
    Gates.behindChecks();
    File g = game("manic.tap");
    MainActivity a = start(g);

    // Save slot 2 into <rom>.frz.1 with its screenshot <rom>.png.1
    save(a, 2);
    // Slot 2 uses suffix .1, one less than the slot number.
    File state = new File(g.getPath() + ".frz.1");
    File shot = new File(g.getPath() + ".png.1");
    assertTrue(sent("!freeze " + state));
    // The core's log confirms the file was written, not just that the command was sent.
    assertTrue(core().contains("freeze " + state + ": written"));
    assertTrue(shot.isFile());

    // The list: 8 slots, each with its date and thumbnail when saved
    AlertDialog d = openSlots(a);
    assertEquals(8, d.getListView().getAdapter().getCount());
    // Unsaved slot 0 shows label R.string.j; a saved slot shows R.string.D0, then # and its
    // number.
    assertEquals(a.getString(R.string.j), ((TextView) row(d, 0).findViewById(R.id.w1)).getText().toString());
    View saved = row(d, 2);
    assertEquals(a.getString(R.string.D0) + " #2", ((TextView) saved.findViewById(R.id.w1)).getText().toString());
    assertFalse(((TextView) saved.findViewById(R.id.v1)).getText().toString().isEmpty());
    assertNotNull(((ImageView) saved.findViewById(R.id.u1)).getDrawable());
    View empty = row(d, 3);
    assertEquals("", ((TextView) empty.findViewById(R.id.v1)).getText().toString());
    assertNull(((ImageView) empty.findViewById(R.id.u1)).getDrawable());

    // Overwriting asks first: a second Save within 2 s overwrites
    select(d, 2);
    // Counted before the press, so the checks measure only what this press does.
    int freezes = count("!freeze " + state);
    d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // The first press on a saved slot only warns with toast R.string.u and sends nothing.
    assertEquals(a.getString(R.string.u), ShadowToast.getTextOfLatestToast());
    assertEquals(freezes, count("!freeze " + state));
    d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // The second press sends exactly one more freeze.
    assertEquals(freezes + 1, count("!freeze " + state));

    // Restore: the free build opens the store; bought, the core reads the slot back
    d = openSlots(a);
    select(d, 2);
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling lets the restore's posted work run, so the prompt or command exists before it is
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(logged("StatesBlock"));
    assertStore("com.dalbenor.speccy.deluxe", storeAfterPrompt(a));
    Gates.standalone(false);
    d = openSlots(a);
    select(d, 2);
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(sent("!restore " + state));
    assertTrue(core().contains("restore " + state + ": read ok"));

    // A long press deletes a slot other than 0, after a confirmation
    d = openSlots(a);
    ListView list = d.getListView();
    // Calls the long-click listener directly, with no row view; slot 2 asks for confirmation
    // first.
    list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Both the state file and its screenshot are removed.
    assertFalse(state.exists());
    assertFalse(shot.exists());
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
    // Slot 0 opens no dialog, so the latest dialog is still the same object.
    assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
  }

  /**
   * Counts exact matches of "handleNatively: " plus the command, so each repeat of a command adds
   * one.
   */
  static int count(String command) {
    int n = 0;
    for (String m : core()) if (m.equals("handleNatively: " + command)) n++;
    return n;
  }

  /** Slot 0 is <rom less extension>.sta with <rom>.png; 1 is <rom>.frz with .png.0; n is .frz.(n-1). */
  @Test
  public void slotPathNaming() throws Exception {
    Gates.behindChecks();
    File g = game("manic.tap");
    MainActivity a = start(g);
    // Each row holds a slot number, its expected state path and its expected screenshot path.
    String[][] slots = {
      {"0", g.getParent() + "/manic.sta", g.getPath() + ".png"},
      {"1", g.getPath() + ".frz", g.getPath() + ".png.0"},
      {"3", g.getPath() + ".frz.2", g.getPath() + ".png.2"}};
    for (String[] s : slots) {
      save(a, Integer.parseInt(s[0]));
      assertTrue(s[1], sent("!freeze " + s[1]));
      assertTrue(s[2], new File(s[2]).isFile());
    }
    // Stops the first emulator before another game starts in a new activity.
    Gates.stopEmulators();
    // Only a dot in the last segment starts an extension
    File bare = game("v1.d/manic");
    a = start(bare);
    save(a, 0);
    assertTrue(sent("!freeze " + bare.getPath() + ".sta"));
  }
}
