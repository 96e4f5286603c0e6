/*
 * Robolectric tests for FileChooser's browsing, list/grid/tile views, sorting, running a game,
 * PICK mode, the file-type table and folders Android refuses to list, together with static helpers
 * that LauncherExtrasTest reuses. A test builds files with folder, opens a chooser with open,
 * waits with waitRows until a name is listed, and then drives the UI through click, toggle and
 * visitStore while reading the started intents through shadowOf. The static opened list is shared
 * state: every controller either class opens is added to it, and closeAll pauses, stops and
 * destroys each one, clears the list and resets Gates.standalone to true. Nearly every helper ends
 * with Gates.idleUntil(() -> true) so that posted work runs before the next check.
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.Gates.logged;
import static com.dalbenor.emulib.Gates.pref;
import static com.dalbenor.emulib.Gates.write;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The launcher: browsing, views, sorting, running a game, PICK, and where listing is refused. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
  /**
   * The list is static so that open here and the direct builds in LauncherExtrasTest feed one
   * list, which closeAll in either class empties.
   */
  static final List<ActivityController<?>> opened = new ArrayList<>();

  @After
  public void closeAll() {
    Gates.standalone(true);
    for (ActivityController<?> c : opened)
      try { c.pause().stop().destroy(); } catch (RuntimeException e) { }
    opened.clear();
  }

  @Test
  public void browsesFoldersWithTheirRowsAndGoesUp() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    // The entry "sub/inner.sna" makes the sub folder and an empty inner.sna inside it.
    File dir = folder("games", "sub/inner.sna");
    // A .tap with a program header is listed by its header's title, MANIC, not by its file name.
    write(new File(dir, "manic.tap"), tape("MANIC"));
    FileChooser fc = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)));
    waitRows(fc, "MANIC");
    // The order is NO FILE, then "..", then folders, then files. The folder itself holds only 2
    // entries, sub and manic.tap.
    assertEquals(asList("NO FILE", "..", "sub", "MANIC"), rows(fc));
    assertEquals(2, new SAFFile(dir).listFiles().length);
    assertEquals("games", fc.getTitle().toString());
    // Folders get drawable k. A game gets the icon resource named after its emulator,
    // drawable/speccy.
    assertEquals(R.drawable.k, item(fc, "sub").getIconRes());
    assertEquals(fc.getResources().getIdentifier("drawable/speccy", null, fc.getPackageName()),
        item(fc, "MANIC").getIconRes());
    // Position 3 is the MANIC row.
    View row = fc.getListAdapter().getView(3, null, fc.getListView());
    assertEquals("ZX Spectrum tape: MANIC", text(row, R.id.f1));
    // The row's size reads 21 bytes because tape returns a 21-byte array.
    assertTrue(text(row, R.id.g1), text(row, R.id.g1).startsWith("21 bytes ("));

    click(fc, "sub");
    waitRows(fc, "inner.sna");
    assertEquals(asList("NO FILE", "..", "inner.sna"), rows(fc));
    assertEquals("sub", fc.getTitle().toString());
    click(fc, "..");
    waitRows(fc, "MANIC");
    assertEquals("games", fc.getTitle().toString());

    // A build whose checksum is not the recorded one closes at the next listing.
    Gates.asBuilt();
    click(fc, "sub");
    Gates.idleUntil(fc::isFinishing);
  }

  @Test
  public void switchesListGridTilesAndHidesDotFiles() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    // Dot files are listed until HideDotFiles is turned on below.
    File dir = folder("views", "a.tap", ".hidden.tap");
    FileChooser fc = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)));
    waitRows(fc, ".hidden.tap");
    GridView grid = fc.findViewById(R.id.T);
    assertEquals(View.GONE, grid.getVisibility());

    toggle(fc, R.id.T);
    assertEquals(View.VISIBLE, grid.getVisibility());
    assertEquals(View.GONE, fc.getListView().getVisibility());
    // The grid holds 4 items: NO FILE, "..", a.tap and .hidden.tap.
    assertEquals(4, grid.getAdapter().getCount());
    // Item h1 sets the list's divider height to 0.
    toggle(fc, R.id.h1);
    assertEquals(0, fc.getListView().getDividerHeight());
    grid.performItemClick(null, rows(fc).indexOf("a.tap"), 0);
    assertEquals("a.tap", new File(shadowOf(fc).getNextStartedActivity().getData().getPath()).getName());

    // Settings open in this emulator's mode; hiding dot files there lists the folder again.
    shadowOf(fc).clickMenuItem(R.id.P0);
    Intent settings = shadowOf(fc).getNextStartedActivity();
    assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
    assertEquals("speccy", settings.getStringExtra("Mode"));
    // The preference is written directly, because the result delivered next is what makes the
    // chooser list the folder again.
    EMULib.getPreferencesFor(fc).edit().putBoolean("HideDotFiles", true).commit();
    shadowOf(fc).receiveResult(settings, Activity.RESULT_OK, null);
    Gates.idleUntil(() -> !rows(fc).contains(".hidden.tap"));
    assertTrue(rows(fc).contains("a.tap"));
  }

  @Test
  public void runsTheGameRemembersItAndStartsWithNoFile() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    File dir = folder("run", "jet.z80");
    // RunCount starts at 3, so the emulator's first return in this test meets the every-third-run
    // rule.
    pref("RunCount", 3);
    FileChooser fc = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)));
    waitRows(fc, "jet.z80");
    click(fc, "jet.z80");
    Intent run = shadowOf(fc).getNextStartedActivity();
    assertEquals(fc.getPackageName() + "/com.dalbenor.emulib.MainActivity",
        run.getComponent().flattenToString());
    assertEquals(Intent.ACTION_VIEW, run.getAction());
    assertEquals(new File(dir, "jet.z80").getPath(), new SAFFile(fc, run.getData()).getPath());
    // A normal run saves the file's path as LastFile, which the PICK test shows is not done there.
    assertEquals(new File(dir, "jet.z80").getPath(),
        EMULib.getPreferencesFor(fc).getString("LastFile", null));
    assertTrue(logged("EmuStart"));

    // While the emulator runs nothing else starts; once it returns, "NO FILE" starts it empty.
    click(fc, "NO FILE");
    // A second click while the first run is still out starts nothing.
    assertNull(shadowOf(fc).getNextStartedActivity());
    shadowOf(fc).receiveResult(run, Activity.RESULT_OK, null);
    // Every third run of the free build, the emulator's return invites to the store.
    assertTrue(logged("MarketEnforced"));
    assertEquals("market://details?id=com.dalbenor.speccy.deluxe",
        visitStore(fc, fc.getString(R.string.rateMessage).replace("XXX", "Spectrum Emulator")).getDataString());
    click(fc, "NO FILE");
    Intent none = shadowOf(fc).getNextStartedActivity();
    assertEquals("com.dalbenor.emulib.MainActivity", none.getComponent().getClassName());
    // NO FILE starts the emulator with Uri.EMPTY as its data.
    assertEquals(Uri.EMPTY, none.getData());
  }

  @Test
  public void pickReturnsTheFileAsResult() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    File dir = folder("pick", "knight.sna");
    // PICK opens the folder saved under Path.
    pref("Path", dir.getPath());
    FileChooser fc = open(new Intent(Intent.ACTION_PICK));
    waitRows(fc, "knight.sna");
    // In PICK mode NO FILE does nothing and the chooser stays open.
    click(fc, "NO FILE");
    assertFalse(fc.isFinishing());
    click(fc, "knight.sna");
    assertTrue(fc.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(fc).getResultCode());
    Intent result = shadowOf(fc).getResultIntent();
    assertEquals(Intent.ACTION_VIEW, result.getAction());
    assertEquals(new File(dir, "knight.sna").getPath(), new SAFFile(fc, result.getData()).getPath());
    // A pick only returns a result: nothing is started and LastFile stays unset.
    assertNull(shadowOf(fc).getNextStartedActivity());
    assertNull(EMULib.getPreferencesFor(fc).getString("LastFile", null));
  }

  @Test
  public void sortsByNameOrByDateWithFoldersFirst() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    // Entries ending in "/" become folders.
    File dir = folder("sort", "zeta/", "alpha/", "a.tap", "B.tap", "c.tap");
    age(dir, "a.tap", "2020-01-15"); age(dir, "c.tap", "2021-05-15"); age(dir, "B.tap", "2023-07-15");
    age(dir, "alpha", "2019-03-15"); age(dir, "zeta", "2022-03-15");
    FileChooser fc = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)));
    waitRows(fc, "c.tap");
    // By name, folders come first and files follow case-insensitively: a.tap, B.tap, c.tap.
    assertEquals(asList("NO FILE", "..", "alpha", "zeta", "a.tap", "B.tap", "c.tap"), rows(fc));

    // Item Z0 switches to newest first. Folders: zeta (2022) before alpha (2019). Files: B (2023),
    // c (2021), a (2020).
    toggle(fc, R.id.Z0);
    Gates.idleUntil(() -> rows(fc).indexOf("B.tap") == 4);
    assertEquals(asList("NO FILE", "..", "zeta", "alpha", "B.tap", "c.tap", "a.tap"), rows(fc));
    SectionIndexer sections = (SectionIndexer) fc.getListAdapter();
    // There is one "(Folders)" section, then one year-month section per file date.
    assertEquals(asList("(Folders)", "2023-07", "2021-05", "2020-01"), asList(sections.getSections()));
    // Position 6 is a.tap, in section 3, "2020-01". Section 2, "2021-05", starts at position 5,
    // which is c.tap.
    assertEquals(3, sections.getSectionForPosition(6));
    assertEquals(5, sections.getPositionForSection(2));
  }

  @Test
  public void fileTypeTableSendsEachFileToItsEmulator() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    // notes.txt has no emulator and is never listed. An upper-case extension and a .tap.gz still
    // go to this app.
    File dir = folder("types", "a.TZX", "b.tap.gz", "c.gba", "d.rom", "e.nes", "notes.txt");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "pack.zip")))) {
      // readme.txt comes first in the zip, so the game run below must be picked from later
      // entries.
      zip.putNextEntry(new ZipEntry("readme.txt"));
      zip.putNextEntry(new ZipEntry("games/skool.sna"));
      zip.write(new byte[] {1, 2, 3});
    }
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "bad.zip")))) {
      // 64 zero bytes deflate to valid data, which the next block corrupts.
      zip.putNextEntry(new ZipEntry("bad.sna"));
      zip.write(new byte[64]);
    }
    try (RandomAccessFile f = new RandomAccessFile(new File(dir, "bad.zip"), "rw")) {
      // 30 is the fixed size of a ZIP local file header. The entry's name follows it, and the
      // deflated data begins after the name.
      f.seek(30 + "bad.sna".length()); // the entry's data, after its local header
      f.write(0xff); // a deflate block of no valid type
    }
    FileChooser fc = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)));
    waitRows(fc, "pack.zip");
    assertFalse(rows(fc).contains("notes.txt"));
    String self = fc.getPackageName() + "/com.dalbenor.emulib.MainActivity";
    assertEquals(self, runs(fc, "a.TZX"));
    assertEquals(self, runs(fc, "b.tap.gz"));
    assertEquals("com.dalbenor.vgba/com.dalbenor.emulib.MainActivity", runs(fc, "c.gba"));
    assertEquals("com.dalbenor.fmsx/com.dalbenor.emulib.MainActivity", runs(fc, "d.rom"));
    assertEquals("com.dalbenor.ines/com.dalbenor.emulib.MainActivity", runs(fc, "e.nes"));

    // Where that emulator is not installed, its own store page opens.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    ResolveInfo store = new ResolveInfo();
    store.activityInfo = new ActivityInfo();
    store.activityInfo.packageName = "store";
    store.activityInfo.name = "store.Page";
    shadowOf(fc.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalbenor.emu")), store);
    click(fc, "c.gba");
    assertEquals("market://details?id=com.dalbenor.emu",
        visitStore(fc, fc.getString(R.string.i0)).getDataString());
    // Checking is turned off again, so later starts need no resolver.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

    // A zip that fails to unpack runs nothing, and leaves the next one free to run.
    click(fc, "bad.zip");
    // The test waits until the unpacking dialog is gone before checking that nothing started and
    // no bad.sna.gz was left.
    Gates.idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
    assertNull(shadowOf(fc).getNextStartedActivity());
    assertFalse(new File(dir, "bad.sna.gz").exists());

    // A zip is unpacked beside itself, gzipped, and its first game runs here.
    click(fc, "pack.zip");
    // Unpacking finishes later, so the test waits for the start to be queued.
    Gates.idleUntil(() -> shadowOf(fc).peekNextStartedActivity() != null);
    Intent run = shadowOf(fc).getNextStartedActivity();
    assertEquals(self, run.getComponent().flattenToString());
    // The entry's games/ folder is dropped: skool.sna.gz sits beside pack.zip.
    assertEquals(new File(dir, "skool.sna.gz").getPath(), new SAFFile(fc, run.getData()).getPath());
    assertTrue(new File(dir, "skool.sna.gz").length() > 0);
  }

  @Test
  public void aFolderAndroidRefusesFallsBackToStorage() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    // This folder is never created, so listing it fails.
    File gone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "unmounted/card");
    pref("Path", gone.getPath());
    new File(Environment.getExternalStorageDirectory(), "ext.tap").createNewFile();
    FileChooser fc = open(new Intent(Intent.ACTION_MAIN));
    waitRows(fc, "ext.tap");
    // A toast names the refused path, and external storage, where ext.tap lies, is listed instead.
    assertEquals("AndroidOS denied listing " + gone.getPath(), ShadowToast.getTextOfLatestToast());
    assertFalse(fc.isFinishing());
  }

  @Test
  public void asksForStorageAccessWhereAndroidDeniesIt() throws Exception {
    Gates.behindChecks();
    Gates.seenVersion();
    Context app = RuntimeEnvironment.getApplication();
    ShadowEnvironment.addExternalDir("sdcard");
    // Setting the app op to MODE_IGNORED denies all-files access.
    storageAccess(app, AppOpsManager.MODE_IGNORED);
    // The saved Path is a documents tree Uri rather than a file path.
    String tree = "content://com.android.externalstorage.documents/tree/primary%3AGames";
    pref("Path", tree);
    new File(Environment.getExternalStorageDirectory(), "ext.tap").createNewFile();
    FileChooser fc = open(new Intent(Intent.ACTION_MAIN));
    // External storage is still listed while the storage dialog shows.
    waitRows(fc, "ext.tap");
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(fc.getString(R.string.storageDialogTitle), shadowOf(ask).getTitle().toString());

    // Cancel opens the folder picker there; the picked folder's grant is kept and listed, which
    // (with no documents provider in this host) asks again.
    ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    Gates.idleUntil(() -> true);
    Intent picker = shadowOf(fc).getNextStartedActivity();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
    assertEquals(Uri.parse(tree), picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
    // The picked tree comes back with read and write grant flags, and that grant is persisted.
    shadowOf(fc).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    assertEquals(Uri.parse(tree), app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(again != ask && again.isShowing());

    // OK asks for all-files access; once granted, storage is listed.
    again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Gates.idleUntil(() -> true);
    Intent request = shadowOf(fc).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.getAction());
    assertEquals("package:" + fc.getPackageName(), request.getDataString());
    // The grant is set before the result arrives, so the refreshed listing shows granted.tap.
    storageAccess(app, AppOpsManager.MODE_ALLOWED);
    new File(Environment.getExternalStorageDirectory(), "granted.tap").createNewFile();
    shadowOf(fc).receiveResult(request, Activity.RESULT_OK, null);
    waitRows(fc, "granted.tap");
  }

  // ---- helpers shared with the other launcher tests ----

  static FileChooser open(Intent intent) {
    ActivityController<FileChooser> c = Robolectric.buildActivity(FileChooser.class, intent);
    opened.add(c);
    FileChooser fc = c.setup().get();
    // The start asks for the declared runtime permissions; that request is not the test's concern.
    Intent asked = shadowOf(fc).peekNextStartedActivity();
    // Only a permission request is removed, so any other start stays queued for the test to read.
    if (asked != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(asked.getAction()))
      shadowOf(fc).getNextStartedActivity();
    return fc;
  }

  /** Makes a folder under the app's files with the named entries; "x/" or "x/y" make subfolders. */
  static File folder(String name, String... entries) throws Exception {
    File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    dir.mkdirs();
    for (String e : entries) {
      File f = new File(dir, e);
      // Any other entry is an empty file, with its parent folders made first so that "x/y" works.
      if (e.endsWith("/")) f.mkdirs();
      else { f.getParentFile().mkdirs(); f.createNewFile(); }
    }
    return dir;
  }

  /** A .tap whose first block is a program header named title. */
  static byte[] tape(String title) {
    // The array holds 21 bytes: a 2-byte little-endian block length of 19, then a 19-byte block.
    // The flag and type bytes stay 0, and the title fills offsets 4 to 13, padded with spaces to
    // ten characters.
    byte[] b = new byte[21];
    b[0] = 19;
    byte[] name = String.format("%-10s", title).getBytes(StandardCharsets.ISO_8859_1);
    System.arraycopy(name, 0, b, 4, 10);
    return b;
  }

  static void age(File dir, String name, String day) {
    // Timestamp.valueOf reads the day in the JVM's default time zone at noon, so any offset of up
    // to 12 hours keeps the same day and month.
    new File(dir, name).setLastModified(java.sql.Timestamp.valueOf(day + " 12:00:00").getTime());
  }

  static List<String> rows(FileChooser fc) {
    List<String> out = new ArrayList<>();
    GridView grid = fc.findViewById(R.id.T);
    // The grid's adapter is used while the grid is visible. Otherwise the list's adapter is used,
    // and a null adapter gives an empty list.
    ListAdapter a = grid != null && grid.getVisibility() == View.VISIBLE ? grid.getAdapter() : fc.getListAdapter();
    for (int i = 0; a != null && i < a.getCount(); i++)
      out.add(((FCFactory.FCItem) a.getItem(i)).getName());
    return out;
  }

  static void waitRows(FileChooser fc, String name) {
    Gates.idleUntil(() -> rows(fc).contains(name));
  }

  static FCFactory.FCItem item(FileChooser fc, String name) {
    // The item comes from the list adapter even when the grid is shown, at the position rows
    // reports.
    return (FCFactory.FCItem) fc.getListAdapter().getItem(rows(fc).indexOf(name));
  }

  static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /** A tap on the row, as the list passes it on. */
  static void click(FileChooser fc, String name) {
    int pos = rows(fc).indexOf(name);
    assertTrue(name + " in " + rows(fc), pos >= 0);
    // The position is passed as the id too, and the idle lets the chooser's work run.
    fc.getListView().performItemClick(null, pos, pos);
    Gates.idleUntil(() -> true);
  }

  /** Taps the row, returns the emulator started for it, then has that emulator return. */
  static String runs(FileChooser fc, String name) {
    click(fc, name);
    Intent run = shadowOf(fc).getNextStartedActivity();
    // Returning a result ends the run, so the next click can start an emulator again.
    shadowOf(fc).receiveResult(run, Activity.RESULT_OK, null);
    return run.getComponent().flattenToString();
  }

  /** Opens the home popup and taps its item id, as a user does. */
  static void toggle(FileChooser fc, int id) {
    // Tapping the home item opens the popup, and performIdentifierAction must report the item as
    // handled.
    shadowOf(fc).clickMenuItem(android.R.id.home);
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    assertTrue(popup.getMenu().performIdentifierAction(id, 0));
    Gates.idleUntil(() -> true);
  }

  /** Taps "Visit Store" on the store prompt and returns the page the activity opened. */
  static Intent visitStore(Activity a, String message) {
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    // The prompt must show exactly the expected message before its positive button is tapped.
    assertEquals(message, ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
    prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Gates.idleUntil(() -> true);
    return shadowOf(a).getNextStartedActivity();
  }

  static void storageAccess(Context app, int mode) {
    AppOpsManager ops = app.getSystemService(AppOpsManager.class);
    // The MANAGE_EXTERNAL_STORAGE app op is set for this app's uid and package.
    shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
        app.getPackageName(), mode);
  }
}
