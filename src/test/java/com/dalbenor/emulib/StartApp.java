/*
 * Launches FileChooser under Robolectric as the app's start. Without start.path it gets a plain
 * MAIN intent; with it, a VIEW intent for that file. It then runs the main looper for up to three
 * seconds and prints the title, the list rows, the message of the latest showing dialog, any
 * activity started next and whether the chooser finished. Finally it draws the window's decor view
 * into a PNG under target. The nested runner must choose the graphics mode before the Robolectric
 * runner is constructed, which is why it sets the property while building its superclass argument.
 */
package com.dalbenor.emulib;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.junit.runners.model.InitializationError;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of the app's start: launches the launcher activity as Android would, prints
 * what the screen shows and saves a picture of the window. Run with
 * mvn -q test -Dtest=StartApp [-Dstart.path=/some/folder/or/game.tap]
 */
@RunWith(StartApp.Runner.class)
public class StartApp {

  /** Draws the picture with Robolectric's native graphics where its runtime has them (x86-64). */
  public static class Runner extends RobolectricTestRunner {
    public Runner(Class<?> test) throws InitializationError {
      // Java allows no statement before super(), so the property is set inside the argument
      // expression, before RobolectricTestRunner's constructor runs.
      super(nativeGraphicsWhereAvailable(test));
    }

    private static Class<?> nativeGraphicsWhereAvailable(Class<?> test) {
      String arch = System.getProperty("os.arch");
      // Other architectures keep Robolectric's default graphics mode.
      if (arch.equals("amd64") || arch.equals("x86_64"))
        System.setProperty("robolectric.graphicsMode", "NATIVE");
      return test;
    }
  }

  @Test
  public void start() throws Exception {
    // A missing or empty start.path gives the plain launcher intent.
    String path = System.getProperty("start.path", "");
    Intent intent = path.isEmpty() ? new Intent(Intent.ACTION_MAIN)
        : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
    FileChooser fc = Robolectric.buildActivity(FileChooser.class, intent).setup().get();
    // Idles the main looper every 50 ms until the chooser finishes or 3000 ms pass; callbacks
    // posted to that looper run only when it is idled, so without this loop posted work would
    // never show in the output.
    long end = System.currentTimeMillis() + 3000;
    while (System.currentTimeMillis() < end && !fc.isFinishing()) {
      org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    System.out.println("Activity: " + fc.getClass().getName() + " (" + intent.getAction() + ")");
    System.out.println("Title:    " + fc.getTitle());
    if (fc.getListAdapter() != null)
      for (int i = 0; i < fc.getListAdapter().getCount(); i++)
        System.out.println("Row " + i + ":    " + fc.getListAdapter().getItem(i));
    // The latest dialog may already be dismissed, so only a showing one is printed, and one
    // without the standard message view prints itself.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      TextView message = dialog.findViewById(android.R.id.message);
      System.out.println("Dialog:   " + (message != null ? message.getText() : dialog));
    }
    Intent next = org.robolectric.Shadows.shadowOf(fc).getNextStartedActivity();
    if (next != null) System.out.println("Started:  " + next);
    System.out.println("Finished: " + fc.isFinishing()
        + (fc.isFinishing() && next == null ? " (closed at the build checksum check)" : ""));
    View root = fc.getWindow().getDecorView();
    // A window that was never laid out reports zero size, and createBitmap rejects zero sizes, so
    // 320 by 480 is used instead.
    int w = root.getWidth() > 0 ? root.getWidth() : 320, h = root.getHeight() > 0 ? root.getHeight() : 480;
    Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(picture));
    // Relative to the working directory; FileOutputStream throws if the target folder does not
    // exist.
    File out = new File("target/start.png");
    try (FileOutputStream os = new FileOutputStream(out)) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
    System.out.println("Picture:  " + out.getAbsolutePath());
  }
}
