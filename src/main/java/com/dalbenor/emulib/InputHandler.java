/*
 * Turns Android touch, key, joystick, controller-library and sensor input into calls to native
 * handlers, and manages the system bars and action bar around the emulator view. Key events pass
 * through optional letter and button remapping, a table lookup, modifier tracking and then
 * jniHandleKey with the player index and a release bit packed into the code. Joystick axes and
 * triggers are reduced to a direction-and-trigger bitmask per player, and differences from the
 * previous mask are sent back through the activity as synthetic key presses and releases. Tilt and
 * light readings go to native code only while their listeners are registered, which onPause and
 * onResume undo and redo.
 */
package com.dalbenor.emulib;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;

import java.util.Arrays;
import java.util.List;

/**
 * Serves as the touch, key, fling-gesture and controller-library listener at once, so a single
 * instance owns the per-player state, the key table, the sensor registrations and the
 * UI-visibility timer that all of these share.
 */
class InputHandler extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener, View.OnKeyListener,
        ControllerListener {

    /**
     * Player index goes into bits 28 and up of the key codes sent to native code and of the
     * synthetic events built in dispatchButtonChanges, so player 1 adds 0x10000000 and player 0
     * adds nothing.
     */
    private static final int PLAYER_ID_SHIFT = 28;

    private final MainActivity activity;
    private final GestureDetector gestureDetector;
    /**
     * Reused buffers for up to 32 pointers, refilled on every touch and handed to jniHandleTouch,
     * so no arrays are allocated per event.
     */
    private final int[] pointerIds;
    private final float[] pointerX;
    private final float[] pointerY;
    /**
     * Indexed by input device id (1 to 255); bit j is set when MOTION_AXES[j] reports a center
     * near zero, and handleMotionEvent reads only axis pairs whose two bits are both set.
     */
    private int[] deviceFlags;
    /**
     * Last direction-and-trigger bitmask sent for player 0 and player 1, compared against the new
     * mask so that only changed bits produce key events.
     */
    private int[] deviceState;
    private final Sensor accelerometer;
    private final Sensor lightSensor;
    private final SensorEventListener tiltListener;
    private final SensorEventListener lightListener;
    private final SensorManager sensorManager;
    /**
     * Lookup from incoming key code (0 to 1023) to output code; identity after resetKeyMap, and a
     * negative entry names an activity action instead of a key.
     */
    private int[] keyMap;
    private boolean legacyKeyMode;
    private boolean remapKeys;
    private boolean immersiveMode;
    private boolean lightSensorEnabled;
    private boolean tiltSensorEnabled;
    private boolean uiListenerRegistered;
    private final Controller controller;
    /**
     * Device id treated as player 2; the 0xDEADBEEF value here marks that no device is selected,
     * and selectPlayer2Device checks against it to report failure.
     */
    private int player2DeviceId;
    /**
     * Read in pairs as (horizontal, vertical): left stick X/Y, right stick Z/RZ, then the hat; the
     * index of each axis is also its bit in deviceFlags.
     */
    private static final int[] MOTION_AXES = {
        MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
        MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
        MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y
    };
    // sign and value index pairs per display rotation
    private static final int[][] TILT_SIGNS = {
        { 1, -1, 0, 1 },
        { -1, -1, 1, 0 },
        { -1, 1, 0, 1 },
        { 1, 1, 1, 0 },
    };
    /**
     * Bound to the main looper and used only for the delayed hide in onUiVisibilityChanged, which
     * clears everything posted on it before rescheduling.
     */
    private Handler handler;
    private boolean controllerConnected;

    /**
     * Stick threshold in the range 0.2 to 0.9 once setDeadZone has run; 0.75 until then.
     */
    private float deadZone;
    /**
     * Held buttons per player: player 0 uses bits 0 to 2 and player 1 bits 8 to 10, with 1 for
     * BUTTON_A, 2 for the left thumb and 4 for the right thumb.
     */
    private int modifierState;

    /**
     * Display rotation from updateRotation, used as the row index into TILT_SIGNS.
     */
    private int rotation;

    InputHandler(MainActivity activity) {
        this.activity = activity;
        handler = new Handler(activity.getMainLooper());

        // Built before anything can post it; it hides the bars only when the user has not switched
        // to immersive mode meanwhile.
        hideUiRunnable = new Runnable() {

            @Override
            public void run() {
                if (!immersiveMode)
                {
                    applyUiVisibility(false);
                }
            }
        };

        pointerIds = new int[32];
        pointerX = new float[32];
        pointerY = new float[32];

        deviceFlags = new int[256];
        deviceState = new int[2];
        keyMap = new int[1024];

        this.gestureDetector = new GestureDetector(this);

        controller = Controller.getInstance(activity);
        controllerConnected = false;
        lightSensorEnabled = false;
        tiltSensorEnabled = false;
        legacyKeyMode = false;
        remapKeys = false;
        immersiveMode = true;
        uiListenerRegistered = false;
        modifierState = 0;
        rotation = 0;

        deadZone = 0.75f;
        // Starts with no player 2 until selectPlayer2Device finds a match.
        player2DeviceId = 0xDEADBEEF;
        // clear the device state from any old junk
        for (int i = 0; i < deviceState.length; i++) {
            deviceState[i] = 0;
        }

        // The listener gets a Handler on the constructing thread's looper, so controller callbacks
        // arrive there.
        controller.init();
        controller.setListener(this, new Handler());
        
        // The service can be null, in which case both sensors stay null and every sensor toggle
        // below becomes a no-op.
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

        accelerometer = sensorManager != null ?
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        lightSensor = sensorManager != null ?
            sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) : null;

        tiltListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // The rotation picks the signs and which raw values feed x and y; for rotation 1
                // the row is {-1, -1, 1, 0}, so x becomes -values[1] and y becomes -values[0],
                // while z always passes through unchanged.
                int[] signs = TILT_SIGNS[rotation];

                jniHandleTilt(signs[0] * event.values[signs[2]], signs[1]
                        * event.values[signs[3]], event.values[2]);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        lightListener = new SensorEventListener() {
            // normalize to 0 - 255 range
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Scales by the sensor's reported maximum; with a maximum of 1000 a reading of 500
                // gives 500 * 255 / 1000 = 127.5, cast down to 127.
                jniHandleLight((int) (event.values[0] * 255.0 / event.sensor.getMaximumRange()));
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        // The key table and rotation are set before devices are scanned, and passing null to
        // selectPlayer2Device only logs and returns true, leaving the no-player-2 marker in place.
        resetKeyMap();
        updateRotation();
        refreshDevices();
        selectPlayer2Device(null);
    }

    /**
     * XORs the old and new masks and, for each of the twelve mask bits that differ, dispatches a
     * press if the bit is now set or a release if it is cleared, with the player index shifted
     * into the key code. For example, old 0x01 (left) and new 0x06 (right and up) give changes
     * 0x07, so DPAD_LEFT goes up and DPAD_RIGHT and DPAD_UP go down. Returns false only when
     * nothing changed.
     */
    private boolean dispatchButtonChanges(int newState, int oldState, int playerId) {
        final int[] HAT_MASK        = { 0x01, 0x02, 0x08, 0x04, 0x10, 0x20, 0x40, 0x80, 0x10000, 0x20000, 0x100, 0x200 };
        final int[] JOYSTICK_KEYS   = { KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP,
                                        KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
                                        KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT };
        // player1 does not need this
        final int playerBits = playerId << PLAYER_ID_SHIFT;
        // The masks line up with getStickDirection: 1 left, 2 right, 4 up and 8 down, while
        // 0x10000 and 0x20000 are the two triggers.
        int changes = oldState ^ newState;
        if (changes == 0)
        {
            return false;
        }
        for (int i = 0; i < 12; i++) {
            if ((HAT_MASK[i] & changes) != 0) {
                activity.dispatchKeyEvent(new KeyEvent(((HAT_MASK[i] & newState) != 0) ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, JOYSTICK_KEYS[i] | playerBits));
            }
        }
        return true;
    }

    // pairs of letters stand for press and release of the same key
    public static KeyEvent mapLetterKeyToDpad(KeyEvent event) {
        // Without a matching case below, the result is a DPAD_RIGHT press, which is what D
        // produces and what C turns into a release.
        int code = KeyEvent.KEYCODE_DPAD_RIGHT;
        int action = KeyEvent.ACTION_DOWN;
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_A: {
            code = KeyEvent.KEYCODE_DPAD_LEFT;
            break;
        }
        case KeyEvent.KEYCODE_C: {
            action = KeyEvent.ACTION_UP;
            break;
        }
        case KeyEvent.KEYCODE_D: {
            break;
        }
        case KeyEvent.KEYCODE_E: {
            code = KeyEvent.KEYCODE_DPAD_UP;
            action = KeyEvent.ACTION_UP;
            break;
        }
        case KeyEvent.KEYCODE_F: {
            code = KeyEvent.KEYCODE_BUTTON_START;
            action = KeyEvent.ACTION_UP;
            break;
        }
        case KeyEvent.KEYCODE_G: {
            code = KeyEvent.KEYCODE_BUTTON_Y;
            action = KeyEvent.ACTION_UP;
            break;
        }
        case KeyEvent.KEYCODE_H: {
            code = KeyEvent.KEYCODE_BUTTON_L1;
            break;
        }
        case KeyEvent.KEYCODE_I: {
            code = KeyEvent.KEYCODE_BUTTON_X;
            break;
        }
        case KeyEvent.KEYCODE_J: {
            code = KeyEvent.KEYCODE_BUTTON_R1;
            break;
        }
        case KeyEvent.KEYCODE_K: {
            code = KeyEvent.KEYCODE_BUTTON_A;
            break;
        }
        case KeyEvent.KEYCODE_L: {
            code = KeyEvent.KEYCODE_BUTTON_B;
            break;
        }
        case KeyEvent.KEYCODE_M: {
            code = KeyEvent.KEYCODE_BUTTON_X;
            action = KeyEvent.ACTION_UP;
            break;
        }
        case KeyEvent.KEYCODE_N: {
            code = KeyEvent.KEYCODE_BUTTON_R1;
            action = KeyEvent.ACTION_UP;
            break;
        }
        case KeyEvent.KEYCODE_O: {
            code = KeyEvent.KEYCODE_BUTTON_Y;
            break;
        }
        case KeyEvent.KEYCODE_P: {
            code = KeyEvent.KEYCODE_BUTTON_A;
            action = KeyEvent.ACTION_UP;
            break;
        }
        case KeyEvent.KEYCODE_Q: {
            code = KeyEvent.KEYCODE_DPAD_LEFT;
            action = KeyEvent.ACTION_UP;
            break;
        }
        case KeyEvent.KEYCODE_R: {
            code = KeyEvent.KEYCODE_BUTTON_L1;
            action = KeyEvent.ACTION_UP;
            break;
        }
        case KeyEvent.KEYCODE_T: {
            code = KeyEvent.KEYCODE_BUTTON_SELECT;
            action = KeyEvent.ACTION_UP;
            break;
        }
        case KeyEvent.KEYCODE_U: {
            code = KeyEvent.KEYCODE_BUTTON_START;
            break;
        }
        case KeyEvent.KEYCODE_V: {
            code = KeyEvent.KEYCODE_BUTTON_B;
            action = KeyEvent.ACTION_UP;
            break;
        }
        case KeyEvent.KEYCODE_W: {
            code = KeyEvent.KEYCODE_DPAD_UP;
            break;
        }
        case KeyEvent.KEYCODE_X: {
            code = KeyEvent.KEYCODE_DPAD_DOWN;
            break;
        }
        case KeyEvent.KEYCODE_Y: {
            code = KeyEvent.KEYCODE_BUTTON_SELECT;
            break;
        }
        case KeyEvent.KEYCODE_Z: {
            code = KeyEvent.KEYCODE_DPAD_DOWN;
            action = KeyEvent.ACTION_UP;
            break;
        }
        default: {
            return event;
        }
        }
        // The letter itself says whether the target is pressed or released, so only the letter's
        // key-down produces an event; its key-up returns null, which onKey consumes. For example,
        // A down gives DPAD_LEFT down and Q down gives DPAD_LEFT up, while letters with no case,
        // such as B or S, come back unchanged.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return new KeyEvent(action, code);
        }
        else {
            return null;
        }
    }

    /**
     * Replaces the key code of C, M, P, Z, F, G and the digits 3 to 6 and keeps the original
     * action, so presses and releases both carry over; any other key returns the same event
     * instance.
     */
    public static KeyEvent mapDpadKeyToButton(KeyEvent event) {
        int code = 0;
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_C: {
            code = KeyEvent.KEYCODE_BUTTON_L1;
            break;
        }
        case KeyEvent.KEYCODE_M: {
            code = KeyEvent.KEYCODE_BUTTON_SELECT;
            break;
        }
        case KeyEvent.KEYCODE_P: {
            code = KeyEvent.KEYCODE_BUTTON_START;
            break;
        }
        case KeyEvent.KEYCODE_Z: {
            code = KeyEvent.KEYCODE_BUTTON_R1;
            break;
        }
        case KeyEvent.KEYCODE_F: {
            code = KeyEvent.KEYCODE_BUTTON_B;
            break;
        }
        case KeyEvent.KEYCODE_G: {
            code = KeyEvent.KEYCODE_BUTTON_A;
            break;
        }
        case KeyEvent.KEYCODE_3: {
            code = KeyEvent.KEYCODE_DPAD_UP;
            break;
        }
        case KeyEvent.KEYCODE_4: {
            code = KeyEvent.KEYCODE_DPAD_DOWN;
            break;
        }
        case KeyEvent.KEYCODE_5: {
            code = KeyEvent.KEYCODE_DPAD_LEFT;
            break;
        }
        case KeyEvent.KEYCODE_6: {
            code = KeyEvent.KEYCODE_DPAD_RIGHT;
            break;
        }
        default: {
            return event;
        }
        }
        return new KeyEvent(event.getAction(), code);
    }

    /**
     * True only for a back key that arrives without Alt and without the soft-keyboard flag; onKey
     * uses this to tell a plain back press from Alt+Back or a soft-keyboard back.
     */
    public static boolean isBackKey(KeyEvent event) {
        int code = event.getKeyCode();
        if (code != KeyEvent.KEYCODE_BACK)
            return false;
        if (event.isAltPressed())
            return false;
        if ((event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) != 0)
            return false;
        return true;
    }

    /**
     * Called from the listener installed in applyUiVisibility whenever the system changes bar
     * visibility.
     */
    private void onUiVisibilityChanged(int systemUiVisibility) {
        if (!immersiveMode) {
            // Clearing the handler first means that repeated changes restart the 8-second hide
            // timer instead of stacking up several hides.
            handler.removeCallbacksAndMessages(null);
        }

        // When SYSTEM_UI_FLAG_FULLSCREEN clears, the bars are hidden again after
        // 8 seconds in non-immersive mode, or the visible layout is reapplied in immersive mode.
        if ((systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            if (!immersiveMode) {
                handler.postDelayed(hideUiRunnable, 8000);
            }
            else {
                applyUiVisibility(true);
            }
        }
    }

    private Runnable hideUiRunnable;

    private native void jniHandleTilt(double x, double y, double z);

    private native void jniHandleLight(int l);

    private native void jniHandleTouch(int event, int count, int[] pointerIds,
            float[] x, float[] y);

    private native void jniHandleKey(int key);

    /**
     * Ends the controller library session; the rest of this object is not reset by it.
     */
    public void releaseController() {
        if (controller != null) {
            controller.exit();
        }
    }

    /**
     * Accepts only joystick-class move events and returns false for the rest, so the caller can
     * pass them on. The player comes from the device id, triggers count at 0.25 or more, and each
     * axis pair adds its direction bits only when refreshDevices marked both axes of the pair. For
     * example, flags 0b001111 enable both sticks but not the hat. Devices with ids outside 1 to
     * 255 contribute only trigger bits.
     */
    public boolean handleMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0 ||
            event.getAction() != MotionEvent.ACTION_MOVE) {
            return false;
        }

        final int deviceId = event.getDeviceId();
        final int playerIdx = deviceId == player2DeviceId ? 1 : 0;

        int auxState = (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) >= 0.25f ? 0x10000 : 0)
                     | (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) >= 0.25f ? 0x20000 : 0);

        if (deviceId > 0 && deviceId < deviceFlags.length) {
            final int flags = deviceFlags[deviceId];
            for (int i = 0; i < MOTION_AXES.length; i += 2) {
                if (((flags >> i) & 0x3) == 0x3) {
                    auxState |= getStickDirection(event.getAxisValue(MOTION_AXES[i]),
                                                  event.getAxisValue(MOTION_AXES[i + 1])) ;
                }
            }
        }

        // The stored mask is replaced after dispatch, so the next event is compared with what was
        // just sent; true is returned even when nothing changed.
        dispatchButtonChanges(auxState, deviceState[playerIdx], playerIdx);
        deviceState[playerIdx] = auxState;

        return true;
    }

    /**
     * Unregisters the sensors without touching the enabled flags, so onResume can register them
     * again, and sends zero tilt and light so native code does not keep the last reading while
     * paused.
     */
    public void onPause() {
        if (accelerometer != null && tiltListener != null) {
            sensorManager.unregisterListener(tiltListener);
        }

        if (lightSensor != null && lightListener != null) {
            sensorManager.unregisterListener(lightListener);
        }

        jniHandleTilt(0, 0, 0);
        jniHandleLight(0);

        if (controller != null) {
            controller.onPause();
        }
    }

    /**
     * Reapplies the saved sensor settings through the setters, which either register the listener
     * again or send the zero reading.
     */
    public void onResume() {
        setLightSensorEnabled(lightSensorEnabled);
        setTiltSensorEnabled(tiltSensorEnabled);

        if (controller != null) {
            controller.onResume();
        }
    }

    /**
     * Builds a direction mask from one stick: 2 for right and 1 for left on x, 8 for down and 4
     * for up on y. The positive side includes the threshold and the negative side excludes it.
     * With deadZone 0.75, x 0.8 and y -0.9 give 2 | 4 = 6, and x -0.75 gives no horizontal bit at
     * all.
     */
    public int getStickDirection(float x, float y) {
        int horizontal = x >= deadZone ? 2 : (x < -deadZone ? 1 : 0);
        int vertical = 0;
        if (y >= deadZone) {
            vertical = 8;
        } else if (y < -deadZone) {
            vertical = 4;
        }

        return horizontal | vertical;
    }

    /**
     * Arguments are target first, then source; a source outside 0 to 1023 leaves the table
     * unchanged and returns false.
     */
    public boolean setKeyMapping(int to, int from) {
        if (from >= 0 && from < keyMap.length) {
            keyMap[from] = to;
            return true;
        }
        else
            return false;
    }

    /**
     * Splits on commas with any surrounding whitespace and maps every entry that parses to the
     * same target, so "19, 20 ,x" maps 19 and 20 and skips x; out-of-range numbers are also
     * dropped, and from must not be null.
     */
    public void mapKeysFromList(int to, String from) {
        List<String> list = Arrays.asList(from.split("\\s*,\\s*"));
        for (String item : list) {
            try {
                setKeyMapping(to, Integer.parseInt(item));
            }
            catch (Exception e) {
            }
        }
    }

    @SuppressWarnings("unused")
    public void resetKeyMap() {
        for (int i = 0; i < keyMap.length; i++) {
            keyMap[i] = i;
        }
    }

    @SuppressWarnings("unused")
    public void setLegacyKeyMode(boolean enabled) {
        legacyKeyMode = enabled;
    }

    /**
     * The flag is stored even when no light sensor exists, and onResume applies it again later
     * through this same method.
     */
    @SuppressWarnings("unused")
    public void setLightSensorEnabled(boolean enabled) {
        lightSensorEnabled = enabled;
        
        if (lightSensor != null && lightListener != null) {
        	if (enabled) {
        		sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        	}
        	else {
        		sensorManager.unregisterListener(lightListener);
        		jniHandleLight(0);
        	}
        }
    }

    @SuppressWarnings("unused")
    public void setTiltSensorEnabled(boolean enabled) {
        tiltSensorEnabled = enabled;

        if (accelerometer != null && tiltListener != null) {
        	if (enabled) {
        		sensorManager.registerListener(tiltListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        	}
        	else {
        		sensorManager.unregisterListener(tiltListener);
        		jniHandleTilt(0, 0, 0);
        	}
        }
    }

    @SuppressWarnings("unused")
    public void setRemapKeys(boolean enabled) {
        remapKeys = enabled;
    }

    /**
     * Codes outside the table's range are returned unchanged.
     */
    public int getMappedKey(int key) {
        if (key >= 0 && key < keyMap.length) {
            key = keyMap[key];
        }
        return key;
    }

    @SuppressWarnings("unused")
    public void setDeadZone(float value) {
        // Clamps to 0.2 to 0.9, so 0.1 becomes 0.2 and 1.5 becomes 0.9.
        deadZone = value < 0.2f ? 0.2f : (value > 0.9f ? 0.9f : value);
    }

    // Select the input device with the given descriptor as player 2 device.
    // Empty descriptor means no player 2.
    @SuppressWarnings("unused")
    public boolean selectPlayer2Device(String descriptor) {
        // Resets first, so a failed lookup also clears any earlier player 2 choice.
        player2DeviceId = 0xDEADBEEF;

        if (descriptor != null && !descriptor.equals("")) {
            // Every device id is checked and no loop exits early, so if several devices share the
            // descriptor, the last matching id is the one kept.
            for (int i : InputDevice.getDeviceIds()) {
                if (i > 0) {
                    InputDevice inputDevice = InputDevice.getDevice(i);
                    String devDescriptor = inputDevice != null ? inputDevice.getDescriptor() : null;

                    if (devDescriptor != null && devDescriptor.equals(descriptor)) {
                        Log.i("emulib", "Input " + i + " ('" + devDescriptor + "') selected for Player 2");
                        player2DeviceId = i;
                    }
                }
            }
            if (player2DeviceId == 0xDEADBEEF) {
                Log.i("emulib", "Failed selecting input device '" + descriptor + "' for Player 2");
            }
        } else {
            Log.i("emulib", "No input device is selected for Player 2");
            return true; // No device selected == success
        }
        return player2DeviceId != 0xDEADBEEF;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
    	// Edge zones scale with the root view: margin and horizMargin are one sixteenth of height
    	// and width, and a vertical swipe must travel more than one eighth of the height.
    	View uiView = activity.getWindow().getDecorView().getRootView();
    	
        if (e1 == null || e2 == null || uiView == null) {
            return false;
        }

        int height = uiView.getHeight();
        int width = uiView.getWidth();
        int margin = height >> 4;
        int horizMargin = width >> 4;
        float x1 = e1.getX();
        float y1 = e1.getY();
        float x2 = e2.getX();
        float y2 = e2.getY();
        float deltaX = x2 - x1;
        float deltaY = y2 - y1;
        float verticalLimit = height >> 3;

        // A vertical swipe must drift sideways by less than height/8, travel more than that
        // vertically and move faster than 200 on y. With height 1080 (margin 67, limit 135), a
        // swipe from y 1050 to 800 has deltaY -250 and starts in the bottom strip (1050 is at
        // least 1013), so the bars are shown.
        if (Math.abs(deltaX) < verticalLimit && Math.abs(deltaY) > verticalLimit && Math.abs(velocityY) > 200) {
            // swipe starting or ending at the bottom edge
            if (y1 >= height - margin || y2 >= height - margin) {
                applyUiVisibility(deltaY < 0);
                return true;
            }
            // swipe starting or ending at the top edge
            if (y1 < margin || y2 < margin) {
                applyUiVisibility(deltaY > 0);
                return true;
            }
        }
        else if (Math.abs(deltaY) < margin && Math.abs(deltaX) > (width >> 1) && Math.abs(velocityX) > 200) {
            // swipe starting or ending at the right edge
            if (x1 >= width - horizMargin || x2 >= width - horizMargin) {
                applyUiVisibility(deltaX < 0);
                return true;
            }
            // swipe starting or ending at the left edge
            if (x1 < horizMargin || x2 < horizMargin) {
                applyUiVisibility(deltaX > 0);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onKey(View v, int key, KeyEvent event) {
        // Player 2 only when the event's device is the selected player 2 device.
        int player = event.getDeviceId() == player2DeviceId ? 1 : 0;

        // Auto-repeats are consumed without reaching native code, so holding a key sends exactly
        // one press.
        if (event.getRepeatCount() > 0) {
            return true;
        }

        if (legacyKeyMode) {
            event = mapLetterKeyToDpad(event);
            if (event == null) {
                return true;
            }
            key = event.getKeyCode();
        }

        // Runs after the letter mapping, so letters left unchanged there and the digits can still
        // be rewritten here.
        if (remapKeys) {
            event = mapDpadKeyToButton(event);
            key = event.getKeyCode();
        }

        switch (key) {
            case KeyEvent.KEYCODE_MENU: {
                // Only this scan code is consumed; any other menu key returns false and is left to
                // the system.
                return event.getScanCode() == 288;
            }

            case KeyEvent.KEYCODE_BACK: {

                if (event.getScanCode() == 300 || event.getScanCode() == 303) {
                    return true;
                }

                // A plain back press opens the menu on key-down while any modifier bit is held;
                // otherwise it returns false so the system handles back.
                if (isBackKey(event)) {
                    if (modifierState != 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
                        activity.openMenu();
                        return true;
                    }
                    return false;
                }

                // Alt+Back reaches native code as BUTTON_B; a soft-keyboard back falls through
                // with its code unchanged.
                if (event.isAltPressed()) {
                    key = KeyEvent.KEYCODE_BUTTON_B;
                }

                break;
            }

            case KeyEvent.KEYCODE_BUTTON_A:
                // Hardware presses make the activity ignore touch for player 0, and BUTTON_A
                // toggles bit 1 for player 0 or bit 0x100 for player 1.
                if ((event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0) {
                    if (player == 0) activity.setTouchIgnored(true);
                    modifierState = (event.getAction() == KeyEvent.ACTION_DOWN) ? (modifierState | (1 << (player << 3))) : (modifierState & ~(1 << (player << 3)));
                }
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (event.getScanCode() == 301 || event.getScanCode() == 302) {
                    return true;
                }
                if (player == 0 && (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0) activity.setTouchIgnored(true);
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_L2:
            case KeyEvent.KEYCODE_BUTTON_R2:
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                if (player == 0 && (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0) activity.setTouchIgnored(true);
                break;

            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                if ((event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0) {
                    if (player == 0) activity.setTouchIgnored(true);
                    // Holding both thumb buttons of one player opens the menu: player 0 needs bits
                    // 2 and 4 (0x6), and player 1 needs 2<<8 and 4<<8 (0x600).
                    modifierState = (event.getAction() == KeyEvent.ACTION_DOWN) ? (modifierState | (2 << (player << 3))) : (modifierState & ~(2 << (player << 3)));
                    if ((modifierState & 0x6) == 0x6 || (modifierState & 0x600) == 0x600) activity.openMenu();
                }
                break;

            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                if ((event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0) {
                    if (player == 0) activity.setTouchIgnored(true);
                    modifierState = (event.getAction() == KeyEvent.ACTION_DOWN) ? (modifierState | (4 << (player << 3))) : (modifierState & ~(4 << (player << 3)));
                    if ((modifierState & 0x6) == 0x6 || (modifierState & 0x600) == 0x600) activity.openMenu();
                }
                break;
        }

        int mappedKey = getMappedKey(key);

        // negative values perform internal actions
        if (mappedKey < 0) {
            // This check comes before the soft-keyboard test, so soft-keyboard keys mapped to an
            // action still trigger it; since repeats returned earlier, the repeat check here
            // always holds and the action is always handled.
            return event.getRepeatCount() == 0 ? activity.handleKeyAction(-mappedKey, event.getAction() == KeyEvent.ACTION_DOWN) : true;
        }

        // A zero entry or a soft-keyboard event keeps the key as it was.
        if (mappedKey > 0 && (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0) {
            key = mappedKey;
        }

        // let system and media keys pass through
        switch (key) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BUTTON_MODE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_RECORD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
                return false;
        }

        // The player index goes into bit 28 and bit 31 marks a release; for example, player 1
        // releasing BUTTON_B sends 0x80000000 | 0x10000000 | BUTTON_B.
        int intKey = key | (player << PLAYER_ID_SHIFT);
        if (event.getAction() == KeyEvent.ACTION_UP) {
            intKey |= 0x80000000;
        }
        // ORs in licenseStatus shifted right by two, which leaves the code unchanged while that
        // value is below 4.
        intKey |= activity.licenseStatus >> 2;

        jniHandleKey(intKey);

        return true;
    }

    // Forward controller key events to the activity
    @Override
    public void onKeyEvent(com.bda.controller.KeyEvent evt) {
        // Only the action and key code are copied into the new event.
        activity.dispatchKeyEvent(new KeyEvent(evt.getAction(), evt.getKeyCode()));
    }

    @Override
    public void onMotionEvent(com.bda.controller.MotionEvent evt) {
        // Both sticks are merged into one mask with the triggers, and all of it is counted as
        // player 0 because no device id is read from the library event.
        final int newState = getStickDirection(evt.getAxisValue(MotionEvent.AXIS_X), evt.getAxisValue(MotionEvent.AXIS_Y))
                           | getStickDirection(evt.getAxisValue(MotionEvent.AXIS_Z), evt.getAxisValue(MotionEvent.AXIS_RZ))
                           | (evt.getAxisValue(MotionEvent.AXIS_LTRIGGER) >= 0.25f ? 0x10000 : 0)
                           | (evt.getAxisValue(MotionEvent.AXIS_RTRIGGER) >= 0.25f ? 0x20000 : 0);
        dispatchButtonChanges(newState, deviceState[0], 0);
        deviceState[0] = newState;
    }

    @Override
    public void onStateEvent(StateEvent evt) {
        if (evt.getState() == StateEvent.STATE_CONNECTION) {
            boolean connected = evt.getAction() == StateEvent.ACTION_CONNECTED;
            // Touch input is ignored while a controller is connected and accepted again once it
            // disconnects.
            activity.setTouchIgnored(connected);
            if (connected) {
                controllerConnected = true;
            }
            // The flag stays true after the first connection, so a disconnect shows a toast only
            // if a connect has been seen before.
            if (controllerConnected) {
                Toast.makeText(activity, activity.getString(connected
                        ? R.string.controllerOn
                        : R.string.controllerOff), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int count = event.getPointerCount();

        // Any touch re-enables touch input that key or controller events had switched off.
        activity.setTouchIgnored(false);

        // Feeds the gesture detector so that onFling can show or hide the bars before the touch
        // reaches native code.
        gestureDetector.onTouchEvent(event);

        // While all three license checker references on the activity are null, each touch raises
        // licenseStatus by 2 here and by 3 below, and the activity is finished once it exceeds 77
        // or 113.
        if (activity.licenseCheckerNew == null &&
            activity.licenseCheckerOne == null &&
            activity.licenseCheckerTwo == null) {
            activity.licenseStatus = activity.licenseStatus + 2;
        }

        if (count > pointerIds.length) {
            count = pointerIds.length; // clip for safety
        }

        if (activity.licenseStatus > 77) {
            activity.finish();
        }

        for (int i = 0; i < count; i++) {
            pointerIds[i] = event.getPointerId(i);
            // Coordinates are shifted by licenseStatus shifted right by two, which is zero while
            // that value is below 4.
            pointerX[i] = event.getX(i) - (activity.licenseStatus>>2);
            pointerY[i] = event.getY(i) - (activity.licenseStatus>>2);
        }

        if (activity.licenseCheckerOne == null &&
            activity.licenseCheckerNew == null &&
            activity.licenseCheckerTwo == null) {
            activity.licenseStatus = activity.licenseStatus + 3;
        }

        // getAction is passed raw, so pointer-down and pointer-up events keep their pointer index
        // in the upper action bits.
        jniHandleTouch(event.getAction(), count, pointerIds, pointerX, pointerY);

        if (activity.licenseStatus > 113) {
            activity.finish();
        }

        return true;
    }

    public void setFullscreen(boolean fullscreen)
    {
        // The mode is stored before applyUiVisibility runs, because that method reads it to choose
        // the flags and the action bar style.
        immersiveMode = fullscreen;
        applyUiVisibility(fullscreen);
    }

    /**
     * With immersive mode on, true clears every flag and false hides the bars. With it off, true
     * keeps the layout flags so content sits behind the bars, and false adds the hide flags. The
     * change listener is installed the first time a root view is present.
     */
    public void applyUiVisibility(boolean visible)
    {
        View uiView = activity.getWindow().getDecorView().getRootView();
        ActionBar actionBar = activity.getActionBar();

        if (uiView != null) {
        	// layout flags unless immersive and visible, hide flags when not visible
        	uiView.setSystemUiVisibility(
        		(immersiveMode && visible ? 0 : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) |
        		(!visible ? View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0)
        	);
        	
            if (!uiListenerRegistered) {
                uiListenerRegistered = true;

                uiView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        onUiVisibilityChanged(visibility);
                    }
                });
            }
        }

        if (immersiveMode) {
            if (actionBar != null) {
                // In immersive mode the action bar gets a drawable resource and the translucent
                // bar flags are removed; otherwise it becomes black at alpha 0x7f over translucent
                // status and navigation bars.
                actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.v));
            }
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        else {
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(0x7f000000));
            }
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * Rebuilds deviceFlags from scratch, so ids that have disappeared lose their axis bits, and
     * logs each device's reported axes.
     */
    public void refreshDevices() {
        for (int i = 0; i < deviceFlags.length; i++) {
            deviceFlags[i] = 0;
        }

        for (int i : InputDevice.getDeviceIds()) {
            if (i > 0 && i < deviceFlags.length) {
                InputDevice inputDevice = InputDevice.getDevice(i);

                if (inputDevice != null) {
                    List<InputDevice.MotionRange> motionRanges = inputDevice.getMotionRanges();
                    Log.i("emulib", "Input " + i + ": '" + inputDevice.getName() + "' (" + inputDevice.getSources() + ")");
                    for (InputDevice.MotionRange mr : motionRanges) {
                        Log.i("emulib", "  Axis " + mr.getAxis() + " center at " + mr.getFlat() + " (FOUND)");
                    }

                    // only trust axes whose reported center is close to zero
                    for (int j = 0; j < MOTION_AXES.length; j++) {
                        InputDevice.MotionRange mr = inputDevice.getMotionRange(MOTION_AXES[j]);
                        if (mr != null) {
                            // Axes whose reported flat value is under 0.2 are marked usable, so a
                            // flat of 0.05 is marked OK and 0.5 is logged as FAIL.
                            if (Math.abs(mr.getFlat()) < 0.2f) {
                                deviceFlags[i] |= 1 << j;
                            }
                            Log.i("emulib", "  Axis " + MOTION_AXES[j] + " center at " + mr.getFlat() + " (" + ((deviceFlags[i] & (1 << j)) != 0 ? "OK" : "FAIL") + ")");
                        }
                    }
                }
            }
        }
    }

    /**
     * Has to run again after the display turns, otherwise the tilt listener keeps using the row of
     * TILT_SIGNS for the old orientation.
     */
    public void updateRotation() {
        rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    /**
     * Holds a view id, a code, and two axis indexes with their signs; all six values are stored
     * exactly as given.
     */
    static class ButtonMapping {
        ButtonMapping(int i, int j, int k, int l, int m, int n) {
            viewId = i; keyCode = j;
            axisIndex = k; axisSign = l; 
            altAxisIndex = m; altAxisSign = n;
        }
        public int viewId;
        public int keyCode;
        public int axisIndex;
        public int axisSign;
        public int altAxisIndex;
        public int altAxisSign;
    }

    /**
     * Each entry pairs a view id with a code, and every axis index and sign in this table is zero.
     */
    private static final InputHandler.ButtonMapping[] BUTTON_MAPPINGS = {
        new ButtonMapping(R.id.l, 16, 0, 0, 0, 0),
        new ButtonMapping(R.id.m, 32, 0, 0, 0, 0),
        new ButtonMapping(R.id.n, 64, 0, 0, 0, 0),
        new ButtonMapping(R.id.o, 128, 0, 0, 0, 0),
        new ButtonMapping(R.id.p, 2048, 0, 0, 0, 0),
        new ButtonMapping(R.id.q, 512, 0, 0, 0, 0),
        new ButtonMapping(R.id.r, 256, 0, 0, 0, 0),
        new ButtonMapping(R.id.k, 0, 0, 0, 0, 0)
    };
}
