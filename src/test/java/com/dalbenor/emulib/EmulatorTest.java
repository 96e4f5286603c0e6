/*
 * Covers the emulator activity from start to finish. It starts the native core with the game path
 * and machine mode, draws frames into the surface view, and reacts to audio, vibration and
 * keyboard flags from the core. It also handles the back key, pausing with a freeze, overlay
 * skins, a start with no game, and the start-up checks. Tests watch the core through core() and
 * sent(), set preferences with pref before starting, and read private fields through field.
 * storeAfterPrompt, lastStarted and assertStore are shared with the menu and save-state tests.
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.Gates.core;
import static com.dalbenor.emulib.Gates.emulator;
import static com.dalbenor.emulib.Gates.game;
import static com.dalbenor.emulib.Gates.logged;
import static com.dalbenor.emulib.Gates.pref;
import static com.dalbenor.emulib.Gates.sent;
import static com.dalbenor.emulib.Gates.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The emulator screen: the game runs, its input and overlay, and the gates of its start. */
@RunWith(RobolectricTestRunner.class)
public class EmulatorTest {
  @After
  public void stop() {
    Gates.stopEmulators();
  }

  /** A gate's store prompt: closing it opens the store page, which is returned. */
  static Intent storeAfterPrompt(MainActivity a) {
    // Takes the newest dialog, so the prompt must be the last dialog shown.
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idles so the activity started by the button's handler is recorded before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    return lastStarted(a);
  }

  /** The activity started last (Robolectric hands back the newest first); the rest are dropped. */
  static Intent lastStarted(MainActivity a) {
    Intent last = shadowOf(a).getNextStartedActivity();
    // Drains the rest, so later calls in the same test see only newer starts; the result is null
    // when nothing was started.
    while (shadowOf(a).getNextStartedActivity() != null) {}
    return last;
  }

  static void assertStore(String pkg, Intent store) {
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // The store page must be the details URI for exactly this package.
    assertEquals("market://details?id=" + pkg, store.getDataString());
  }

  @SuppressWarnings("unchecked")
  static <T> T field(Object o, String name) throws ReflectiveOperationException {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(o);
  }

  @Test
  public void gameRunsAndFramesAreDrawn() throws Exception {
    Gates.behindChecks();
    File g = game("manic.tap");
    MainActivity a = start(g);
    assertFalse(a.isFinishing());
    // The game's path is sent to the core as a command of its own.
    assertTrue(sent(g.getPath()));
    // ZX model 4 with the default AY, ULAplus, cursor, Fuller and Kempston bits
    assertTrue(sent("!mode 34277380"));
    assertTrue(core().contains("jniStart: " + a.emuLib.getAppDirectory() + " null"));
    // The overlay buttons are registered at start with +ovr_arrows=8.
    assertTrue(core().stream().anyMatch(m -> m.startsWith("handleNatively: +ovr_arrows=8,")));

    // The window system sizes the surface; the frame timer then draws the core's frame centred.
    shadowOf(a.surfView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, 320, 240);
    Gates.idleUntil(() -> core().contains("jniHandleDraw: bitmap full"));
    // The private buffer the view draws into takes the surface's size.
    Bitmap buffer = field(a.surfView, "buffer");
    assertEquals(320, buffer.getWidth());
    // From these pixels the frame covers x 32 to 287 and y 24 to 215, which is 256 by 192;
    // (320-256)/2 = 32 and (240-192)/2 = 24 put it centred, with black around it.
    assertEquals(Color.BLACK, buffer.getPixel(31, 23));
    assertTrue(Color.blue(buffer.getPixel(32, 24)) > 200);
    assertTrue(Color.blue(buffer.getPixel(287, 215)) > 200);
    assertEquals(Color.BLACK, buffer.getPixel(288, 216));
    // The software surface view is the root layout's first child.
    assertTrue(a.rootLayout.getChildAt(0) == a.surfView);
  }

