/*
 * A settings screen that loads a preference page from an XML resource named by the "Page" extra.
 * It then removes entries that don't apply to this device, the app's metadata or the emulator
 * mode, and keeps summaries in step with stored values. Key-mapping entries open a modal dialog
 * that records raw key presses into a set and saves them as comma-separated key codes. The
 * CfgPlayer2 entry records the descriptor of whichever input device sent a key. All keys pass
 * through dispatchKeyEvent, which applies optional iCADE/Wii remapping and then routes them to the
 * open capture dialog or turns gamepad buttons into ENTER/BACK.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the change listener so that a stored value, once committed, refreshes its entry's
 * summary; it is registered only between onResume and onPause.
 */
public class PreferenceTab extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Used only to fill the PreferAppDir summary with the app directory.
     */
    private EMULib emuLib;
    /**
     * Stays null when the loaded page has no CfgJoyMapping screen; then no click-only bindings are
     * made and mappedKeys is never created.
     */
    PreferenceScreen mappingScreen;
    /**
     * Read once in onCreate, so toggling CfgICADE or CfgWMOTE on this page takes effect only when
     * the activity is created again.
     */
    private boolean icadeEnabled, wiimoteEnabled;

    /**
     * Two entries share one listener that branches on the preference key, and each opens a
     * separate editor activity.
     */
    private void bindEditorPreferences() {
        OnPreferenceClickListener listener = new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                final String key = preference.getKey();

                // The layout editor receives the mode resolved in onCreate as its "Mode" extra.
                if (key.equals("CfgJoyLayout"))
                    startActivity(new Intent(getBaseContext(), LayoutEditor.class).putExtra("Mode", mode));
                else if (key.equals("CfgKeyMapping"))
                    startActivity(new Intent(getBaseContext(), KeyEditor.class));

                // The click counts as handled even for keys that match neither branch.
                return true;
            }
        };

        setClickListener("CfgJoyLayout", listener);
        setClickListener("CfgKeyMapping", listener);
    }

    /**
     * One builder serves every mapping entry, and each click creates a fresh dialog from it. The
     * click listener resets the capture state, the key listener edits mappedKeys, and the buttons
     * or key rules close the dialog.
     */
    private void bindKeyMapPreferences() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.key_map_prompt));
        // With cancelable off, only the buttons or the key listener below can close the dialog.
        builder.setCancelable(false);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int id) {
                // Cancelled
                dialog = null;
                // Clearing dialog first makes dispatchKeyEvent stop forwarding keys to it. Cancel
                // discards the captured set without saving.
                di.cancel();
            }
        });
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int id) {
                // Accepted
                saveMappedKeys();
                // saveMappedKeys has already cleared activePreference, so only the dialog
                // reference is left to reset.
                dialog = null;
                di.dismiss();
            }
        });
        // Keys reach this listener after dispatchKeyEvent has already applied the same iCADE/Wii
        // mapping.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
                // Are we forwarding events from iCADE or Wii controllers?
                if (icadeEnabled) {
                    // A null result means the key yields nothing to map, so it is consumed here.
                    event = InputHandler.mapLetterKeyToDpad(event);
                    if (event != null)
                        keyCode = event.getKeyCode();
                    else
                        return true;
                }

                if (wiimoteEnabled) {
                    // Unlike the iCADE step, this result is used without a null check.
                    event = InputHandler.mapDpadKeyToButton(event);
                    keyCode = event.getKeyCode();
                }

                // Only the first down of a press counts; key-ups and auto-repeats are consumed so
                // that holding a key does not toggle it again and again.
                if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0)
                    return true;

                // Treat ALT+BACK as BUTTON_B
                if (keyCode == KeyEvent.KEYCODE_BACK && event.isAltPressed())
                    keyCode = KeyEvent.KEYCODE_BUTTON_B;

                // Are we looping over the same key?
                if (keyCode == lastKeyCode)
                    repeatCount++;
                else {
                    // Example: pressing X three times gives repeatCount 1, 2, 3, and any other key
                    // in between resets it to 1.
                    lastKeyCode = keyCode;
                    repeatCount = 1;
                }

                // Allow only safe exit from the configuration dialog
                if (InputHandler.isBackKey(event)) {
                    // The back key closes without saving, whatever has been captured.
                    dialog = null;
                    di.cancel();
                }

                // Pressing an unmapped key three times in a row saves and closes
                else if (repeatCount >= 3 && !mappedKeys.contains(lastKeyCode)) {
                    // Trace for an unmapped X with A already mapped: the first X adds X, the
                    // second removes it, the third finds X absent with count 3, so {A} is saved.
                    // If X was the only key, an empty set is saved and the mapping is removed.
                    saveMappedKeys();
                    dialog = null;
                    di.dismiss();
                }

                else {
                    // Toggles the key, so pressing an already mapped key unmaps it.
                    if (mappedKeys.contains(keyCode))
                        mappedKeys.remove(keyCode);
                    else
                        mappedKeys.add(keyCode);

                    // Build up an entry of mapped keys
                    mappedKeyText = null;
                    // HashSet iteration order is unspecified, so the listed names may not follow
                    // press order.
                    for (Iterator e = mappedKeys.iterator(); e.hasNext(); ) {
                        int key = (Integer)e.next();
                        mappedKeyText = mappedKeyText != null ? mappedKeyText + ", " + keyCodeName(key) : keyCodeName(key);
                    }
                    ((AlertDialog)di).setMessage(mappedKeyText != null ? "Mapped " + mappedKeyText : "No keys mapped.");
                }

                // Every key is consumed here, so the dialog's default key handling never runs
                // while this listener is active.
                return true;
            }
        });

        OnPreferenceClickListener listener = new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The capture starts empty rather than from the stored value, so Done replaces the
                // existing mapping entirely.
                activePreference = preference;
                mappedKeyText = null;
                repeatCount = lastKeyCode = 0;
                mappedKeys.clear();

                // A non-null dialog is what makes dispatchKeyEvent forward keys to it.
                dialog = builder.create();
                dialog.setTitle(preference.getTitle());
                dialog.show();
                return true;
            }
        };

        // Entries absent from the loaded page are skipped by setClickListener.
        setClickListener("CfgFIREA", listener);
        setClickListener("CfgFIREB", listener);
        setClickListener("CfgFIREL", listener);
        setClickListener("CfgFIRER", listener);
        setClickListener("CfgSTART", listener);
        setClickListener("CfgSELECT", listener);
        setClickListener("CfgLEFT", listener);
        setClickListener("CfgRIGHT", listener);
        setClickListener("CfgUP", listener);
        setClickListener("CfgDOWN", listener);

        setClickListener("CfgFFWD", listener);
        setClickListener("CfgFREEZE", listener);
        setClickListener("CfgRESTORE", listener);
        setClickListener("CfgREPLAY", listener);

        setClickListener("CfgULEFT", listener);
        setClickListener("CfgURIGHT", listener);
        setClickListener("CfgDLEFT", listener);
        setClickListener("CfgDRIGHT", listener);
    }

    /**
     * Uses the same dialog pattern for CfgPlayer2, but it records which device sent a key instead
     * of which key was pressed.
     */
    private void bindDevicePreference() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.device_prompt));
        builder.setCancelable(false);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int id) {
                // Cancelled
                dialog = null;
                di.cancel();
            }
        });
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int id) {
                // Accepted
                Editor editor = activePreference.getEditor();
                // A null or empty descriptor deletes the stored key instead of saving an empty
                // string.
                if (deviceDescriptor != null && !deviceDescriptor.equals(""))
                    editor.putString(activePreference.getKey(), deviceDescriptor);
                else
                    editor.remove(activePreference.getKey());
                // The commit happens before the dialog closes, so a registered change listener
                // sees the new value first.
                editor.commit();
                dialog = null;
                di.cancel();
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
                // Leave navigation, confirm and exit keys to the dialog itself
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_BUTTON_B:
                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_ESCAPE:
                        return false;
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        return false;
                    default:
                        break;
                }

                // As in the key-map dialog, only the first down of each press is acted on.
                if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0)
                    return true;

                if (InputHandler.isBackKey(event)) {
                    dialog = null;
                    di.cancel();
                }
                else {
                    // If the event has no device, the descriptor becomes null and the message
                    // returns to the prompt. Otherwise "XXX" in the message is replaced with the
                    // device name.
                    InputDevice device = event.getDevice();
                    deviceDescriptor = device != null ? device.getDescriptor() : null;
                    ((AlertDialog)di).setMessage(deviceDescriptor != null ? getString(R.string.device_selected).replace("XXX", device.getName()) : getString(R.string.device_prompt));
                }

                return true;
            }
        });

        // Each opening clears the previous descriptor, so pressing Done with no key press removes
        // the stored device.
        setClickListener("CfgPlayer2", new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                activePreference = preference;
                deviceDescriptor = null;

                dialog = builder.create();
                dialog.setTitle(preference.getTitle());
                dialog.show();
                return true;
            }
        });
    }

    /**
     * An event that a mapping changes is dispatched again from the top and goes through both
     * mapping stages a second time. The recursion ends once a mapping leaves the key code as it
     * is.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Are we forwarding events from iCADE and Wii controllers?
        if (icadeEnabled) {
            int oldCode = event.getKeyCode();
            event = InputHandler.mapLetterKeyToDpad(event);
            if (event == null)
                return true;
            else if (event.getKeyCode() != oldCode) {
                dispatchKeyEvent(event);
                return true;
            }
        }

        if (wiimoteEnabled) {
            int oldCode = event.getKeyCode();
            event = InputHandler.mapDpadKeyToButton(event);
            if (event.getKeyCode() != oldCode) {
                dispatchKeyEvent(event);
                return true;
            }
        }

        // If we got a dialog window, then dispatch events to it
        if (dialog != null) {
            // The dialog's own result is ignored, and the event is always consumed while a capture
            // dialog is open.
            dialog.dispatchKeyEvent(event);
            return true;
        }

        // We do it so that gamepad keys could control this activity as well.
        switch(event.getKeyCode()) {
            // The new ENTER event keeps the original action (down or up) and is dispatched again,
            // reaching the default handling below.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_X:
                // Confirm buttons act as ENTER
                dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
                return true;

            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_FORWARD_DEL:
                // Example: BUTTON_B down becomes BACK down, which the activity handles as a normal
                // back press.
                dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK));
                return true;
        }

        // Pass everything else to the actual event handler
        return hasWindowFocus() ? super.dispatchKeyEvent(event) : false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        emuLib = new EMULib(this);
        // Multi-process mode lets other processes of the app read the values saved here.
        getPreferenceManager().setSharedPreferencesMode(MODE_MULTI_PROCESS);

        String page = null;
        String mode = null;
        // Both extras are optional: without "Page" no resource is loaded, and without "Mode" the
        // mode is derived from the package name.
        Bundle conf = getIntent().getExtras();
        if (conf != null) {
            page = conf.getString("Page");
            mode = conf.getString("Mode");
        }

        boolean custom = EMULib.isCustomPackage(getPackageName());

        if (mode == null) {
            // Takes the segment after "com.dalbenor.", for example "com.dalbenor.fmsx.lite" gives "fmsx". A
            // name that does not match gives "", which removes every per-emulator section below.
            Pattern pat = Pattern.compile("com\\.dalbenor\\.(.*?)(\\..*)?");
            Matcher mat = pat.matcher(getPackageName());
            if (mat.matches())
                mode = mat.group(1);
            else
                mode = "";
        }

        this.mode = mode;

        // getIdentifier returns 0 for an unknown name, in which case nothing is loaded and every
        // later lookup finds nothing.
        int id = page != null ? getResources().getIdentifier(page, "xml", getPackageName()) : 0;
        if (id > 0)
            addPreferencesFromResource(id);

        mappingScreen = (PreferenceScreen)findPreference("CfgJoyMapping");
        // Any exception, including a null metadata bundle, ends this block at once and is ignored,
        // so the later removals in it are skipped.
        try {
            Bundle data = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
                removePreference2("CfgJoyLayout");

            // getBoolean gives false for a missing key, so an absent metadata flag removes the
            // entry.
            if (!data.getBoolean("toolBar") || custom)
                removePreference2("NeedToolBar");

            if (custom)
                removePreference2("ShowFAB");

            // Without a key map there is no keyboard to configure
            if (!data.getBoolean("hasKeyMap")) {
                removePreference2("CfgKeyMapping");
                removePreference2("CfgVKBDClick");
                removePreference2("CfgVKBD");
            }

            if (!EMULib.checkTelevisionMode(this))
                removePreference2("AddOverscan");

            // Each auto-fire entry is kept only when its matching metadata flag is true.
            PreferenceScreen autoControls = (PreferenceScreen)findPreference("CfgAutoFire");
            if (autoControls != null) {
                if (!data.getBoolean("autoFIREA")) {
                    Preference pref = autoControls.findPreference("AutoFIREA");
                    if (pref != null)
                        autoControls.removePreference(pref);
                }

                if (!data.getBoolean("autoFIREB")) {
                    Preference pref = autoControls.findPreference("AutoFIREB");
                    if (pref != null)
                        autoControls.removePreference(pref);
                }

                if (!data.getBoolean("autoFIREL")) {
                    Preference pref = autoControls.findPreference("AutoFIREL");
                    if (pref != null)
                        autoControls.removePreference(pref);
                }

                if (!data.getBoolean("autoFIRER")) {
                    Preference pref = autoControls.findPreference("AutoFIRER");
                    if (pref != null)
                        autoControls.removePreference(pref);
                }

                if (!data.getBoolean("autoFIREX")) {
                    Preference pref = autoControls.findPreference("AutoFIREX");
                    if (pref != null)
                        autoControls.removePreference(pref);
                }

                if (!data.getBoolean("autoSTART")) {
                    Preference pref = autoControls.findPreference("AutoSTART");
                    if (pref != null)
                        autoControls.removePreference(pref);
                }

                if (!data.getBoolean("autoSELECT")) {
                    Preference pref = autoControls.findPreference("AutoSELECT");
                    if (pref != null)
                        autoControls.removePreference(pref);
                }

                // Disable empty settings
                if (autoControls.getPreferenceCount() <= 0)
                    autoControls.setEnabled(false);
            }
        }
        catch(Exception e) {
        }

        // The action-bar option is offered only on devices that report a permanent menu key.
        if (!EMULib.hasPermanentMenuKey(this))
            removePreference2("CfgNeedActionBar");

        // The "XXX" placeholder in the summary text is replaced with the app directory path.
        Preference appDirPref = findPreference("PreferAppDir");
        if (appDirPref != null)
            appDirPref.setSummary(getResources().getString(R.string.app_dir_summary).replaceAll("XXX", emuLib.getAppDirectory()));

        // Remove sections of the preferences fit for only a single emulator
        if (!mode.equals("emu"))
            removePreference2("CfgNoEmuPrefs");

        // Each block below keeps a section only when mode names its emulator, so an empty mode
        // removes all of them.
        if (!mode.equals("vgba")) {
            removePreference2("CfgEEPROM14");
            removePreference2("CfgTickRTC");
        }

        if (!mode.equals("speccy")) {
            removePreference2("CfgZXModel");
            removePreference2("CfgZXInput");
            removePreference2("CfgZXColors");
            removePreference2("CfgZXKbdType");
            removePreference2("CfgZXS_AutoLoad");
            removePreference2("CfgZXS_FastTape");
            removePreference2("CfgZXS_TapeSound");
            removePreference2("CfgZXS_Melodic");
            removePreference2("CfgZXS_DbgInfo");
            removePreference2("CfgZXS_DbgGrid");
            removePreference2("CfgZXS_AY8910");
            removePreference2("CfgZXS_ULAPLUS");
        }

        if (!mode.equals("fmsx")) {
            removePreference2("CfgMSXModel");
            removePreference2("CfgMSXInput");
            removePreference2("CfgMSX_ShowAll");
            removePreference2("CfgMSX_PatchBDOS");
            removePreference2("CfgMSX_MSXDOS2");
        }

        if (!mode.equals("colem")) {
            removePreference2("CfgCVVideo");
            removePreference2("CfgCV_ShowAll");
            removePreference2("CfgCV_Adam");
            removePreference2("CfgCV_SGM");
            removePreference2("CfgCVKbdType");
            removePreference2("CfgCVSpinner1");
            removePreference2("CfgCVSpinner2");
        }

        if (!mode.equals("mg")) {
            removePreference2("CfgSMSModel");
            removePreference2("CfgMG_ShowAll");
            removePreference2("CfgMG_DelayVRAM");
            removePreference2("CfgMG_LightGun");
            removePreference2("CfgMG_OPLL");
            removePreference2("CfgMG_EEPROM");
            removePreference2("CfgMG_CDMasters");
        }

        if (!mode.equals("ines")) {
            removePreference2("CfgNESVideo");
            removePreference2("CfgNES_ShowAll");
            removePreference2("CfgNES_LightGun");
            removePreference2("CfgNES_FDSWrites");
            removePreference2("CfgNES_PaddleUS");
            removePreference2("CfgNES_PaddleJP");
            removePreference2("CfgNES_PowerPad");
        }

        if (!mode.equals("vgb")) {
            removePreference2("CfgGBModel");
            removePreference2("CfgGB_Printer");
            removePreference2("CfgGB_LineDelay");
            removePreference2("CfgGB_DIHALT");
            removePreference2("CfgGB_WashOut");
            removePreference2("CfgGB_CheckCRC");
        }

        // These two modes also lose the virtual keyboard entries, even when hasKeyMap kept them.
        if (mode.equals("vgba") || mode.equals("vgb")) {
            removePreference2("CfgVKBD");
            removePreference2("CfgVKBDClick");
        }

        // Update all the preference descriptions
        SharedPreferences prefs = EMULib.getPreferencesFor(this);
        // Runs the change handler once per stored key to fill summaries at startup; keys with no
        // stored value keep the summary from the XML.
        for (String key : prefs.getAll().keySet())
            onSharedPreferenceChanged(prefs, key);
        icadeEnabled = prefs.getBoolean("CfgICADE", false);
        wiimoteEnabled = prefs.getBoolean("CfgWMOTE", false);

        // Bind controls whose preferences can only be set through a click
        if (mappingScreen != null) {
            // mappedKeys is created only here, and the dialogs that use it are bound in the same
            // branch.
            mappedKeys = new HashSet();
            bindEditorPreferences();
            bindKeyMapPreferences();
            bindDevicePreference();
        }

        // Clears every stored value, restores defaults through Preferences.initDefaultPreferences
        // and closes the page instead of refreshing it.
        setClickListener("CfgResetAll", new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Editor editor = preference.getEditor();
                editor.clear();
                editor.commit();
                Preferences.initDefaultPreferences(getApplicationContext());
                finish();
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause stops summary updates while the page is hidden.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens after super.onResume; changes made while paused are not replayed.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference pref = findPreference(key);
        if (pref == null)
            return;

        // Are we dealing with a ListPreference?
        if (pref instanceof ListPreference) {
            ListPreference lp = (ListPreference)pref;
            CharSequence s = lp.getEntry();
            if(s != null)
                pref.setSummary(s.toString().replaceAll("%", "%%"));
        }
        // Are we dealing with a key mapping?
        else if (mappingScreen != null && mappingScreen.findPreference(key) == pref) {
            // The stored value is the comma list written by saveMappedKeys, such as "96,97".
            String keyMapName = prefs.getString(key, null);
            pref.setSummary(keyMapName != null ? describeKeyList(keyMapName) : getResources().getString(R.string.key_not_mapped));
        }
    }

    /**
     * Example: 96 gives "KEYCODE_BUTTON_A", which becomes "BUTTON_A".
     */
    private static String keyCodeName(int keyCode) {
        return KeyEvent.keyCodeToString(keyCode).replaceAll("^KEYCODE_", "");
    }

    /**
     * Example: "96,97" gives "BUTTON_A, BUTTON_B". An empty string splits into one empty item,
     * fails to parse and comes back as "".
     */
    private static String describeKeyList(String keyList) {
        String str = null;

        // Parse (key1,key2,...) into key names, keeping entries that are not numbers as they are
        String[] keyItems = keyList.split(",");
        for(String keyItem : keyItems) {
            try {
                int keyCode = Integer.parseInt(keyItem);
                keyItem = keyCodeName(keyCode);
            } catch(Exception e) {
            }

            str = str != null ? str + ", " + keyItem : keyItem;
        }

        return str != null ? str : "";
    }

    /**
     * A key that is not found is ignored, so the mode and metadata removals can name entries that
     * a given page lacks.
     */
    private void removePreference2(String id) {
        Preference pref = findPreference(id);
        if (pref != null)
            getPreferenceScreen().removePreference(pref);
    }

    /**
     * Joins the captured codes with commas, for example {96,97} to "96,97", and stores them under
     * the active entry's key. An empty set removes the key.
     */
    private void saveMappedKeys() {
        if (activePreference == null)
            return;

        // Commas are added only between elements, so no trailing separator is written.
        Enumeration e = Collections.enumeration(mappedKeys);
        String keys = "";
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            keys += key.toString() + (e.hasMoreElements() ? "," : "");
        }

        Editor editor = activePreference.getEditor();
        if (keys.equals(""))
            editor.remove(activePreference.getKey());
        else
            editor.putString(activePreference.getKey(), keys);
        editor.commit();
        // Clearing activePreference makes a second call do nothing until another entry is clicked.
        activePreference = null;
    }

    /**
     * Entries absent from the loaded page are ignored.
     */
    private void setClickListener(String id, OnPreferenceClickListener listener) {
        Preference pref = findPreference(id);
        if (pref != null)
            pref.setOnPreferenceClickListener(listener);
    }

    /**
     * Set when a capture dialog opens; the Done handlers write to its key.
     */
    Preference activePreference;
    /**
     * Holds the last device captured in the CfgPlayer2 dialog, or null if none has been captured.
     */
    String deviceDescriptor;
    /**
     * Non-null only while a capture dialog is open, and every close path resets it.
     */
    AlertDialog dialog;
    /**
     * Rebuilt from mappedKeys after each toggle to update the dialog message.
     */
    String mappedKeyText;
    /**
     * A raw set of boxed key codes; it is null when the page has no mapping screen.
     */
    HashSet mappedKeys;
    /**
     * Set from the "Mode" extra or the package name, and never null after onCreate.
     */
    String mode;
    /**
     * Together they track consecutive presses of the same key for the three-press rule.
     */
    int lastKeyCode, repeatCount;
}
