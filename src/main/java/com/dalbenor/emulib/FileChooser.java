/*
 * Lets the user browse local folders, DropBox listings and search results as a list or grid of
 * FCItem rows, and launches the chosen file through FCFactory. onCreate reads preferences and
 * manifest metadata, then opens a folder through a fallback chain. listDirectory builds rows on a
 * worker thread and hands them to showList, which puts a new FCList adapter on the list or grid
 * view. Menu taps, gamepad keys and controller events all end up in handleMenuAction, in
 * onListItemClick, or in key events that are dispatched again. onActivityResult with request code
 * 0 clears emulatorRunning and may upload saves for pendingItem. onStop writes the browsing state
 * back to SharedPreferences for the next onCreate.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

public class FileChooser
		extends ListActivity
		implements ControllerListener
{
  /**
   * Passed to EMULib.requestAppPermissions in onCreate and matched again in
   * onRequestPermissionsResult.
   */
  private static final int REQUEST_PERMISSION = 666;
  /**
   * Request codes for the gallery and preferences activities; onActivityResult switches on them.
   */
  private static final int REQ_GALLERY = 1;
  private static final int REQ_PREFS = 2;
  /**
   * Both are SystemClock.elapsedRealtime readings. launchFile logs start minus the last stop, and
   * onActivityResult logs stop minus start. onCreate seeds emuStopTime so the first start measures
   * from creation.
   */
  private long emuStartTime;
  private long emuStopTime;
  private EMULib emuLib;
  private FCFactory factory;
  private FCList adapter;
  /**
   * The three display flags choose the row layout in showList. Their setters rebuild the adapter
   * only when the value really changes.
   */
  private boolean gridMode;
  private boolean tileMode;
  private boolean whiteUi;
  /**
   * The folder being shown, and the first visible row to restore. Both are saved in onStop and
   * read back in onCreate.
   */
  private String currentPath;
  private int lastPosition;
  private LinearLayout rootLayout;
  private LinearLayout bannerLayout;
  private long createTime;
  /**
   * Wall-clock time of the previous onStop. getView passes it to FCItem.bindView.
   */
  private long lastTime;
  /**
   * Regular expression that DropBox entry names must match in full. It comes from the
   * "filePattern" metadata and defaults to ".*".
   */
  private String filePattern;
  private boolean noFileOk;
  private boolean hasWorldOfSpectrum;
  private boolean hasCovers;
  /**
   * Set by launchFile and cleared when request code 0 comes back. While it is true, launchFile
   * refuses to start another file.
   */
  private boolean emulatorRunning;
  private boolean pickMode;
  private boolean upgraded;
  private boolean showRealNames;
  private boolean showBaFirst;
  private boolean sortByDate;
  private boolean hideDotFiles;
  private boolean wmoteEnabled;
  private boolean icadeEnabled;
  private Drawable appIcon;
  private String aboutTitle;
  private String aboutAuthor;
  private String aboutText;
  /**
   * Incremented on each launch attempt that isn't a cheat restore, and persisted as "RunCount".
   * onCreate uses it for the about dialog and the store prompt.
   */
  private int runCount;
  private boolean showFab;
  private DropBox dropBox;
  /**
   * The item launched last, remembered so onActivityResult can upload its saves once the emulator
   * returns.
   */
  private FCFactory.FCItem pendingItem;
  private boolean getBoxArt;
  private boolean chartboostEnabled;
  private Controller gameController;
  private boolean controllerActive;
  /**
   * onCreate sets it to 0 on every third run of a standalone build (RunCount 3, 6, 9 …) and to 2
   * otherwise. When it is 0 or less at emulator return, the store opens and it goes back to 2.
   */
  private int marketCountdown;

  /**
   * When restoreCheats returns true, the item counts as a cheats archive: only a toast appears,
   * and no launch happens and no run is counted. pendingItem is set only when launchFile reports a
   * real start. An exception from any step becomes a toast naming the item.
   */
  private void prepareItem(FCFactory.FCItem item)
  {
    try
    {
      if (CheatHelper.restoreCheats(this, item.getPath()))
      {
        Toast.makeText(this, "Unzipped cheats!", Toast.LENGTH_SHORT).show();
        return;
      }
      runCount += 1;
      item.resetFlags();
      if (launchFile(item.getPath())) pendingItem = item;
    }
    catch (Exception e)
    {
      Toast.makeText(this, "Failed opening " + item.getName() + ": " + e.toString(),
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * A null item gives false. An item without a SAFFile is resolved from its path string. Both
   * routes open the folder scrolled to row 0.
   */
  private boolean browseItem(FCFactory.FCItem item)
  {
    return item != null ? item.getFile() == null ? browsePathAt(item.getPath(), 
    		0) : listDirectory(item.getFile(), 0) : false;
  }

  /**
   * Returns true as soon as the worker thread starts, not when the listing finishes, so callers
   * can't rely on the rows being ready. A folder that isn't a readable directory gives a toast and
   * false, and the current list stays as it is.
   */
  private boolean listDirectory(final SAFFile folder, final int position) {
    if ((folder.isDirectory()) && (folder.canRead())) {
      // The spinner appears only if the listing takes longer than one second. finishRunnable
      // removes the pending show, so fast folders never flash a dialog.
      final ProgressDialog dialog = new ProgressDialog(this);
      final Handler handler = new Handler();
      final Runnable showRunnable = new Runnable() {
        public void run() {
          if (!FileChooser.this.isFinishing()) dialog.show();

        }
      };
      dialog.setCancelable(false);
      dialog.setMessage(getString(R.string.Z).replaceAll("XXX", Uri.decode(folder.getPath())));
      dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      handler.postDelayed(showRunnable, 1000L);
      // Shared between the worker and the UI thread. The worker adds the files first, then
      // finishRunnable inserts the parent items at index 0 and the no-file item before them. The
      // order ends up as: no-file item, parent items, folder contents.
      final List results = new ArrayList();
      final Runnable finishRunnable = new Runnable() {
        public void run() {
          handler.removeCallbacks(showRunnable);
          if (!FileChooser.this.isFinishing()) dialog.dismiss();
          // currentPath and lastPosition change only after the listing has completed, so a folder
          // that fails to list leaves the saved location untouched.
          FileChooser.this.currentPath = (folder != null ? folder.getPath() : "");
          FileChooser.this.lastPosition = position;
          results.addAll(0, FileChooser.this.factory.itemsForPath(folder.getParentPath()));
          if ( noFileOk)
        	  results.add(0, FileChooser.this.factory.noFileItem());
          // Refuse to go on if the build checksum does not match
          if (emuLib.getDexCrc() != (getResources().getInteger(R.integer.a) & 0xffffffffL))
          {
            FileChooser.this.finish();
            return;
          }
          FileChooser.this.showList(results);
          String paneTitle = folder.getName();
          FileChooser.this.setTitle(paneTitle != null ? paneTitle : emuLib.getAppLabel());
          // Restores the row the user was at, for example after a settings change re-lists the
          // same folder at lastPosition.
          FileChooser.this.setSelection(position);
        }
      };
      Thread t = new Thread() {
        public void run() {
          // The slow file-system walk runs off the UI thread. The view updates go back through
          // runOnUiThread, because views may only be touched on the UI thread.
          results.addAll(FileChooser.this.factory.listFiles(folder));
          FileChooser.this.runOnUiThread(finishRunnable);
        }
      };
      t.start();
      return true;
    }
    runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(FileChooser.this.getBaseContext(), "AndroidOS denied listing " + folder.getPath(), Toast.LENGTH_SHORT).show();
      }
    });
    return false;
  }

  private boolean browsePath(String path) {
    return browsePathAt(path, 0);
  }

  /**
   * Returns false without touching the list when resolvePath returns null. The fallback chain in
   * onCreate depends on this false to try the next folder.
   */
  private boolean browsePathAt(String path, int position) {
    String newPath = factory.resolvePath(path);
    return newPath != null ? listDirectory(factory.fileAt(newPath), position) : false;
  }

  /**
   * Downloads the state (.sta), battery save (.sav) and screenshot (.png) for an item, plus the
   * file itself when fileOk is set: 4 transfers or 3. It returns at once when DropBox is disabled,
   * or when the item is a folder or has no path.
   */
  private void fetchSaves(FCFactory.FCItem item, boolean fileOk)
  {
    int max = fileOk ? 4 : 3;
    if (dropBox == null || item.getPath() == null || item.isFolder())
      return;
    final ProgressDialog dialog = new ProgressDialog(this);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setTitle(getString(R.string.w));
    dialog.setMessage(getString(R.string.x).replaceAll("XXX", item.getName()));
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface d) {
        d.dismiss();
        dropBox.cancelAll();
      }
    });
    dialog.setProgress(0);
    dialog.setMax(max);
    dialog.show();
    // Removes only the last extension: "/Games/Mario.nes" gives "/Games/Mario", so the saves are
    // "/Games/Mario.sta" and "/Games/Mario.sav". The screenshot keeps the full name,
    // "/Games/Mario.nes.png".
    String root = item.getPath().replaceFirst("\\.[^\\.]*$", "");
    final int count = max;
    final FCFactory.FCItem fitem = item;
    final boolean doLaunch = fileOk;
    // Counts one message per finished transfer, without looking at its contents. With count 4,
    // messages 1 to 3 each move the bar by one, and the 4th dismisses the dialog. It then launches
    // the item, or with fileOk false just redraws the rows so the new saves show.
    Handler doneHandler = new Handler() {
      int counter = 0;

      public void handleMessage(Message msg) {
        // Once the activity is finishing, no message advances the counter, so neither the launch
        // nor the refresh can run.
        if (FileChooser.this.isFinishing()) return;
        this.counter += 1;
        if (this.counter < count) dialog.incrementProgressBy(1); else {
          if (!FileChooser.this.isFinishing()) dialog.dismiss();
          if (doLaunch) FileChooser.this.prepareItem(fitem); else if (FileChooser.this.adapter != null)
            FileChooser.this.adapter.notifyDataSetChanged();

        }

      }

    };
    if (doLaunch)
    {
      dropBox.queueDownload(root + ".sta", true, doneHandler);
      dropBox.queueDownload(root + ".sav", true, doneHandler);
      dropBox.queueDownload(item.getPath() + ".png", true, doneHandler);
      dropBox.queueDownload(item.getPath(), true, doneHandler);
    } else {
      dropBox.queueDownload(root + ".sta", false, doneHandler);
      dropBox.queueDownload(root + ".sav", false, doneHandler);
      dropBox.queueDownload(item.getPath() + ".png", false, doneHandler);
    }
  }

  /**
   * The button is forced hidden on devices without a touchscreen or without an action bar.
   * Standalone builds get the rate icon, and their click opens the store page for the deluxe
   * package.
   */
  private void setFabVisible(boolean newState) {
    if (!getPackageManager().hasSystemFeature("android.hardware.touchscreen"))
      newState = false;
    if (getActionBar() == null)
      newState = false;
    View.OnClickListener fabClick = new View.OnClickListener() {
      public void onClick(View arg0) {
        if (emuLib.isStandalone()) {
          emuLib.logEvent("MarketFAB");
          emuLib.openStore(emuLib.getDeluxePackage(), getString(R.string.rateMessage).replace("XXX", emuLib.getAppLabel()));
        }
        else {
          // Other builds reopen the file stored as "LastFile" by launchFile. When that path is not
          // a file, null goes to launchFile, which passes it on to factory.runFile.
          SAFFile lastGame = factory.fileAt(emuLib.getSharedPrefs().getString("LastFile", null));
          launchFile(lastGame.isFile() ? lastGame.getPath() : null);
        }
      }
    };
    FAButton rateButton = (FAButton)rootLayout.findViewById(R.id.rateButton);
    if (rateButton != null) {
      if (emuLib.isStandalone()) rateButton.setIcon(getResources().getDrawable(R.drawable.rateIconStandalone));
      rateButton.setVisibility(newState ? View.VISIBLE : View.GONE);
      rateButton.setOnClickListener(fabClick);
      rateButton.setClickable(true);
    }
  }

  /**
   * Visibility is applied on every call, but showList runs only when the mode changes, since
   * showList picks the grid or list adapter from gridMode. showList(null) reuses the current rows.
   */
  private void setGridMode(boolean newState)
  {
    GridView gridView = (GridView)rootLayout.findViewById(R.id.T);
    getListView().setVisibility(newState ? View.GONE : View.VISIBLE);
    gridView.setVisibility(newState ? View.VISIBLE : View.GONE);
    if (newState != gridMode) {
      gridMode = newState;
      showList(null);
    }
  }

  private void setTileMode(boolean newState) {
    // Tiles are drawn without dividers. The plain list uses the 2-pixel divider set up in
    // onCreate.
    getListView().setDividerHeight(newState ? 0 : 2);
    if (newState != tileMode) {
      tileMode = newState;
      showList(null);
    }
  }

  private void setToolBarVisible(boolean mode) {
    // Standalone builds always show the banner. Other builds show it only when mode is true.
    if (bannerLayout != null)
      bannerLayout.setVisibility(!mode && !emuLib.isStandalone() ? View.GONE : View.VISIBLE);
  }

  private void setWhiteUi(boolean newState) {
    GridView gridView = (GridView)rootLayout.findViewById(R.id.T);
    getListView().setBackgroundResource(newState ? R.drawable.u : R.drawable.a);
    gridView.setBackgroundResource(newState ? R.drawable.u : R.drawable.a);
    if (newState != whiteUi) {
      whiteUi = newState;
      showList(null);
    }
  }

  /**
   * Lists a DropBox folder into the current view without changing currentPath, so onStop still
   * saves the local folder. Does nothing when DropBox is disabled.
   */
  private void browseDropBox(String folder) {
    if (dropBox == null) return;
    final ProgressDialog dialog = new ProgressDialog(this);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setTitle(getString(R.string.L));
    dialog.setMessage(getString(R.string.y));
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface d) {
        d.dismiss();
        dropBox.cancelAll();
      }
    });
    dialog.show();
    dropBox.queueListFolder(folder, new Handler() {
      public void handleMessage(Message msg) {
        // arg1 equal to 1 marks a successful listing. Any other value gives the error toast, and
        // the current list stays.
        if (msg.arg1 != 1) {
          Toast.makeText(FileChooser.this.getBaseContext(), FileChooser.this.getString(R.string.z), Toast.LENGTH_SHORT).show();
        } else {
          List rowSet = (List)msg.obj;
          // matches() needs the whole name to fit filePattern; entries that are not FileMetadata
          // are skipped.
          Pattern p = Pattern.compile(filePattern);
          List fList = new ArrayList();
          for (Metadata entry : (List<Metadata>)rowSet) {
            if (!(entry instanceof FileMetadata)) continue;
            FileMetadata file = (FileMetadata)entry;
            if ((file == null) || (!p.matcher(file.getName()).matches())) continue;
            fList.add(factory.cacheItem(file));
          }

          FileChooser.this.setTitle("DropBox Contents");
          // The parent of the local folder is prepended so the user can step out of the DropBox
          // view.
          FCFactory.FCItem newItem = factory.parentItem(currentPath);
          if (newItem != null) fList.add(0, newItem);
          FileChooser.this.showList(fList);
        }

        // Runs on both the success and failure paths, so the spinner never stays up after a reply.
        if (!FileChooser.this.isFinishing()) dialog.dismiss();
      }
    });
  }

  /**
   * Returns true only when the emulator was asked to run. Callers use that to set pendingItem.
   */
  private boolean launchFile(String path) {
    // In PICK mode the file's Uri goes back to the caller as RESULT_OK and the activity ends. The
    // method still returns false, so nothing is logged or remembered. A null path in PICK mode
    // does nothing at all.
    if ("android.intent.action.PICK".equals(getIntent().getAction())) {
      if (path != null) {
        Intent i = new Intent("android.intent.action.VIEW", factory.fileAt(path).getUri());
        setResult(RESULT_OK, i);
        finish();
      }
      return false;
    }
    // A second tap while the emulator is up is ignored, so one session can't start twice.
    if (emulatorRunning)
      return false;

    if ( !factory.runFile(path) )
      return false;
    // A ZIP has only begun unpacking, under a dialog that takes no taps, and may run nothing, so
    // it sets no flag; the emulator started once it is unpacked still returns with request code 0.
    FCFactory.TypeInfo type = (path != null) ? factory.typeFor(path) : null;
    emulatorRunning = (type == null) || !type.packageName.equals("com.dalbenor.zip");
    // Only a non-empty path is stored as "LastFile", for the floating button to reopen later.
    if ((path != null) && (!path.equals(""))) {
      SharedPreferences.Editor prefs = emuLib.getSharedPrefs().edit();
      prefs.putString("LastFile", path);
      prefs.commit();
    }
    emuStartTime = SystemClock.elapsedRealtime();
    // Example: with a stop at 10,000 ms and this start at 25,000 ms, "EmuStart" is logged with
    // 15,000.
    emuLib.logEventWithValue("EmuStart", emuStartTime - emuStopTime);
    return true;
  }

  /**
   * Shared by the options menu, the popup menu and the key handlers. checked is the new state for
   * toggle items. Returns true for each id it handles and false otherwise; a .nomedia toggle with
   * no currentPath also falls through to false.
   */
  private boolean handleMenuAction(int id, boolean checked) {
    // The home button opens a popup of menu f anchored to the framework's action bar container,
    // which is found by resource name. If that view can't be found, nothing opens, but the press
    // still counts as handled.
    if (id == android.R.id.home) {
      View appNav = null;
      View decor = getWindow().getDecorView();
      int navId = getResources().getIdentifier("action_bar_container", "id", "android");
      if ((decor != null) && (navId != 0)) appNav = decor.findViewById(navId);
      if (appNav != null) {
        PopupMenu menu = new PopupMenu(this, appNav);
        menu.getMenuInflater().inflate(R.menu.f, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          public boolean onMenuItemClick(MenuItem item) {
            return FileChooser.this.onOptionsItemSelected(item);
          }
        });
        // The popup's check marks are copied from the current flags before it shows, and its taps
        // go through onOptionsItemSelected, which flips the check.
        updateMenuChecks(menu.getMenu());
        invalidateOptionsMenu();
        menu.show();
      }
      return true;
    }
    if (id == R.id.t0) {
      finish();
      return true;
    }
    if (id == R.id.U) {
      emuLib.openFaq();
      return true;
    }
    if (id == R.id.c1) {
      emuLib.logEvent("AppShare");
      emuLib.shareWithScreenshot(null, null, null);
      return true;
    }
    if (id == R.id.P0) {
      // Group 1 is the segment right after com.dalbenor: "com.dalbenor.abc.x.y" gives "abc". A package
      // outside com.dalbenor gives "emulib".
      Pattern p = Pattern.compile("com\\.dalbenor\\.(.*?)(\\..*)?");
      Matcher matcher = p.matcher(getPackageName());
      String mode = matcher.matches() ? matcher.group(1) : "emulib";
      // The Mode extra carries the package segment picked out above. The result comes back as
      // REQ_PREFS.
      startActivityForResult(new Intent(this, Preferences.class).putExtra("Mode", mode), REQ_PREFS);
      return true;
    }
    if (id == R.id.I) {
      if (emuLib.isStandalone()) {
        emuLib.openStore(emuLib.getDeluxePackage(), getString(R.string.h0).replace("XXX", emuLib.getAppLabel()));
        emuLib.logEvent("DBoxBlock");
      } else if (emuLib.isTelevision()) {
        Toast.makeText(this, "Cannot use DropBox on AndroidTV since it has no web browser.", Toast.LENGTH_SHORT).show();
      } else {
        browseDropBox("/");
      }
      return true;
    }
    // Each of these three toggles changes how rows are built, so the current folder is listed
    // again at the saved scroll position.
    if (id == R.id.i0) {
      showRealNames = checked;
      factory.setUseTitles(checked);
      browsePathAt(currentPath, lastPosition);
      return true;
    }
    if (id == R.id.M) {
      showBaFirst = checked;
      browsePathAt(currentPath, lastPosition);
      return true;
    }
    if (id == R.id.Z0) {
      sortByDate = checked;
      factory.setSortByDate(checked);
      browsePathAt(currentPath, lastPosition);
      return true;
    }
    if (id == R.id.r1) {
      setWhiteUi(checked);
      return true;
    }
    if (id == R.id.h1) {
      setTileMode(checked);
      return true;
    }
    if (id == R.id.T) {
      setGridMode(checked);
      return true;
    }
    if (id == R.id.j) {
      // Turning box art off also cancels fetches already queued in the factory.
      if (!checked) factory.cancelAll();
      getBoxArt = checked;
      return true;
    }
    // A checked item means "show in media scanners": checking it deletes .nomedia, and unchecking
    // creates an empty one. A failure while creating gives a toast.
    if (id == R.id.m0) {
      if (currentPath != null) {
        SAFFile nomedia = factory.fileAt(currentPath).getChild(".nomedia");
        if ((checked) && (nomedia.exists())) nomedia.delete();
        else if ((!checked) && (!nomedia.exists())) try {
          nomedia.openOutputStream().close();
        } catch (Exception e) {
          Toast.makeText(this, "Sorry, cannot create " + nomedia.getPath(), Toast.LENGTH_SHORT).show();
        }
        return true;
      }
    }
    if (id == R.id.M0) {
      emuLib.showInputDialog(getString(R.string.A0), new Handler() {
        public void handleMessage(Message msg) {
          // Keeps only letters, digits and spaces, trims the ends, and turns each inner run of
          // spaces into ".*". Example: " Super  Mario!" becomes "Super.*Mario".
          String s = ((String)msg.obj).replaceAll("[^A-Za-z0-9\\s]", "").replaceAll("^\\s+", "").replaceAll("\\s+$", "").replaceAll("\\s+", ".*");
          FileChooser.this.searchFiles(FileChooser.this.filePattern, s);
        }
      });
      return true;
    }
    if (id == R.id.u) {
      emuLib.showPathDialog(getString(R.string.o), new Handler() {
        public void handleMessage(Message msg) {
          // A blank entry, a missing path, a non-directory or any exception is dropped without a
          // message.
          String s = ((String)msg.obj).replaceAll("^\\s+", "").replaceAll("\\s+$", "");
          try {
            SAFFile f = s.isEmpty() ? null : factory.fileAt(s);
            if ((f != null) && (f.exists()) && (f.isDirectory()))
              FileChooser.this.browsePath(f.getPath());
          }
          catch (Exception localException) {
          }
        }
      });
      return true;
    }
    if (id == R.id.B) {
      emuLib.logEvent("Gallery");
      // The gallery gets the current folder as a file Uri. A picked file comes back through
      // REQ_GALLERY and is launched there.
      Intent viewIntent = new Intent().setAction("android.intent.action.VIEW").
      setData(factory.fileAt(currentPath).toFileUri()).
      setClassName(getPackageName(), "com.dalbenor.emulib.FileGallery");
      startActivityForResult(viewIntent, REQ_GALLERY);
      return true;
    }
    if (id == R.id.s1) {
      // Failure to start the WorldOfSpectrum activity is ignored, and the press still counts as
      // handled.
      try {
        Intent wosIntent = new Intent("android.intent.action.MAIN", null, this, WorldOfSpectrum.class);
        startActivity(wosIntent);
        emuLib.logEvent("WoS");
      } catch (Exception e) {
      }
      return true;
    }
    return false;
  }

  /**
   * A null list in the reply leaves the current rows and title as they are. Otherwise the results
   * replace the list, headed by the parent of currentPath.
   */
  private void searchFiles(String filePattern, String search) {
    factory.searchWithDialog(filePattern, search, new Handler() {
      public void handleMessage(Message msg) {
        List fList = (List)msg.obj;
        if (fList == null) return;
        FileChooser.this.setTitle("Search Results");
        FCFactory.FCItem parent = factory.parentItem(currentPath);
        if (parent != null) fList.add(0, parent);
        FileChooser.this.showList(fList);
      }
    });
  }

  /**
   * Copies the flags into check marks. The .nomedia item is checked when the folder has no
   * .nomedia file, or when there is no current folder.
   */
  private void updateMenuChecks(Menu menu)
  {
    menu.findItem(R.id.i0).setChecked(showRealNames);
    menu.findItem(R.id.M).setChecked(showBaFirst);
    menu.findItem(R.id.Z0).setChecked(sortByDate);
    menu.findItem(R.id.r1).setChecked(whiteUi);
    menu.findItem(R.id.j).setChecked(getBoxArt);
    menu.findItem(R.id.T).setChecked(gridMode);
    menu.findItem(R.id.h1).setChecked(tileMode);
    SAFFile f = null;
    if (currentPath != null) f = factory.fileAt(currentPath + "/.nomedia");
    menu.findItem(R.id.m0).setChecked((f == null) || (!f.exists()));
  }

  /**
   * A null list reuses the adapter's own rows, so a display mode can change without listing the
   * folder again. With no list and no adapter, nothing happens.
   */
  private void showList(List list) {
    if ((list == null) && (adapter != null)) list = adapter.getItems();
    if (list != null) {
      if (gridMode) {
        GridView grid = (GridView)rootLayout.findViewById(R.id.T);
        // Tile mode wins over white mode. Each call builds a new FCList, so the fast-scroll
        // sections are rebuilt as well.
        int gridId = tileMode ? R.layout.k : whiteUi ? R.layout.l : R.layout.j;
        grid.setAdapter(adapter = new FCList(this, gridId, list));
      } else {
        int listId = tileMode ? R.layout.g : whiteUi ? R.layout.h : R.layout.f;
        setListAdapter(adapter = new FCList(this, listId, list));
      }
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Mirror of fetchSaves for uploads. The three save files are taken from emuLib.getPreferredFile,
   * and the game itself is uploaded only when fileOk is set. The counter only advances and finally
   * closes the dialog, without any follow-up action.
   */
  private void sendSaves(final FCFactory.FCItem item, boolean fileOk) {
    int max = fileOk ? 4 : 3;
    if (dropBox == null || item.getPath() == null || item.isFolder())
      return;
    final ProgressDialog dialog = new ProgressDialog(this);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setTitle(getString(R.string.A));
    dialog.setMessage(getString(R.string.B).replaceAll("XXX", item.getName()));
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface d) {
        d.dismiss();
        dropBox.cancelAll();
      }
    });
    dialog.setProgress(0);
    dialog.setMax(max);
    dialog.show();
    String root = item.getPath().replaceFirst("\\.[^\\.]*$", "");
    final int count = max;
    Handler doneHandler = new Handler() {
      int counter = 0;

      public void handleMessage(Message msg) {
        this.counter += 1;
        if (this.counter < count) dialog.incrementProgressBy(1);
        else dialog.dismiss();
      }
    };
    dropBox.queueUploadFile(emuLib.getPreferredFile(root + ".sta"), false, doneHandler);
    dropBox.queueUploadFile(emuLib.getPreferredFile(root + ".sav"), false, doneHandler);
    dropBox.queueUploadFile(emuLib.getPreferredFile(item.getPath() + ".png"), false, doneHandler);
    if (fileOk) dropBox.queueUpload(item.getPath(), true, doneHandler); 
  }

  /**
   * Request code 0 is the emulator coming back. The literal codes further down belong to the
   * storage-permission and tree-picker flows.
   */
  protected void onActivityResult(int reqCode, int resCode, Intent returnedIntent) {
    SharedPreferences sharedPrefs = emuLib.getSharedPrefs();
    switch (reqCode) {
    case REQ_GALLERY:
      if ((resCode == RESULT_OK) && (returnedIntent != null)) {
    	// Only a selection that is a file gets launched. Folders picked in the gallery are
    	// ignored.
    	SAFFile selFile = factory.fileFromUri(returnedIntent.getData());
        if (selFile.isFile()) launchFile(selFile.getPath());
      }
      break;
    case REQ_PREFS:
      if (emuLib.isTelevision()) EMULib.setFullscreen(this, sharedPrefs.getBoolean("AddOverscan", false));
      if (whiteUi != sharedPrefs.getBoolean("WhiteUI", whiteUi))
        setWhiteUi(!whiteUi);
      setToolBarVisible(sharedPrefs.getBoolean("NeedToolBar", false));
      // The field and the button are updated together, so onStop saves the same value that is
      // shown.
      setFabVisible(showFab = sharedPrefs.getBoolean("ShowFAB", showFab));
      // A change in dot-file hiding changes which rows exist, so the folder is listed again.
      if (hideDotFiles != sharedPrefs.getBoolean("HideDotFiles", false)) {
        hideDotFiles = sharedPrefs.getBoolean("HideDotFiles", false);
        factory.setHideDotFiles(hideDotFiles);
        browsePathAt(currentPath, lastPosition);
      }
      break;
    case 107396847:
      // Once storage is granted, the external storage root opens and the method returns. Otherwise
      // a long toast explains that permission is missing.
      if (SAF.checkStorageGranted(this)) {
        browsePath(Environment.getExternalStorageDirectory().getAbsolutePath());
        return;
      } Toast.makeText(this, getString(R.string.k0).replace("XXX", emuLib.getAppLabel()), Toast.LENGTH_LONG).show();
      break;
    case 115850991:
      // factory.resultUri turns the picker reply into a tree Uri. Its string form is browsed like
      // any other path.
      Uri treeUri = factory.resultUri(reqCode, resCode, returnedIntent);
      if (treeUri != null) browsePath(treeUri.toString());
      break;
    case 0:
      emulatorRunning = false;
      emuStopTime = SystemClock.elapsedRealtime();
      emuLib.logEventWithValue("EmuStop", emuStopTime - emuStartTime);
      if (emuLib.isTelevision()) EMULib.setFullscreen(this, sharedPrefs.getBoolean("AddOverscan", false));
      if (whiteUi != sharedPrefs.getBoolean("WhiteUI", whiteUi))
        setWhiteUi(!whiteUi);
      setToolBarVisible(sharedPrefs.getBoolean("NeedToolBar", false));
      // With no adapter yet there are no rows, so the folder is listed. Otherwise the rows are
      // only redrawn so they pick up new saves or screenshots.
      if (adapter == null) browsePathAt(currentPath, lastPosition); else adapter.notifyDataSetChanged();
      // Saves go back to DropBox only for DropBox (cache) items. pendingItem is then cleared so a
      // later return can't upload them a second time.
      if (pendingItem != null) {
        if (pendingItem.isCache()) sendSaves(pendingItem, false);
        pendingItem = null;
      }
      if (marketCountdown <= 0) {
        emuLib.openStore(emuLib.getDeluxePackage(), getString(R.string.rateMessage).replace("XXX", emuLib.getAppLabel()));
        emuLib.logEvent("MarketEnforced");
        marketCountdown = 2;
      }
     }
   }

  /**
   * Re-attaches the same root layout after the configuration change and scrolls back to the first
   * row that was visible.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    int lastVis = getListView().getFirstVisiblePosition();
    super.onConfigurationChanged(newConfig);
    setContentView(rootLayout);
    setSelection(lastVis);
  }

  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    // FCList doesn't override ArrayAdapter.getItemId, which returns the position, so this id is
    // the row index.
    int pos = (int)((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).id;
    FCFactory.FCItem fcItem = adapter.getItem(pos);
    String path = fcItem.getPath();
    if (id == R.id.c1) {
      emuLib.logEvent("GameShare");
      // Folders and pathless rows are shared without a file, with only the screenshot.
      emuLib.shareWithScreenshot(null, null, (path == null) || (fcItem.isFolder()) ? null : path);
      return true;
    }
    if (id == R.id.E) {
      if (emuLib.isStandalone()) {
        emuLib.openStore(emuLib.getDeluxePackage(), getString(R.string.h0).replace("XXX", emuLib.getAppLabel()));
        emuLib.logEvent("DBoxBlock");
      } else {
        sendSaves(fcItem, true);
      }
      return true;
    }
    if (id == R.id.D) {
      if (emuLib.isStandalone()) {
        emuLib.openStore(emuLib.getDeluxePackage(), getString(R.string.h0).replace("XXX", emuLib.getAppLabel()));
        emuLib.logEvent("DBoxBlock");
      } else {
        fetchSaves(fcItem, false);
      }
      return true;
    }
    if (id == R.id.j) {
      fcItem.loadPreview(true, new Runnable() {
        public void run() {
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      });
      return true;
    }
    if (id == R.id.X0) {
      emuLib.createShortcut(factory.fileAt(path), fcItem.getIconRes());
      return true;
    }
    if (id == R.id.A0) {
      String name = fcItem.getFileInfo();
      String desc = fcItem.getInfo();
      emuLib.logItemEvent("BadFile", (name != null ? name : "???") + ": " + desc);
      Toast.makeText(this, getString(R.string.u0), Toast.LENGTH_LONG).show();
      return true;
    }
    if (id == R.id.K) {
      startActivityForResult(new Intent("android.intent.action.VIEW", factory.fileAt(path).getUri())
      .setClassName(getPackageName(), emuLib.getAppName() + ".PaletteEditor"), 3);
      return true;
    }
    if (id == R.id.C0) {
      if ((path != null) && (!fcItem.isFolder())) {
        // After the associated files are deleted, the row is rebuilt from the path so its icons
        // show what is left.
        factory.deleteAssociatedFiles(path, 131136);
        adapter.replaceItem(pos, factory.itemForPath(path));
      }
      return true;
    }
    // Asks before deleting, and does nothing for folders or rows without a path. A cancel only
    // closes the dialog.
    if (id == R.id.G) {
      if ((path == null) || (fcItem.isFolder())) return true;
      final SAFFile gameFile = factory.fileAt(path);
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(getString(R.string.D));
        dlgBuilder.setMessage(getString(R.string.E).replaceAll("XXX", gameFile.getName()));
        dlgBuilder.setNegativeButton(getString(R.string.n), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int whichButton) {
            d.dismiss();
          }
        });
        final String thePath = path;
        final int thePos = pos;
        // Rows change only when deleteAllAssociatedFiles returns more than zero: a missing game
        // file removes the row, otherwise the row is rebuilt. thePos is fixed when the dialog
        // opens; removeItem and replaceItem ignore positions out of range.
        dlgBuilder.setPositiveButton(getString(R.string.C), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int whichButton) {
            d.dismiss();
            if (factory.deleteAllAssociatedFiles(thePath) > 0) {
              if (!gameFile.exists()) {
                adapter.removeItem(thePos);
              } else {
                FCFactory.FCItem thisItem = factory.itemFor(gameFile);
                adapter.replaceItem(thePos, thisItem);
              }
            }
          }

        });
        Dialog dlg = dlgBuilder.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
      return true;
    }
    return false;
  }

  /**
   * Reads preferences and manifest metadata first, checks the build, then may launch a VIEW file
   * straight away. It then builds the views and finally opens a folder, either directly or after
   * the changelog or about dialog.
   */
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Stays cancelled unless a PICK selection sets RESULT_OK in launchFile.
    setResult(RESULT_CANCELED);
    emuStopTime = createTime = SystemClock.elapsedRealtime();
    PackageManager pm = getPackageManager();
    Intent intent = getIntent();
    emuLib = new EMULib(this);
    factory = new FCFactory(this);
    noFileOk = false;
    hasWorldOfSpectrum = false;
    hasCovers = false;
    // The toolbar needs a touchscreen and no skip request, and later also the "toolBar" metadata
    // flag.
    boolean useToolBar = !EMULib.skipToolBar() && pm.hasSystemFeature("android.hardware.touchscreen");
    gameController = Controller.getInstance(this);
    controllerActive = false;
    chartboostEnabled = false;
    dropBox = emuLib.isStandalone() ? null : new DropBox(this);
    // TV-style devices start in grid mode without the floating button. The saved preferences read
    // below override both defaults.
    gridMode = emuLib.isTelevision() || pm.hasSystemFeature("com.google.android.tv");
    showFab = !emuLib.isTelevision() && !pm.hasSystemFeature("com.google.android.tv");
    filePattern = ".*";
    emulatorRunning = false;
    pickMode = "android.intent.action.PICK".equals(intent.getAction());
    upgraded = false;
    Preferences.initDefaultPreferences(this);
    SharedPreferences sharedPrefs = emuLib.getSharedPrefs();
    showRealNames = sharedPrefs.getBoolean("ShowRealNames", true);
    showBaFirst = sharedPrefs.getBoolean("ShowBAFirst", false);
    showFab = sharedPrefs.getBoolean("ShowFAB", showFab);
    gridMode = sharedPrefs.getBoolean("Grid", gridMode);
    tileMode = sharedPrefs.getBoolean("Tiles", false);
    sortByDate = sharedPrefs.getBoolean("SortByDate", false);
    hideDotFiles = sharedPrefs.getBoolean("HideDotFiles", false);
    whiteUi = sharedPrefs.getBoolean("WhiteUI", true);
    getBoxArt = sharedPrefs.getBoolean("GetBoxArt", false);
    icadeEnabled = sharedPrefs.getBoolean("CfgICADE", false);
    wmoteEnabled = sharedPrefs.getBoolean("CfgWMOTE", false);
    factory.setUseTitles(showRealNames);
    factory.setSortByDate(sortByDate);
    factory.setHideDotFiles(hideDotFiles);
    if (emuLib.isTelevision()) EMULib.setFullscreen(this, sharedPrefs.getBoolean("AddOverscan", false));
    if (!EMULib.checkTelevisionMode(this)) getActionBar().setDisplayHomeAsUpEnabled(true);
    // If metadata is missing, the exception is swallowed and the fields not yet read keep their
    // defaults, such as filePattern ".*".
    try {
      ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
      pm.getPackageInfo(getPackageName(), 0);
      Bundle metaData = appInfo.metaData;
      noFileOk = metaData.getBoolean("noFileOK");
      useToolBar = metaData.getBoolean("toolBar") && useToolBar;
      hasWorldOfSpectrum = metaData.getBoolean("hasWoS");
      hasCovers = metaData.getBoolean("hasCovers");
      filePattern = metaData.getString("filePattern");
      if (filePattern == null) filePattern = ".*";
      appIcon = emuLib.getAppIcon();
      aboutTitle = metaData.getString("aboutTitle");
      if (aboutTitle == null) aboutTitle = emuLib.getAppLabel();
      aboutAuthor = metaData.getString("aboutAuthor");
      aboutText = metaData.getString("aboutText");
      chartboostEnabled = (metaData.getString("CBAppID") != null) && (metaData.getString("CBAppSign") != null);
    } catch (Exception e) {
    }
    // The saved "Path" wins over the external storage root, which is only its default.
    currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    runCount = sharedPrefs.getInt("RunCount", 0);
    currentPath = sharedPrefs.getString("Path", currentPath);
    lastPosition = sharedPrefs.getInt("LastPos", 0);
    lastTime = sharedPrefs.getLong("LastTime", System.currentTimeMillis());
    pendingItem = null;
    // Example: RunCount 6 in a standalone build gives 0, so the store prompt appears on the first
    // emulator return. RunCount 7 gives 2.
    marketCountdown = (emuLib.isStandalone() && (runCount != 0) && (runCount % 3 == 0)) ? 0 : 2;
    // Try the saved folder first, then external storage, then the default folder
    final Runnable openFolder = new Runnable() {
      public void run() {
        if (!browsePathAt(currentPath, lastPosition)
            && !browsePath(Environment.getExternalStorageDirectory().getAbsolutePath()))
          browsePath(emuLib.getAppDirectory());
      }
    };
    if (!pickMode) {
      emuLib.logEvent("AppStart");
      // On a first install the stored version is empty, so any real version name counts as an
      // upgrade. Without a version name, the old one is copied into emuLib.
      String oldVersion = sharedPrefs.getString("Version", "");
      if (emuLib.getAppVersionName() == null) emuLib.setVersionName(oldVersion);
      else if (!emuLib.getAppVersionName().equals(oldVersion)) {
        upgraded = true;
        emuLib.logItemEvent("Upgrade", oldVersion + "=>" + emuLib.getAppVersionName());
      }
      emuLib.onAppStart();
    }
    // Refuse to go on if the build checksum does not match
    if (emuLib.getDexCrc() != (getResources().getInteger(R.integer.a) & 0xffffffffL)) {
      finish();
      return;
    }
    // A VIEW intent for a folder only changes where browsing starts. A VIEW intent for a file
    // launches it and closes the chooser without building any views.
    if ("android.intent.action.VIEW".equals(intent.getAction()) && (intent.getData() != null)) {
      SAFFile viewFile = factory.fileFromUri(intent.getData());
      if (viewFile.isDirectory()) currentPath = viewFile.getPath();
      else if (viewFile.isFile()) {
        launchFile(viewFile.getPath());
        finish();
        return;
      }
    }
    setContentView(rootLayout = (LinearLayout)View.inflate(this, R.layout.e, null));
    GridView gridView = (GridView)rootLayout.findViewById(R.id.T);
    ListView listView = getListView();
    // The divider fades from fully transparent gray on the left to opaque gray on the right.
    int[] colors = { 8421504, -8355712 };
    listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
    listView.setDividerHeight(2);
    listView.setFastScrollEnabled(true);
    // Grid taps use the list's click path with a null ListView, so lastPosition is saved as 0 for
    // them.
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView parent, View view, int position, long id) {
        FileChooser.this.onListItemClick(null, view, position, id);
      }
    });
    registerForContextMenu(listView);
    registerForContextMenu(gridView);
    // Sets up the backgrounds, visibility and dividers for the loaded modes. No adapter exists
    // yet, so nothing is rebuilt here.
    setWhiteUi(whiteUi);
    setGridMode(gridMode);
    setTileMode(tileMode);
    bannerLayout = useToolBar ? emuLib.createLauncherView() : null;
    if (bannerLayout != null) ((LinearLayout)findViewById(R.id.i1)).addView(bannerLayout);
    setToolBarVisible(sharedPrefs.getBoolean("NeedToolBar", false));
    setFabVisible(showFab && !pickMode);
    if (gameController != null) {
      gameController.init();
      gameController.setListener(this, new Handler());
    }
    // After an upgrade the changelog opens the folder when it closes. If showChangelog returns
    // false, the folder opens at once.
    if (upgraded && !emuLib.showChangelog(openFolder)) openFolder.run();
    // The about text is shown only during the first two runs and never in PICK mode. The author
    // and text are joined by a blank line when both exist.
    if ((runCount < 2) && !pickMode && ((aboutAuthor != null) || (aboutText != null))) {
      String aboutMsg = (aboutAuthor == null ? "" : aboutAuthor)
          + ((aboutAuthor != null) && (aboutText != null) ? "\n\n" : "")
          + (aboutText != null ? aboutText : "");
      // After an upgrade the about dialog gets no callback, since showChangelog already opens the
      // folder.
      EMULib.showMessageWithAction(this, aboutTitle, aboutMsg, "Ok", !upgraded ? openFolder : null);
    } else if (!upgraded) {
      openFolder.run();
    }
    EMULib.requestAppPermissions(this, REQUEST_PERMISSION);
  }

  /**
   * Rows that are null, have no path, or are folders get no context menu.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    int pos = (int)((AdapterView.AdapterContextMenuInfo)menuInfo).id;
    FCFactory.FCItem fcItem = adapter.getItem(pos);
    if ((fcItem == null) || (fcItem.getPath() == null) || (fcItem.isFolder()))
      return;
    getMenuInflater().inflate(R.menu.d, menu);
    menu.setHeaderTitle(emuLib.getAppLabel());
    // The palette entry is hidden when the app package has no PaletteEditor class to load.
    try {
      Class.forName(emuLib.getAppName() + ".PaletteEditor");
    } catch (ClassNotFoundException e) {
      menu.findItem(R.id.K).setVisible(false);
    }
  }
  /**
   * Builds the action bar menu and hides the WorldOfSpectrum and gallery entries in PICK mode or
   * when unsupported. The toggle items are hidden here, after updateMenuChecks has set their
   * marks.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.e, menu);
    if ((!hasWorldOfSpectrum) || (pickMode)) menu.findItem(R.id.s1).setVisible(false);
    if ((!hasCovers) || (pickMode)) menu.findItem(R.id.B).setVisible(false);
    updateMenuChecks(menu);
    menu.findItem(R.id.i0).setVisible(false);
    menu.findItem(R.id.M).setVisible(false);
    menu.findItem(R.id.Z0).setVisible(false);
    menu.findItem(R.id.r1).setVisible(false);
    menu.findItem(R.id.j).setVisible(false);
    menu.findItem(R.id.T).setVisible(false);
    menu.findItem(R.id.h1).setVisible(false);
    menu.findItem(R.id.m0).setVisible(false);

    return true;
  }

  /**
   * Stops the controller, factory work and DropBox queue, and logs the time since onCreate unless
   * this was a PICK session.
   */
  protected void onDestroy() {
    if (gameController != null) gameController.exit();
    factory.pause();
    if (dropBox != null) dropBox.stop(); 
    if (!pickMode) emuLib.logEventWithValue("AppStop", SystemClock.elapsedRealtime() - createTime);
    super.onDestroy();
  }

  /**
   * With iCade on, letter keys become D-pad keys. A null result means the key is swallowed, and a
   * changed key is dispatched again in place of this one. The Wiimote mapping works the same way
   * for D-pad keys. The remaining switch turns gamepad buttons into Enter, Back, the menu, the
   * popup, the row's context menu, search and the gallery.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (icadeEnabled) {
      event = InputHandler.mapLetterKeyToDpad(event);
      if (event == null) return true;
      if (event.getKeyCode() == keyCode); else { dispatchKeyEvent(event); return true; }
    }
    if (wmoteEnabled) {
      event = InputHandler.mapDpadKeyToButton(event);
      if (event.getKeyCode() == keyCode); else {
        dispatchKeyEvent(event);
        return true;
      }
    }
    switch (keyCode) {
    case KeyEvent.KEYCODE_DPAD_CENTER:
    case KeyEvent.KEYCODE_BUTTON_A:
    case KeyEvent.KEYCODE_BUTTON_START:
      // Dispatching a new Enter with the same action lets the list views treat button A like a
      // normal confirm key. onKeyUp sends the matching release.
      dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
      return true;
    case KeyEvent.KEYCODE_DEL:
    case KeyEvent.KEYCODE_BUTTON_B:
    case KeyEvent.KEYCODE_ESCAPE:
    case KeyEvent.KEYCODE_FORWARD_DEL:
      dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK));
      return true; 
    case KeyEvent.KEYCODE_BUTTON_Y:
    case KeyEvent.KEYCODE_BUTTON_SELECT:
      openOptionsMenu();
      return true;
    case KeyEvent.KEYCODE_BUTTON_X:
      handleMenuAction(android.R.id.home, false);
      return true;
    case KeyEvent.KEYCODE_BUTTON_R1:
      // R1 opens the context menu of the row that is selected in whichever view is visible. With
      // no selection, it does nothing.
      View selItem = null;
      View selView  = null;
      if (gridMode) selItem = rootLayout.findViewById(R.id.T);
      else selItem = getListView();
      if (selItem != null) selView = ((AbsListView)selItem).getSelectedView();
      if (selView != null) selView.showContextMenu();
      return true;
    case KeyEvent.KEYCODE_SEARCH:
      handleMenuAction(R.id.M0, false);
      return true;
    case KeyEvent.KEYCODE_BUTTON_L1:
      if (hasCovers) handleMenuAction(R.id.B, false);
      return true; }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Controller key events are turned into platform KeyEvents and dispatched, so they go through
   * the onKeyDown and onKeyUp mappings.
   */
  public void onKeyEvent(com.bda.controller.KeyEvent event) {
    dispatchKeyEvent(new KeyEvent(event.getAction(), event.getKeyCode()));
  }

  /**
   * Only the confirm and back keys are mapped on release, so their synthetic Enter or Back gets a
   * matching up event. The other buttons act only on key down.
   */
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (icadeEnabled) {
      event = InputHandler.mapLetterKeyToDpad(event);
      if (event == null) return true;
      if (event.getKeyCode() == keyCode); else { dispatchKeyEvent(event); return true; }
    }
    if (wmoteEnabled) {
      event = InputHandler.mapDpadKeyToButton(event);
      if (event.getKeyCode() == keyCode); else {
        dispatchKeyEvent(event);
        return true;
      }
    }
    switch (keyCode) {
    case KeyEvent.KEYCODE_DPAD_CENTER:
    case KeyEvent.KEYCODE_BUTTON_A:
    case KeyEvent.KEYCODE_BUTTON_START:
      dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
      return true;
    case KeyEvent.KEYCODE_DEL:
    case KeyEvent.KEYCODE_BUTTON_B:
    case KeyEvent.KEYCODE_ESCAPE:
    case KeyEvent.KEYCODE_FORWARD_DEL:
      dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK));
      return true; }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * A row without a name is ignored. Folders cancel pending factory work before browsing, DropBox
   * items are downloaded and then launched, and the rest launch directly. For both launch paths,
   * the first visible row is kept so that returning restores the scroll.
   */
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    super.onListItemClick(l, v, position, id);
    FCFactory.FCItem fcItem = adapter.getItem(position);
    if (fcItem.getName() == null) return;

    if (fcItem.isFolder()) {
      factory.cancelAll();
      browseItem(fcItem);
    }
    else if (fcItem.isCache()) {
      lastPosition = (l != null ? l.getFirstVisiblePosition() : 0);
      fetchSaves(fcItem, true);
    } else {
      lastPosition = (l != null ? l.getFirstVisiblePosition() : 0);
      prepareItem(fcItem);
    }
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    // Checkable items are flipped first, so handleMenuAction receives the new state.
    if (item.isCheckable()) item.setChecked(!item.isChecked());
    return handleMenuAction(item.getItemId(), item.isChecked());
  }

  protected void onPause()
  {
    if (gameController != null) gameController.onPause();
    super.onPause();
  }

  /**
   * Only the first denied permission is logged and shown as a toast. When everything is granted,
   * nothing happens.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == REQUEST_PERMISSION) {
      for (int i = 0; i < grantResults.length; i++) {
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
          Log.i("emulib", "onRequestPermissionResult: " + permissions[i] + " => " + grantResults[i]);
          Toast.makeText(this, getString(R.string.k0).replace("XXX", emuLib.getAppLabel()), Toast.LENGTH_LONG).show();
          return;
        }
      }

    }
  }

  protected void onResume()
  {
    super.onResume();
    if (gameController != null) gameController.onResume();
    if (dropBox != null) dropBox.onResume();
  }

  /**
   * controllerActive becomes true on the first connection and stays true in this code. From then
   * on, each connect or disconnect shows a toast.
   */
  public void onStateEvent(StateEvent event) {
    if (event.getState() == StateEvent.STATE_CONNECTION) {
      if (event.getAction() == StateEvent.ACTION_CONNECTED) controllerActive = true;
      if (controllerActive) Toast.makeText(this, getString(event.getAction() == StateEvent.ACTION_CONNECTED ? R.string.controllerOn : R.string.controllerOff), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Writes the current browsing state and counters. "LastTime" becomes the present moment, which
   * the next session passes to bindView.
   */
  protected void onStop() {
    SharedPreferences.Editor prefsEdit = emuLib.getSharedPrefs().edit();

    prefsEdit.putString("Version", emuLib.getAppVersionName());
    prefsEdit.putString("Path", currentPath);
    prefsEdit.putBoolean("ShowRealNames", showRealNames);
    prefsEdit.putBoolean("ShowBAFirst", showBaFirst);
    prefsEdit.putBoolean("SortByDate", sortByDate);
    prefsEdit.putBoolean("ShowFAB", showFab);
    prefsEdit.putBoolean("WhiteUI", whiteUi);
    prefsEdit.putBoolean("Tiles", tileMode);
    prefsEdit.putBoolean("GetBoxArt", getBoxArt);
    prefsEdit.putBoolean("Grid", gridMode);
    prefsEdit.putLong("LastTime", System.currentTimeMillis());
    prefsEdit.putInt("LastPos", lastPosition);
    prefsEdit.putInt("RunCount", runCount);
    prefsEdit.commit();

    super.onStop();
  }

  public void onMotionEvent(MotionEvent arg0)
  {
  }

  /**
   * Adapter for both the list and the grid, and the section index for fast scrolling. The same
   * items list is passed to ArrayAdapter, so removeItem and replaceItem change the adapter's data
   * as well.
   */
  public class FCList extends ArrayAdapter<FCFactory.FCItem> implements SectionIndexer {
    private Context context;
    private int layoutId;
    private List items;
    private HashMap sectionPositions;
    private String[] sectionNames;

    public FCList(Context context, int layoutId, List items) {
      super(context, layoutId, items);
      this.context = context;
      this.layoutId = layoutId;
      this.items = items;
      this.sectionPositions = new HashMap();
      // Records the first row of each section and orders the section names by that row. Example:
      // sections A, A, B, A give {A:0, B:2} and names [A, B].
      int i = 0;
      for (FCFactory.FCItem item : (List<FCFactory.FCItem>)items) {
        String section = item.getSection();
        if (!sectionPositions.containsKey(section)) sectionPositions.put(section, Integer.valueOf(i));
        i++;
      }
      sectionNames = ((String[])sectionPositions.keySet().toArray(new String[0]));
      Arrays.sort(sectionNames, new Comparator() {
        public int comparePositions(String first, String second) {
          int pos1 = ((Integer)sectionPositions.get(first)).intValue();
          int pos2 = ((Integer)sectionPositions.get(second)).intValue();
          return pos1 < pos2 ? -1 : pos1 > pos2 ? 1 : 0;
        }

        public int compare(Object o1, Object o2) {
          return comparePositions((String)o1, (String)o2);
        }
      });
    }

    public FCFactory.FCItem getItem(int position) {
      return (FCFactory.FCItem)items.get(position);
    }

    public List getItems() {
      return items;
    }

    /**
     * Positions out of range are refused with false and leave the rows unchanged.
     */
    public boolean removeItem(int pos) {
      if ((pos < 0) || (pos >= items.size()))
        return false;
      items.remove(pos);
      notifyDataSetChanged();
      return true;
    }

    public boolean replaceItem(int pos, FCFactory.FCItem newItem) {
      if ((pos < 0) || (pos >= items.size()))
        return false;
      items.set(pos, newItem);
      notifyDataSetChanged();
      return true;
    }

    /**
     * Clamps the section index to the known range. With 3 sections, -1 maps to 0 and 10 maps to 2.
     */
    public int getPositionForSection(int section)
    {
      int i = 0;
      if (section < 0) i = 0; else { i = section >= sectionNames.length ? sectionNames.length - 1 : section; }
      Integer loc = (Integer)sectionPositions.get(sectionNames[i]);
      return loc != null ? loc.intValue() : 0;
    }

    /**
     * Clamps the position to the item range and returns the index of that row's section. A section
     * missing from the names gives -1 from indexOf, which -(loc+1) turns into 0.
     */
    public int getSectionForPosition(int position) {
      int i = 0;
      if (position < 0) i = 0; else { i = position >= items.size() ? items.size() - 1 : position; }
      int loc = Arrays.asList(sectionNames).indexOf(((FCFactory.FCItem)items.get(i)).getSection());
      if (loc < 0) loc = -(loc + 1);
      return loc >= 0 ? loc >= sectionNames.length ? sectionNames.length - 1 : loc : 0;
    }

    public Object[] getSections() {
      return sectionNames;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      FCFactory.FCItem fcItem = (FCFactory.FCItem)items.get(position);
      View listItem = convertView;
      // A recycled view is reused unless it is the banner view, which is never filled in as a row.
      if ((listItem == null) || (listItem == bannerLayout)) listItem = LayoutInflater.from(context).inflate(layoutId, null);
      // In plain list mode, odd rows (1, 3, 5 …) get a translucent dark tint. Tiles and grids stay
      // unshaded.
      listItem.setBackgroundColor(!tileMode & !gridMode & (position & 0x1) != 0 ? 1073741824 : 0);
      if (fcItem == null) return listItem;
      View v = fcItem.bindView(listItem, lastTime, gridMode, tileMode, showBaFirst);
      // When box art is on, each bind asks for a preview, and its callback redraws the whole list
      // once the image arrives.
      if (getBoxArt)
      {
        fcItem.loadPreview(false, new Runnable() {
          public void run() {
            if (adapter != null) adapter.notifyDataSetChanged(); } } );
      }

      return v;
    }
  }
}
