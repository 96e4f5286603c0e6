package com.dalbenor.emulib;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

/**
 * Activity class to manage and display emulator's settings via Android's built-in preferences system and a TabHost to hold them all.
 *
 * @see EMULib
 * @see PreferenceTab
 *
 */
public class Preferences extends Activity implements ControllerListener {

    /**
     * Library helper instance created for this Activity.
     *
     * @see EMULib
     *
     */
    private EMULib emuLib;

	/**
	 * Root View for preferences.
	 */
	private View rootView;

	/**
	 * Android's TabHost to hold the various preference tabs.
	 */
    private TabHost tabHost;

	/**
	 * Manages the Activity objects inside the TabHost.
	 */
    private LocalActivityManager localActivityManager;

	/**
	 * BDA library controller instance.
	 */
	private Controller controller;

	/**
	 * Flag to enable/disable displaying the controller connection Toasts.
	 */
	private boolean toastEnabled;

    /**
     * Create a new tab for the TabHost.
     *
     * @param label - The label text for the tab.
     * @param page - The page name passed to PreferenceTab, also used as the tab's tag.
     * @param mode - A string representation of the tab's layout mode.
     *
     * @return - A TabSpec object containing the needed values for a PreferenceTab.
     *
     */
    private TabHost.TabSpec createTabSpec(String label, String page, String mode) {
        // The page name doubles as the tab tag, so each page name must be unique within the
        // TabHost.
        TabHost.TabSpec spec = tabHost.newTabSpec(page);

        spec.setIndicator(label);

        // Each tab hosts its own PreferenceTab activity, run through the LocalActivityManager and
        // told which page and layout mode to show.
        Intent intent = new Intent(getBaseContext(), PreferenceTab.class);

        intent.putExtra("Page", page);
        intent.putExtra("Mode", mode);
        spec.setContent(intent);

        return spec;
    }

    /**
     * Seeds first-run values and converts keys from older settings layouts to their current form.
     * Each conversion removes its old key, so it runs only once.
     */
    public static void initDefaultPreferences(Context context) {
        SharedPreferences prefs = EMULib.getPreferencesFor(context);

        try {
            // Manifest meta-data. If it is absent, a read below throws, the catch skips the
            // commit, and none of the edits in this block are saved.
            Bundle sets = (context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)).metaData;
            SharedPreferences.Editor ed = prefs.edit();

            if (!prefs.contains("NeedToolBar"))
                ed.putBoolean("NeedToolBar", EMULib.isCustomPackage(context.getPackageName()));

            // GLES is switched on only on first run and only when the manifest declares hasGLES.
            // TryingGLES is set along with it.
            if (sets.getBoolean("hasGLES") && !prefs.contains("CfgGLES")) {
                ed.putBoolean("CfgGLES", true);
                ed.putBoolean("TryingGLES", true);
            }

            // The boolean CfgSOFTEN becomes the string setting CfgSoftening ("soften" or "none").
            // This is skipped if the new key already exists.
            if (prefs.contains("CfgSOFTEN") && !prefs.contains("CfgSoftening")) {
                ed.putString("CfgSoftening", prefs.getBoolean("CfgSOFTEN", false) ? "soften" : "none");
                ed.remove("CfgSOFTEN");
            }

            if (prefs.contains("CfgMakeSTA") && !prefs.contains("CfgSaveState")) {
                ed.putString("CfgSaveState", prefs.getBoolean("CfgMakeSTA", true) ? "onexit" : "never");
                ed.remove("CfgMakeSTA");
            }

            // The old combined media-key switch expands into two hardware-key bindings: freeze on
            // RECORD and restore on PLAY, or "none" for both.
            if (prefs.contains("CfgPLAYRECORD")){
                ed.putString("CfgHardKey_MEDIA_RECORD", prefs.getBoolean("CfgPLAYRECORD", true) ? "freeze" : "none");
                ed.putString("CfgHardKey_MEDIA_PLAY", prefs.getBoolean("CfgPLAYRECORD", true) ? "restore" : "none");
                ed.remove("CfgPLAYRECORD");
            }

            if (prefs.contains("CfgFFWDREWIND")) {
                ed.putString("CfgHardKey_MEDIA_FAST_FORWARD", prefs.getBoolean("CfgFFWDREWIND", true) ? "ffwd" : "none");
                ed.putString("CfgHardKey_MEDIA_REWIND", prefs.getBoolean("CfgFFWDREWIND", true) ? "replay" : "none");
                ed.remove("CfgFFWDREWIND");
            }

            // Nothing above is stored until this commit.
            ed.commit();

        } catch (Exception e) {
            Log.e("emulib", "PREFS: Error setting initial values: " + e.toString());
        }