  @Test
  public void glesSettingUsesTheGlView() throws Exception {
    Gates.behindChecks();
    pref("CfgGLES", true);
    // Only created: with no EGL under Robolectric the timer's first GL render would fail
    MainActivity a = emulator(game("manic.tap")).create().get();
    // +gles is sent, and the GL view takes the first-child place.
    assertTrue(sent("+gles"));
    assertTrue(a.rootLayout.getChildAt(0) instanceof GLESView);
  }

  @Test
  public void audioPlaysThroughTheAudioThreadWithoutOpenSl() throws Exception {
    Gates.behindChecks();
    pref("CfgSLES", false);
    // setup runs the activity through create, start and resume, so the audio thread is running.
    ActivityController<MainActivity> c = emulator(game("manic.tap")).setup();
    // A positive latency: the core fills the buffers the Java audio thread plays
    assertTrue(core().contains("jniInitAudio: 22050 200"));
    // Waits until the core reports a play call.
    Gates.idleUntil(() -> core().contains("jniPlayAudio: 256"));
    // Audio priority goes to the audio thread, not to the thread that made it
    Thread audio = field(c.get(), "audioThread");
    assertEquals(Process.THREAD_PRIORITY_AUDIO, Process.getThreadPriority((int) audio.getId()));
    assertEquals(0, Process.getThreadPriority(Process.myTid()));
    // Tearing down the activity must end the audio thread; its exit is waited for through its log
    // line under tag emulib.
    c.pause().stop().destroy();
    Gates.idleUntil(() -> ShadowLog.getLogsForTag("emulib").stream()
        .anyMatch(li -> li.msg.equals("Exiting audio thread")));
  }

  @Test
  public void coreFlagsVibrateAndToggleKeyboard() throws Exception {
    Gates.behindChecks();
    pref("CfgVIBRO", "40");
    MainActivity a = start(game("manic.tap"));
    // One second of main-looper time passes, so start-up work is done before the flags arrive.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // The game asks to vibrate: 0x100 for CfgVIBRO's length
    a.handleNatively("!ready 0x100");
    // The vibration is applied asynchronously, hence the wait.
    Gates.idleUntil(() -> shadowOf(a.vibrator).isVibrating());
    assertEquals(40, shadowOf(a.vibrator).getMilliseconds());
    // 0x600 toggles the on-screen keyboard
    assertFalse(a.keyboardView.isEnabled());
    a.handleNatively("!ready 0x600");
    Gates.idleUntil(() -> a.keyboardView.isEnabled());
  }

