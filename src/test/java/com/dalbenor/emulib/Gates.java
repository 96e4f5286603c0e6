package com.dalbenor.emulib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests and tries begin behind the app's checks, as a genuine build has them: the recorded
 * checksum (R.integer.a) equals the computed one. A deluxe test turns standalone off itself.
 */
public final class Gates {
  private Gates() {}

  /** Runs EMULib's one-time static set-up, then records the checksum R.integer.a holds. */
  public static void behindChecks() {
    Activity plain = Robolectric.buildActivity(Activity.class).get();
    new EMULib(plain);
    setStatic("dexCrc", plain.getResources().getInteger(R.integer.a) & 0xFFFFFFFFL);
  }

  /** Puts back the checksum this build computes, as a plain start has it. */
  public static void asBuilt() {
    Activity plain = Robolectric.buildActivity(Activity.class).get();
    new EMULib(plain);
    setStatic("dexCrc", EMULib.computeDexCrc(plain));
  }

  /** Sets EMULib's static standalone (free build) flag. */
  public static void standalone(boolean value) {
    setStatic("standalone", value);
  }

  /** Marks this version's what's-new as already seen, so the chooser lists at once. */
  public static void seenVersion() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    String name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
    EMULib.getPreferencesFor(app).edit().putString("Version", name).commit();
  }

  /** Runs the main looper until the condition holds, letting worker threads post back. */
  public static void idleUntil(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  static void setStatic(String name, Object value) {
    try {
      Field f = EMULib.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
