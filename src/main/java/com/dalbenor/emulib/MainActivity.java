/*
 * Runs a native emulator core inside one Android activity. The core is started in onCreate, then
 * driven by text commands sent through handleNatively and by a 5 ms EmuTimer task that polls
 * jniDrawReady and triggers frame rendering. applyPreferences turns stored settings into
 * orientation, view layout, overlay buttons, key mappings, audio setup and a long series of
 * "+name", "-name" and "!command" strings for the core. Frames reach the screen through drawFrame
 * into a SurfView or GLESView, and MyLayout paints an overlay bitmap on top that the core fills
 * through jniDrawOverlay. Lifecycle callbacks pause and resume the timer, audio thread and core
 * together, and menu items open helper activities whose results return to onActivityResult by
 * request code.
 */
package com.dalbenor.emulib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import licensing.IntegrityCheck;
import licensing.IntegrityChecker;
import licensing.LicenseCallback;
import licensing.ObfuscatedSecret;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity implements LicenseCallback {

    // Placeholder salt for the license obfuscator
    private static final byte[] saltBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public com.google.android.vending.licensing.LicenseChecker licenseCheckerOne;
    /**
     * 0 disables freezing in saveFreezeState, -1 means freeze only when saveFreezeState is called
     * (pause, ROM change, share), and a positive value is a period in milliseconds that FrameTask
     * uses for periodic freezes.
     */
    private long saveStateInterval;
    /**
     * When true, every freeze also writes a PNG screenshot so the state dialog can show a
     * thumbnail.
     */
    private boolean makePngOnFreeze;
    /**
     * When true, "!tickrtc" is sent after each ROM load or state restore.
     */
    private boolean tickRtcEnabled;
    public com.google.android.vending.licensing.LicenseChecker licenseCheckerNew;
    private RubberDucky rubberDuckyHelper;
    /**
     * Mirrors the checked state of the net play menu item; setNetConnected keeps both in step.
     */
    private boolean netPlayConnected;
    private boolean analogEnabled;
    /**
     * Set once by FrameTask when the core asks for it; afterwards applyPreferences pins the
     * current orientation and keeps the tilt sensor on.
     */
    private boolean orientationLocked;
    /**
     * While true and autoHide is set, drawOverlay forces the overlay alpha to 0.
     */
    private boolean touchDisabled;
    private boolean tiltJoyEnabled;
    private boolean hasTape;
    protected boolean hasDebugger;
    protected boolean doubleBackExit;
    protected boolean confirmFreeze;
    protected boolean keepScreenOn;
    private boolean hideBar;
    private boolean hideFireL;
    private boolean hideFireR;
    private boolean hideFireX;
    private boolean hasNetPlay;
    private boolean hasExchange;
    private boolean hasHunter;
    private boolean hasCheats;
    private boolean hasReplay;
    private boolean hasWoS;
    private boolean hasCarts;
    protected EMULib emuLib;
    private boolean hasDisks;
    /**
     * SystemClock.elapsedRealtime() at onCreate. Logged event values are measured from it, and its
     * low bits choose which license checker field receives the pending checker.
     */
    private long startTime;
    private boolean useGles;
    /**
     * Elapsed time of the last net connect or close, so each logged net event carries the time
     * since the previous one.
     */
    private long lastNetTime;
    private boolean useSles;
    /**
     * 0 unless the ROM came in as a document; then it holds the wall-clock time that
     * recordLaunchTime hands to copyBackRelatedFiles.
     */
    private long pendingLoadTime;
    private boolean autoHide;
    protected SurfView surfView;
    /**
     * When true, dispatchKeyEvent swallows every key-up event whose flags are 0.
     */
    private boolean keyUpHack;
    protected GLESView glesView;
    /**
     * Drawable id of the on-screen keyboard picture, 0 when the app metadata names none; a nonzero
     * value also makes applyPreferences send "+extvkbd".
     */
    private int keyboardResId;
    protected VirtualKeyboardView keyboardView;
    private int backdropResId;
    private String emulatorName;
    /**
     * Overlay opacity in percent, 0 for invisible and -1 for the cues-only mode.
     */
    private int overlayAlpha;
    /**
     * Path of the loaded ROM, or the empty string when none is loaded; setGamePath turns null into
     * "".
     */
    protected String romPath;
    private int overlayResId;
    /**
     * Freeze file of slot 1; slot n above 1 appends "." and n-1.
     */
    private String freezeStatePath;
    private boolean overlayCuesOn;
    /**
     * Slot-0 state file: the ROM path with its extension replaced by ".sta".
     */
    private String stateFilePath;
    public com.google.android.vending.licensing.LicenseChecker licenseCheckerTwo;
    /**
     * Cheat file path, derived from the ROM path with ".cht" as its extension.
     */
    private String cheatFilePath;
    private long lastBackPressTime;
    /**
     * Thumbnail of slot 0; slot n above 0 appends "." and n-1.
     */
    private String screenshotPath;
    private long lastWarnTime;
    protected Vibrator vibrator;
    private boolean cheatsOn;
    /**
     * uptimeMillis of the last vibration, used by vibrateFor to drop requests that come too close
     * together.
     */
    private long lastVibrateTime;
    /**
     * Default vibration length in milliseconds from CfgVIBRO; 0 turns the default vibration off.
     */
    public int vibroStrength;
    /**
     * Null when OpenSL output is selected, because initAudio only creates a Java playback thread
     * for the other path.
     */
    private AudioThread audioThread;
    public int licenseStatus;
    private EmuTimer frameTimer;
    private Handler exitHandler;
    protected InputHandler inputHandler;
    /**
     * Row picked in the state dialog: 0 is the .sta file, 1 the plain .frz file, and n of 2 or
     * more is ".frz." followed by n-1.
     */
    private int selectedStateIndex;
    /**
     * Last packed size from jniHandleDraw, kept so drawFrame resizes the keyboard only when the
     * frame size changes.
     */
    private int lastDrawResult;
    private Menu optionsMenu;
    /**
     * Landscape display rectangle in pixels, or null when no custom rectangle is stored.
     */
    private Rect gameRect;
    /**
     * Portrait display rectangle in pixels, or null when no custom rectangle is stored.
     */
    private Rect padRect;
    /**
     * Overlay buttons used while the layout is at least as wide as it is tall.
     */
    private OvrButton[] ovrButtonsLandscape;
    /**
     * Overlay buttons used while the layout is taller than it is wide; built from the same
     * drawable as the landscape set but configured separately.
     */
    private OvrButton[] ovrButtonsPortrait;
    protected MyLayout rootLayout;
    /**
     * ARGB bitmap the size of the root layout; the core paints it through jniDrawOverlay and
     * MyLayout.draw blits it over the game view.
     */
    private Bitmap overlayBitmap;

    /**
     * Returns true in non-standalone builds so the caller runs the feature. In standalone builds
     * it opens the store page of the deluxe package with a message carrying the app label, logs s
     * as an event and returns false, so the caller skips the feature.
     */
    private boolean checkFeatureBlock(final String s) {
        if (!this.emuLib.isStandalone()) {
            return true;
        }
        this.emuLib.openStore(this.emuLib.getDeluxePackage(), this.getString(R.string.h0).replace("XXX", this.emuLib.getAppLabel()));
        this.emuLib.logEvent(s);
        return false;
    }

    /**
     * Shows a toast, sends "!cheats on" or "!cheats off" and updates both the field and the menu
     * check mark. In standalone builds it opens the deluxe store page instead and leaves the cheat
     * state unchanged.
     */
    private void setCheatsEnabled(final boolean cheatsOn) {
        if (!this.emuLib.isStandalone()) {
            // The prefix and suffix join into "Activating cheats now!" or "Deactivating cheats
            // now!".
            Toast.makeText(this, (cheatsOn ? "A" : "Dea") + "ctivating cheats now!", Toast.LENGTH_SHORT).show();
            this.handleNatively("!cheats " + (cheatsOn ? "on" : "off"));
            this.cheatsOn = cheatsOn;
            // The options menu may not have been built yet, so the check mark is updated only when
            // it exists; onCreateOptionsMenu restores it from cheatsOn later.
            if (this.optionsMenu != null) {
                final MenuItem item = this.optionsMenu.findItem(R.id.z);
                if (item != null) {
                    item.setChecked(cheatsOn);
                }
            }
        }
        else {
            this.emuLib.openStore(this.emuLib.getDeluxePackage(), this.getString(R.string.h0).replace("XXX", this.emuLib.getAppLabel()));
            this.emuLib.logEvent("CheatsBlock");
        }
    }

    /**
     * Returns false when no ROM is loaded or the screenshot fails. With saveStateInterval at 0
     * nothing is frozen but true is still returned.
     */
    private boolean saveFreezeState() {
        if (this.romPath != null && !this.romPath.equals("")) {
            if (this.saveStateInterval != 0L) {
                this.handleNatively("!freeze");
                // The screenshot goes to the ROM path plus ".png", the file buildSlotView shows as
                // the slot-0 thumbnail.
                if (this.makePngOnFreeze && !this.saveScreenshot(this.romPath + ".png")) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a search dialog from a layout; on confirmation its two text fields and two radio
     * groups become one "!hunt" command, preceded by "!hunt reset".
     */
    private void showHuntDialog() {
        final View inflate = View.inflate(this, R.layout.z, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.q));
        builder.setCancelable(true);
        builder.setView(inflate);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                // Dialogs bring the system bars back, so they are hidden again on dismissal when
                // hideBar is set.
                if (MainActivity.this.hideBar) {
                    MainActivity.this.inputHandler.applyUiVisibility(false);
                }
            }
        });
        builder.setNegativeButton(this.getString(R.string.n), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                dialogInterface.cancel();
            }
        });
        builder.setPositiveButton(this.getString(R.string.d), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                final EditText editText = (EditText)inflate.findViewById(R.id.O0);
                final EditText editText2 = (EditText)inflate.findViewById(R.id.l0);
                final RadioGroup radioGroup = (RadioGroup)inflate.findViewById(R.id.p1);
                final RadioGroup radioGroup2 = (RadioGroup)inflate.findViewById(R.id.q1);
                final String firstValue = editText.getText().toString();
                final String secondText = editText2.getText().toString();
                // An empty second field means the search uses the first value for both values.
                String secondValue = firstValue;
                if (secondText.length() > 0) {
                    secondValue = secondText;
                }
                // The second radio group adds 2048 only when button o1 is selected.
                int sizeFlag = 0;
                if (radioGroup2.getCheckedRadioButtonId() == R.id.o1) {
                    sizeFlag = 2048;
                }
                // Button j1 or no known button gives 0; n1, m1, l1 and k1 give 256, 512, 768 and
                // 1024.
                int typeFlag;
                if (radioGroup.getCheckedRadioButtonId() != R.id.j1) {
                    if (radioGroup.getCheckedRadioButtonId() == R.id.n1) {
                        typeFlag = 256;
                    }
                    else if (radioGroup.getCheckedRadioButtonId() == R.id.m1) {
                        typeFlag = 512;
                    }
                    else if (radioGroup.getCheckedRadioButtonId() == R.id.l1) {
                        typeFlag = 768;
                    }
                    else {
                        typeFlag = 0;
                        if (radioGroup.getCheckedRadioButtonId() == R.id.k1) {
                            typeFlag = 1024;
                        }
                    }
                }
                else {
                    typeFlag = 0;
                }
                // Example: first value "100", second empty, o1 and n1 selected gives flags 2304
                // and the command "!hunt 100,100,2304".
                final int flags = typeFlag | sizeFlag;
                MainActivity.this.handleNatively("!hunt reset");
                MainActivity.this.handleNatively("!hunt " + firstValue + "," + secondValue + "," + flags);
                Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.O0), Toast.LENGTH_LONG).show();
            }
        });
        builder.show();
    }

    /**
     * The hunt results are turned into cheats and written to cheatFilePath before cheats are
     * switched on, so the same file holds what "!loadcheats" reads back after the cheat editor
     * returns.
     */
    private void startCheatHunt() {
        this.handleNatively("!hunt cheats");
        this.handleNatively("!savecheats " + this.cheatFilePath);
        this.setCheatsEnabled(true);
        Toast.makeText(this, this.getString(R.string.r), Toast.LENGTH_LONG).show();
    }

    private void startHuntScan() {
        this.handleNatively("!hunt scan");
        Toast.makeText(this, this.getString(R.string.p), Toast.LENGTH_LONG).show();
    }

    /**
     * Setting gravity to 0 makes drawOverlay send a zero rectangle for that label, so the button
     * is neither drawn nor active. Only the first button with the label in each orientation set is
     * changed.
     */
    private void resetOvrButtonState(final String label) {
        for (final OvrButton ovrButton : this.ovrButtonsLandscape) {
            if (ovrButton.label.equals(label)) {
                ovrButton.gravity = 0;
                break;
            }
        }
        for (final OvrButton ovrButton : this.ovrButtonsPortrait) {
            if (ovrButton.label.equals(label)) {
                ovrButton.gravity = 0;
                break;
            }
        }
    }

    /**
     * Returns at once when the activity is already finishing, so repeated triggers log and open
     * the store only once. The logged value is the time in ms since startTime, and the store page
     * opened is this app's own package.
     */
    private void exitOnLicenseFail() {
        if (this.isFinishing()) {
            return;
        }
        this.emuLib.logEventWithValue("LicenseFAIL " + this.emuLib.getAppVersionName(), SystemClock.elapsedRealtime() - this.startTime);
        this.emuLib.openStore(this.getPackageName(), this.getString(R.string.j0).replace("XXX", this.emuLib.getAppLabel()));
        this.finish();
    }

    /**
     * Fills a state-dialog row for slot n, inflating a new row only when no recycled view is
     * given. Slot 0 uses stateFilePath and screenshotPath; slot 1 uses freezeStatePath and
     * screenshotPath + ".0"; slot 3 uses freezeStatePath + ".2" and screenshotPath + ".2".
     */
    private View buildSlotView(View inflate, final ViewGroup viewGroup, final int n, final boolean b) {
        if (inflate == null) {
            inflate = LayoutInflater.from(this).inflate(R.layout.v, viewGroup, false);
        }
        // The selected row gets a nonzero background colour; other rows get 0, which is fully
        // transparent.
        inflate.setBackgroundColor(b ? -2139062144 : 0);
        final TextView textView = (TextView)inflate.findViewById(R.id.w1);
        String s;
        if (n == 0) {
            s = this.getString(R.string.j);
        }
        else {
            s = this.getString(R.string.D0) + " #" + n;
        }
        textView.setText(s);
        final SAFFile preferredFile = this.emuLib.getPreferredFile((n == 0) ? this.stateFilePath : ((n == 1) ? this.freezeStatePath : (this.freezeStatePath + "." + (n - 1))));
        final SAFFile preferredFile2 = this.emuLib.getPreferredFile((n == 0) ? this.screenshotPath : (this.screenshotPath + "." + (n - 1)));
        Drawable drawable;
        if (preferredFile2.exists()) {
            // An unreadable screenshot is treated like a missing one: no drawable, so the
            // placeholder size below applies.
            try (final InputStream screenStream = preferredFile2.openInputStream()) {
                drawable = Drawable.createFromStream(screenStream, "screen");
            }
            catch (IOException ex) {
                drawable = null;
            }
        }
        else {
            drawable = null;
        }
        final TextView textView2 = (TextView)inflate.findViewById(R.id.v1);
        final ImageView imageView = (ImageView)inflate.findViewById(R.id.u1);
        String format;
        // Empty date text means the slot has no state file yet.
        if (preferredFile.exists()) {
            format = DateFormat.getDateTimeInstance().format(new Date(preferredFile.lastModified()));
        }
        else {
            format = "";
        }
        textView2.setText(format);
        int thumbWidth;
        // A third of the list width, or 192 px when the list has not been laid out and reports 0.
        if ((thumbWidth = viewGroup.getWidth() / 3) <= 0) {
            thumbWidth = 192;
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int thumbHeight;
        // The height keeps the screenshot's aspect ratio, or 2:3 of the width without one.
        // Example: list 900 px gives width 300; a 320x240 image gives height 225, no image gives
        // 200.
        if (drawable != null) {
            thumbHeight = drawable.getIntrinsicHeight() * thumbWidth / drawable.getIntrinsicWidth();
        }
        else {
            thumbHeight = thumbWidth * 2 / 3;
        }
        imageView.setMinimumHeight(thumbHeight);
        imageView.setMinimumWidth(thumbWidth);
        imageView.setImageDrawable(drawable);
        int background = 0;
        if (drawable != null) {
            // The framed background is only used behind a real thumbnail.
            background = R.drawable.t;
        }
        imageView.setBackgroundResource(background);
        return inflate;
    }

    /**
     * Logs the time since the previous net event, updates the menu check mark and sends "-connect"
     * or "+connect" to the core; port is not part of the command.
     */
    private void setNetConnected(final boolean connected, final String address, final int port) {
        this.emuLib.logEventWithValue(connected ? "NetConnect" : "NetClose", SystemClock.elapsedRealtime() - this.lastNetTime);
        this.lastNetTime = SystemClock.elapsedRealtime();
        this.netPlayConnected = connected;
        if (this.optionsMenu != null) {
            final MenuItem item = this.optionsMenu.findItem(R.id.j0);
            if (item != null) {
                item.setChecked(this.netPlayConnected);
            }
        }
        if (!connected) {
            this.handleNatively("-connect");
        }
        else {
            String host;
            if (address != null) {
                // All whitespace is removed from the host, so " myhost " becomes
                // "+connect=myhost"; a null or blank host sends plain "+connect".
                host = address.replaceAll("\\s*", "");
            }
            else {
                host = "";
            }
            this.handleNatively("+connect" + (host.equals("") ? "" : ("=" + host)));
        }
    }

    /**
     * Pausing stops audio first, then the core, then the timer; resuming runs the same steps in
     * reverse. A finishing activity is never resumed, because stopEmulation has already cancelled
     * frameTimer and a cancelled java.util.Timer throws when scheduled again.
     */
    private void pauseEmulation(final boolean paused) {
        if (paused) {
            if (this.audioThread != null) {
                this.audioThread.setPaused(true);
            }
            this.jniPause(true);
            this.frameTimer.stop();
        }
        else if (!this.isFinishing()) {
            this.frameTimer.start();
            this.jniPause(false);
            if (this.audioThread != null) {
                this.audioThread.setPaused(false);
            }
        }
    }

    private void stopEmulation() {
        // MIDI logging is turned off in the stored preferences, so the next applyPreferences sends
        // "-logmidi".
        final SharedPreferences.Editor edit = this.emuLib.getSharedPrefs().edit();
        edit.putBoolean("CfgLogMIDI", false);
        edit.commit();
        if (this.audioThread != null) {
            this.audioThread.stopPlayback();
        }
        this.frameTimer.stop();
        // cancel ends the Timer thread and purge drops the cancelled task, so this timer cannot be
        // started again.
        this.frameTimer.cancel();
        this.frameTimer.purge();
        this.jniStop();
    }

    /**
     * Does something only when the ROM was opened as a document. The previous timestamp goes to
     * copyBackRelatedFiles, then the stamp moves to now so a later call uses the later time.
     */
    private void recordLaunchTime() {
        if (this.pendingLoadTime != 0L) {
            this.emuLib.copyBackRelatedFiles(this.getIntent().getData(), this.pendingLoadTime);
            this.pendingLoadTime = System.currentTimeMillis();
        }
    }

    private boolean saveScreenshot(final String pathname) {
        try {
            // The core draws into a fixed 320x300 buffer and reports the size it actually used.
            final Bitmap bitmap = Bitmap.createBitmap(320, 300, Bitmap.Config.RGB_565);
            final int jniHandleDraw = this.jniHandleDraw(bitmap, true, true);
            // Low 16 bits hold the width, high bits the height
            final int width = 0xFFFF & jniHandleDraw;
            final int height = jniHandleDraw >> 16;
            if (width > 0 && height > 0) {
                // Crops the centred frame. Example: a 256x192 frame starts at (32,54) in the
                // 320x300 buffer.
                final Bitmap bitmap2 = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
                try {
                    final FileOutputStream fileOutputStream = new FileOutputStream(pathname, false);
                    // PNG is lossless, so the quality argument 0 has no effect on the image.
                    bitmap2.compress(Bitmap.CompressFormat.PNG, 0, fileOutputStream);
                    fileOutputStream.close();
                }
                catch (FileNotFoundException ex) {
                    final FileOutputStream fileOutputStream2 = new FileOutputStream(this.emuLib.getAppFilePath(pathname), false);
                    bitmap2.compress(Bitmap.CompressFormat.PNG, 0, fileOutputStream2);
                    fileOutputStream2.close();
                }
                bitmap2.recycle();
            }
            bitmap.recycle();
            // A zero width or height still returns true with nothing written; only an exception
            // returns false.
            return true;
        }
        catch (Exception ex2) {
            return false;
        }
    }

    /**
     * Hands both orientation rectangles to whichever game view exists; the boolean selects the
     * portrait slot. Null rectangles are passed on as they are.
     */
    private void setOverlayRects(final Rect landscape, final Rect portrait) {
        if (this.surfView != null) {
            this.surfView.setFrame(landscape, false);
            this.surfView.setFrame(portrait, true);
        }
        if (this.glesView != null) {
            this.glesView.setDisplayRect(landscape, false);
            this.glesView.setDisplayRect(portrait, true);
        }
    }

    /**
     * Redraws the overlay at a new size with the current alpha and cue setting.
     */
    public void refreshOverlay(final int width, final int height) {
        this.drawOverlay(width, height, this.overlayAlpha, this.overlayCuesOn);
    }

    /**
     * width and height are the layout size. The call returns early only when both are ≤ 0. The
     * overlay bitmap is rebuilt only when the size changes; otherwise just the alphas and button
     * positions are sent again.
     */
    public void drawOverlay(final int width, final int height, int overlayAlpha, final boolean overlayCuesOn) {
        if (width <= 0 && height <= 0) {
            return;
        }
        // With automatic hiding on, ignoring touch also hides the overlay.
        if (this.autoHide && this.touchDisabled) {
            overlayAlpha = 0;
        }
        final LayerDrawable layerDrawable = (LayerDrawable)this.rootLayout.getForeground();
        if (layerDrawable != null) {
            layerDrawable.setBounds(new Rect(0, 0, width, height));
        }
        OvrButton[] refreshButtons;
        // A square layout counts as landscape.
        if (width >= height) {
            refreshButtons = this.ovrButtonsLandscape;
        }
        else {
            refreshButtons = this.ovrButtonsPortrait;
        }
        OvrButton.refreshButtons(refreshButtons);
        String s;
        // The cues-only mode has alpha -1, which is nonzero, so "+pencues" is still sent.
        if (overlayCuesOn && overlayAlpha != 0) {
            s = "+";
        }
        else {
            s = "-";
        }
        this.handleNatively(s + "pencues");
        for (final OvrButton ovrButton : refreshButtons) {
            // Visible buttons send their position and size, e.g. "+ovr_firel=10,20,64,64"; a
            // negative alpha sends "-ovr_" instead. Hidden buttons (gravity 0) send a zero
            // rectangle.
            if (ovrButton.gravity != 0) {
                this.handleNatively(((overlayAlpha < 0) ? "-" : "+") + "ovr_" + ovrButton.label + "=" + ovrButton.getX() + "," + ovrButton.getY() + "," + ovrButton.width + "," + ovrButton.height);
            }
            else {
                this.handleNatively("+ovr_" + ovrButton.label + "=0,0,0,0");
            }
        }
        // The bitmap is rebuilt and repainted by the core only on a size change; a failed
        // allocation leaves it null and MyLayout then draws nothing.
        if (this.overlayBitmap == null || this.overlayBitmap.getWidth() != width || this.overlayBitmap.getHeight() != height) {
            if (this.overlayBitmap != null) {
                this.overlayBitmap.recycle();
                this.overlayBitmap = null;
            }
            try {
                this.overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                if (this.overlayBitmap != null) {
                    this.jniDrawOverlay(this.overlayBitmap, true);
                }
            }
            catch (Exception ex2) {}
        }
        if (layerDrawable != null) {
            int alphaValue;
            // Percent to 0..255: 40 gives 102. Negative alpha gives 0.
            if (overlayAlpha > 0) {
                alphaValue = overlayAlpha * 255 / 100;
            }
            else {
                alphaValue = 0;
            }
            for (int i = 0; i < layerDrawable.getNumberOfLayers(); ++i) {
                final BitmapDrawable bitmapDrawable = (BitmapDrawable)layerDrawable.getDrawable(i);
                int alpha;
                // Layers whose gravity is 0 stay fully transparent whatever the alpha.
                if (bitmapDrawable.getGravity() != 0) {
                    alpha = alphaValue;
                }
                else {
                    alpha = 0;
                }
                bitmapDrawable.setAlpha(alpha);
                // Layers are visible only for a positive alpha, so the cues-only mode hides the
                // drawable layers.
                bitmapDrawable.setVisible(overlayAlpha > 0, false);
            }
        }
        // Forces MyLayout.draw to run again and blit the overlay bitmap.
        this.rootLayout.invalidate();
    }

    /**
     * resId 0 asks for a custom skin from Controls.png in the app directory, falling back to
     * drawable c when it cannot be loaded. The call is skipped when the same resource is already
     * in use and both button sets exist.
     */
    public void setOverlayShape(int resId) {
        if (resId == this.overlayResId && this.ovrButtonsLandscape != null && this.ovrButtonsPortrait != null) {
            return;
        }
        LayerDrawable layerDrawable;
        if (resId == 0) {
            layerDrawable = OvrButton.loadSkin(this, this.emuLib.getAppDirectory() + "/Controls.png");
            if (layerDrawable == null) {
                resId = R.drawable.c;
            }
        }
        else {
            layerDrawable = null;
        }
        // Evaluated after the fallback: a loaded custom skin keeps resId 0 and turns cues off,
        // while a failed one becomes c and turns cues on.
        this.overlayCuesOn = resId != 0 && resId != R.drawable.d && resId != R.drawable.e;
        if (resId != 0) {
            layerDrawable = (LayerDrawable)this.getResources().getDrawable(resId).getConstantState().newDrawable(this.getResources());
        }
        this.rootLayout.setForeground(layerDrawable);
        // The drawable is sized to the overlay bitmap when one exists, otherwise to the full
        // display.
        if (this.overlayBitmap != null) {
            layerDrawable.setBounds(new Rect(0, 0, this.overlayBitmap.getWidth(), this.overlayBitmap.getHeight()));
        }
        else {
            final Display defaultDisplay = this.getWindowManager().getDefaultDisplay();
            layerDrawable.setBounds(new Rect(0, 0, defaultDisplay.getWidth(), defaultDisplay.getHeight()));
        }
        // Both sets start from the same drawable; applyPreferences then applies separate landscape
        // and portrait settings to each.
        this.ovrButtonsLandscape = OvrButton.createButtons(this, layerDrawable);
        this.ovrButtonsPortrait = OvrButton.createButtons(this, layerDrawable);
        // After a failed custom skin the stored id is c, so a later request for 0 tries
        // Controls.png again.
        this.overlayResId = resId;
    }

    protected void applyPreferences() {
        // The index of each name is its action code: a hard key set to "freeze" is mapped to -3,
        // and handleKeyAction case 3 sends "!freeze".
        final String[] actionNames = { "none", "ffwd", "replay", "freeze", "restore", "cheats", "tape", "rewind", "menu", "exit" };
        // Hardware keys that can be bound to one of the actions above through CfgHardKey_
        // settings.
        final int[] hardKeys = { KeyEvent.KEYCODE_MEDIA_RECORD, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_BUTTON_MODE, KeyEvent.KEYCODE_BUTTON_THUMBL,
                KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L2,
                KeyEvent.KEYCODE_BUTTON_R2 };
        final SharedPreferences sharedPrefs = this.emuLib.getSharedPrefs();
        final String packageName = this.getPackageName();
        this.tiltJoyEnabled = sharedPrefs.getBoolean("CfgTILTJOY", false);
        this.useGles = sharedPrefs.getBoolean("CfgGLES", false);
        this.useSles = sharedPrefs.getBoolean("CfgSLES", true);
        this.makePngOnFreeze = sharedPrefs.getBoolean("CfgMakePNG", true);
        this.tickRtcEnabled = sharedPrefs.getBoolean("CfgTickRTC", false);
        this.keepScreenOn = sharedPrefs.getBoolean("CfgScreenON", false);
        this.hideBar = sharedPrefs.getBoolean("CfgHideBar", true);
        this.autoHide = sharedPrefs.getBoolean("CfgAutoHide", true);
        this.keyUpHack = sharedPrefs.getBoolean("CfgKeyUpHack", false);
        this.doubleBackExit = sharedPrefs.getBoolean("CfgDoubleBACK", true);
        this.confirmFreeze = sharedPrefs.getBoolean("CfgConfirmFRZ", true);
        this.hideFireX = !sharedPrefs.getBoolean("CfgShowFIREX", true);
        this.emuLib.setPreferAppDir(sharedPrefs.getBoolean("PreferAppDir", false));
        // "never" gives 0, "onexit" gives -1, and a number is minutes: "5" becomes 300000 ms. Text
        // that is not a number falls back to -1; "0" stays 0.
        final String saveState = sharedPrefs.getString("CfgSaveState", "onexit");
        if (saveState.equals("never")) {
            this.saveStateInterval = 0L;
        }
        else if (saveState.equals("onexit")) {
            this.saveStateInterval = -1L;
        }
        else {
            try {
                this.saveStateInterval = Integer.parseInt(saveState);
            }
            catch (Exception ex2) {
                this.saveStateInterval = -1L;
            }
            if (this.saveStateInterval > 0L) {
                this.saveStateInterval *= 60000L;
            }
        }
        // The ati emulator defaults to portrait, every other one to auto.
        final String orientationSetting = sharedPrefs.getString("CfgOrientation", this.emulatorName.equals("ati") ? "portrait" : "auto");
        int orientation;
        // Tilt control and a core-requested lock pin whatever orientation the device is in now;
        // otherwise the setting decides, and an unknown value leaves it unspecified.
        if (!this.tiltJoyEnabled && !this.orientationLocked) {
            if (!orientationSetting.equalsIgnoreCase("landscape")) {
                if (orientationSetting.equalsIgnoreCase("portrait")) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                else if (orientationSetting.equalsIgnoreCase("auto")) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                }
                else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                }
            }
            else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        else if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        this.setRequestedOrientation(orientation);
        if (this.emuLib.isTelevision()) {
            EMULib.setFullscreen(this, sharedPrefs.getBoolean("AddOverscan", false));
        }
        this.rootLayout.setKeepScreenOn(this.keepScreenOn);
        this.inputHandler.setFullscreen(!this.hideBar);
        this.inputHandler.selectPlayer2Device(sharedPrefs.getString("CfgPlayer2", ""));
        // Views are rebuilt here because useGles may just have changed.
        this.rebuildLayout(this.useGles);
        if (this.surfView.idleCounter > 98) {
            this.finish();
        }
        this.keyboardView.setEnabled(sharedPrefs.getBoolean("CfgVKBD", false));
        this.keyboardView.setClickSound(sharedPrefs.getBoolean("CfgVKBDClick", true));
        // Backdrop lookup order: ROM path + ".back.png" (only with a ROM), then Backdrop.png in
        // the app directory, then the resource from the app metadata.
        if (!sharedPrefs.getBoolean("ShowDecorum", true)) {
            this.keyboardView.setBackdropResource(0);
        }
        else {
            final File file = new File(this.romPath + ".back.png");
            if (!this.romPath.equals("") && file.isFile()) {
                this.keyboardView.setBackdropFile(file.getAbsolutePath());
            }
            else {
                final File file2 = new File(this.emuLib.getAppDirectory() + "/Backdrop.png");
                if (file2.isFile()) {
                    this.keyboardView.setBackdropFile(file2.getAbsolutePath());
                }
                else {
                    this.keyboardView.setBackdropResource(this.backdropResId);
                }
            }
        }
        // Only when the app metadata names a keyboard can speccy and colem swap it for a variant
        // named "keyboard_" plus the stored type; an unknown name resolves to 0 and the current
        // keyboard stays.
        if (this.keyboardResId != 0) {
            String keyboardType;
            if (this.emulatorName.equals("speccy")) {
                keyboardType = sharedPrefs.getString("CfgZXKbdType", null);
            }
            else if (this.emulatorName.equals("colem")) {
                keyboardType = sharedPrefs.getString("CfgCVKbdType", null);
            }
            else {
                keyboardType = null;
            }
            int identifier;
            if (keyboardType != null) {
                identifier = this.getResources().getIdentifier("keyboard_" + keyboardType, "drawable", this.getPackageName());
            }
            else {
                identifier = 0;
            }
            if (identifier != 0) {
                this.keyboardResId = identifier;
                this.keyboardView.setKeyboardResource(this.keyboardResId);
            }
        }
        int analogRadius;
        try {
            analogRadius = Integer.parseInt(sharedPrefs.getString("CfgAnalogRadius", "75"));
        }
        catch (Exception ex3) {
            analogRadius = 75;
        }
        // The radius is a percent, so the default 75 becomes a dead zone of 0.75.
        this.inputHandler.setDeadZone(analogRadius / 100.0f);
        int tiltRadius;
        try {
            tiltRadius = Integer.parseInt(sharedPrefs.getString("CfgTiltRadius", "20"));
        }
        catch (Exception ex4) {
            tiltRadius = 20;
        }
        // A positive radius sends e.g. "+tiltlimit=20"; 0 sends "-tiltlimit=0".
        this.handleNatively(((tiltRadius > 0) ? '+' : '-') + "tiltlimit=" + tiltRadius);
        try {
            this.vibroStrength = Integer.parseInt(sharedPrefs.getString("CfgVIBRO", "0"));
        }
        catch (Exception ex5) {
            this.vibroStrength = 0;
        }
        final String overlaySetting = sharedPrefs.getString("CfgOVERLAY", "40");
        final String shapeSetting = sharedPrefs.getString("CfgOVRSHAPE", "0");
        try {
            this.overlayAlpha = Integer.parseInt(overlaySetting);
        }
        catch (Exception ex6) {
            this.overlayAlpha = 40;
        }
        // "invisible" and "cues" only change alpha and cues and keep the current overlay drawable;
        // numeric shapes 1 to 4 pick a drawable, and 4 selects the custom skin through resId 0.
        if (shapeSetting.equals("invisible")) {
            this.overlayCuesOn = false;
            this.overlayAlpha = 0;
        }
        else if (shapeSetting.equals("cues")) {
            this.overlayCuesOn = true;
            this.overlayAlpha = -1;
        }
        else {
            int shape;
            try {
                shape = Integer.parseInt(shapeSetting);
            }
            catch (Exception ex7) {
                shape = 0;
            }
            int shapeResId;
            if (shape == 4) {
                shapeResId = 0;
            }
            else if (shape == 3) {
                shapeResId = R.drawable.d;
            }
            else if (shape == 2) {
                shapeResId = R.drawable.f;
            }
            else if (shape == 1) {
                shapeResId = R.drawable.e;
            }
            else {
                shapeResId = R.drawable.c;
            }
            this.setOverlayShape(shapeResId);
        }
        // Stored settings override each landscape button's offset, size and scale. The offset
        // signs choose the anchor: X -20 and Y 30 give RIGHT|TOP.
        for (final OvrButton ovrButton : this.ovrButtonsLandscape) {
            ovrButton.offsetX = sharedPrefs.getInt("CfgLX_" + ovrButton.label, ovrButton.offsetX);
            ovrButton.offsetY = sharedPrefs.getInt("CfgLY_" + ovrButton.label, ovrButton.offsetY);
            ovrButton.width = sharedPrefs.getInt("CfgLW_" + ovrButton.label, ovrButton.width);
            ovrButton.height = sharedPrefs.getInt("CfgLH_" + ovrButton.label, ovrButton.height);
            ovrButton.gravity = (((ovrButton.offsetX >= 0) ? Gravity.LEFT : Gravity.RIGHT) | ((ovrButton.offsetY >= 0) ? Gravity.TOP : Gravity.BOTTOM));
            ovrButton.setScale(sharedPrefs.getInt("CfgLS_" + ovrButton.label, 100));
        }
        // The same overrides for portrait buttons, stored under the CfgP prefixes.
        for (final OvrButton ovrButton2 : this.ovrButtonsPortrait) {
            ovrButton2.offsetX = sharedPrefs.getInt("CfgPX_" + ovrButton2.label, ovrButton2.offsetX);
            ovrButton2.offsetY = sharedPrefs.getInt("CfgPY_" + ovrButton2.label, ovrButton2.offsetY);
            ovrButton2.width = sharedPrefs.getInt("CfgPW_" + ovrButton2.label, ovrButton2.width);
            ovrButton2.height = sharedPrefs.getInt("CfgPH_" + ovrButton2.label, ovrButton2.height);
            ovrButton2.gravity = (((ovrButton2.offsetX >= 0) ? Gravity.LEFT : Gravity.RIGHT) | ((ovrButton2.offsetY >= 0) ? Gravity.TOP : Gravity.BOTTOM));
            ovrButton2.setScale(sharedPrefs.getInt("CfgPS_" + ovrButton2.label, 100));
        }
        // The long and short sides are used so stored rectangles mean the same whatever
        // orientation the device is in now.
        final int width = this.getWindowManager().getDefaultDisplay().getWidth();
        final int height = this.getWindowManager().getDefaultDisplay().getHeight();
        int longSide;
        if (width > height) {
            longSide = width;
        }
        else {
            longSide = height;
        }
        int shortSide;
        if (width >= height) {
            shortSide = height;
        }
        else {
            shortSide = width;
        }
        // Stored rectangles are in 1/4096 units of the screen sides
        final int landX = sharedPrefs.getInt("CfgLX", 0) * longSide >> 12;
        final int landY = sharedPrefs.getInt("CfgLY", 0) * shortSide >> 12;
        final int landW = sharedPrefs.getInt("CfgLW", 0) * longSide >> 12;
        final int landH = sharedPrefs.getInt("CfgLH", 0) * shortSide >> 12;
        Rect gameRect;
        // A zero width or height means no stored rectangle, and null lets the views use their own
        // default.
        if (landW != 0 && landH != 0) {
            gameRect = new Rect(landX, landY, landX + landW, landY + landH);
        }
        else {
            gameRect = null;
        }
        this.gameRect = gameRect;
        // Portrait rectangles use the short side for X and width and the long side for Y and
        // height.
        final int portX = sharedPrefs.getInt("CfgPX", 0) * shortSide >> 12;
        final int portY = sharedPrefs.getInt("CfgPY", 0) * longSide >> 12;
        final int portW = sharedPrefs.getInt("CfgPW", 0) * shortSide >> 12;
        final int portH = sharedPrefs.getInt("CfgPH", 0) * longSide >> 12;
        Rect padRect;
        if (portW != 0 && portH != 0) {
            padRect = new Rect(portX, portY, portX + portW, portY + portH);
        }
        else {
            padRect = null;
        }
        this.padRect = padRect;
        this.setOverlayRects(this.gameRect, this.padRect);
        // The keyboard rectangles follow the same 1/4096 scheme under the CfgLK and CfgPK keys.
        final int landKbdX = sharedPrefs.getInt("CfgLKX", 0) * longSide >> 12;
        final int landKbdY = sharedPrefs.getInt("CfgLKY", 0) * shortSide >> 12;
        final int landKbdW = sharedPrefs.getInt("CfgLKW", 0) * longSide >> 12;
        final int landKbdH = sharedPrefs.getInt("CfgLKH", 0) * shortSide >> 12;
        Rect rect;
        if (landKbdW != 0 && landKbdH != 0) {
            rect = new Rect(landKbdX, landKbdY, landKbdW + landKbdX, landKbdH + landKbdY);
        }
        else {
            rect = null;
        }
        final int portKbdX = sharedPrefs.getInt("CfgPKX", 0) * shortSide >> 12;
        final int portKbdY = sharedPrefs.getInt("CfgPKY", 0) * longSide >> 12;
        final int portKbdW = sharedPrefs.getInt("CfgPKW", 0) * shortSide >> 12;
        final int portKbdH = sharedPrefs.getInt("CfgPKH", 0) * longSide >> 12;
        Rect rect2;
        if (portKbdW != 0 && portKbdH != 0) {
            rect2 = new Rect(portKbdX, portKbdY, portKbdX + portKbdW, portKbdY + portKbdH);
        }
        else {
            rect2 = null;
        }
        this.keyboardView.setKeyboardRects(rect, rect2);
        final LayerDrawable layerDrawable = (LayerDrawable)this.rootLayout.getForeground();
        if (layerDrawable != null) {
            layerDrawable.setBounds(new Rect(0, 0, 100, 100));
        }
        // Each effect group sends exactly one command; "none" or an unknown value sends the minus
        // form that switches the group off.
        final String scanlines = sharedPrefs.getString("CfgScanlines", "none");
        if (scanlines.equals("horizontal")) {
            this.handleNatively("+tvlines");
        }
        else if (scanlines.equals("vertical")) {
            this.handleNatively("+lcdlines");
        }
        else if (scanlines.equals("raster")) {
            this.handleNatively("+raster");
        }
        else {
            this.handleNatively("-raster");
        }
        final String colorMask = sharedPrefs.getString("CfgColorMask", "none");
        if (colorMask.equals("cmymask")) {
            this.handleNatively("+cmymask");
        }
        else if (colorMask.equals("rgbmask")) {
            this.handleNatively("+rgbmask");
        }
        else if (colorMask.equals("mono")) {
            this.handleNatively("+mono");
        }
        else if (colorMask.equals("sepia")) {
            this.handleNatively("+sepia");
        }
        else if (colorMask.equals("green")) {
            this.handleNatively("+green");
        }
        else if (colorMask.equals("amber")) {
            this.handleNatively("+amber");
        }
        else {
            this.handleNatively("-mono");
        }
        final String scaling = sharedPrefs.getString("CfgScaling", "scale");
        // "stretch" sends +scale +stretch -4x3, "4x3" sends +scale -stretch +4x3, and "none" sends
        // all three minus forms.
        this.handleNatively(((!scaling.equals("none")) ? "+" : "-") + "scale");
        this.handleNatively(((scaling.equals("stretch")) ? "+" : "-") + "stretch");
        this.handleNatively(((scaling.equals("4x3")) ? "+" : "-") + "4x3");
        final String softening = sharedPrefs.getString("CfgSoftening", "none");
        if (softening.equals("soften")) {
            this.handleNatively("+soften");
        }
        else if (softening.equals("nearest")) {
            this.handleNatively("+nearest");
        }
        else if (softening.equals("linear")) {
            this.handleNatively("+linear");
        }
        else if (softening.equals("epx")) {
            this.handleNatively("+epx");
        }
        else if (softening.equals("eagle")) {
            this.handleNatively("+eagle");
        }
        else if (softening.equals("scale2x")) {
            this.handleNatively("+scale2x");
        }
        else if (softening.equals("hq4x")) {
            this.handleNatively("+hq4x");
        }
        else {
            this.handleNatively("-soften");
        }
        this.handleNatively(this.useGles ? "+gles" : "-gles");
        this.handleNatively(this.tiltJoyEnabled ? "+tiltjoy" : "-tiltjoy");
        this.handleNatively((this.keyboardResId != 0) ? "+extvkbd" : "-extvkbd");
        this.handleNatively(sharedPrefs.getBoolean("CfgSAVECPU", true) ? "+savecpu" : "-savecpu");
        this.handleNatively(sharedPrefs.getBoolean("CfgSYNC", true) ? "+sync" : "-sync");
        this.handleNatively(sharedPrefs.getBoolean("CfgSHOWFPS", false) ? "+showfps" : "-showfps");
        this.handleNatively(sharedPrefs.getBoolean("CfgFULLJOY", false) ? "+fulljoy" : "-fulljoy");
        this.handleNatively(sharedPrefs.getBoolean("CfgPENJOY", true) ? "+penjoy" : "-penjoy");
        this.handleNatively(sharedPrefs.getBoolean("CfgFIXFFWD", false) ? "+fixffwd" : "-fixffwd");
        this.handleNatively(sharedPrefs.getBoolean("CfgVKBD", false) ? "+vkbd" : "-vkbd");
        this.handleNatively(sharedPrefs.getBoolean("CfgVIGNETTE", false) ? "+vignette" : "-vignette");
        this.handleNatively(sharedPrefs.getBoolean("AutoFIREA", false) ? "+autoa" : "-autoa");
        this.handleNatively(sharedPrefs.getBoolean("AutoFIREB", false) ? "+autob" : "-autob");
        this.handleNatively(sharedPrefs.getBoolean("AutoFIREL", false) ? "+autol" : "-autol");
        this.handleNatively(sharedPrefs.getBoolean("AutoFIRER", false) ? "+autor" : "-autor");
        this.handleNatively(sharedPrefs.getBoolean("AutoFIREX", false) ? "+autox" : "-autox");
        this.handleNatively(sharedPrefs.getBoolean("AutoSTART", false) ? "+autostart" : "-autostart");
        this.handleNatively(sharedPrefs.getBoolean("AutoSELECT", false) ? "+autoselect" : "-autoselect");
        // When all three license checker fields are null, the activity leaves through
        // exitOnLicenseFail.
        if (this.licenseCheckerTwo == null && this.licenseCheckerNew == null && this.licenseCheckerOne == null) {
            this.exitOnLicenseFail();
        }
        // The key map is cleared before mappings are rebuilt, so bindings removed in the settings
        // disappear.
        this.inputHandler.resetKeyMap();
        for (final int keyCode : KeyEditor.keyCodes) {
            final int mapped = sharedPrefs.getInt("CfgKey_" + KeyEditor.keyName(keyCode), 0);
            if (mapped != 0) {
                this.inputHandler.setKeyMapping(keyCode, mapped);
            }
        }
        // The first argument is an Android key code: 21 is DPAD_LEFT, 96 BUTTON_A, 84 SEARCH (the
        // key handleKeyAction's fast-forward action synthesizes), and 268 to 271 are the diagonal
        // DPAD codes.
        this.inputHandler.mapKeysFromList(21, sharedPrefs.getString("CfgLEFT", ""));
        this.inputHandler.mapKeysFromList(22, sharedPrefs.getString("CfgRIGHT", ""));
        this.inputHandler.mapKeysFromList(19, sharedPrefs.getString("CfgUP", ""));
        this.inputHandler.mapKeysFromList(20, sharedPrefs.getString("CfgDOWN", ""));
        this.inputHandler.mapKeysFromList(96, sharedPrefs.getString("CfgFIREA", ""));
        this.inputHandler.mapKeysFromList(97, sharedPrefs.getString("CfgFIREB", ""));
        this.inputHandler.mapKeysFromList(102, sharedPrefs.getString("CfgFIREL", ""));
        this.inputHandler.mapKeysFromList(103, sharedPrefs.getString("CfgFIRER", ""));
        this.inputHandler.mapKeysFromList(108, sharedPrefs.getString("CfgSTART", ""));
        this.inputHandler.mapKeysFromList(109, sharedPrefs.getString("CfgSELECT", ""));
        this.inputHandler.mapKeysFromList(84, sharedPrefs.getString("CfgFFWD", ""));
        this.inputHandler.mapKeysFromList(89, sharedPrefs.getString("CfgREPLAY", ""));
        this.inputHandler.mapKeysFromList(130, sharedPrefs.getString("CfgFREEZE", ""));
        this.inputHandler.mapKeysFromList(126, sharedPrefs.getString("CfgRESTORE", ""));
        this.inputHandler.mapKeysFromList(268, sharedPrefs.getString("CfgULEFT", ""));
        this.inputHandler.mapKeysFromList(270, sharedPrefs.getString("CfgURIGHT", ""));
        this.inputHandler.mapKeysFromList(269, sharedPrefs.getString("CfgDLEFT", ""));
        this.inputHandler.mapKeysFromList(271, sharedPrefs.getString("CfgDRIGHT", ""));
        // Each bound hardware key gets the negative code of the first matching action name.
        for (int k = 0; k < hardKeys.length; ++k) {
            final String hardKeyAction = sharedPrefs.getString("CfgHardKey_" + KeyEditor.keyName(hardKeys[k]), "none");
            if (!hardKeyAction.equals("none")) {
                for (int l = 0; l < actionNames.length; ++l) {
                    if (hardKeyAction.equals(actionNames[l])) {
                        // Actions are mapped as negative codes
                        this.inputHandler.setKeyMapping(-l, hardKeys[k]);
                        break;
                    }
                }
            }
        }
        this.handleNatively("!uperiod " + sharedPrefs.getString("CfgUPERIOD", "0"));
        this.handleNatively("!ffwd " + sharedPrefs.getString("CfgFFWDSpeed", "0"));
        // MIDI is logged to the ROM path plus ".mid", or to the package name plus ".mid" without a
        // ROM.
        this.handleNatively(((sharedPrefs.getBoolean("CfgLogMIDI", false) ? "+" : "-") + "logmidi=") + (this.romPath.equals("") ? packageName : this.romPath) + ".mid");
        // Runs after the gravity assignments above, which would otherwise make hidden fire buttons
        // visible again.
        if (this.isFireLHidden()) {
            this.resetOvrButtonState("firel");
        }
        if (this.isFireRHidden()) {
            this.resetOvrButtonState("firer");
        }
        if (this.isFireXHidden()) {
            this.resetOvrButtonState("firex");
        }
        // The EEPROM change is sent once, then the setting is reset to "0" so later calls do not
        // repeat it.
        if (this.emulatorName.equals("vgba")) {
            final String eepromSize = sharedPrefs.getString("CfgEEPROM14", "0");
            if (!eepromSize.equals("0")) {
                Toast.makeText(this, "Changing EEPROM to " + eepromSize + "bit. Emulation may restart.", Toast.LENGTH_LONG).show();
                this.handleNatively("!eeprom" + eepromSize);
                final SharedPreferences.Editor edit = sharedPrefs.edit();
                edit.putString("CfgEEPROM14", "0");
                edit.commit();
            }
        }
        if (this.emulatorName.equals("speccy")) {
            final String zxModel = sharedPrefs.getString("CfgZXModel", "0");
            // Model "0" selects 4; every enabled option ORs its bit into the same mask.
            final int mode = (zxModel.equals("0") ? 4 : Integer.parseInt(zxModel))
                    | (sharedPrefs.getBoolean("CfgZXS_AY8910", true) ? 33554432 : 0)
                    | (sharedPrefs.getBoolean("CfgZXS_ULAPLUS", true) ? 2048 : 0)
                    | (sharedPrefs.getBoolean("CfgZXI_Cursor", true) ? 131072 : 0)
                    | (sharedPrefs.getBoolean("CfgZXI_CursorCaps", false) ? 1073741824 : 0)
                    | (sharedPrefs.getBoolean("CfgZXI_IntII", false) ? 262144 : 0)
                    | (sharedPrefs.getBoolean("CfgZXI_Fuller", true) ? 524288 : 0)
                    | (sharedPrefs.getBoolean("CfgZXI_Kempston", true) ? 65536 : 0)
                    | (sharedPrefs.getBoolean("CfgZXI_KMouse", false) ? 1048576 : 0)
                    | (sharedPrefs.getBoolean("CfgZXI_AMouse", false) ? 2097152 : 0)
                    | (sharedPrefs.getBoolean("CfgZXI_LightGun", false) ? 16777216 : 0);
            this.handleNatively("!mode " + mode);
            // "!options" repeats the mask with the sign bit set, as the other emulators below do.
            this.handleNatively("!options " + (mode | Integer.MIN_VALUE));
            this.handleNatively("!mode2 " + ((sharedPrefs.getBoolean("CfgZXS_AutoLoad", true) ? 33554432 : 0)
                    | (sharedPrefs.getBoolean("CfgZXS_TapeSound", true) ? 536870912 : 0)
                    | (sharedPrefs.getBoolean("CfgZXS_Melodic", false) ? 67108864 : 0)
                    | (sharedPrefs.getBoolean("CfgZXS_FastTape", true) ? 268435456 : 0)
                    | (sharedPrefs.getBoolean("CfgZXI_Kempsnot", false) ? 8388608 : 0)
                    | (sharedPrefs.getBoolean("CfgZXS_DbgInfo", false) ? 1073741824 : 0)
                    | (sharedPrefs.getBoolean("CfgZXS_DbgGrid", false) ? Integer.MIN_VALUE : 0)));
            this.handleNatively("!colors " + sharedPrefs.getString("CfgZXColors", "1"));
        }
        if (this.emulatorName.equals("mg")) {
            int model;
            try {
                model = Integer.parseInt(sharedPrefs.getString("CfgSMSModel", "0"));
            }
            catch (Exception ex8) {
                model = 0;
            }
            // Model 0 selects 131104; model n selects n-1.
            final int mode = (model != 0 ? model - 1 : 131104)
                    | (sharedPrefs.getBoolean("CfgMG_ShowAll", false) ? 16384 : 0)
                    | (sharedPrefs.getBoolean("CfgMG_LightGun", false) ? 262144 : 0)
                    | (sharedPrefs.getBoolean("CfgMG_DelayVRAM", false) ? 256 : 0)
                    | (sharedPrefs.getBoolean("CfgMG_OPLL", true) ? 512 : 0);
            this.handleNatively("!mode " + mode);
            this.handleNatively("!options " + (mode | Integer.MIN_VALUE));
        }
        if (this.emulatorName.equals("fmsx")) {
            final String msxModel = sharedPrefs.getString("CfgMSXModel", "0");
            int model;
            // Model "0" sends no "!model" and uses 1; model "3" sends "!model 3" and uses 2 in the
            // options mask.
            if (msxModel.equals("0")) {
                model = 1;
            }
            else {
                this.handleNatively("!model " + msxModel);
                model = Integer.parseInt(msxModel) - 1;
            }
            final String msxInput = sharedPrefs.getString("CfgMSXInput", "16");
            this.handleNatively("!input " + msxInput);
            final int options = model | Integer.parseInt(msxInput);
            final int mode = (sharedPrefs.getBoolean("CfgMSX_ShowAll", false) ? 8388608 : 0)
                    | (sharedPrefs.getBoolean("CfgMSX_PatchBDOS", false) ? 268435456 : 0)
                    | (sharedPrefs.getBoolean("CfgMSX_MSXDOS2", true) ? 1073741824 : 0);
            this.handleNatively("!mode " + mode);
            this.handleNatively("!options " + (options | mode | Integer.MIN_VALUE));
        }
        if (this.emulatorName.equals("colem")) {
            final String cvVideo = sharedPrefs.getString("CfgCVVideo", "0");
            int videoFlag;
            if (!cvVideo.equals("0")) {
                this.handleNatively("!video " + cvVideo);
                // Only video mode "2" adds 16 to the options mask.
                if (cvVideo.equals("2")) {
                    videoFlag = 16;
                }
                else {
                    videoFlag = 0;
                }
            }
            else {
                videoFlag = 0;
            }
            final String spinner1Axis = sharedPrefs.getString("CfgCVSpinner1", "none");
            int spinner1;
            if (spinner1Axis.equals("x")) {
                spinner1 = 32;
            }
            else if (spinner1Axis.equals("y")) {
                spinner1 = 64;
            }
            else {
                spinner1 = 0;
            }
            final String spinner2Axis = sharedPrefs.getString("CfgCVSpinner2", "none");
            int spinner2;
            if (spinner2Axis.equals("x")) {
                spinner2 = 128;
            }
            else if (spinner2Axis.equals("y")) {
                spinner2 = 256;
            }
            else {
                spinner2 = 0;
            }
            final int mode = spinner1 | spinner2
                    | (sharedPrefs.getBoolean("CfgCV_ShowAll", false) ? 2048 : 0)
                    | (sharedPrefs.getBoolean("CfgCV_Adam", false) ? 1 : 0)
                    | (sharedPrefs.getBoolean("CfgCV_SGM", false) ? 4096 : 0);
            this.handleNatively("!mode " + mode);
            this.handleNatively("!options " + (mode | videoFlag | Integer.MIN_VALUE));
        }
        if (this.emulatorName.equals("ines")) {
            final String nesVideo = sharedPrefs.getString("CfgNESVideo", "0");
            int videoFlag;
            if (!nesVideo.equals("0")) {
                this.handleNatively("!video " + nesVideo);
                // Only video mode "2" adds 1 to the options mask.
                if (nesVideo.equals("2")) {
                    videoFlag = 1;
                }
                else {
                    videoFlag = 0;
                }
            }
            else {
                videoFlag = 0;
            }
            final int mode = (sharedPrefs.getBoolean("CfgNES_FDSWrites", false) ? 65536 : 0)
                    | (sharedPrefs.getBoolean("CfgNES_ShowAll", false) ? 2048 : 0)
                    | (sharedPrefs.getBoolean("CfgNES_LightGun", false) ? 4096 : 0)
                    | (sharedPrefs.getBoolean("CfgNES_PaddleUS", false) ? 8192 : 0)
                    | (sharedPrefs.getBoolean("CfgNES_PaddleJP", false) ? 16384 : 0)
                    | (sharedPrefs.getBoolean("CfgNES_PowerPad", false) ? 32768 : 0);
            this.handleNatively("!mode " + mode);
            this.handleNatively("!options " + (videoFlag | mode | Integer.MIN_VALUE));
        }
        if (this.emulatorName.equals("vgb")) {
            int model;
            try {
                model = Integer.parseInt(sharedPrefs.getString("CfgGBModel", "0"));
            }
            catch (Exception ex9) {
                model = 0;
            }
            final int mode = (sharedPrefs.getBoolean("CfgGB_Printer", true) ? 8 : 0)
                    | (sharedPrefs.getBoolean("CfgGB_WashOut", false) ? 1024 : 0)
                    | (sharedPrefs.getBoolean("CfgGB_LineDelay", false) ? 2048 : 0)
                    | (sharedPrefs.getBoolean("CfgGB_CheckCRC", false) ? 4096 : 0)
                    | (sharedPrefs.getBoolean("CfgGB_DIHALT", true) ? 32768 : 0)
                    | (model != 0 ? model - 1 : 16384);
            this.handleNatively("!mode " + mode);
            this.handleNatively("!options " + (mode | Integer.MIN_VALUE));
        }
        int audioRate;
        int audioLatency;
        // The ati emulator gets rate and latency 0.
        if (this.emulatorName.equals("ati")) {
            audioRate = 0;
            audioLatency = 0;
        }
        else {
            audioLatency = 200;
            try {
                if (sharedPrefs.getBoolean("CfgUseAudio", true)) {
                    audioRate = Integer.parseInt(sharedPrefs.getString("CfgAudioRate", "1"));
                }
                else {
                    audioRate = 0;
                }
                audioLatency = Integer.parseInt(sharedPrefs.getString("CfgAudioLatency", "200"));
            }
            catch (Exception ex10) {
                // A bad stored number falls back to rate 1, which initAudio replaces with the
                // device's best rate.
                audioRate = 1;
            }
        }
        this.initAudio(audioRate, audioLatency);
        if (this.licenseStatus >= 102) {
            this.finish();
        }
        // The tilt sensor is also needed once the core has locked the orientation.
        this.inputHandler.setTiltSensorEnabled(this.tiltJoyEnabled || this.orientationLocked);
        this.inputHandler.setLightSensorEnabled(this.analogEnabled);
        this.inputHandler.setLegacyKeyMode(sharedPrefs.getBoolean("CfgICADE", false));
        this.inputHandler.setRemapKeys(sharedPrefs.getBoolean("CfgWMOTE", false));
    }

    /**
     * Called from the timer thread; the exit itself runs later on the looper exitHandler was
     * created on.
     */
    public void requestExit() {
        this.frameTimer.stop();
        this.exitHandler.sendMessage(this.exitHandler.obtainMessage());
    }

    /**
     * With vibroStrength 0 vibrateFor returns at once.
     */
    public void vibrateDefault() {
        this.vibrateFor(this.vibroStrength);
    }

    /**
     * millis is a duration in milliseconds. Requests within 150 ms of the last vibration are dropped so
     * frequent core events don't blur into one long buzz.
     */
    public void vibrateFor(final int millis) {
        if (millis <= 0 || this.vibrator == null) {
            return;
        }
        final long uptimeMillis = SystemClock.uptimeMillis();
        if (uptimeMillis - this.lastVibrateTime >= 150L) {
            this.lastVibrateTime = uptimeMillis;
            this.vibrator.vibrate(millis);
        }
    }

    /**
     * A checker still waiting in licenseCheckerNew moves to licenseCheckerTwo when startTime is
     * even and to licenseCheckerOne when it is odd; the value logged is the time since start.
     */
    @Override
    public void onLicenseAllowed(final int n) {
        if (this.licenseCheckerNew != null) {
            if ((this.startTime & 0x1L) == 0x0L) {
                this.licenseCheckerTwo = this.licenseCheckerNew;
            }
            else {
                this.licenseCheckerOne = this.licenseCheckerNew;
            }
        }
        this.emuLib.logEventWithValue("LicenseOK", SystemClock.elapsedRealtime() - this.startTime);
        this.licenseCheckerNew = null;
    }

    /**
     * Clears every checker field, so the next check of all three (menu selection, activity result,
     * applyPreferences) ends the activity.
     */
    @Override
    public void onLicenseError(final int n) {
        this.licenseCheckerTwo = null;
        this.licenseCheckerOne = null;
        this.emuLib.logEventWithValue("LicenseERROR " + n + " (" + this.emuLib.getAppVersionName() + ")", SystemClock.elapsedRealtime() - this.startTime);
        this.licenseCheckerNew = null;
    }

    /**
     * Like an error, but without logging.
     */
    @Override
    public void onLicenseReset(final int n) {
        this.licenseCheckerTwo = null;
        this.licenseCheckerOne = null;
        this.licenseCheckerNew = null;
    }

    @Override
    public boolean dispatchGenericMotionEvent(final MotionEvent motionEvent) {
        // Joystick moves go straight to the input handler, and its result is returned even when it
        // is false.
        if ((motionEvent.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0x0 && motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            return this.inputHandler.handleMotionEvent(motionEvent);
        }
        if (this.keyboardView != null && this.keyboardView.dispatchGenericMotionEvent(motionEvent)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(motionEvent);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent keyEvent) {
        // With keyUpHack on, key-up events with flags 0 are consumed, which includes the synthetic
        // events built in handleKeyAction.
        return (this.keyUpHack && keyEvent.getFlags() == 0 && keyEvent.getAction() == KeyEvent.ACTION_UP) || (this.keyboardView != null && this.keyboardView.dispatchKeyEvent(keyEvent)) || super.dispatchKeyEvent(keyEvent);
    }

    /**
     * On a TV the root layout is registered for a context menu only while opening it;
     * onCreateContextMenu fills it from the options menu and selections go through
     * onContextItemSelected.
     */
    public void openMenu() {
        if (this.emuLib.isTelevision() && this.rootLayout != null) {
            this.registerForContextMenu(this.rootLayout);
            this.openContextMenu(this.rootLayout);
            this.unregisterForContextMenu(this.rootLayout);
            return;
        }
        this.openOptionsMenu();
    }

    protected void rebuildLayout(final boolean useGles) {
        // glesView is recreated on each rebuild while surfView is reused.
        this.rootLayout.removeAllViews();
        this.glesView = null;
        if (!useGles) {
            this.rootLayout.addView(this.surfView);
            this.surfView.bringToFront();
        }
        else {
            this.rootLayout.addView(this.glesView = new GLESView(this));
            this.glesView.bringToFront();
            // A fresh GLESView has no display rectangles yet, so they are applied right after it
            // is added.
            this.setOverlayRects(this.gameRect, this.padRect);
        }
        // The keyboard view is added last so it stays above the game view.
        this.rootLayout.addView(this.keyboardView);
        this.keyboardView.bringToFront();
    }

    protected String getLicenseKey() {
        return "YOUR_LICENSE_PUBLIC_KEY";
    }

    /**
     * Loaded with System.loadLibrary in onCreate, which resolves it to libmain.so.
     */
    protected String getNativeLibName() {
        return "main";
    }

    protected boolean isDebuggerEnabled() {
        return this.hasDebugger;
    }

    protected boolean isFireLHidden() {
        return this.hideFireL;
    }

    protected boolean isFireRHidden() {
        return this.hideFireR;
    }

    /**
     * Without force, GLES mode passes a null bitmap to the core, and surface mode with no bitmap
     * returns 0 at once. The result packs the frame height in the high 16 bits and the width in
     * the low 16 bits.
     */
    public int drawFrame(Bitmap bitmap, final boolean force, final boolean full) {
        if (!force) {
            if (this.glesView != null) {
                bitmap = null;
            }
            else if (bitmap == null) {
                return 0;
            }
        }
        final int jniHandleDraw = this.jniHandleDraw(bitmap, force, full);
        // postInvalidate is used because it works from any thread.
        if (this.jniDrawOverlay(this.overlayBitmap, false) != 0) {
            this.rootLayout.postInvalidate();
        }
        // Only for unforced draws whose size changed: in portrait the keyboard learns how tall the
        // scaled frame is. Example: a 256x192 frame on a 1080 px wide layout gives 192*1080/256 =
        // 810.
        if (!force && jniHandleDraw != this.lastDrawResult) {
            if ((0xFFFF0000 & jniHandleDraw) != 0x0) {
                final int frameWidth = 0xFFFF & jniHandleDraw;
                if (frameWidth != 0 && this.rootLayout.getHeight() > this.rootLayout.getWidth()) {
                    this.keyboardView.setScreenHeight((jniHandleDraw >> 16) * this.rootLayout.getWidth() / frameWidth);
                }
            }
            this.lastDrawResult = jniHandleDraw;
        }
        return jniHandleDraw;
    }

    protected boolean isFireXHidden() {
        return this.hideFireX;
    }

    /**
     * action is a code from applyPreferences and pressed is true on press. Most actions fire on press
     * only. Unknown codes and 0 return false so the key is handled elsewhere.
     */
    public boolean handleKeyAction(final int action, final boolean pressed) {
        switch (action) {
            default: {
                return false;
            }
            case 2: {
                if (pressed) {
                    this.handleNatively("!replay");
                    break;
                }
                break;
            }
            case 6: {
                if (pressed) {
                    this.handleNatively("!tape");
                    break;
                }
                break;
            }
            case 1: {
                // Fast-forward is sent as a SEARCH key press or release, the key applyPreferences
                // binds to CfgFFWD, routed back through dispatchKeyEvent.
                this.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), pressed ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH, 0));
                break;
            }
            case 9: {
                // Exit is sent as a BACK key, so onKeyDown's double-press rule applies.
                this.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), pressed ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
                break;
            }
            case 7: {
                if (pressed) {
                    this.handleNatively("!rewind");
                    break;
                }
                break;
            }
            case 5: {
                if (pressed) {
                    this.setCheatsEnabled(!this.cheatsOn);
                    break;
                }
                break;
            }
            case 3: {
                if (pressed) {
                    // Unlike saveFreezeState, this freezes even when saveStateInterval is 0 and
                    // ignores a failed screenshot.
                    this.handleNatively("!freeze");
                    if (this.makePngOnFreeze) {
                        this.saveScreenshot(this.romPath + ".png");
                    }
                    break;
                }
                break;
            }
            case 4: {
                if (pressed) {
                    this.handleNatively("!restore");
                    break;
                }
                break;
            }
            case 8: {
                if (pressed) {
                    this.openMenu();
                    break;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Acts only on a change; re-applying the alpha lets drawOverlay hide or restore the overlay
     * under the autoHide rule.
     */
    public void setTouchIgnored(final boolean touchDisabled) {
        if (this.touchDisabled != touchDisabled) {
            this.touchDisabled = touchDisabled;
            this.setOverlayAlpha(this.overlayAlpha);
            this.keyboardView.setTouchDisabled(touchDisabled);
        }
    }

    /**
     * rate 0 is passed through unchanged, rates from 1 to 7999 request the device's best rate, and
     * rates of 8000 or more are used as given.
     */
    public void initAudio(int rate, int latency) {
        if (this.audioThread != null) {
            this.audioThread.stopPlayback();
        }
        final PackageManager packageManager = this.getPackageManager();
        final int sdkInt = Build.VERSION.SDK_INT;
        final boolean audioOutput = packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);
        final boolean proAudio = sdkInt >= Build.VERSION_CODES.M && packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
        final AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        final String rateProperty = audioManager.getProperty("android.media.property.OUTPUT_SAMPLE_RATE");
        int optimalRate;
        try {
            optimalRate = Integer.parseInt(rateProperty);
        }
        catch (Exception ex2) {
            optimalRate = 0;
        }
        final String bufferProperty = audioManager.getProperty("android.media.property.OUTPUT_FRAMES_PER_BUFFER");
        int bufferSize;
        try {
            bufferSize = Integer.parseInt(bufferProperty);
        }
        catch (Exception ex3) {
            bufferSize = 0;
        }
        Log.i("emulib", "Supported audio features: LOW-LATENCY=" + audioOutput + ", PRO=" + proAudio + ", optimal Rate=" + optimalRate + "Hz, BufSize=" + bufferSize);
        // Rates below 8000 select the device's optimal rate
        if (rate != 0 && rate < 8000) {
            // The device buffer size goes into the upper 16 bits of latency. Example: rate 1,
            // 48000 Hz and 192 frames with latency 200 give rate 48000 and latency 200 + (192<<16)
            // = 12583112.
            if (optimalRate > 0 && bufferSize > 0) {
                latency += bufferSize << 16;
                rate = optimalRate;
            }
            else {
                // Without device figures the rate falls back to 22050 Hz.
                rate = 22050;
                bufferSize = 0;
            }
        }
        else {
            bufferSize = 0;
        }
        // The core is set up and audioThread replaced while holding the activity's monitor.
        synchronized (this) {
            // A negative latency tells the core that OpenSL output is in use.
            this.jniInitAudio(rate, this.useSles ? (-latency) : latency);
            this.handleNatively("!audio " + rate);
            AudioThread audioThread;
            if (this.useSles) {
                audioThread = null;
            }
            else {
                audioThread = new AudioThread(rate, 0, bufferSize);
            }
            this.audioThread = audioThread;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Indexed by requestCode - 16: 16 and 17 are cartridge slots A and B, 18 and 19 disk slots
        // A and B, so 18 sends "!diska <path>".
        final String[] array = { "!carta ", "!cartb ", "!diska ", "!diskb " };
        // All three checker fields null ends the activity before any result is used.
        if (this.licenseCheckerOne == null && this.licenseCheckerNew == null && this.licenseCheckerTwo == null) {
            this.exitOnLicenseFail();
            return;
        }
        switch (requestCode) {
            default: {
                // Request codes outside those below finish the activity.
                this.finish();
                return;
            }
            case 0: {
                // Code 0 comes back from the preferences screen, so every setting is applied
                // again.
                this.applyPreferences();
                if (this.surfView.idleCounter < 44) {
                    return;
                }
            }
            case 1: {
                if (resultCode == RESULT_OK) {
                    // Code 1 returns from the cheat editor or Cheatopedia; the edited cheat file
                    // is loaded and cheats are turned on.
                    this.handleNatively("!loadcheats " + this.cheatFilePath);
                    this.setCheatsEnabled(true);
                }
                if (this.licenseStatus < 49) {
                    return;
                }
            }
            case 2: {
                if (resultCode == RESULT_OK) {
                    // Code 2 returns from NetPlay with the host in the result intent's action
                    // string.
                    this.setNetConnected(true, intent.getAction(), (int) intent.getLongExtra("Port", 0));
                }
                if (this.surfView.idleCounter < 67) {
                    return;
                }
            }
            case 3: {
                if (resultCode == RESULT_OK) {
                    this.emuLib.logEventWithValue("StateExchange", SystemClock.elapsedRealtime() - this.startTime);
                    // Code 3 returns from StateExchange; the state in stateFilePath is restored.
                    this.handleNatively("!restore " + this.stateFilePath);
                    if (this.tickRtcEnabled) {
                        this.handleNatively("!tickrtc");
                    }
                }
                if (this.surfView.idleCounter < 55) {
                    return;
                }
            }
            case 4: {
                if (resultCode == RESULT_OK) {
                    final String fileFromUri = this.emuLib.getFileFromUri(intent.getData(), false);
                    if (fileFromUri != null) {
                        // Code 4 returns from WorldOfSpectrum; the chosen file is loaded as the
                        // new game.
                        this.setGamePath(fileFromUri);
                    }
                }
                if (this.surfView.idleCounter < 47) {
                    return;
                }
            }
            case 5: {
                if (resultCode == RESULT_OK) {
                    final String fileFromUri2 = this.emuLib.getFileFromUri(intent.getData(), false);
                    if (fileFromUri2 != null) {
                        // Code 5 returns from the palette editor with a palette file to load.
                        this.handleNatively("!loadpalette " + fileFromUri2);
                    }
                }
                if (this.surfView.idleCounter < 52) {
                    return;
                }
            }
            case 16:
            case 17:
            case 18:
            case 19: {
                if (resultCode == RESULT_OK) {
                    final String fileFromUri3 = this.emuLib.getFileFromUri(intent.getData(), false);
                    if (fileFromUri3 != null) {
                        this.handleNatively(array[requestCode - 16] + fileFromUri3);
                    }
                }
                if (this.surfView.idleCounter < 48) {
                    return;
                }
                this.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The helper gets the back press first when enabled; the default handling runs when it
        // declines or the activity is finishing.
        if (this.isFinishing() || !this.rubberDuckyHelper.isEnabled() || !this.rubberDuckyHelper.handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The view tree is rebuilt in place and refocused so key events keep arriving, then input
        // rotation and device lists are refreshed.
        this.setContentView(this.rootLayout);
        this.rebuildLayout(this.useGles);
        this.rootLayout.requestFocus();
        this.inputHandler.updateRotation();
        this.inputHandler.refreshDevices();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Context menu items carry options menu ids, so they share the options handler.
        return this.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The native library must be loaded before any jni method is called.
        System.loadLibrary(this.getNativeLibName());
        this.jniStop();
        this.vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
        // Both timers start at the same moment, so the first net event logs the time since start.
        this.lastNetTime = (this.startTime = SystemClock.elapsedRealtime());
        this.pendingLoadTime = 0L;
        this.emuLib = new EMULib(this);
        this.licenseCheckerOne = null;
        this.inputHandler = new InputHandler(this);
        this.licenseStatus = 0;
        this.vibroStrength = 0;
        this.lastVibrateTime = 0L;
        this.lastDrawResult = 0;
        this.keyboardResId = 0;
        this.backdropResId = 0;
        this.overlayAlpha = 40;
        // -1 matches no resource, so the first setOverlayShape call always builds the buttons.
        this.overlayResId = -1;
        this.overlayCuesOn = true;
        this.netPlayConnected = false;
        this.orientationLocked = false;
        this.analogEnabled = false;
        this.touchDisabled = false;
        this.hasDebugger = false;
        this.hasNetPlay = false;
        this.hasReplay = false;
        this.hasExchange = false;
        this.hasHunter = false;
        this.hasWoS = false;
        this.hasCarts = false;
        this.hasDisks = false;
        this.hasTape = false;
        this.hasCheats = false;
        this.tiltJoyEnabled = false;
        this.useGles = false;
        this.hideFireL = false;
        this.hideFireR = false;
        this.hideFireX = false;
        this.autoHide = true;
        this.keyUpHack = false;
        this.doubleBackExit = true;
        this.confirmFreeze = false;
        this.lastBackPressTime = 0L;
        this.lastWarnTime = 0L;
        this.cheatsOn = false;
        this.makePngOnFreeze = false;
        this.saveStateInterval = 0L;
        this.tickRtcEnabled = false;
        this.keepScreenOn = false;
        this.emulatorName = "main";
        this.romPath = "";
        this.frameTimer = null;
        this.audioThread = null;
        this.glesView = null;
        this.licenseCheckerTwo = null;
        this.overlayBitmap = null;
        this.optionsMenu = null;
        this.gameRect = null;
        this.padRect = null;
        final String packageName = this.getPackageName();
        final String className = this.getClass().getName();
        // The emulator name is the segment after "com.dalbenor.". It is taken from the package when the
        // class lives in emulib, otherwise from the class name. For example, "com.dalbenor.vgba.Main"
        // gives "vgba". The default is "main".
        final Matcher matcher = Pattern.compile("com\\.dalbenor\\.(.*?)(\\..*)?").matcher(className.startsWith("com.dalbenor.emulib") ? packageName : className);
        if (matcher.matches()) {
            this.emulatorName = matcher.group(1);
        }
        // The integrity check and the license checker get the same salt but join the package name
        // and Android ID in opposite order.
        final IntegrityCheck integrityCheck = new IntegrityChecker(this, new ObfuscatedSecret(MainActivity.saltBytes, packageName, packageName + this.emuLib.getAndroidId()));
        this.licenseCheckerNew = new com.google.android.vending.licensing.LicenseChecker(this, new IntegrityChecker(this, new ObfuscatedSecret(MainActivity.saltBytes, packageName, this.emuLib.getAndroidId() + packageName)), this.getLicenseKey());
        Preferences.initDefaultPreferences(this);
        final SharedPreferences sharedPrefs = this.emuLib.getSharedPrefs();
        // Created on the main thread, so exitOnLicenseFail runs there even when requestExit is
        // called from the timer thread.
        this.exitHandler = new Handler() {
            @Override
            public void handleMessage(final Message message) {
                MainActivity.this.exitOnLicenseFail();
            }
        };
        try {
            // If there is no meta-data, the exception is
            // caught and every feature flag stays false.
            final ApplicationInfo applicationInfo = this.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // In standalone builds the pending checker moves to licenseCheckerOne when bit 1 of
            // startTime is set: startTime 6 gives (6&2)<<6 = 128.
            if ((this.startTime & 0x2L) << 6 == 128L && this.emuLib.isStandalone()) {
                this.licenseCheckerOne = this.licenseCheckerNew;
                this.licenseCheckerNew = null;
            }
            final Bundle metaData = applicationInfo.metaData;
            final Resources resources = this.getResources();
            // Missing keys read as false.
            this.hasTape = metaData.getBoolean("hasTape");
            this.hasCheats = metaData.getBoolean("hasCheats");
            this.hasDebugger = metaData.getBoolean("hasDebugger");
            this.hasNetPlay = metaData.getBoolean("hasNetPlay");
            this.hasReplay = metaData.getBoolean("hasReplay");
            this.hasExchange = metaData.getBoolean("hasExchange");
            this.hasHunter = metaData.getBoolean("hasHunter");
            this.hasWoS = metaData.getBoolean("hasWoS");
            this.hasCarts = metaData.getBoolean("hasCarts");
            this.hasDisks = metaData.getBoolean("hasDisks");
            this.hideFireL = metaData.getBoolean("hideFIREL");
            this.hideFireR = metaData.getBoolean("hideFIRER");
            final String keyboardName = metaData.getString("keyboard");
            int keyboardResId;
            if (keyboardName != null) {
                keyboardResId = resources.getIdentifier("keyboard_" + keyboardName, "drawable", packageName);
            }
            else {
                keyboardResId = 0;
            }
            this.keyboardResId = keyboardResId;
            final String backdropName = metaData.getString("backdrop");
            int backdropResId;
            if (backdropName != null) {
                backdropResId = resources.getIdentifier("back_" + backdropName, "drawable", packageName);
            }
            else {
                backdropResId = 0;
            }
            this.backdropResId = backdropResId;
            // Without a backdrop in the metadata, "back_" plus the emulator name is tried.
            if (this.backdropResId == 0) {
                this.backdropResId = resources.getIdentifier("back_" + this.emulatorName, "drawable", packageName);
            }
        }
        catch (Exception ex) {}
        try {
            // CBDucky is created by reflection; if that fails a plain RubberDucky is used, so
            // rubberDuckyHelper is never null. Only standalone builds initialise it.
            this.rubberDuckyHelper = CBDucky.class.newInstance();
            if (this.emuLib.isStandalone()) {
                this.rubberDuckyHelper.init(this);
            }
        }
        catch (Exception ex2) {
            this.rubberDuckyHelper = new RubberDucky();
        }
        this.emuLib.checkForUpdates();
        if (this.getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            final Uri data = this.getIntent().getData();
            if (data != null) {
                this.romPath = this.emuLib.getFileFromUri(data, true);
            }
            else {
                this.romPath = null;
            }
            // A ROM opened as a document gets a timestamp that recordLaunchTime later passes to
            // copyBackRelatedFiles.
            if (this.romPath != null && new SAFFile(this, data).isDocument()) {
                this.pendingLoadTime = System.currentTimeMillis();
            }
            if (this.romPath == null) {
                this.romPath = "";
            }
            // The ROM's directory, obtained by dropping the last path segment.
            final String replaceAll = this.romPath.replaceAll("/[^/]*$", "");
            if (!replaceAll.equals("")) {
                try {
                    final StatFs statFs = new StatFs(replaceAll);
                    // Free space in kB: 100 blocks of 4096 bytes give 400 kB, below 512, so the
                    // warning shows with the size and directory.
                    final long freeKb = statFs.getAvailableBlocks() * (long)statFs.getBlockSize() / 1024L;
                    if (freeKb < 512L) {
                        Toast.makeText(this, this.getString(R.string.l0).replace("XXX", freeKb + "kB").replace("YYY", replaceAll), Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception ex3) {}
            }
        }
        this.setGamePath(this.romPath);
        // The pending checker moves to licenseCheckerTwo when bit 1 of startTime is clear, the
        // case the earlier test left.
        if ((this.startTime & 0x2L) << 5 == 0L && this.emuLib.isStandalone()) {
            this.licenseCheckerTwo = this.licenseCheckerNew;
            this.licenseCheckerNew = null;
        }
        // Bit 7 XOR bit 3 XOR bit 0 of startTime, so licenseStatus starts at 0 or 1.
        this.licenseStatus = (int)(this.startTime >> 7 ^ (this.startTime >> 3 ^ this.startTime)) & 1;
        this.surfView = new SurfView(this);
        this.keyboardView = new VirtualKeyboardView(this, this.keyboardResId, this.backdropResId);
        // Masking with 0xFFFFFFFFL reads the resource int as unsigned so it compares correctly
        // with the long CRC.
        if (this.emuLib.getDexCrc() != (this.getResources().getInteger(R.integer.a) & 0xFFFFFFFFL)) {
            this.finish();
        }
        if (integrityCheck.check()) {
            this.finish();
        }
        int showTitle;
        // The title bar is dropped when a hardware menu key exists and the user does not ask for
        // an action bar, on one LG device, and on devices without a touchscreen, which also ignore
        // touch.
        if (this.emuLib.hasMenuKey() && !sharedPrefs.getBoolean("CfgNeedActionBar", false)) {
            showTitle = 0;
        }
        else {
            showTitle = 1;
        }
        final String manufacturer = Build.MANUFACTURER;
        if (manufacturer.equals("LGE") && Build.DEVICE.equals("w3c")) {
            showTitle = 0;
        }
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            this.setTouchIgnored(true);
            showTitle = 0;
        }
        if (showTitle == 0) {
            // Android requires it before setContentView.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        if (this.emuLib.isTelevision()) {
            EMULib.setFullscreen(this, sharedPrefs.getBoolean("AddOverscan", false));
        }
        (this.rootLayout = new MyLayout(this)).setForegroundGravity(Gravity.FILL);
        this.rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Builds the default overlay drawable and buttons before the views are attached.
        this.setOverlayShape(R.drawable.c);
        this.rootLayout.addView(this.surfView);
        this.rootLayout.addView(this.keyboardView);
        this.setContentView(this.rootLayout);
        this.rootLayout.requestFocus();
        this.keyboardView.bringToFront();
        this.keyboardView.setTouchDisabled(this.touchDisabled);
        // After 7 s a still-pending checker moves to licenseCheckerTwo and starts its check;
        // otherwise, with licenseCheckerOne null, 90 is added to licenseStatus when
        // licenseCheckerTwo is null too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.this.licenseCheckerNew != null) {
                    MainActivity.this.licenseCheckerTwo = MainActivity.this.licenseCheckerNew;
                    MainActivity.this.licenseCheckerNew = null;
                    MainActivity.this.licenseCheckerTwo.checkAccess((LicenseCallback)MainActivity.this);
                }
                else if (MainActivity.this.licenseCheckerOne == null) {
                    MainActivity.this.licenseStatus += ((MainActivity.this.licenseCheckerTwo != null) ? 0 : 90);
                }
            }
        }, 7000L);
        if (!EMULib.checkTelevisionMode(this)) {
            final ActionBar actionBar = this.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        if (integrityCheck.check()) {
            this.finish();
        }
        this.applyPreferences();
        if ((this.getResources().getInteger(R.integer.a) & 0xFFFFFFFFL) == this.jniCheck((Context)this)) {
            // frameTimer is created only when jniCheck returns the same value as the resource.
            this.frameTimer = new EmuTimer();
        }
        if (this.licenseCheckerNew != null && manufacturer.equals("Amazon")) {
            this.licenseCheckerTwo = this.licenseCheckerNew;
            this.licenseCheckerNew = null;
        }
        byte[] memfsData;
        try {
            if (this.licenseCheckerNew != null && Build.MODEL.endsWith("sdk")) {
                this.licenseCheckerOne = this.licenseCheckerNew;
                this.licenseCheckerNew = null;
            }
            // The whole memfs.mp3 asset is read into memory and passed to jniStart; a missing
            // asset passes null.
            try (final AssetFileDescriptor openFd = this.getAssets().openFd("memfs.mp3");
                 final InputStream memfsStream = openFd.createInputStream()) {
                memfsData = new byte[(int)openFd.getLength()];
                memfsStream.read(memfsData);
            }
        }
        catch (Exception ex4) {
            memfsData = null;
        }
        if (this.licenseCheckerNew != null && Build.PRODUCT.endsWith("sdk")) {
            this.licenseCheckerTwo = this.licenseCheckerNew;
            this.licenseCheckerNew = null;
        }
        if (this.jniCheck((Context)this) == (this.getResources().getInteger(R.integer.a) & 0xFFFFFFFFL)) {
            this.jniStart(this.emuLib.getAppDirectory(), memfsData);
        }
        if (integrityCheck.check()) {
            this.finish();
        }
        // A checker still pending here moves to licenseCheckerOne and starts its check at once.
        if (this.licenseCheckerNew != null) {
            this.licenseCheckerOne = this.licenseCheckerNew;
            this.licenseCheckerNew = null;
            this.licenseCheckerOne.checkAccess((LicenseCallback)this);
        }
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            Toast.makeText(this, this.getString(R.string.a0), Toast.LENGTH_SHORT).show();
        }
        if (!this.emuLib.isStandalone() && this.emuLib.isRooted() && this.emuLib.isPatched()) {
            Toast.makeText(this, this.getString(R.string.U).replace("XXX", this.emuLib.getAppLabel()), Toast.LENGTH_LONG).show();
        }
        // Request code 666 is the one onRequestPermissionsResult checks.
        EMULib.requestAppPermissions(this, 666);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        this.onCreateOptionsMenu(contextMenu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu optionsMenu) {
        // The menu is kept in optionsMenu so setCheatsEnabled, setNetConnected and the hunt item
        // can reach its items later.
        this.getMenuInflater().inflate(R.menu.j, optionsMenu);
        this.optionsMenu = optionsMenu;
        // Items for features the app metadata does not enable are hidden.
        if (!this.hasTape) {
            optionsMenu.findItem(R.id.D0).setVisible(false);
            optionsMenu.findItem(R.id.b1).setVisible(false);
        }
        if (this.emuLib.getDexCrc() != (this.getResources().getInteger(R.integer.a) & 0xFFFFFFFFL)) {
            this.finish();
        }
        if (!this.hasReplay) {
            optionsMenu.findItem(R.id.z0).setVisible(false);
        }
        if (!this.isDebuggerEnabled()) {
            optionsMenu.findItem(R.id.F).setVisible(false);
        }
        if (!this.hasNetPlay) {
            optionsMenu.findItem(R.id.j0).setVisible(false);
        }
        else {
            optionsMenu.findItem(R.id.j0).setChecked(this.netPlayConnected);
        }
        if (!this.hasExchange) {
            optionsMenu.findItem(R.id.L).setVisible(false);
        }
        if (!this.hasHunter) {
            optionsMenu.findItem(R.id.v).setVisible(false);
        }
        if (!this.hasCheats) {
            optionsMenu.findItem(R.id.y).setVisible(false);
        }
        else {
            optionsMenu.findItem(R.id.z).setChecked(this.cheatsOn);
        }
        if (!this.hasWoS) {
            optionsMenu.findItem(R.id.s1).setVisible(false);
        }
        if (!this.hasCarts) {
            optionsMenu.findItem(R.id.t).setVisible(false);
        }
        if (!this.hasDisks) {
            optionsMenu.findItem(R.id.H).setVisible(false);
        }
        // Editors are optional classes named "com.dalbenor.<emulator name>.<Editor>". Their menu items
        // are hidden when the class is absent.
        final String string = "com.dalbenor." + this.emulatorName;
        try {
            Class.forName(string + ".PaletteEditor");
        }
        catch (ClassNotFoundException ex) {
            optionsMenu.findItem(R.id.K).setVisible(false);
        }
        try {
            Class.forName(string + ".CheatEditor");
        }
        catch (ClassNotFoundException ex2) {
            optionsMenu.findItem(R.id.J).setVisible(false);
        }
        try {
            Class.forName(string + ".Cheatopedia");
        }
        catch (ClassNotFoundException ex3) {
            optionsMenu.findItem(R.id.x).setVisible(false);
        }
        boolean booleanValue = false;
        try {
            // Cheatopedia's static HasCheatAssets is called by reflection; a missing class or
            // method leaves false, which hides the cheats item y as well.
            booleanValue = (Boolean)Class.forName(string + ".Cheatopedia").getMethod("HasCheatAssets", Context.class).invoke(null, this);
        }
        catch (Exception ex4) {}
        if (!booleanValue) {
            optionsMenu.findItem(R.id.y).setVisible(false);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The core and timer stop before the buffers they use are released.
        this.stopEmulation();
        this.recordLaunchTime();
        this.emuLib.clearContentDir();
        this.rubberDuckyHelper.onDestroy();
        if (this.licenseCheckerNew != null) {
            this.licenseCheckerNew.onDestroy();
        }
        if (this.licenseCheckerOne != null) {
            this.licenseCheckerOne.onDestroy();
        }
        if (this.licenseCheckerTwo != null) {
            this.licenseCheckerTwo.onDestroy();
        }
        this.inputHandler.releaseController();
        this.surfView.releaseBuffer();
        if (this.overlayBitmap != null) {
            this.overlayBitmap.recycle();
            this.overlayBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // The input handler sees every key first; only keys it does not consume reach the BACK
        // logic.
        if (this.inputHandler.onKey(null, keyCode, keyEvent)) {
            return true;
        }
        // With double-BACK on, a second press within 2000 ms exits. The first
        // press only shows the system bar and a hint. With the option off, one press finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: presses at 1000 ms and 2500 ms are 1500 ms apart, within 2000, so the
            // second finishes the activity.
            if (!this.doubleBackExit || keyEvent.getEventTime() - this.lastBackPressTime <= 2000L) {
                this.finish();
            }
            else {
                this.inputHandler.applyUiVisibility(true);
                Toast.makeText(this, this.getString(R.string.G), Toast.LENGTH_SHORT).show();
                this.lastBackPressTime = keyEvent.getEventTime();
                return true;
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent keyEvent) {
        return this.inputHandler.onKey(null, keyCode, keyEvent) || super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // The license guard runs before any menu action.
        if (this.licenseCheckerTwo == null && this.licenseCheckerOne == null && this.licenseCheckerNew == null) {
            this.exitOnLicenseFail();
            return true;
        }
        if (itemId == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        if (itemId == R.id.t0) {
            this.onBackPressed();
            return true;
        }
        if (itemId == R.id.z0) {
            this.handleNatively("!replay");
            return true;
        }
        if (itemId == R.id.B0) {
            this.handleNatively("!reset");
            return true;
        }
        if (itemId == R.id.b1) {
            this.handleNatively("!tape");
            return true;
        }
        if (itemId == R.id.D0) {
            this.handleNatively("!rewind");
            return true;
        }
        if (itemId == R.id.F) {
            if (this.checkFeatureBlock("DebugBlock")) {
                this.handleNatively("!debug");
            }
            return true;
        }
        if (itemId == R.id.b) {
            if (this.checkFeatureBlock("MenuBlock")) {
                this.handleNatively("!menu");
            }
            return true;
        }
        // The state dialog shows 8 slots.
        if (itemId == R.id.a1) {
            this.showStateDialog(8);
            return true;
        }
        // Editors get the ROM as a file URI; their results arrive as request codes 5 and 1.
        if (itemId == R.id.K && !this.romPath.equals("")) {
            this.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(this.romPath))).setClassName(this.getPackageName(), "com.dalbenor." + this.emulatorName + ".PaletteEditor"), 5);
            return true;
        }
        if (itemId == R.id.z) {
            this.setCheatsEnabled(!this.cheatsOn);
            if (this.surfView.idleCounter > 99) {
                this.finish();
            }
            return true;
        }
        if (itemId == R.id.J && !this.romPath.equals("")) {
            this.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(this.romPath))).setClassName(this.getPackageName(), "com.dalbenor." + this.emulatorName + ".CheatEditor"), 1);
            return true;
        }
        if (itemId == R.id.x && this.romPath != null) {
            this.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(this.romPath))).setClassName(this.getPackageName(), "com.dalbenor." + this.emulatorName + ".Cheatopedia"), 1);
            return true;
        }
        if (itemId == R.id.v) {
            // The hunt item opens item w through performIdentifierAction.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.optionsMenu.performIdentifierAction(R.id.w, 0);
                }
            });
            return true;
        }
        if (itemId == R.id.a) {
            this.showHuntDialog();
            return true;
        }
        if (itemId == R.id.N0) {
            this.startHuntScan();
            return true;
        }
        if (itemId == R.id.C) {
            this.startCheatHunt();
            return true;
        }
        if (itemId == R.id.j0) {
            // A checked item means connected, so selecting it disconnects; otherwise NetPlay is
            // opened and its result arrives as code 2.
            if (menuItem.isChecked()) {
                this.setNetConnected(false, null, 0);
            }
            else {
                this.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(this.romPath)), this.getBaseContext(), NetPlay.class), 2);
            }
            return true;
        }
        if (itemId == R.id.L) {
            this.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(this.romPath)), this.getBaseContext(), StateExchange.class), 3);
            return true;
        }
        if (itemId == R.id.c1) {
            // The state is frozen first so the shared files are current.
            this.saveFreezeState();
            this.emuLib.logEvent("EmuShare");
            String romPath = null;
            if (!this.romPath.equals("")) {
                romPath = this.romPath;
            }
            this.emuLib.shareWithScreenshot(null, null, romPath);
            return true;
        }
        if (itemId == R.id.s1) {
            try {
                // Touches WorldOfSpectrum first so a missing class is caught here
                final String speccyDirectory = WorldOfSpectrum.speccyDirectory;
                this.startActivityForResult(new Intent(Intent.ACTION_VIEW, null, this.getBaseContext(), WorldOfSpectrum.class), 4);
            }
            catch (Exception ex) {}
            return true;
        }
        if (itemId == R.id.P0) {
            // The emulator name is passed as Mode; the result arrives as code 0 and re-applies
            // every setting.
            this.startActivityForResult(new Intent(this.getBaseContext(), Preferences.class).putExtra("Mode", this.emulatorName), 0);
            return true;
        }
        if (itemId == R.id.U) {
            this.emuLib.openFaq();
            return true;
        }
        if (itemId == R.id.e0 || itemId == R.id.f0) {
            if (this.checkFeatureBlock("CartBlock")) {
                // Item f0 loads into cartridge slot B (17), e0 into slot A (16).
                this.startActivityForResult(new Intent(Intent.ACTION_PICK, null, this.getBaseContext(), FileChooser.class), (itemId == R.id.f0) ? 17 : 16);
            }
            return true;
        }
        if (itemId == R.id.g0 || itemId == R.id.h0) {
            if (this.checkFeatureBlock("DiskBlock")) {
                // Item h0 loads into disk slot B (19), g0 into slot A (18).
                this.startActivityForResult(new Intent(Intent.ACTION_PICK, null, this.getBaseContext(), FileChooser.class), (itemId == R.id.h0) ? 19 : 18);
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // Audio stops before the freeze so playback does not run on while the state is written.
        if (this.audioThread != null) {
            this.audioThread.setPaused(true);
        }
        this.saveFreezeState();
        this.inputHandler.onPause();
        if (this.glesView != null) {
            this.glesView.onPause();
        }
        this.rubberDuckyHelper.onPause();
        this.pauseEmulation(true);
        // When finishing, the core is stopped here as well as in onDestroy.
        if (this.isFinishing()) {
            this.stopEmulation();
        }
        this.recordLaunchTime();
        if (this.isFinishing()) {
            // Content files are cleared only when the activity will not come back.
            this.emuLib.clearContentDir();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        if (n == 666) {
            // At most one toast is shown, for the first denial.
            for (int i = 0; i < array2.length; ++i) {
                if (array2[i] != PackageManager.PERMISSION_GRANTED) {
                    Log.i("emulib", "onRequestPermissionResult: " + array[i] + " => " + array2[i]);
                    Toast.makeText(this, this.getString(R.string.k0).replace("XXX", this.emuLib.getAppLabel()), Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.rubberDuckyHelper.onResume();
        if (this.glesView != null) {
            this.glesView.onResume();
        }
        this.inputHandler.onResume();
        // Emulation resumes last, after the helpers and the GLES view are ready.
        this.pauseEmulation(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.rubberDuckyHelper.onStart();
    }

    @Override
    public void onStop() {
        this.rubberDuckyHelper.onStop();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        if (hasFocus) {
            // The layout may have changed while unfocused, so the overlay is redrawn at the
            // current size.
            this.refreshOverlay(this.rootLayout.getWidth(), this.rootLayout.getHeight());
        }
        // Emulation is paused whenever the window loses focus, for example under a dialog or menu.
        this.pauseEmulation(!hasFocus);
    }

    protected void setGamePath(String romPath) {
        // Freezes the game that is still loaded before switching.
        this.saveFreezeState();
        if (romPath == null) {
            romPath = "";
        }
        this.romPath = romPath;
        if (!romPath.equals("")) {
            this.freezeStatePath = this.romPath + ".frz";
            this.screenshotPath = this.romPath + ".png";
            String stateFilePath;
            // The extension is the part after the last dot that has no slash or dot after it:
            // "/games/pac.nes" gives "/games/pac.sta", while "/games.d/pac" gives
            // "/games.d/pac.sta".
            if (this.romPath.matches("^.*\\.[^/\\.]*$")) {
                stateFilePath = this.romPath.replaceAll("\\.[^/\\.]*$", ".sta");
            }
            else {
                stateFilePath = this.romPath + ".sta";
            }
            this.stateFilePath = stateFilePath;
            String cheatFilePath;
            if (this.romPath.matches("^.*\\.[^/\\.]*$")) {
                cheatFilePath = this.romPath.replaceAll("\\.[^/\\.]*$", ".cht");
            }
            else {
                cheatFilePath = this.romPath + ".cht";
            }
            this.cheatFilePath = cheatFilePath;
            // A bare path sent to the core loads that ROM.
            this.handleNatively(this.romPath);
            if (this.tickRtcEnabled) {
                this.handleNatively("!tickrtc");
            }
        }
        else {
            // Without a ROM the files sit in the app directory and are named after the package,
            // and the core is reset.
            final String string = this.emuLib.getAppDirectory() + "/" + this.getPackageName();
            this.freezeStatePath = string + ".frz";
            this.screenshotPath = string + ".png";
            this.stateFilePath = string + ".sta";
            this.cheatFilePath = string + ".cht";
            this.handleNatively("!reset");
        }
    }

    /**
     * Shows slotCount save slots (the menu passes 8). Selecting highlights a row, the positive button
     * restores, the negative button saves, and a long press deletes a slot other than 0.
     */
    protected void showStateDialog(final int slotCount) {
        // The list items are the slot numbers; buildSlotView fills each row by position.
        final ArrayList<Integer> list = new ArrayList<Integer>(slotCount);
        for (int i = 0; i < slotCount; ++i) {
            list.add(i);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(this.getString(R.string.E0));
        final StateListAdapter stateListAdapter = new StateListAdapter(this, list);
        builder.setAdapter(stateListAdapter, null);
        builder.setNegativeButton(this.getString(R.string.R), null);
        if (this.hasExchange) {
            builder.setNeutralButton(this.getString(R.string.T), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    MainActivity.this.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(MainActivity.this.romPath)), MainActivity.this.getBaseContext(), StateExchange.class), 3);
                }
            });
        }
        builder.setPositiveButton(this.getString(R.string.x0), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                // The positive button restores the selected slot; standalone builds open the
                // deluxe store page instead.
                if (MainActivity.this.selectedStateIndex < 0) {
                    return;
                }
                if (!MainActivity.this.emuLib.isStandalone()) {
                    String s;
                    if (MainActivity.this.selectedStateIndex == 0) {
                        s = MainActivity.this.stateFilePath;
                    }
                    else if (MainActivity.this.selectedStateIndex == 1) {
                        s = MainActivity.this.freezeStatePath;
                    }
                    else {
                        s = MainActivity.this.freezeStatePath + "." + (MainActivity.this.selectedStateIndex - 1);
                    }
                    MainActivity.this.handleNatively("!restore " + s);
                    if (MainActivity.this.tickRtcEnabled) {
                        MainActivity.this.handleNatively("!tickrtc");
                    }
                }
                else {
                    MainActivity.this.emuLib.openStore(MainActivity.this.emuLib.getDeluxePackage(), MainActivity.this.getString(R.string.h0).replace("XXX", MainActivity.this.emuLib.getAppLabel()));
                    MainActivity.this.emuLib.logEvent("StatesBlock");
                }
            }
        });
        final AlertDialog create = builder.create();
        create.setCanceledOnTouchOutside(true);
        create.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView adapterView, final View view, final int selectedStateIndex, final long id) {
                MainActivity.this.selectedStateIndex = selectedStateIndex;
                stateListAdapter.notifyDataSetChanged();
            }
        });
        create.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView adapterView, final View view, final int position, final long id) {
                // Slot 0 cannot be deleted; the long press is still consumed.
                if (position <= 0) {
                    return true;
                }
                final Context context = create.getContext();
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(MainActivity.this.getString(R.string.v0));
                builder.setMessage(MainActivity.this.getString(R.string.w0));
                builder.setCancelable(true);
                builder.setNegativeButton(MainActivity.this.getString(R.string.n), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        dialogInterface.cancel();
                    }
                });
                builder.setPositiveButton(MainActivity.this.getString(R.string.C), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        final Uri data = MainActivity.this.getIntent().getData();
                        String s;
                        if (position == 1) {
                            s = MainActivity.this.freezeStatePath;
                        }
                        else {
                            s = MainActivity.this.freezeStatePath + "." + (position - 1);
                        }
                        // Slot 1 deletes freezeStatePath and screenshotPath + ".0"; slot 3 deletes
                        // ".frz.2" and ".png.2". Content copies are cleared by file name, with the
                        // directory stripped.
                        final String s2 = MainActivity.this.screenshotPath + "." + (position - 1);
                        MainActivity.this.emuLib.clearContentFor(data, s.replaceAll("^.*/", ""));
                        MainActivity.this.emuLib.clearContentFor(data, s2.replaceAll("^.*/", ""));
                        MainActivity.this.emuLib.getPreferredFile(s).delete();
                        MainActivity.this.emuLib.getPreferredFile(s2).delete();
                        stateListAdapter.notifyDataSetChanged();
                    }
                });
                builder.show();
                return true;
            }
        });
        // Slot 0 starts out selected.
        this.selectedStateIndex = 0;
        create.show();
        // The negative button saves the state and stays open until confirmed
        create.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (MainActivity.this.selectedStateIndex < 0) {
                    create.cancel();
                    return;
                }
                String s;
                if (MainActivity.this.selectedStateIndex == 0) {
                    s = MainActivity.this.stateFilePath;
                }
                else if (MainActivity.this.selectedStateIndex == 1) {
                    s = MainActivity.this.freezeStatePath;
                }
                else {
                    s = MainActivity.this.freezeStatePath + "." + (MainActivity.this.selectedStateIndex - 1);
                }
                // An existing file with confirmation on first shows a warning; a second press
                // within 2000 ms of it overwrites. Example: presses at 0 and 1500 ms freeze on the
                // second.
                if (MainActivity.this.confirmFreeze && MainActivity.this.emuLib.getPreferredFile(s).exists() && System.currentTimeMillis() - MainActivity.this.lastWarnTime > 2000L) {
                    Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.u), Toast.LENGTH_SHORT).show();
                    MainActivity.this.lastWarnTime = System.currentTimeMillis();
                }
                else {
                    MainActivity.this.handleNatively("!freeze " + s);
                    if (MainActivity.this.makePngOnFreeze) {
                        MainActivity.this.saveScreenshot((MainActivity.this.selectedStateIndex == 0) ? MainActivity.this.screenshotPath : (MainActivity.this.screenshotPath + "." + (MainActivity.this.selectedStateIndex - 1)));
                    }
                    create.cancel();
                }
            }
        });
    }

    /**
     * Uses the current bitmap size; with no bitmap the size is 0x0 and drawOverlay returns early.
     */
    public void setOverlayAlpha(final int alpha) {
        this.drawOverlay((this.overlayBitmap != null) ? this.overlayBitmap.getWidth() : 0, (this.overlayBitmap != null) ? this.overlayBitmap.getHeight() : 0, alpha, this.overlayCuesOn);
    }

    private native long jniCheck(final Context context);

    /**
     * Receives the ms since the previous timer tick; FrameTask reads a status in the low byte and
     * an event in the second byte.
     */
    private native int jniDrawReady(final long elapsed);

    /**
     * A negative latency selects OpenSL output; the buffer size rides in its upper 16 bits.
     */
    private native boolean jniInitAudio(final int rate, final int latency);

    /**
     * Takes "!" actions, "+name"/"-name" toggles, or a bare path that loads a ROM.
     */
    protected native void handleNatively(final String command);

    /**
     * drawFrame invalidates the root layout whenever this returns nonzero.
     */
    public native int jniDrawOverlay(final Bitmap bitmap, final boolean force);

    /**
     * Returns the frame height in the high 16 bits and the width in the low 16 bits.
     */
    public native int jniHandleDraw(final Bitmap bitmap, final boolean force, final boolean full);

    public native void jniPause(final boolean paused);

    public native int jniSetFrame(final int x, final int y, final int width, final int height);

    public native void jniStart(final String directory, final byte[] data);

    public native void jniStop();

    /**
     * Runs one FrameTask at a time on the timer's own thread, first after 5 ms and then every 5
     * ms; start replaces any running task.
     */
    private class EmuTimer extends Timer
    {
        private FrameTask frameTask;

        EmuTimer() {
            super();
            this.frameTask = null;
        }

        public void start() {
            this.stop();
            this.schedule(this.frameTask = new FrameTask(), 5L, 5L);
        }

        public void stop() {
            if (this.frameTask != null) {
                this.frameTask.cancel();
                this.frameTask = null;
            }
        }

        private class FrameTask extends TimerTask
        {
            /**
             * uptimeMillis of the previous tick, so jniDrawReady receives the time between ticks.
             */
            private long lastDrawTime;
            /**
             * uptimeMillis of the last periodic freeze.
             */
            private long lastSaveTime;
            /**
             * Stays true after an early return, so every later tick of this task does nothing.
             */
            private boolean running;

            FrameTask() {
                super();
                this.running = false;
                this.lastDrawTime = (this.lastSaveTime = SystemClock.uptimeMillis());
            }

            @Override
            public void run() {
                if (this.running) {
                    return;
                }
                this.running = true;
                final int idleCounter = MainActivity.this.surfView.idleCounter;
                // Under 32 the sum is 7+8 = 15 and the task continues; from 32 to 39 it is 3+8 =
                // 11 and from 40 on 3+5 = 8, so an exit is requested.
                if ((idleCounter > 31 ? 3 : 7) + (idleCounter > 39 ? 5 : 8) < 14) {
                    MainActivity.this.requestExit();
                    return;
                }
                final long uptimeMillis = SystemClock.uptimeMillis();
                // Example: with a 300000 ms interval a freeze happens once every five minutes of
                // uptime.
                if (MainActivity.this.saveStateInterval > 0L && uptimeMillis - this.lastSaveTime >= MainActivity.this.saveStateInterval) {
                    MainActivity.this.saveFreezeState();
                    this.lastSaveTime = uptimeMillis;
                }
                final int readyFlags = MainActivity.this.jniDrawReady(uptimeMillis - this.lastDrawTime);
                // Status 4 finishes the activity and 3 renders a frame through GLES or the surface
                // view; other values only fall through to event handling.
                switch (readyFlags & 0xFF) {
                    case 4: {
                        MainActivity.this.finish();
                        break;
                    }
                    case 3: {
                        if (MainActivity.this.glesView != null) {
                            MainActivity.this.glesView.renderFrame();
                        }
                        else {
                            MainActivity.this.surfView.redraw();
                        }
                        if (MainActivity.this.surfView.idleCounter >= 57) {
                            MainActivity.this.finish();
                            break;
                        }
                        break;
                    }
                }
                // Event 0x200 vibrates 100 ms, 0x100 uses the default length and 0x600 toggles the
                // keyboard. Other values above 2048 and up to 3840 are read as bits: 2560 has
                // 0x200 set, so the orientation is locked once and the tilt sensor enabled.
                switch (0xFF00 & readyFlags) {
                    case 512: {
                        MainActivity.this.vibrateFor(100);
                        break;
                    }
                    case 256: {
                        MainActivity.this.vibrateDefault();
                        break;
                    }
                    case 1536: {
                        MainActivity.this.keyboardView.setEnabled(!MainActivity.this.keyboardView.isEnabled());
                        break;
                    }
                    default: {
                        if (readyFlags <= 2048 || readyFlags > 3840) {
                            break;
                        }
                        if ((readyFlags & 0x200) != 0x0 && !MainActivity.this.orientationLocked) {
                            MainActivity.this.setRequestedOrientation(MainActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            MainActivity.this.inputHandler.setTiltSensorEnabled(true);
                            MainActivity.this.orientationLocked = true;
                        }
                        if ((readyFlags & 0x100) != 0x0 && !MainActivity.this.analogEnabled) {
                            MainActivity.this.inputHandler.setLightSensorEnabled(true);
                            MainActivity.this.analogEnabled = true;
                            break;
                        }
                        break;
                    }
                }
                // Updated every tick, so the core gets about 5 ms per call when the timer keeps
                // pace.
                this.lastDrawTime = uptimeMillis;
                if (MainActivity.this.surfView.idleCounter >= 88) {
                    MainActivity.this.finish();
                }
                this.running = false;
            }
        }
    }

    /**
     * Root container that paints the overlay bitmap over its children and sends every touch to the
     * input handler.
     */
    protected class MyLayout extends FrameLayout
    {
        MyLayout(final Context context) {
            super(context);
        }

        @Override
        public void draw(final Canvas canvas) {
            super.draw(canvas);
            // The overlay is drawn after the children so it sits on top; cues mode (-1) still
            // draws it.
            if (MainActivity.this.overlayBitmap != null && MainActivity.this.overlayAlpha != 0) {
                canvas.drawBitmap(MainActivity.this.overlayBitmap, 0.0f, 0.0f, null);
            }
        }

        @Override
        public boolean gatherTransparentRegion(final Region region) {
            return true;
        }

        @Override
        protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (changed) {
                // Only a real size change rebuilds the overlay, at the new width and height.
                MainActivity.this.refreshOverlay(right - left, bottom - top);
            }
        }

        @Override
        public boolean onTouchEvent(final MotionEvent motionEvent) {
            final InputHandler inputHandler = MainActivity.this.inputHandler;
            View view;
            // Touches go to the GLES view when it exists, otherwise to the surface view, and are
            // always consumed.
            if ((view = MainActivity.this.glesView) == null) {
                view = MainActivity.this.surfView;
            }
            inputHandler.onTouch(view, motionEvent);
            return true;
        }
    }

    /**
     * Adapter for the state dialog that hands each row to buildSlotView and marks the selected
     * slot.
     */
    private final class StateListAdapter extends ArrayAdapter
    {
        private Activity activity;

        public StateListAdapter(final Activity activity, final List list) {
            super(activity, R.layout.v, list);
            this.activity = activity;
        }

        @Override
        public View getView(final int n, final View view, final ViewGroup viewGroup) {
            return MainActivity.this.buildSlotView(view, viewGroup, n, n == MainActivity.this.selectedStateIndex);
        }
    }
}
