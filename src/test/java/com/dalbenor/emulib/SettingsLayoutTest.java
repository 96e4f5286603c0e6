/*
 * Runs the controls layout editor in landscape: it drags the screen area, the keyboard area and
 * one button, scales the buttons, and saves when Back is pressed. Then it starts the emulator and
 * checks that it sends the saved button rectangle to the core, frames the screen where it was
 * dragged, and takes key presses inside the moved keyboard. touch builds one MotionEvent with the
 * same down and event time; drag sends a down, a single move and an up.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Job 7: the controls layout editor, and the emulator placing what it saved (landscape). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SettingsLayoutTest {
  @After
  public void stop() {
    Gates.stopEmulators();
  }

  static void touch(View v, int action, int x, int y) {
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
  }

  static void drag(View v, int x, int y, int toX, int toY) {
    touch(v, MotionEvent.ACTION_DOWN, x, y);
    touch(v, MotionEvent.ACTION_MOVE, toX, toY);
    touch(v, MotionEvent.ACTION_UP, toX, toY);
  }

  @Test
  public void movedAndScaledControlsScreenAndKeyboardAreSavedAndPlacedByTheEmulator() throws Exception {
    Gates.behindChecks();
    PreferenceTab input = openPage("input");
    // The on-screen keyboard must be switched on first, or the layout has no keyboard area to
    // drag.
    clickKey(input.getListView(), "CfgVKBD"); // the on-screen keyboard on
    clickKey(input.getListView(), "CfgJoyLayout");
    Intent open = shadowOf(input).getNextStartedActivity();
    assertEquals(LayoutEditor.class.getName(), open.getComponent().getClassName());
    assertEquals("speccy", open.getStringExtra("Mode"));

    LayoutEditor editor = Robolectric.buildActivity(LayoutEditor.class, open).setup().visible().get();
    // The drawing canvas is the first child of the content view's first child, and the touches
    // below go to it.
    View canvas = ((ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    int w = canvas.getWidth(), h = canvas.getHeight();
    assertTrue(w + "x" + h, w > h && h > 0);
    // Screen area (default: full display height, 4:3, centred) dragged by its top 30 right, 20 down.
    int dw = editor.getWindowManager().getDefaultDisplay().getWidth();
    int dh = editor.getWindowManager().getDefaultDisplay().getHeight();
    // Default left edge of the screen area: a 4:3 area at full display height, centred; an 800x480
    // display gives a width of 640 and a left edge of (800 - 640) / 2 = 80.
    int left = (dw - dh * 4 / 3) / 2;
    // The drag starts at the top centre of the screen area, which covers the middle of the canvas.
    drag(canvas, w / 2, 20, w / 2 + 30, 40);
    // Keyboard area (default: lower half, centred) dragged 100 up.
    drag(canvas, w / 2, h - 40, w / 2, h - 140);
    // Button firel (default: top left, 96x36) dragged to (100,50), then all buttons to 200 %.
    drag(canvas, 10, 10, 110, 60);
    shadowOf(editor).clickMenuItem(R.id.J0);
    // Back both saves the layout and finishes the editor.
    editor.onBackPressed();
    assertTrue(editor.isFinishing());

    // The saved position of the dragged button and its 200 % scale; the emulator sends these as
    // 200,100 with a size of 192x72, which is 96x36 doubled.
    assertEquals(200, prefs().getInt("CfgLX_firel", 0));
    assertEquals(100, prefs().getInt("CfgLY_firel", 0));
    assertEquals(200, prefs().getInt("CfgLS_firel", 0));
    for (String k : List.of("CfgLX", "CfgLY", "CfgLW", "CfgLH", "CfgLKX", "CfgLKY", "CfgLKW", "CfgLKH"))
      assertTrue(k, prefs().contains(k));
    // Only landscape keys are written, because the test runs with the "land" qualifier.
    assertFalse(prefs().contains("CfgPX")); // portrait left as it was

    ShadowLog.clear();
    MainActivity emu = start(game("jet.tap"));
    List<String> sent = core();
    assertTrue(sent.toString(), sent.contains("handleNatively: +ovr_firel=200,100,192,72"));
    String frame = null;
    // The last frame that is not 0x0 is taken; the empty frames are skipped.
    for (String s : sent) if (s.startsWith("jniSetFrame: ") && !s.endsWith(" 0x0")) frame = s;
    assertNotNull(sent.toString(), frame);
    // substring(13) drops "jniSetFrame: ", and splitting on comma, space or x leaves x, y and
    // width at indices 0, 1 and 2.
    String[] f = frame.substring(13).split("[, x]");
    // SurfView rounds the edges down to multiples of 16.
    assertEquals(left + 30, Integer.parseInt(f[0]), 15);
    assertEquals(20, Integer.parseInt(f[1]), 15);
    // The width is allowed up to 16 off, one step more than the edges.
    assertEquals(dh * 4 / 3, Integer.parseInt(f[2]), 16);

    // A touch above the default keyboard, inside the moved one, presses a key.
    View keyboard = null;
    ViewGroup root = (ViewGroup) ((ViewGroup) emu.findViewById(android.R.id.content)).getChildAt(0);
    // If no VirtualKeyboardView is found, keyboard stays null and the touch below throws.
    for (int i = 0; i < root.getChildCount(); i++)
      if (root.getChildAt(i) instanceof VirtualKeyboardView) keyboard = root.getChildAt(i);
    ShadowLog.clear();
    // h / 2 - 100 lies above the default lower-half keyboard but inside the one moved 100 up, so a
    // key call proves the emulator used the saved position.
    touch(keyboard, MotionEvent.ACTION_DOWN, w / 2, h / 2 - 100);
    assertTrue(core().toString(), core().stream().anyMatch(s -> s.startsWith("jniHandleKey: ")));
  }
}
