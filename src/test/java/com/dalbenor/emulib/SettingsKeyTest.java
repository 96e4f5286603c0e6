/*
 * Drives the key editor, the joystick mapping dialog and the player 2 dialog the way a user would,
 * then checks the stored preferences and the key calls the running emulator makes with them. The
 * helpers press, done and list act on the dialog opened most recently and on the shared
 * preferences. The last test sets every hardware-key list on the input page to "tape" and checks
 * that each of the 16 codes pressed in the emulator gives one tape call.
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.Gates.core;
import static com.dalbenor.emulib.Gates.game;
import static com.dalbenor.emulib.Gates.prefs;
import static com.dalbenor.emulib.Gates.start;
import static com.dalbenor.emulib.SettingsTest.clickKey;
import static com.dalbenor.emulib.SettingsTest.openPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.ListView;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowLog;

/** Job 8: the key editor and the key-mapping settings, as the emulator then uses them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsKeyTest {
  @After
  public void stop() {
    Gates.stopEmulators();
  }

  /** A key press (down and up) on the dialog that is open, from the given input device. */
  static void press(int keyCode, InputDevice device) {
    // Always the dialog opened most recently, so press must follow the click that opens the key
    // dialog.
    Dialog d = ShadowDialog.getLatestDialog();
    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
      KeyEvent e = new KeyEvent(action, keyCode);
      ((ShadowInputEvent) Shadow.extract(e)).setDevice(device);
      d.dispatchKeyEvent(e);
    }
  }

  static void done() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle(); // the dialog posts the button's click
  }

  static Set<String> list(String key) {
    // The value is stored as comma-separated key codes, and a set compares it without regard to
    // order; a missing key gives a set holding one empty string, not an empty set.
    return new HashSet<>(List.of(prefs().getString(key, "").split(",")));
  }

  @Test
  public void assignedKeysAndMappingsAreSavedAndTheEmulatorActsOnThem() throws Exception {
    Gates.behindChecks();
    PreferenceTab input = openPage("input");
    clickKey(input.getListView(), "CfgKeyMapping");
    Intent editor = shadowOf(input).getNextStartedActivity();
    assertEquals(KeyEditor.class.getName(), editor.getComponent().getClassName());

    // Key editor: row "Key A", press B, Done; leaving the screen saves CfgKey_A = B.
    ActivityController<KeyEditor> c = Robolectric.buildActivity(KeyEditor.class, editor).setup();
    ListView rows = c.get().getListView();
    assertEquals("Key A", rows.getAdapter().getItem(0).toString());
    // Clicking row 0 opens the key capture dialog that press and done then act on.
    rows.performItemClick(null, 0, 0);
    press(KeyEvent.KEYCODE_B, null);
    done();
    // Without pausing and stopping the editor, CfgKey_A would still be unset when it is read.
    c.pause().stop();
    assertEquals(KeyEvent.KEYCODE_B, prefs().getInt("CfgKey_A", 0));

    // Joystick mapping: Fire A takes SPACE and BUTTON_X; Done saves the comma list.
    clickKey(input.getListView(), "CfgJoyMapping");
    ListView mapping = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
    clickKey(mapping, "CfgFIREA");
    press(KeyEvent.KEYCODE_SPACE, null);
    press(KeyEvent.KEYCODE_BUTTON_X, null);
    done();
    // The list holds decimal key codes: 62 for SPACE and 99 for BUTTON_X.
    assertEquals(Set.of("62", "99"), list("CfgFIREA"));
    // The summary names the mapped keys with the short names that SettingsKeyNames provides.
    String summary = input.findPreference("CfgFIREA").getSummary().toString();
    assertTrue(summary, summary.contains("SPACE") && summary.contains("BUTTON_X"));

    // In the emulator, the key pressed for A (B) acts as A, and SPACE as fire A (BUTTON_A, 96).
    MainActivity emu = start(game("jet.tap"));
    // Clearing the log keeps the start-up calls out of the list that is compared below.
    ShadowLog.clear();
    emu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
    emu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
    // Two key-downs give exactly two calls: 0x1d is 29 (KEYCODE_A), because B stands in for A, and
    // 0x60 is 96 (BUTTON_A), because SPACE is fire A.
    assertEquals(List.of("jniHandleKey: 0000001d", "jniHandleKey: 00000060"), core());
  }

  @Test
  public void mappingDialogEndsOnAThirdPressAndThePlayer2DialogSavesTheDevice() throws Exception {
    Gates.behindChecks();
    InputDevice pad = new InputDevice.Builder().setId(7).setName("Pad Two")
        .setDescriptor("pad-two-descriptor").setSources(InputDevice.SOURCE_GAMEPAD).build();
    PreferenceTab input = openPage("input");

    // Rule: a key pressed three times in a row that is not mapped saves and closes.
    clickKey(input.getListView(), "CfgJoyMapping");
    clickKey(ShadowDialog.getLatestDialog().findViewById(android.R.id.list), "CfgFIREB");
    Dialog keys = ShadowDialog.getLatestDialog();
    press(KeyEvent.KEYCODE_BUTTON_A, null);
    // BUTTON_A goes into the list; DPAD_LEFT is added and then removed again, so only "96" is
    // saved when the third press closes the dialog.
    for (int i = 0; i < 3; i++) press(KeyEvent.KEYCODE_DPAD_LEFT, null); // on, off, then done
    assertFalse(keys.isShowing());
    assertEquals("96", prefs().getString("CfgFIREB", null));

    // Player 2: a key from the pad, then Done, stores that device.
    clickKey(input.getListView(), "CfgPlayer2");
    // Player 2 stores the descriptor of the device that sent the key, so the press has to come
    // from the pad.
    press(KeyEvent.KEYCODE_BUTTON_X, pad);
    done();
    assertEquals("pad-two-descriptor", prefs().getString("CfgPlayer2", null));
  }

  /** Rule: the hardware keys set on the input page reach the emulator by their key names. */
  @Test
  public void hardwareKeyNamesRoundTripFromThePageToTheEmulator() throws Exception {
    Gates.behindChecks();
    Set<String> onPage = new HashSet<>();
    pickTape(openPage("input").getPreferenceScreen(), onPage);
    // Sixteen hardware-key lists, one for each code in hardKeys below.
    assertEquals(16, onPage.size());
    MainActivity emu = start(game("jet.tap"));
    ShadowLog.clear();
    int[] hardKeys = {130, 126, 90, 89, 3, 26, 24, 25, 27, 110, 106, 107, 102, 103, 104, 105};
    for (int code : hardKeys) {
      // keyName must give the same name the page uses after "CfgHardKey_", or the emulator could
      // not find the setting; the name is the failure message, so a mismatch shows which key
      // failed.
      assertTrue(KeyEditor.keyName(code), onPage.contains("CfgHardKey_" + KeyEditor.keyName(code)));
      emu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }
    // Sixteen tape calls show that every code pressed found its "tape" setting by name.
    assertEquals(16, java.util.Collections.frequency(core(), "handleNatively: !tape"));
  }

  /** Sets every CfgHardKey_ list it finds to "tape", as the user would pick it. */
  static void pickTape(PreferenceGroup group, Set<String> out) {
    // Nested screens are searched in turn, because the hardware keys sit below the input page's
    // root.
    for (int i = 0; i < group.getPreferenceCount(); i++) {
      Preference p = group.getPreference(i);
      if (p instanceof PreferenceGroup) pickTape((PreferenceGroup) p, out);
      else if (p instanceof ListPreference && p.getKey().startsWith("CfgHardKey_")) {
        ((ListPreference) p).setValue("tape");
        out.add(p.getKey());
      }
    }
  }
}
