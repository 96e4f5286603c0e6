/*
 * Drives the Cheatopedia browser, which reads .chts cheat-set files into a nested list of groups
 * and cheats. When opened from the emulator's menu, it goes straight to the group whose ID matches
 * the running content. A ROM with no match gets the root list to walk instead. Ticking cheats and
 * choosing the save item writes them to the ROM's .cht file for the emulator to load. The last
 * test writes three linked .chts files to pin down the parser's rules for ID, Menu, Include, File
 * and Code keys. open, items and click are shared helpers, and click idles the main looper so the
 * list has updated before the next read.
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.Gates.core;
import static com.dalbenor.emulib.Gates.game;
import static com.dalbenor.emulib.Gates.log;
import static com.dalbenor.emulib.Gates.menu;
import static com.dalbenor.emulib.Gates.start;
import static com.dalbenor.emulib.Gates.startedFromMenu;
import static com.dalbenor.emulib.Gates.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import java.io.File;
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
public class CheatopediaTest {
  @Before
  public void behindChecks() {
    Gates.behindChecks();
  }

  @After
  public void stop() {
    Gates.stopEmulators();
  }


  @Test
  public void gameGroupOpensByIdAndTickedCheatsAreLoaded() throws Exception {
    // ROOT.chts names Example Game by the id of this content (ZX-DF1EFBC6).
    File rom = game("example.tap", "Example Game".getBytes());
    MainActivity main = start(rom);
    // Item y shows on the menu, while the browser itself is launched through item x.
    assertTrue(menu(main).findItem(R.id.y).isVisible());
    IntentForResult started = startedFromMenu(main, R.id.x, com.dalbenor.speccy.Cheatopedia.class);
    assertEquals(1, started.requestCode);
    ListActivity pedia = Robolectric.buildActivity(com.dalbenor.speccy.Cheatopedia.class, started.intent).setup().get();
    // The list fills asynchronously; the title changing to the group's name shows that the group
    // is open.
    Gates.idleUntil(() -> "Example Game".contentEquals(pedia.getTitle()));
    assertEquals("[Infinite lives, Infinite energy]", items(pedia).toString());

    // A single ticked entry gives two codes below, so an entry can hold several codes and all of
    // them are saved.
    click(pedia, "Infinite lives");
    shadowOf(pedia).clickMenuItem(R.id.c);
    File cht = new File(rom.getParent(), "example.cht");
    assertEquals("8000-00\n8001-00\n", CheatEditorTest.read(cht));

    Gates.standalone(true);                                        // the free build, as shipped
    // The result handling is what decides whether cheats are turned on, so the build mode is set
    // before the result is returned.
    CheatEditorTest.returnResult(main, pedia);
    List<String> log = core();
    assertTrue(log.toString(), log.contains("handleNatively: !loadcheats " + cht.getPath()));
    // The free build turns no cheats on: it offers the deluxe app in the store.
    assertFalse(log.toString(), log.contains("handleNatively: !cheats on"));
    // Confirming the store prompt posts the store start; idling lets it be recorded before it is
    // read.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("market://details?id=com.dalbenor.speccy.deluxe",
        shadowOf(main).getNextStartedActivity().getDataString());
    // The block is also reported to analytics as a message starting with CheatsBlock.
    assertTrue(log("Analytics").stream().anyMatch(m -> m.startsWith("CheatsBlock")));
  }

  @Test
  public void rootGroupsAreWalkedAndBadCheatIsReported() throws Exception {
    File rom = game("other.tap", "Other".getBytes());
    // This ROM's id matches no group, so the browser opens on the root list, titled Cheatopedia.
    ListActivity pedia = open(rom);
    Gates.idleUntil(() -> "Cheatopedia".contentEquals(pedia.getTitle()));
    assertEquals("[Games]", items(pedia).toString());
    click(pedia, "Games");
    assertEquals("[Example Game, Sample Game]", items(pedia).toString());
    click(pedia, "Sample Game");
    assertEquals("[Nine lives, Start on level 2]", items(pedia).toString());

    ListView lv = pedia.getListView();
    // Idling lays out the list so that getChildAt(0) returns the Nine lives row.
    shadowOf(Looper.getMainLooper()).idle();
    lv.getChildAt(0).performLongClick();
    // Item 0 of the long-press menu files the bad-cheat report.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Thank you for the report.", ShadowToast.getTextOfLatestToast());
    String id = FileInfo.getFileId(rom.getPath());
    // The report carries the content id, the source file and the cheat title, joined as id:file:
    // title.
    assertTrue(log("Analytics").toString(),
        log("Analytics").stream().anyMatch(m -> m.startsWith("BadCheat") && m.contains(id + ":ROOT.chts: Nine lives")));

    // Back returns to the parent group's list instead of closing the browser.
    pedia.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals("[Example Game, Sample Game]", items(pedia).toString());
  }

  @Test
  public void chtsParse() throws Exception {
    File rom = game("parse.tap", "Parse".getBytes());
    File t = new File(rom.getParent(), "T.chts"), u = new File(rom.getParent(), "U.chts"),
        v = new File(rom.getParent(), "V.chts");
    // The ID line makes [Top] reachable by ID, lowercase menu is skipped, Include pulls U's groups
    // into this file, and each Code line adds one cheat titled by the text after the colon.
    write(t, "[Top]\nID = ZX-TEST0001\nmenu = Ignored\nMenu = Lives\nMenu = More\nInclude = " + u
        + "\nMenu = Shared\nCode = 5c00-ff : Energy\nCode = nonsense : Broken\n"
        + "[Lives]\n8000-00\nnot a cheat\n[More]\nFile = " + v + "\n");
    write(u, "[Shared]\nNote = from U\n9000-01\n");
    // V holds the More group that T's File key points to, with a Deep group under it.
    write(v, "[More]\nMenu = Deep\n[Deep]\nA000-02\n");
    ListActivity pedia = open(rom);
    Gates.idleUntil(() -> "Cheatopedia".contentEquals(pedia.getTitle()));

    // A group opens by its ID; Menu keys are case-sensitive; a Code with a bad cheat is dropped.
    ((com.dalbenor.speccy.Cheatopedia) pedia).loadCheatSet("ZX-TEST0001", t.getPath());
    Gates.idleUntil(() -> "Top".contentEquals(pedia.getTitle()));
    // Ignored is missing because lowercase menu is not read, and Broken is missing because
    // nonsense is not a valid code.
    assertEquals("[Lives, More, Shared, Energy]", items(pedia).toString());
    // Fast-scroll sections follow the list's order: L, M, S, E.
    assertEquals(3, ((android.widget.SectionIndexer) pedia.getListAdapter()).getSectionForPosition(3));
    // A File group belongs to another file: it shows the arrow and opens that file.
    ListView lv = pedia.getListView();
    // Row 1 is More, and view d0 is its arrow.
    assertEquals(android.view.View.VISIBLE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.d0).getVisibility());
    click(pedia, "More");
    // Opening a File group reads another file, so the test waits on the title again.
    Gates.idleUntil(() -> "More".contentEquals(pedia.getTitle()));
    assertEquals("[Deep]", items(pedia).toString());
    pedia.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    Gates.idleUntil(() -> "Top".contentEquals(pedia.getTitle()));

    // Included groups and Code entries are cheats of this file, saved in menu order.
    click(pedia, "Lives");
    click(pedia, "Shared");
    click(pedia, "Energy");
    shadowOf(pedia).clickMenuItem(R.id.c);
    // Lives gives 8000-00 (its "not a cheat" line is skipped), Shared from U gives 9000-01, and
    // Energy's 5c00-ff is saved upper-cased.
    assertEquals("8000-00\n9000-01\n5C00-FF\n", CheatEditorTest.read(new File(rom.getParent(), "parse.cht")));
  }

  /**
   * Opens the browser directly with a VIEW intent on the ROM's file URI, with no emulator running.
   */
  static ListActivity open(File rom) {
    return Robolectric.buildActivity(com.dalbenor.speccy.Cheatopedia.class,
        new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom))).setup().get();
  }

  /**
   * Reads the adapter's items as strings, which are the titles shown for both groups and cheats.
   */
  static List<String> items(ListActivity pedia) {
    List<String> out = new ArrayList<>();
    for (int i = 0; i < pedia.getListAdapter().getCount(); i++) out.add((String) pedia.getListAdapter().getItem(i));
    return out;
  }

  static void click(ListActivity pedia, String item) {
    // The row is found by title, so the first row with that text is clicked; idling then lets the
    // list update.
    shadowOf(pedia.getListView()).performItemClick(items(pedia).indexOf(item));
    shadowOf(Looper.getMainLooper()).idle();
  }
}
