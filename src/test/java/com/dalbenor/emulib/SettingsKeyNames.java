/*
 * Replaces KeyEvent's native lookup of key-code names when the tests run under Robolectric. It
 * returns the name without the "KEYCODE_" prefix, because KeyEvent.keyCodeToString adds that
 * prefix itself and falls back to the plain number when it gets null.
 */
package com.dalbenor.emulib;

import android.view.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

/**
 * Host part (GAPS.md 2.4): a device names key codes natively; under Robolectric the native call
 * gives null, so KeyEvent.keyCodeToString(29) would be "29". This names them from KeyEvent's
 * KEYCODE_ constants, so keyCodeToString(29) is "KEYCODE_A" as on a device.
 */
@Implements(KeyEvent.class)
public class SettingsKeyNames extends ShadowKeyEvent {
  @Implementation
  protected static String nativeKeyCodeToString(int keyCode) {
    for (Field f : KeyEvent.class.getFields())
      try {
        // Only static int fields named KEYCODE_ count; substring(8) strips the 8-character prefix,
        // so a match gives "A" and not "KEYCODE_A". If two constants shared a value, the first one
        // getFields lists would win, and that order is not fixed.
        if (f.getName().startsWith("KEYCODE_") && Modifier.isStatic(f.getModifiers())
            && f.getType() == int.class && f.getInt(null) == keyCode)
          return f.getName().substring(8);
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    // An unknown code gives null, so keyCodeToString shows the number as before.
    return null;
  }
}
