package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * Tests and tries begin behind the app's checks, as a genuine build has them: the recorded
 * checksum (R.integer.a) equals the computed one. A deluxe test turns standalone off itself.
 * Also the tests' shared helpers: game files, the emulator as the launcher starts it, the logs.
 */
public final class Gates {
  /**
   * Every controller that emulator(...) returns is kept here so stopEmulators() can end it. The
   * list is static, so it outlives a test unless it is cleared.
   */
  private static final List<ActivityController<MainActivity>> emulators = new ArrayList<>();

  private Gates() {}

  /** Runs EMULib's one-time static set-up, then records the checksum R.integer.a holds. */
  public static void behindChecks() {
    Activity plain = Robolectric.buildActivity(Activity.class).get();
    new EMULib(plain);
    // The mask widens the int resource to an unsigned long. For example, -1 becomes 4294967295, so
    // a negative stored value compares as the unsigned checksum.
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
    // The versionName is read from the package manager, and commit() writes it at once, so the
    // chooser sees it during its own creation.
    String name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
    EMULib.getPreferencesFor(app).edit().putString("Version", name).commit();
  }

  /** Runs the main looper until the condition holds, letting worker threads post back. */
  public static void idleUntil(BooleanSupplier condition) {
    // The deadline is 10000 ms from the first call, and the condition is checked at least once.
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      // Posted runnables run before each check, so results that worker threads posted back count
      // in that same pass.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
      // A 20 ms pause gives worker threads time to post; an interruption fails the test.
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  /** A game file under the app's files (games/name), as the launcher lists it: 64 zero bytes. */
  public static File game(String name) throws IOException {
    return game(name, new byte[64]);
  }

  public static File game(String name, byte[] content) throws IOException {
    // The name is relative to "games/", so a name with a slash makes a subfolder, because write()
    // creates the parent folders.
    File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "games/" + name);
    write(f, content);
    return f;
  }

  /** Writes the file, making its folder. */
  public static void write(File f, byte[] data) throws IOException {
    f.getParentFile().mkdirs();
    // An existing file is overwritten with exactly these bytes.
    Files.write(f.toPath(), data);
  }

  public static void write(File f, String text) throws IOException {
    // getBytes() uses the platform default charset.
    write(f, text.getBytes());
  }

  /** The intent FCFactory.runFile sends: VIEW of the game's Uri (Uri.EMPTY without a file). */
  public static Intent run(File game) {
    Context app = RuntimeEnvironment.getApplication();
    Uri uri = game != null ? new SAFFile(app, game.getPath()).getUri() : Uri.EMPTY;
    // The explicit class name makes the intent resolve straight to MainActivity.
    return new Intent("android.intent.action.VIEW", uri)
        .setClassName(app.getPackageName(), "com.dalbenor.emulib.MainActivity");
  }

  /** The emulator as the launcher starts it on the game. stopEmulators() ends it. */
  public static ActivityController<MainActivity> emulator(File game) {
    return emulator(run(game));
  }

  /** The emulator for an intent the app sent. stopEmulators() ends it. */
  public static ActivityController<MainActivity> emulator(Intent run) {
    // The controller is only built here, not created; the caller drives its lifecycle, for example
    // with setup().
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, run);
    emulators.add(c);
    return c;
  }

  /** Starts the emulator on the game; it must not close at its start. */
  public static MainActivity start(File game) {
    MainActivity a = emulator(game).setup().get();
    assertFalse(a.isFinishing());
    return a;
  }

  /** Clicks the emulator's menu item and returns the screen it starts for a result. */
  static IntentForResult startedFromMenu(Activity emu, int item, Class<?> screen) {
    // clickMenuItem returns false when no handler took the item, and the assertion then fails.
    assertTrue(shadowOf(emu).clickMenuItem(item));
    IntentForResult req = shadowOf(emu).getNextStartedActivityForResult();
    // The activity started for a result must be the given screen class, compared by its full class
    // name.
    assertEquals(screen.getName(), req.intent.getComponent().getClassName());
    return req;
  }

  /** Ends each emulator the test started, so no frame timer outlives its test; back to the free build. */
  public static void stopEmulators() {
    try {
      // Controllers that are already destroyed are skipped, so none is destroyed twice.
      for (ActivityController<MainActivity> c : emulators)
        if (!c.get().isDestroyed()) c.pause().stop().destroy();
    } finally {
      emulators.clear();
      standalone(true);
    }
  }

  /** The emulator's options menu, as it creates it. */
  public static Menu menu(MainActivity a) {
    // The PopupMenu serves only to obtain a real Menu instance, anchored to the decor view.
    Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
    a.onCreateOptionsMenu(menu);
    return menu;
  }

  public static SharedPreferences prefs() {
    return EMULib.getPreferencesFor(RuntimeEnvironment.getApplication());
  }

  public static void pref(String key, Object value) {
    SharedPreferences.Editor e = prefs().edit();
    // Values that are neither Boolean nor Integer are cast to String, so any other type throws
    // ClassCastException.
    if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
    else if (value instanceof Integer) e.putInt(key, (Integer) value);
    else e.putString(key, (String) value);
    e.commit();
  }

  /** The messages logged under the tag, in order. */
  public static List<String> log(String tag) {
    List<String> out = new ArrayList<>();
    // ShadowLog gives the entries for the tag in the order they were logged.
    for (ShadowLog.LogItem li : ShadowLog.getLogsForTag(tag)) out.add(li.msg);
    return out;
  }

  /** What reached the core stand-in (tag "EmuCore"), in order. */
  public static List<String> core() {
    return log("EmuCore");
  }

  /** The core stand-in's calls that start with the prefix, prefix cut off. */
  public static List<String> core(String prefix) {
    List<String> out = new ArrayList<>();
    // For example, "jniHandleKey: 00000008" with the prefix "jniHandleKey: " becomes "00000008";
    // messages without the prefix are dropped.
    for (String m : core()) if (m.startsWith(prefix)) out.add(m.substring(prefix.length()));
    return out;
  }

  /** Whether the core was handed this command. */
  public static boolean sent(String command) {
    // This needs an exact match on the whole message, so a command that only starts with the text
    // does not count.
    return core().contains("handleNatively: " + command);
  }

  /** Whether this analytics event was logged. */
  public static boolean logged(String event) {
    // The event name must be followed by a space, so "start" does not match a message that begins
    // "started".
    return log("Analytics").stream().anyMatch(m -> m.startsWith(event + " "));
  }

  static void setStatic(String name, Object value) {
    try {
      // getDeclaredField finds only fields declared on EMULib itself; the null target in set()
      // works because the fields are static.
      Field f = EMULib.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, value);
    } catch (ReflectiveOperationException e) {
      // Reflection failures become test failures rather than checked exceptions.
      throw new AssertionError(e);
    }
  }
}