  @Test
  public void firstBackHintsSecondWithinTwoSecondsExits() throws Exception {
    Gates.behindChecks();
    MainActivity a = start(game("manic.tap"));
    // Event times are in milliseconds; the first back at 10000 only shows hint R.string.G.
    a.dispatchKeyEvent(new KeyEvent(10000, 10000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
    assertEquals(a.getString(R.string.G), ShadowToast.getTextOfLatestToast());
    assertFalse(a.isFinishing());
    // 2500 ms later is outside the two-second window, so this press only hints again.
    a.dispatchKeyEvent(new KeyEvent(12500, 12500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
    assertFalse(a.isFinishing());
    // 1500 ms after the previous press, inside the window, so the activity finishes.
    a.dispatchKeyEvent(new KeyEvent(14000, 14000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
    assertTrue(a.isFinishing());
  }

  @Test
  public void pauseStopsTheTimerAndFreezesResumeRestarts() throws Exception {
    Gates.behindChecks();
    File g = game("manic.tap");
    ActivityController<MainActivity> c = emulator(g).setup();
    // Waits for a drawn frame so the pause hits a running emulator.
    Gates.idleUntil(() -> core().stream().anyMatch(m -> m.startsWith("jniDrawReady: ")));
    c.pause();
    // CfgSaveState "onexit" (the default) freezes slot 0 with its screenshot
    assertTrue(sent("!freeze"));
    // Slot 0 naming: manic.sta beside the ROM, plus <rom>.png.
    assertTrue(new File(g.getParent(), "manic.sta").isFile());
    assertTrue(new File(g.getPath() + ".png").isFile());
    assertTrue(core().contains("jniPause: true"));
    Object timer = field(c.get(), "frameTimer");
    // Pausing clears the timer's pending task.
    assertNull(field(timer, "frameTask"));
    // Counts earlier unpauses, so exactly one more is expected from resume.
    int resumes = Collections.frequency(core(), "jniPause: false");
    c.resume();
    assertEquals(resumes + 1, Collections.frequency(core(), "jniPause: false"));
    assertNotNull(field(timer, "frameTask"));
  }

  @Test
  public void neverSaveStateDoesNotFreeze() throws Exception {
    Gates.behindChecks();
    pref("CfgSaveState", "never");
    // With never, setup and then pause send no freeze at all.
    emulator(game("manic.tap")).setup().pause();
    assertFalse(sent("!freeze"));
  }

  @Test
  public void freeBuildBackGoesToThePromotionHelperFirst() throws Exception {
    Gates.behindChecks();
    MainActivity a = start(game("manic.tap"));
    assertTrue(field(a, "rubberDuckyHelper") instanceof CBDucky);
    shadowOf(a).clickMenuItem(R.id.t0);
    // The do-nothing helper declines, so BACK closes the emulator and no promotion opens
    assertTrue(a.isFinishing());
    Intent last = lastStarted(a);
    // No started activity at all also passes.
    assertTrue(last == null || !Intent.ACTION_VIEW.equals(last.getAction()));
  }

  // ---- rules ----

  /** CfgOVRSHAPE picks skin c, e, f, d or Controls.png; "cues" and "invisible" keep the shape. */
  @Test
  public void overlayAlphaAndShapeChoices() throws Exception {
    Gates.behindChecks();
    File g = game("manic.tap");
    // Each case pairs a shape with the cue command it sends; skins holds that case's expected
    // overlay resource, so 0 and 4 both use c while Controls.png is absent.
    String[][] cases = {
      {"0", "+pencues"}, {"1", "-pencues"}, {"2", "+pencues"}, {"3", "-pencues"}, {"4", "+pencues"}};
    int[] skins = {R.drawable.c, R.drawable.e, R.drawable.f, R.drawable.d, R.drawable.c};
    // 60 becomes alpha 153, since 255 × 0.6 = 153.
    pref("CfgOVERLAY", "60");
    String dir = null;
    for (int i = 0; i < cases.length; i++) {
      pref("CfgOVRSHAPE", cases[i][0]);
      // Clears earlier log lines so each case's checks see only its own start.
      ShadowLog.clear();
      MainActivity a = start(g);
      assertTrue(cases[i][0], sent(cases[i][1]));
      assertEquals(cases[i][0], skins[i], (int) field(a, "overlayResId"));
      LayerDrawable fg = (LayerDrawable) a.rootLayout.getForeground();
      assertEquals(153, ((BitmapDrawable) fg.getDrawable(0)).getAlpha());
      // Keeps the app directory, where Controls.png is placed after the loop.
      dir = a.emuLib.getAppDirectory();
      // Each emulator is stopped before the next start reads the new preference.
      Gates.stopEmulators();
    }
    // Shape 4 with the user's Controls.png, cut into the eight buttons
    Bitmap skin = Bitmap.createBitmap(320, 276, Bitmap.Config.ARGB_8888);
    skin.eraseColor(Color.GREEN);
    try (FileOutputStream o = new FileOutputStream(dir + "/Controls.png")) {
      // PNG is lossless, so Android ignores the quality value of 0.
      skin.compress(Bitmap.CompressFormat.PNG, 0, o);
    }
    ShadowLog.clear();
    MainActivity a = start(g);
    assertTrue(sent("-pencues"));
    LayerDrawable fg = (LayerDrawable) a.rootLayout.getForeground();
    Bitmap arrows = ((BitmapDrawable) fg.findDrawableByLayerId(R.id.k)).getBitmap();
    assertEquals(160, arrows.getWidth());
    assertEquals(Color.GREEN, arrows.getPixel(80, 80));
    Gates.stopEmulators();
    // "cues" registers the buttons with "-" and draws no art; "invisible" turns cues off
    pref("CfgOVRSHAPE", "cues");
    ShadowLog.clear();
    a = start(g);
    assertTrue(sent("+pencues"));
    // cues still registers the buttons, with - in place of +.
    assertTrue(core().stream().anyMatch(m -> m.startsWith("handleNatively: -ovr_arrows=8,")));
    fg = (LayerDrawable) a.rootLayout.getForeground();
    // Alpha 0 hides the art while the cues stay on.
    assertEquals(0, ((BitmapDrawable) fg.getDrawable(0)).getAlpha());
    Gates.stopEmulators();
    pref("CfgOVRSHAPE", "invisible");
    ShadowLog.clear();
    a = start(g);
    assertTrue(sent("-pencues"));
    fg = (LayerDrawable) a.rootLayout.getForeground();
    // invisible hides the layer itself rather than setting its alpha.
    assertFalse(fg.getDrawable(0).isVisible());
  }

  /** Without a file the core is reset, and states are named after the package in the app folder. */
  @Test
  public void emptyGamePathResetsAndNamesStatesAfterThePackage() throws Exception {
    Gates.behindChecks();
    // The cast picks the File overload of emulator.
    ActivityController<MainActivity> c = emulator((File) null).setup();
    MainActivity a = c.get();
    assertTrue(sent("!reset"));
    // Nothing starting with / is sent, so no game is loaded.
    assertFalse(core().stream().anyMatch(m -> m.startsWith("handleNatively: /")));
    shadowOf(a).clickMenuItem(R.id.a1);
    // Save writes the .sta file that slot 0 uses.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    String sta = a.emuLib.getAppDirectory() + "/com.dalbenor.speccy.sta";
    assertTrue(sent("!freeze " + sta));
    assertTrue(new File(sta).isFile());
    // Unlike a start with a game, this pause sends no bare !freeze.
    c.pause();
    assertFalse(sent("!freeze"));
  }

  /** A plain start (no recorded checksum) closes, and the core is never started. */
  @Test
  public void plainStartClosesAtTheChecksumCheck() throws Exception {
    Gates.asBuilt();
    // Closed at its start, before its frame timer is made: there is nothing to end.
    MainActivity a = Robolectric.buildActivity(MainActivity.class, Gates.run(game("manic.tap"))).setup().get();
    // The activity is already finishing when setup returns.
    assertTrue(a.isFinishing());
    // The checksum check reaches the core, but jniStart never does.
    assertTrue(core().contains("jniCheck: deadbeef"));
    assertFalse(core().stream().anyMatch(m -> m.startsWith("jniStart")));
  }

  /** Non-standalone, the licence stand-in refuses; the next menu item exits to the store. */
  @Test
  public void licenceRefusalExitsOnAMenuItem() throws Exception {
    Gates.behindChecks();
    Gates.standalone(false);
    // Only created, then idled: the refusal arrives asynchronously and takes effect at the next
    // menu item.
    ActivityController<MainActivity> c = emulator(game("manic.tap")).create();
    shadowOf(Looper.getMainLooper()).idle();
    MainActivity a = c.get();
    assertFalse(a.isFinishing());
    shadowOf(a).clickMenuItem(R.id.B0);
    // The reset item sends nothing; the activity finishes instead.
    assertFalse(sent("!reset"));
    assertTrue(a.isFinishing());
    assertTrue(logged("LicenseFAIL"));
    // The store page is the app's own package, not the deluxe one.
    assertStore("com.dalbenor.speccy", storeAfterPrompt(a));
  }
}
