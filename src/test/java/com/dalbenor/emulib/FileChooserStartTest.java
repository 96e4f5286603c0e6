/*
 * Checks the file chooser at start in two set-ups of EMULib's static state. With the computed
 * checksum put back, a plain MAIN start finishes at once. Behind the checks, a VIEW intent on a
 * folder opens that folder and lists its entries. Gates must set the static state before each
 * activity is built, because the chooser reads it during setup.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FileChooserStartTest {

  @Test
  public void plainStartClosesAtChecksumCheck() {
    // This runs before buildActivity so that the chooser's setup sees the computed checksum.
    Gates.asBuilt();
    ActivityController<FileChooser> c = Robolectric.buildActivity(FileChooser.class,
        new Intent(Intent.ACTION_MAIN)).setup();
    assertTrue(c.get().isFinishing());
  }

  @Test
  public void behindChecksListsFolderWithItsFiles() throws Exception {
    Gates.behindChecks();
    File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "games");
    new File(dir, "sub").mkdirs();
    new File(dir, "manic.tap").createNewFile();
    new File(dir, "jet.z80").createNewFile();
    Gates.seenVersion();
    final FileChooser fc = Robolectric.buildActivity(FileChooser.class,
        new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir))).setup().get();
    // The list arrives asynchronously, so the looper is idled until an adapter exists and already
    // holds the subfolder "sub".
    Gates.idleUntil(() -> fc.getListAdapter() != null && names(fc).contains("sub"));
    assertFalse(fc.isFinishing());
    List<String> names = names(fc);
    // A file may be listed with or without its extension, so either form passes.
    assertTrue(names.toString(), names.contains("manic.tap") || names.contains("manic"));
    assertTrue(names.toString(), names.contains("jet.z80") || names.contains("jet"));
  }

  static List<String> names(FileChooser fc) {
    List<String> out = new ArrayList<>();
    ListAdapter a = fc.getListAdapter();
    // Checking for null in the loop condition returns an empty list when no adapter is set yet,
    // and items that are not FCItem are skipped.
    for (int i = 0; a != null && i < a.getCount(); i++) {
      Object item = a.getItem(i);
      if (item instanceof FCFactory.FCItem) out.add(((FCFactory.FCItem) item).getName());
    }
    return out;
  }
}
