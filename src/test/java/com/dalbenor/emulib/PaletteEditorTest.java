/*
 * Checks the palette editor end to end: it opens from the emulator's menu, lists the game's 16
 * colours and writes them to a .pal file beside the game. Tapping a row opens a colour dialog, and
 * the save menu item writes every row and closes the editor. Once the result is handed back to the
 * emulator, the emulator asks the core to load the file. The tests also pin which .pal lines the
 * parser accepts, and show that a save that fails keeps the editor open.
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.Gates.core;
import static com.dalbenor.emulib.Gates.game;
import static com.dalbenor.emulib.Gates.menu;
import static com.dalbenor.emulib.Gates.start;
import static com.dalbenor.emulib.Gates.startedFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaletteEditorTest {
  @Before
  public void behindChecks() {
    Gates.behindChecks();
  }

  @After
  public void stop() {
    Gates.stopEmulators();
  }

  /**
   * The default palette as the editor writes it: 16 lines of "#RRGGBB", each ending in a newline,
   * with "#D000D0" at index 3 the only line with that value, so a replace on it changes just row
   * 3.
   */
  static final String DEFAULTS = "#000000\n#0000D0\n#D00000\n#D000D0\n#00D000\n#00D0D0\n#D0D000\n"
      + "#D0D0D0\n#000000\n#4040FF\n#FF4040\n#FF40FF\n#40FF40\n#40FFFF\n#FFFF40\n#FFFFFF\n";

  @Test
  public void editedColourIsSavedLoadedIntoCoreAndResetToDefaults() throws Exception {
    File rom = game("jet.tap", "Jet".getBytes());
    File pal = new File(rom.getParent(), "jet.pal");
    MainActivity main = start(rom);
    // The palette item must be visible in the menu of a running game before it can be clicked in
    // openEditor.
    assertTrue(menu(main).findItem(R.id.K).isVisible());

    Activity editor = openEditor(main);
    ListView lv = ((android.app.ListActivity) editor).getListView();
    assertEquals(16, lv.getAdapter().getCount());
    // Row 3 holds "#D000D0", so the two +16 steps below give "#E000E0".
    shadowOf(lv).performItemClick(3);
    AlertDialog colour = ShadowAlertDialog.getLatestAlertDialog();
    colour.findViewById(R.id.x0).performClick();                  // red +16: D0 -> E0
    colour.findViewById(R.id.g).performClick();                   // blue +16: D0 -> E0
    colour.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The dialog posts its button's click, so the looper has to run before the edit reaches the
    // list the save writes.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    shadowOf(editor).clickMenuItem(R.id.c);
    // Only row 3 differs from the defaults, which shows that the save writes all 16 rows and not
    // just the edited one.
    assertEquals(DEFAULTS.replace("#D000D0", "#E000E0"), CheatEditorTest.read(pal));
    assertTrue(editor.isFinishing());

    // Handing the editor's result back to the emulator is what makes it send the palette path to
    // the core.
    CheatEditorTest.returnResult(main, editor);
    assertTrue(core().contains("handleNatively: !loadpalette " + pal.getPath()));

    editor = openEditor(main);
    // A reopened editor reads the file that was just saved, so row 3 keeps its edit.
    assertEquals("Color 3: #E000E0", rows(editor).get(3));
    // The reset item brings back the default list in memory only; nothing is written until the
    // save below.
    shadowOf(editor).clickMenuItem(R.id.B0);
    assertEquals("Color 3: #D000D0", rows(editor).get(3));
    shadowOf(editor).clickMenuItem(R.id.c);
    assertEquals(DEFAULTS, CheatEditorTest.read(pal));
  }

  @Test
  public void palLinesThatDoNotParseAreSkippedWithoutNumbering() throws Exception {
    File rom = game("odd.tap", "Odd".getBytes());
    // Walked through the parser: "#00FF8000" gives #FF8000 and "ff8000" gives #FF8000 in upper
    // case, while " #123456" (leading space), "#12345" (five digits), "#FF800000" (zeros at the
    // end), text and the blank line are skipped, and "0012AB34" gives #12AB34, so only three rows
    // remain, numbered 0 to 2.
    Files.write(new File(rom.getParent(), "odd.pal").toPath(), ("#00FF8000\nff8000\n #123456\n#12345\n"
        + "#FF800000\nnot a colour\n\n0012AB34\n").getBytes(StandardCharsets.US_ASCII));
    Activity editor = Robolectric.buildActivity(com.dalbenor.speccy.PaletteEditor.class,
        new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(rom))).setup().get();
    // An optional "#", up to two zeros, six hex digits, the whole line; the rest are skipped.
    assertEquals("[Color 0: #FF8000, Color 1: #FF8000, Color 2: #12AB34]", rows(editor).toString());
  }

  @Test
  public void aPaletteThatCannotBeWrittenKeepsTheEditorOpen() throws Exception {
    File rom = game("locked.tap", "Locked".getBytes());
    Activity editor = Robolectric.buildActivity(com.dalbenor.speccy.PaletteEditor.class,
        new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(rom))).setup().get();
    // Folders stand where the palette and its fallback copy go, so neither can be written.
    new File(rom.getParent(), "locked.pal").mkdirs();
    // This directory is where the fallback copy goes; the folder placed here blocks the second
    // write as well.
    new File(new EMULib(editor).getAppDirectory(), "locked.pal").mkdirs();
    shadowOf(editor).clickMenuItem(R.id.c);
    // A failed save leaves the editor running, sets no OK result and shows a toast.
    assertFalse(editor.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not save"));
  }

  /**
   * Opens the editor through the emulator's menu item and builds it from the very intent the
   * emulator started, so the game's URI comes with it.
   */
  static Activity openEditor(MainActivity main) {
    IntentForResult started = startedFromMenu(main, R.id.K, com.dalbenor.speccy.PaletteEditor.class);
    // The emulator tells this result apart by request code 5.
    assertEquals(5, started.requestCode);
    return Robolectric.buildActivity(com.dalbenor.speccy.PaletteEditor.class, started.intent).setup().get();
  }

  static List<String> rows(Activity editor) {
    ListView lv = ((android.app.ListActivity) editor).getListView();
    List<String> out = new ArrayList<>();
    for (int i = 0; i < lv.getAdapter().getCount(); i++)
      out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.e1)).getText().toString());
    return out;
  }
}
