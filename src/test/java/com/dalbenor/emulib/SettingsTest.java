/*
 * Opens the settings screen from the emulator, checks its five tabs and the pages they host, and
 * follows changed values back into the core. The helpers shownKeys, clickKey and pick act on a
 * page's root list and on the ListPreference dialog opened most recently, and openPage builds one
 * page directly with Page and Mode extras. Further tests cover the defaults seeded on first start,
 * Reset All, and the one-time move from old settings keys to new ones.
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.Gates.core;
import static com.dalbenor.emulib.Gates.game;
import static com.dalbenor.emulib.Gates.prefs;
import static com.dalbenor.emulib.Gates.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 6: the settings screen, its defaults, and what the emulator makes of it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  @After
  public void stop() {
    Gates.stopEmulators();
  }

  /** The preferences a tab's page lists at its root, by key. */
  static List<String> shownKeys(ListView list) {
    List<String> keys = new ArrayList<>();
    ListAdapter a = list.getAdapter();
    // Every adapter item is taken as a Preference; a key not on the root list, such as one in a
    // nested screen, is not found here.
    for (int i = 0; i < a.getCount(); i++) keys.add(((Preference) a.getItem(i)).getKey());
    return keys;
  }

  /** Clicks the row of a page's list that holds the preference with this key. */
  static void clickKey(ListView list, String key) {
    int i = shownKeys(list).indexOf(key);
    // This assertion fails a test at once if a key is missing, rather than letting it click row
    // -1.
    assertTrue(key + " not shown", i >= 0);
    list.performItemClick(null, i, i);
  }

  /** Picks the entry with this value in the ListPreference dialog just opened. */
  static void pick(String value, String[] values) {
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    // The values array must come from the same resource the preference uses, so that the index
    // matches the entry in the dialog.
    int i = java.util.Arrays.asList(values).indexOf(value);
    d.getListView().performItemClick(null, i, i);
    d.dismiss(); // The preference posts this to the dialog's decor, which the host never attaches.
    // Running the looper lets the posted work store the picked value before the test reads it.
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  @Test
  public void settingsFromTheEmulatorShowFiveTabsAndTheChangesReachTheCore() throws Exception {
    Gates.behindChecks();
    MainActivity emu = start(game("jet.tap"));
    shadowOf(emu).clickMenuItem(R.id.P0);
    Intent open = shadowOf(emu).getNextStartedActivity();
    assertEquals(Preferences.class.getName(), open.getComponent().getClassName());
    assertEquals("speccy", open.getStringExtra("Mode"));

    // Each tab hosts a PreferenceTab started with the intent its TabSpec holds.
    Preferences settings = Robolectric.buildActivity(Preferences.class, open).setup().get();
    TabHost tabs = settings.findViewById(R.id.tabHost);
    String[] firstKey = {"WhiteUI", "CfgSAVECPU", "CfgGLES", "CfgUseAudio", "CfgJoyLayout"};
    List<String> labels = new ArrayList<>();
    List<PreferenceTab> page = new ArrayList<>();
    List<List<String>> pages = new ArrayList<>();
    for (int t = 0; t < 5; t++) {
      tabs.setCurrentTab(t);
      TabHost.TabSpec spec = shadowOf(tabs).getCurrentTabSpec();
      labels.add(shadowOf(spec).getIndicatorLabel());
      // Each page is built from its tab's content intent, which carries that tab's Page and Mode
      // extras.
      page.add(Robolectric.buildActivity(PreferenceTab.class, shadowOf(spec).getContentAsIntent())
          .setup().get());
      List<String> keys = shownKeys(page.get(t).getListView());
      // firstKey lists one key that each tab's page must show, in tab order, so a page swapped
      // between tabs fails here.
      assertTrue(keys.toString(), keys.contains(firstKey[t]));
      pages.add(keys);
    }
    assertEquals(List.of("General", "Emulation", "Video", "Audio", "Input"), labels);
    // The ZX section shows here; the other machines' settings are taken off the page.
    assertTrue(pages.get(1).containsAll(List.of("CfgZXModel", "CfgZXInput", "CfgZXS_AY8910")));
    assertTrue(pages.get(2).contains("CfgZXColors"));
    assertTrue(pages.get(4).contains("CfgZXKbdType"));
    for (String other : List.of("CfgTickRTC", "CfgMSX_ShowAll", "CfgCV_ShowAll", "CfgMG_ShowAll",
        "CfgNES_ShowAll", "CfgGB_CheckCRC"))
      assertFalse(other, pages.get(1).contains(other));

    // The user picks horizontal scanlines (video) and model 3 (emulation).
    clickKey(page.get(2).getListView(), "CfgScanlines");
    pick("horizontal", settings.getResources().getStringArray(R.array.scanlines_values));
    clickKey(page.get(1).getListView(), "CfgZXModel");
    pick("3", settings.getResources().getStringArray(R.array.zx_model_values));
    assertEquals("horizontal", prefs().getString("CfgScanlines", null));

    // Back in the emulator, applyPreferences sends them to the core.
    ShadowLog.clear();
    // The emulator applies the preferences even when the result is RESULT_CANCELED, so the test
    // needs no OK result.
    shadowOf(emu).receiveResult(open, Activity.RESULT_CANCELED, null);
    List<String> sent = core();
    assertTrue(sent.toString(), sent.contains("handleNatively: +tvlines"));
    String mode = null;
    // substring(22) drops "handleNatively: !mode ", and the last such call wins.
    for (String s : sent) if (s.startsWith("handleNatively: !mode ")) mode = s.substring(22);
    // Only the bits under 0x7FF are compared, so the check holds whatever else the mode word
    // carries.
    assertEquals(3, Integer.parseInt(mode) & 0x7FF);
  }

  /** The page a tab shows, started with the intent Preferences gives that tab. */
  static PreferenceTab openPage(String page) {
    return Robolectric.buildActivity(PreferenceTab.class, new Intent(RuntimeEnvironment.getApplication(),
        PreferenceTab.class).putExtra("Page", page).putExtra("Mode", "speccy")).setup().get();
  }

  /** A tab started without a page, or with a page no settings file has, shows an empty page. */
  @Test
  public void aTabWithoutAKnownPageOpensEmpty() {
    Gates.behindChecks();
    Intent open = new Intent(RuntimeEnvironment.getApplication(), PreferenceTab.class);
    for (Intent i : List.of(open, new Intent(open).putExtra("Page", "nosuchpage"))) {
      // pause() runs the page's pause step as well, which must not fail on an empty page.
      PreferenceTab tab = Robolectric.buildActivity(PreferenceTab.class, i).setup().pause().get();
      assertFalse(tab.isFinishing());
    }
  }

  @Test
  public void firstStartSeedsEveryPagesDefaultsAndResetAllBringsThemBack() throws Exception {
    Gates.behindChecks();
    start(game("jet.tap"));
    SharedPreferences p = prefs();
    // Defaults come from every page, including keys that sit only in nested screens.
    assertTrue(p.getBoolean("WhiteUI", false));                  // general
    assertEquals("0", p.getString("CfgZXModel", null));          // emulation
    assertTrue(p.getBoolean("CfgZXI_Kempston", false));          // emulation, nested screen
    assertEquals("none", p.getString("CfgScanlines", null));     // video
    assertEquals("200", p.getString("CfgAudioLatency", null));   // audio
    assertEquals("40", p.getString("CfgOVERLAY", null));         // input
    assertEquals("none", p.getString("CfgHardKey_HOME", null));  // input, nested screen

    p.edit().putString("CfgScanlines", "raster").putString("CfgZXModel", "2")
        .putInt("CfgKey_A", KeyEvent.KEYCODE_B).putString("CfgFIREA", "62").commit();
    PreferenceTab general = openPage("general");
    clickKey(general.getListView(), "CfgResetAll");
    // Reset All closes the page it was clicked on.
    assertTrue(general.isFinishing());
    assertEquals("none", p.getString("CfgScanlines", null));
    assertEquals("0", p.getString("CfgZXModel", null));
    assertEquals("40", p.getString("CfgOVERLAY", null));
    assertFalse(p.contains("CfgKey_A"));
    assertFalse(p.contains("CfgFIREA"));
  }

  /** Rule: old settings are carried over from the user's own values, once, and new keys win. */
  @Test
  public void oldSettingsMigrateFromTheUsersValues() throws Exception {
    Gates.behindChecks();
    // Old keys set before the first start: the existing CfgSoftening value must beat what
    // CfgSOFTEN would give, CfgMakeSTA false becomes CfgSaveState "never", CfgPLAYRECORD true sets
    // record to "freeze" and play to "restore", and CfgFFWDREWIND false sets both media keys to
    // "none".
    prefs().edit().putBoolean("CfgSOFTEN", true).putString("CfgSoftening", "linear")
        .putBoolean("CfgMakeSTA", false).putBoolean("CfgPLAYRECORD", true)
        .putBoolean("CfgFFWDREWIND", false).commit();
    start(game("jet.tap"));
    SharedPreferences p = prefs();
    assertEquals("linear", p.getString("CfgSoftening", null));
    assertTrue(core().contains("handleNatively: +linear"));
    assertEquals("never", p.getString("CfgSaveState", null));
    assertEquals("freeze", p.getString("CfgHardKey_MEDIA_RECORD", null));
    assertEquals("restore", p.getString("CfgHardKey_MEDIA_PLAY", null));
    assertEquals("none", p.getString("CfgHardKey_MEDIA_FAST_FORWARD", null));
    assertEquals("none", p.getString("CfgHardKey_MEDIA_REWIND", null));
    // The old keys are removed once they are carried over, so the move cannot run again on a later
    // start.
    for (String old : List.of("CfgMakeSTA", "CfgPLAYRECORD", "CfgFFWDREWIND"))
      assertFalse(old, p.contains(old));
  }
}
