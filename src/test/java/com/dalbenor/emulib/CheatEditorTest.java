/*
 * Drives the cheat editor activity under Robolectric. Clicking a row opens a text dialog, entered
 * codes are validated, and accepted codes appear above the trailing add row. The save menu item
 * writes them to a .cht file beside the ROM. The first test launches the editor from the
 * emulator's menu and hands its result back, so the core is told to load the file and, when not
 * standalone, to turn cheats on. The second test seeds a .cht file to pin down which lines the
 * editor accepts. Gates prepares and tears down emulator state around every test.
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.Gates.core;
import static com.dalbenor.emulib.Gates.game;
import static com.dalbenor.emulib.Gates.menu;
import static com.dalbenor.emulib.Gates.start;
import static com.dalbenor.emulib.Gates.startedFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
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
public class CheatEditorTest {
  /**
   * Text of the row that is always last and opens the add dialog; rows(editor) ends with it even
   * when there are no cheats.
   */
  static final String PLACEHOLDER = "Tap here to add a cheat";

  @Before
  public void behindChecks() {
    Gates.behindChecks();
  }

  @After
  public void stop() {
    Gates.stopEmulators();
  }

  @Test
  public void enteredCheatIsSavedAndLoadedIntoCore() throws Exception {
    File rom = game("manic.tap", "Manic".getBytes());
    MainActivity main = start(rom);
    assertTrue(menu(main).findItem(R.id.J).isVisible());
    IntentForResult started = startedFromMenu(main, R.id.J, com.dalbenor.speccy.CheatEditor.class);
    // The emulator starts the editor for a result with request code 1.
    assertEquals(1, started.requestCode);
    ListActivity editor = Robolectric.buildActivity(com.dalbenor.speccy.CheatEditor.class, started.intent).setup().get();
    assertEquals("[" + PLACEHOLDER + "]", rows(editor).toString());

    // Row 0 is the add row here; 5C00-F has a single hex digit as its byte, so it is refused with
    // a toast and the list is left unchanged.
    enter(editor, 0, "5C00-F");
    assertEquals("Invalid cheat code.", ShadowToast.getTextOfLatestToast());
    enter(editor, 0, "5C00-FF");
    assertEquals("[5C00-FF, " + PLACEHOLDER + "]", rows(editor).toString());
    shadowOf(editor).clickMenuItem(R.id.E0);
    // The cheat file is the ROM's name with its extension replaced by .cht, in the ROM's folder,
    // one code per line, each ending in a newline.
    File cht = new File(rom.getParent(), "manic.cht");
    assertEquals("5C00-FF\n", read(cht));

    // Set before returnResult, because the cheats are handled when the result arrives and only the
    // non-standalone mode turns them on.
    Gates.standalone(false);
    returnResult(main, editor);
    List<String> log = core();
    assertTrue(log.toString(), log.contains("handleNatively: !loadcheats " + cht.getPath()));
    assertTrue(log.toString(), log.contains("handleNatively: !cheats on"));
  }

  @Test
  public void zxCheatSyntax() throws Exception {
    File rom = game("syntax.z80", "Syntax".getBytes());
    File cht = new File(rom.getParent(), "syntax.cht");
    // Seven lines: lower case, padded with spaces, bank 9, a three-digit address, a one-digit
    // second byte, a colon separator and a non-hex word; only the first two survive.
    Files.write(cht.toPath(), ("5c00-ff\n  85C01-00-01  \n95C00-FF\n5C0-FF\n5C00-FF-1\nC000:FF\nNEW-CHEAT\n")
        .getBytes(StandardCharsets.US_ASCII));
    ListActivity editor = Robolectric.buildActivity(com.dalbenor.speccy.CheatEditor.class,
        new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(rom))).setup().get();
    // Whole lines: an optional bank 0-8, four hex digits, one or two bytes; kept upper-cased.
    assertEquals("[5C00-FF, 85C01-00-01, " + PLACEHOLDER + "]", rows(editor).toString());

    // Bank 9 is outside 0-8, so editing row 0 is refused and 5C00-FF stays.
    enter(editor, 0, "95C00-FF");
    assertEquals("Invalid cheat code.", ShadowToast.getTextOfLatestToast());
    // Editing row 1 replaces 85C01-00-01; the padding is trimmed and the letters are upper-cased,
    // giving 0ABCD-12-34.
    enter(editor, 1, " 0abcd-12-34 ");
    // The add dialog takes every code in pasted text.
    enter(editor, 2, "8000-01 8001-02");
    // Row 2 was the add row, so both pasted codes are inserted before it in the order they were
    // typed.
    assertEquals("[5C00-FF, 0ABCD-12-34, 8000-01, 8001-02, " + PLACEHOLDER + "]", rows(editor).toString());
    shadowOf(editor).clickMenuItem(R.id.E0);
    // Saving writes the rows in list order, normalised, without the add row.
    assertEquals("5C00-FF\n0ABCD-12-34\n8000-01\n8001-02\n", read(cht));
  }

  /** Clicks a row and types text into the dialog it opens, then Ok. */
  static void enter(ListActivity editor, int row, String text) {
    shadowOf(editor.getListView()).performItemClick(row);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    EditText input = findEditText(dialog.getWindow().getDecorView());
    input.setText(text);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Gates.idleUntil(() -> true);
  }

  /**
   * Depth-first search of the dialog's view tree that returns the first EditText, or null when
   * there is none, in which case enter fails on setText.
   */
  private static EditText findEditText(android.view.View v) {
    if (v instanceof EditText) return (EditText) v;
    if (v instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
        EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
        if (e != null) return e;
      }
    return null;
  }

  /**
   * Asks the adapter for each row rather than the ListView's children, so rows that are not laid
   * out are still listed; each row must hold a TextView with id d1.
   */
  static List<String> rows(ListActivity editor) {
    ListView lv = editor.getListView();
    List<String> out = new ArrayList<>();
    for (int i = 0; i < lv.getAdapter().getCount(); i++)
      out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.d1)).getText().toString());
    return out;
  }

  /** Hands the editor's result back to the emulator that started it. */
  static void returnResult(MainActivity main, Activity editor) {
    // Passes the editor's own start intent, which Robolectric uses to find the request code; the
    // result code and data are whatever the editor set before finishing.
    shadowOf(main).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
  }

  static String read(File f) throws Exception {
    // Decoded as US-ASCII, the charset zxCheatSyntax writes its seed file in.
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII);
  }
}