        // These run even when the block above failed.
        PreferenceManager.setDefaultValues(context, R.xml.prefsDefaults1, true);
        PreferenceManager.setDefaultValues(context, R.xml.prefsDefaults2, true);
        PreferenceManager.setDefaultValues(context, R.xml.prefsDefaults3, true);
        PreferenceManager.setDefaultValues(context, R.xml.prefsDefaults4, true);
        PreferenceManager.setDefaultValues(context, R.xml.prefsDefaults5, true);
    }

	/**
	 * Called when this Activity is created.
	 *
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        emuLib = new EMULib(this);
		SharedPreferences prefs = emuLib.getSharedPrefs();

		// Stays empty when no extras were passed. A bundle without "Mode" leaves it null.
		String mode = "";

		Bundle bundle = this.getIntent().getExtras();

		if(bundle != null) {
			mode = bundle.getString("Mode");
		}

		if(!EMULib.checkTelevisionMode(this))
			this.getActionBar().setDisplayHomeAsUpEnabled(true);

		rootView = getLayoutInflater().inflate(R.layout.preferencesLayout, null);
        tabHost = rootView.findViewById(R.id.tabHost);

        localActivityManager = new LocalActivityManager(this, false);

		if (EMULib.checkTelevisionMode(this)) {
			rootView.setBackground(getWindow().getDecorView().getRootView().getBackground());
			EMULib.setFullscreen(this, prefs.getBoolean("AddOverscan", false));
		}

		setContentView(rootView);

		// The tab activities need the manager created, and TabHost.setup() must receive it before
		// any addTab() call.
		localActivityManager.dispatchCreate(savedInstanceState);

		tabHost.setup(localActivityManager);

        tabHost.addTab(createTabSpec(getString(R.string.tabGeneral), "general", mode));
        tabHost.addTab(createTabSpec(getString(R.string.tabEmulation), "emulation", mode));
        tabHost.addTab(createTabSpec(getString(R.string.tabVideo), "video", mode));
        tabHost.addTab(createTabSpec(getString(R.string.tabAudio), "audio", mode));
        tabHost.addTab(createTabSpec(getString(R.string.tabInput), "input", mode));

		final FAButton rateButton = rootView.findViewById(R.id.rateButton);

		// The layout may not contain the button, and then this is skipped.
		if (rateButton != null) {
			// Shown only on touchscreen devices, and only until the non-standalone click path sets
			// RateButtonUsed.
			if (!prefs.getBoolean("RateButtonUsed", false) &&
					getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
				View.OnClickListener l = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The standalone path never sets RateButtonUsed, so the button keeps
						// showing there.
						if (emuLib.isStandalone()) {
							emuLib.logEvent("MarketFAB");
							emuLib.openStore(emuLib.getDeluxePackage(), getString(R.string.rateMessage).replace("XXX", emuLib.getAppLabel()));
						} else {
							rateButton.setVisibility(View.GONE);

							SharedPreferences.Editor editor = prefs.edit();

							editor.putBoolean("RateButtonUsed", true);
							editor.commit();

							Toast.makeText(getApplicationContext(), getString(R.string.thanksToast), Toast.LENGTH_LONG).show();

							emuLib.logEvent("AppRate");

							emuLib.openStore(getPackageName(), null);
						}
					}
				};

				rateButton.setIcon(getResources().getDrawable(emuLib.isStandalone() ? R.drawable.rateIconStandalone : R.drawable.rateIconTouch));
				rateButton.setVisibility(View.VISIBLE);
				rateButton.setOnClickListener(l);
			} else {
				rateButton.setVisibility(View.GONE);
			}
		}

		controller = Controller.getInstance(this);
		// Cleared before the listener is registered, so the initial connection state produces no
		// toast.
		toastEnabled = false;
		controller.init();
		controller.setListener(this, new Handler());
    }

	/**
	 * Called when this Activity is destroyed.
	 *
	 */
	@Override
	protected void onDestroy() {
		if (controller != null) controller.exit();

		// The tab activities are destroyed with this one.
		localActivityManager.dispatchDestroy(isFinishing());

		super.onDestroy();
	}

	/**
	 * Called when a hardware key is pressed.
	 *
	 * @param keyCode - The keyCode of the key that was pressed.
	 * @param event - A KeyEvent object.
	 *
	 * @return - True to signal we handled the key, otherwise false to continue the key's default behavior.
	 *
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {

			case KeyEvent.KEYCODE_DPAD_LEFT:
				// At the first or last tab the index leaves the valid range and TabHost ignores
				// it, so navigation does not wrap around.
				tabHost.setCurrentTab(tabHost.getCurrentTab() - 1);
				return true;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				tabHost.setCurrentTab(tabHost.getCurrentTab() + 1);
				return true;
		}

		return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onKeyEvent(com.bda.controller.KeyEvent event) {
        // Rebuilds the controller's key event as a platform KeyEvent, so controller D-pad presses
        // reach onKeyDown like hardware keys.
        dispatchKeyEvent(new KeyEvent(event.getAction(), event.getKeyCode()));
    }

	@Override
	public void onMotionEvent(MotionEvent event) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
        if (controller != null) controller.onPause();

        // Passes whether this activity is finishing, so the tab activities pause or finish with
        // it.
        localActivityManager.dispatchPause(isFinishing());

        super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Tab activities resume after this activity and before the controller, the reverse of the
		// order in onPause.
		localActivityManager.dispatchResume();

		if (controller != null) controller.onResume();
	}

	@Override
	public void onStateEvent(StateEvent event) {
		// we only care about connection-state changes
		if (event.getState() == StateEvent.STATE_CONNECTION) {
			if (event.getAction() == StateEvent.ACTION_CONNECTED)
				toastEnabled = true;

			// and should only show toasts if the connection state changes after the app starts,
			// not when the app starts and onStateEvent gets the initial state
			if (toastEnabled)
				Toast.makeText(this, getString((event.getAction() == StateEvent.ACTION_CONNECTED) ? R.string.controllerOn : R.string.controllerOff), Toast.LENGTH_SHORT).show();
		}
	}
}
