/*
 * Tests the on-screen keyboard of a running emulator. A touch on a key reaches the core as a key
 * code pressed and released, while a touch off the keys goes through as a plain touch. The
 * settings switch the keyboard's art or turn it off. The click sound is recorded by swapping the
 * view's root callbacks, and a gamepad button disables the keys until the next touch. Each test
 * starts behind the checks and ends by stopping its emulators.
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.Gates.core;
import static com.dalbenor.emulib.Gates.game;
import static com.dalbenor.emulib.Gates.pref;
import static com.dalbenor.emulib.Gates.start;
import static com.dalbenor.emulib.InputTest.key;
import static com.dalbenor.emulib.InputTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;

/**
 * The on-screen keyboard. In portrait (Robolectric's 320x470) keyboard_zx (320x120) sits from
 * y 235 or 240 (below the frame), 10 keys of 32 px a row, rows of 30 px: (16, 255) is "1".
 */
@RunWith(RobolectricTestRunner.class)
public class InputKeyboardTest {
  @Before
  public void behindChecks() {
    Gates.behindChecks();
  }

  @After
  public void stop() {
    Gates.stopEmulators();
  }

  /** What the view draws: the bitmaps it places, then the key labels. */
  static String drawn(View v) {
    // The bitmap takes the view's current size, and Robolectric's shadow canvas records draw calls
    // as a text description rather than pixels.
    Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
    v.draw(c);
    StringBuilder s = new StringBuilder(shadowOf(c).getDescription());
    // Each drawn text is appended after the description, separated by a space, which is the order
    // that " 1 2 3" matches.
    for (int i = 0; i < shadowOf(c).getTextHistoryCount(); i++) {
      ShadowCanvas.TextHistoryEvent text = shadowOf(c).getDrawnTextEvent(i);
      s.append(' ').append(text.text);
    }
    return s.toString();
  }

  @Test
  public void keyboardShowsWhenOnAndAKeyTouchSendsDownAndUp() throws Exception {
    pref("CfgVKBD", true);
    MainActivity a = start(game("jet.tap"));
    String art = drawn(a.keyboardView);
    assertTrue(art, art.contains("drawable/keyboard_zx at (0,2") && art.contains(" 1 2 3")
        && art.contains(" ENTER CAPS SHIFT Z") && art.contains(" SYMBOL SHIFT SPACE"));
    ShadowLog.clear();
    // x 16 lies in the first 32-px key, and y 255 falls in the keyboard's first row.
    touch(a, MotionEvent.ACTION_DOWN, 16, 255);
    touch(a, MotionEvent.ACTION_UP, 16, 255);
    // Off the keys the touch goes on to the core.
    touch(a, MotionEvent.ACTION_DOWN, 16, 100);
    touch(a, MotionEvent.ACTION_UP, 16, 100);
    // Key "1" is sent as 00000008 on the press and with bit 31 set (80000008) on the release; the
    // off-key touches add no key.
    assertEquals(Arrays.asList("00000008", "80000008"), core("jniHandleKey: "));
    // The first field is the MotionEvent action: 0 for down and 1 for up.
    assertEquals(Arrays.asList("0 1 0:16,100", "1 1 0:16,100"), core("jniHandleTouch: "));
    // The keyboard type chosen in the settings brings its own art.
    pref("CfgZXKbdType", "zx128");
    // applyPreferences() rereads the settings, as on a return from the settings screen.
    a.applyPreferences();
    assertTrue(drawn(a.keyboardView).contains("drawable/keyboard_zx128 at (0,2"));
    // Turned off in the settings: nothing drawn, and the same spot is a plain touch.
    pref("CfgVKBD", false);
    a.applyPreferences();
    assertFalse(drawn(a.keyboardView).contains("keyboard_zx"));
    ShadowLog.clear();
    touch(a, MotionEvent.ACTION_DOWN, 16, 255);
    // An empty list confirms that no key was sent once the keyboard is off.
    assertEquals(Arrays.asList(), core("jniHandleKey: "));
    assertEquals(Arrays.asList("0 1 0:16,255"), core("jniHandleTouch: "));
  }

  @Test
  public void clickSoundAndTouchDisabledByAGamepad() throws Exception {
    pref("CfgVKBD", true);
    MainActivity a = start(game("jet.tap"));
    // The recorder must be in place before the touches. It needs the view to be attached, because
    // it reads the view's attach info.
    List<Object> sounds = recordSounds(a.keyboardView);
    ShadowLog.clear();
    touch(a, MotionEvent.ACTION_DOWN, 16, 255);
    touch(a, MotionEvent.ACTION_UP, 16, 255);
    assertEquals(Arrays.asList(0), sounds); // SoundEffectConstants.CLICK, on the press only
    // A gamepad button disables touching the keys; that touch goes to the core and enables them.
    key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 3);
    touch(a, MotionEvent.ACTION_DOWN, 16, 255);
    touch(a, MotionEvent.ACTION_UP, 16, 255);
    pref("CfgVKBDClick", false);
    a.applyPreferences();
    // Keys are enabled again, so this press sends 00000008 but makes no sound, because the click
    // is now off.
    touch(a, MotionEvent.ACTION_DOWN, 16, 255);
    assertEquals(Arrays.asList("00000008", "80000008", "00000060", "00000008"), core("jniHandleKey: "));
    assertEquals(Arrays.asList("0 1 0:16,255", "1 1 0:16,255"), core("jniHandleTouch: "));
    // Still one sound: the press while keys were disabled went to the core, and the last press had
    // the click off.
    assertEquals(Arrays.asList(0), sounds);
  }

  /**
   * Robolectric's ViewRootImpl drops View.playSoundEffect and records nothing, and a shadow of our
   * own would need a new sandbox, where the core library can't load again. So the view's root
   * callbacks are swapped for a recorder.
   */
  static List<Object> recordSounds(View v) throws Exception {
    Field info = View.class.getDeclaredField("mAttachInfo");
    info.setAccessible(true);
    Object attachInfo = info.get(v);
    Field callbacks = attachInfo.getClass().getDeclaredField("mRootCallbacks");
    callbacks.setAccessible(true);
    List<Object> sounds = new ArrayList<>();
    Class<?> type = callbacks.getType();
    // The proxy implements every callback method; only playSoundEffect is recorded, with the
    // effect constant taken from args[0].
    callbacks.set(attachInfo, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
      if (m.getName().equals("playSoundEffect")) sounds.add(args[0]);
      // Calls that return boolean get false; every other call gets null.
      return m.getReturnType() == boolean.class ? false : null;
    }));
    return sounds;
  }
}
