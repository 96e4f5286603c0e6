package com.dalbenor.emulib;

import static com.dalbenor.emulib.Gates.core;
import static com.dalbenor.emulib.Gates.game;
import static com.dalbenor.emulib.Gates.pref;
import static com.dalbenor.emulib.Gates.prefs;
import static com.dalbenor.emulib.Gates.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.bda.controller.StateEvent;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Touches, keys, joysticks, controllers and sensors reaching the core through InputHandler. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
  @Before
  public void behindChecks() {
    Gates.behindChecks();
  }

  @After
  public void stop() {
    Gates.stopEmulators();
  }

  static void key(MainActivity a, int action, int code, int device) {
    long t = SystemClock.uptimeMillis();
    // The repeat count, meta state and scan code are 0, and device is the device id that the
    // handler sees.
    a.dispatchKeyEvent(new KeyEvent(t, t, action, code, 0, 0, device, 0));
  }

  static void touch(MainActivity a, int action, float x, float y) {
    long t = SystemClock.uptimeMillis();
    // This is a single-pointer event with no meta state.
    a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
  }

  /**
   * Builds a one-pointer MOVE event where only the given axis is set. The SOURCE_JOYSTICK source
   * makes it count as joystick input from that device.
   */
  static MotionEvent stick(int device, int axis, float value) {
    MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties() };
    MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords() };
    pc[0].setAxisValue(axis, value);
    long t = SystemClock.uptimeMillis();
    return MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, pp, pc, 0, 0, 1f, 1f, device, 0,
        InputDevice.SOURCE_JOYSTICK, 0);
  }

  @Test
  public void touchesKeysAndJoystickReachTheCore() throws Exception {
    MainActivity a = start(game("jet.tap"));
    touch(a, MotionEvent.ACTION_DOWN, 10, 20);
    key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q, 3);
    key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q, 3);
    // dispatchGenericMotionEvent returns true only when the event was handled.
    assertTrue(a.dispatchGenericMotionEvent(stick(3, MotionEvent.AXIS_LTRIGGER, 1f)));
    assertTrue(a.dispatchGenericMotionEvent(stick(3, MotionEvent.AXIS_LTRIGGER, 0f)));
    assertEquals(Arrays.asList("0 1 0:10,20"), core("jniHandleTouch: "));
    // Q down and up (bit 31), then the left trigger as L2 (104) pressed and let go.
    assertEquals(Arrays.asList("0000002d", "8000002d", "00000068", "80000068"), core("jniHandleKey: "));
  }

  @Test
  public void iCadeAndWiimoteKeysAreTranslated() throws Exception {
    pref("CfgICADE", true);
    MainActivity a = start(game("jet.tap"));
    // iCade: W down is UP pressed, E down is UP released; the letters' own releases are dropped.
    key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, 3);
    key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W, 3);
    key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E, 3);
    // W down sends 0x13, W up sends nothing, and E down sends the release of the same code.
    assertEquals(Arrays.asList("00000013", "80000013"), core("jniHandleKey: "));
    // Back from the settings with Wiimote on instead: 3 is UP, G is button A, both ways.
    prefs().edit().putBoolean("CfgICADE", false).putBoolean("CfgWMOTE", true).commit();
    a.applyPreferences();
    // The log is cleared so that only the Wiimote-mode keys are compared.
    ShadowLog.clear();
    key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3, 3);
    key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_G, 3);
    key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, 3);
    // With iCade off, W passes through as itself: 0x33 is 51, its own key code.
    assertEquals(Arrays.asList("00000013", "80000060", "00000033"), core("jniHandleKey: "));
  }

  @Test
  public void player2IsTheDeviceWithTheChosenDescriptor() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    for (int id : new int[] {4, 5}) {
      // Two joystick devices, ids 4 and 5, are added with X and Y ranges of -1 to 1 and the
      // descriptors "pad-4" and "pad-5".
      shadowOf(app.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
          .setId(id).setDescriptor("pad-" + id).setName("Pad " + id).setSources(InputDevice.SOURCE_JOYSTICK)
          .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
          .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build());
    }
    // Player 2 is chosen by descriptor, not by device id, so id 5 is matched through its
    // descriptor.
    pref("CfgPlayer2", "pad-5");
    MainActivity a = start(game("jet.tap"));
    key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 5);
    key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 4);
    a.dispatchGenericMotionEvent(stick(5, MotionEvent.AXIS_X, 1f));
    a.dispatchGenericMotionEvent(stick(4, MotionEvent.AXIS_Y, -1f));
    // Player 2 is bit 28: its A and stick right; player 1's A and stick up.
    assertEquals(Arrays.asList("10000060", "00000060", "10000016", "00000013"), core("jniHandleKey: "));
  }

  @Test
  public void tiltAndLightAreSentOnlyWhileEnabled() throws Exception {
    SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    Sensor tilt = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
    shadowOf(light).setMaximumRange(1000f);
    // The sensors are registered before start so the activity finds them when it sets up input.
    shadowOf(sm).addSensor(tilt);
    shadowOf(sm).addSensor(light);
    pref("CfgTILTJOY", true);
    MainActivity a = start(game("jet.tap"));
    ShadowLog.clear();
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(tilt, new float[] {1f, 2f, 9.5f}).build(), tilt);
    // This first light reading is dropped, because light is not enabled yet.
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {500f}).build(), light);
    // Light stays off until the core asks for it (ready flag 0x100); the frame task then calls this.
    a.inputHandler.setLightSensorEnabled(true);
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {500f}).build(), light);
    // Tilt in the default rotation: x as read, y negated; light scaled to 0..255 of the range.
    assertEquals(Arrays.asList("1 -2 9.5"), core("jniHandleTilt: "));
    // With a range of 1000, the reading 500 gives 500/1000*255 = 127.5, which is sent as 127.
    assertEquals(Arrays.asList("127"), core("jniHandleLight: "));
    // Turned off in the settings, tilt is unregistered and zeroed.
    pref("CfgTILTJOY", false);
    a.applyPreferences();
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(tilt, new float[] {3f, 3f, 3f}).build(), tilt);
    // Turning tilt off sends one zeroed reading, and the later event (3, 3, 3) is no longer
    // delivered.
    assertEquals(Arrays.asList("1 -2 9.5", "0 0 0"), core("jniHandleTilt: "));
  }

  @Test
  public void controllerConnectionShowsItsToast() throws Exception {
    MainActivity a = start(game("jet.tap"));
    // The count is taken here, so toasts shown during start do not affect the check.
    int shown = ShadowToast.shownToastCount();
    // The SDK calls the listener; a disconnect before any connection shows nothing.
    a.inputHandler.onStateEvent(new StateEvent(StateEvent.STATE_CONNECTION, 0));
    assertEquals(shown, ShadowToast.shownToastCount());
    a.inputHandler.onStateEvent(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_CONNECTED));
    assertEquals("Controller connected", ShadowToast.getTextOfLatestToast());
    a.inputHandler.onStateEvent(new StateEvent(StateEvent.STATE_CONNECTION, 0));
    assertEquals("Controller disconnected", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void keyMapSendsMappedKeysAndRunsNegativeCodesAsActions() throws Exception {
    // Named as KeyEditor names keys (the name round trip is the settings' test).
    prefs().edit().putString("CfgHardKey_" + KeyEditor.keyName(KeyEvent.KEYCODE_VOLUME_UP), "replay")
        .putString("CfgHardKey_" + KeyEditor.keyName(KeyEvent.KEYCODE_VOLUME_DOWN), "ffwd")
        .putString("CfgFIREA", "62, 40").commit();
    MainActivity a = start(game("jet.tap"));
    ShadowLog.clear();
    // Volume up runs "replay" on press only, and never reaches the core as a key.
    key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 3);
    key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 3);
    // There is one entry for the press; the release of volume up adds nothing.
    assertEquals(Arrays.asList("!replay"), core("handleNatively: "));
    // Volume down is fast-forward, replayed as SEARCH (84) down and up.
    key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 3);
    key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 3);
    // SPACE and L act as fire A (96); the soft keyboard's SPACE stays SPACE; a repeat is dropped.
    key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 3);
    key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_L, 3);
    long t = SystemClock.uptimeMillis();
    // Sent from the virtual keyboard device with FLAG_SOFT_KEYBOARD, SPACE is not mapped and
    // reaches the core as 0x3e (62).
    a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 0, 0,
        KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD));
    // A repeat count of 1 marks an auto-repeat, which the handler drops.
    a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_L, 1));
    // 0x54 is 84, SEARCH, pressed and released for fast-forward; the mapped SPACE and L each send
    // 0x60, and the soft keyboard's SPACE sends 0x3e.
    assertEquals(Arrays.asList("00000054", "80000054", "00000060", "00000060", "0000003e"),
        core("jniHandleKey: "));
  }
}
