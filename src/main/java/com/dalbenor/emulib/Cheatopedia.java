package com.dalbenor.emulib;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A ListActivity to browse cheat sets and pick the cheats to be saved for
 * the current file.
 *
 * Cheat sets start at a resource named ROOT.chts, found either in the assets
 * or in the cheats folder located by CheatHelper.
 *
 * The file to be cheated is passed as the data of a VIEW intent. Selected
 * cheats are saved next to it, with the extension replaced by the one
 * returned from getCheatExtension(). The activity result is RESULT_OK if the
 * cheats have been saved and RESULT_CANCELED otherwise.
 *
 * Call Cheatopedia.HasCheatAssets() to determine whether any cheats are
 * available.
 */
public class Cheatopedia extends ListActivity {

    /** Sort cheats alphabetically? */
    private boolean sortCheats;
    /** White UI instead of teal UI? */
    private boolean whiteUi;
    /** Path to file being cheated. */
    private String filePath;
    /** Save file for output. */
    private String saveFile;
    /** File ID for current file. */
    private String fileId;

    // Path to the cheats folder.
    private String baseDir;
    /** EMULib instance for our little helping hand. */
    private EMULib emuLib;
    /** Mapping between cheat ID and cheat objects. */
    private HashMap cheatIndex;
    /** Current group stack. */
    private ArrayList groupStack;
    /** File that is currently being displayed. */
    private String currentFile;
    /** Adapter for current screen. */
    private CheatAdapter adapter;

    /** Section pattern for cheat files. */
    private static final Pattern SECTION_PATTERN = Pattern.compile("^\\s*\\[(.*)\\]\\s*$", Pattern.CASE_INSENSITIVE);
    /** Assignment pattern for cheat files. */
    private static final Pattern ASSIGNMENT_PATTERN = Pattern.compile("^\\s*([A-Z]+)\\s*=\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE);
    /** Key/value pattern for code line splitting. */
    private static final Pattern KEY_VALUE_PATTERN = Pattern.compile("^\\s*(.*?)\\s*:\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE);

    /** Check whether the app has any cheats available. */
    public static boolean HasCheatAssets(Context context)
    {
        return hasCheatsAt(context, null);
    }


    /** Check whether a ROOT.chts file exists at the given asset path or in the cheats folder. */
    public static boolean hasCheatsAt(Context context, String assetPath) {
        // For assetPath "games" this checks "games/ROOT.chts"; a null path checks the top-level
        // "ROOT.chts".
        String rootFile = (assetPath == null ? "" : assetPath + "/") + "ROOT.chts";

        // Check for any assets
        try {
            context.getAssets().open(rootFile).close();
        } catch (Exception e) {
            // Any failure to open the asset falls through to the cheats folder lookup.
            return CheatHelper.findCheatsRoot(context, assetPath) != null;
        }

        return true;
    }

    /** Restore the path information from the last invocation. */
    private void restorePathState()
    {
        SharedPreferences prefs = emuLib.getSharedPrefs();
        int groups = prefs.getInt("CheatPathLength", 0);
        groupStack.clear();

        // If we changed the file ID since we've been last here, don't process the
        // stored group list but instead start at the root of the cheats for this
        // new file.
        String lastId = prefs.getString("CheatLastID", null);
        // A null fileId never forces a restart, so unidentified files always reuse the stored
        // path. Otherwise the placeholder ROOT entry sits under the file's own group, so Back from
        // that group shows the ROOT list. If ROOT.chts has no group named or identified by the ID,
        // loading falls back to ROOT.
        if (fileId != null && (lastId == null || !lastId.equals(fileId))) {
            CheatGroup rootGroup = new CheatGroup("ROOT", "ROOT.chts");
            groupStack.add(rootGroup);
            loadCheatSet(fileId, "ROOT.chts");
            return;
        }

        // Go through our chosen path
        String lastFile = "ROOT.chts";
        for (int i = 0 ; i < groups ; i++) {
            String menuName = prefs.getString("CheatSet" + i, null);
            // A level stored without an origin inherits the file of the level before it, starting
            // from ROOT.chts. Missing names are skipped, so the stack can end up shorter than
            // CheatPathLength.
            String menuFile = prefs.getString("CheatOrigin" + i, lastFile);
            if (menuName != null) {
                CheatGroup group = new CheatGroup(menuName, menuFile);
                groupStack.add(group);
                lastFile = menuFile;
            }
        }

        // We have our new path; now if the group stack is empty, load the root
        // set of cheats. Else, start within the sub-menu represented be the last
        // group on the stack.
        if (groupStack.size() == 0) {
            loadCheatSet("ROOT", "ROOT.chts");
        } else {
            CheatGroup lastGroup = (CheatGroup) groupStack.get(groupStack.size() - 1);
            // The last level is popped because showCheatSet pushes the group it displays, so
            // keeping it here would put it on the stack twice.
            groupStack.remove(groupStack.size() - 1);
            loadCheatSet(lastGroup.name, lastGroup.file);
        }
    }


    /** Store the path information for our next invocation. */
    private void savePathState()
    {
        SharedPreferences.Editor prefEdit = emuLib.getSharedPrefs().edit();
        // Deeper entries from an earlier path stay stored but are never read, because restore
        // stops at CheatPathLength.
        prefEdit.putInt("CheatPathLength", groupStack.size());

        // On restoring, the fileId is compared to "CheatLastID" to determine
        // whether we need to restart at the ROOT cheat set
        if (fileId != null)
            prefEdit.putString("CheatLastID", fileId);
        else
            prefEdit.remove("CheatLastID");

        // Write out each group that is on the stack
        for (int i = 0 ; i < groupStack.size() ; i++) {
            CheatGroup group = (CheatGroup) groupStack.get(i);
            prefEdit.putString("CheatSet" + i, group.name);
            // Without a stored origin, restore reuses the previous level's file for this level.
            if (group.file != null)
                prefEdit.putString("CheatOrigin" + i, group.file);
            else
                prefEdit.remove("CheatOrigin" + i);
        }

        // commit() writes synchronously, so the path is stored before the callers finish the
        // activity.
        prefEdit.commit();
    }


    /** Save all active cheats to the designated output file. */
    void saveCheats()
    {
        // Save the current path to have it restored on the next invocation
        savePathState();

        // Collect the active cheats from the first group on the stack that has any
        ArrayList cheats = null;
        // Levels are tried from the bottom of the stack, stopping at the first one that yields any
        // checked cheat. Only groups in the currently loaded cheatIndex are reachable, since
        // collectCheats recurses through findCheat.
        for (int i = 0 ; i < groupStack.size() && (cheats == null || cheats.size() == 0) ; i++) {
            CheatGroup group = (CheatGroup) groupStack.get(i);
            cheats = group.collectCheats(null);
        }

        // Write the collected cheats
        if (saveFile != null && cheats != null && cheats.size() > 0) {
            Toast.makeText(this, "Saving cheats...", Toast.LENGTH_SHORT).show();
            // Tell the calling activity that the cheats have been changed, once they are written
            if (writeCheats(saveFile, cheats))
                setResult(RESULT_OK);
        }

        finish();
    }


    /** Exit the cheats dialog without saving. */
    void exitCheats()
    {
        // Even when exiting without saving, we want to remember the current path.
        savePathState();
        finish();
    }


    /** Find the group of cheats with a given name */
    CheatGroup findCheat(String name, String parent)
    {
        CheatGroup item = null;

        // If the parent is non-null, check whether this item should be local
        // to that parent
        if (parent != null)
            item = (CheatGroup) cheatIndex.get(name + " / " + parent);

        // If we didn't find a cheat with that local name, find any cheat with
        // that name
        if (item == null)
            item = (CheatGroup) cheatIndex.get(name);

        return item;
    }


    /** Find cheats by ID. */
    CheatGroup findCheatById(String id)
    {
        CheatGroup group = findCheat(id, null);
        // The fallback scans the ID field, so a group can be reached by section name or by its ID
        // value. With several matching IDs, the first in HashMap iteration order is taken, which
        // is unspecified.
        if (group == null) {
            // Find a matching ID for any entry
            for (Iterator i = cheatIndex.values().iterator() ; i.hasNext() ;) {
                CheatGroup c = (CheatGroup) i.next();
                if (c.id != null && c.id.equals(id)) {
                    group = c;
                    break;
                }
            }
        }

        return group;
    }


    /** Open a stream to the cheat file for a given cheatset id. */
    public InputStream openCheatStream(String id)
    {
        // If we have a default directory, prepend it to relative cheat IDs.
        if (!id.startsWith("/") && getDefaultDir() != null)
            id = getDefaultDir() + "/" + id;
        Log.i("emulib", "Getting cheats from '" + id + "'...");
        try {
            // Lookup order is assets, then an absolute file path, then a path relative to the
            // cheats folder. The result is null if all of them fail.
            return getAssets().open(id, AssetManager.ACCESS_BUFFER);
        } catch (Exception e) {
            // Try to access the asset as a file - use the ID as a file path
            if (id.startsWith("/")) {
                try {
                    return new BufferedInputStream(new FileInputStream(id));
                } catch (Exception fe) {
                    Log.e("emulib", "Failed opening file '" + id + "': " + fe.toString());
                }
            }
            // Otherwise, open the file relative to the cheats folder
            else if (baseDir != null) {
                try {
                    return new BufferedInputStream(new FileInputStream(baseDir + "/" + id));
                } catch (Exception fe) {
                    Log.e("emulib", "Failed opening file '" + id + "': " + fe.toString());
                }
            }
            Log.e("emulib", "Failed getting cheats from '" + id + "'.");
            return null;
        }
    }

    /**
     * Get default directory for cheats. Subclasses can override this to define
     * default directory, relative to the assets folder, in which the cheats
     * are located.
     */
    protected String getDefaultDir()
    {
        return null;
    }

    /** Extension of the file the selected cheats are saved to. */
    protected String getCheatExtension()
    {
        return ".cht";
    }


    /** Subclasses override this to determine whether a cheat line is valid. */
    protected boolean isCheatLine(String line)
    {
        // With this base version no line counts as a cheat, so only sections, menus and notes are
        // parsed.
        return false;
    }


    /**
     * Parse cheats from a data stream. Returns a HashMap that maps the names
     * of cheat groups found in the stream to CheatGroup objects.
     */
    public HashMap parseCheats(InputStream stream, String file, String origin)
    {
        BufferedReader data = new BufferedReader(new InputStreamReader(stream));
        HashMap cheats = new HashMap();

        try {
            CheatGroup current = null;
            Matcher sectionMatcher, assignmentMatcher;
            String line;

            while ((line = data.readLine()) != null) {
                // Section name?
                if ((sectionMatcher = SECTION_PATTERN.matcher(line)).matches()) {
                    // A repeated section name replaces the earlier group in the map.
                    current = new CheatGroup(sectionMatcher.group(1), origin);
                    cheats.put(sectionMatcher.group(1), current);
                }

                // Assignment to the current section?
                else if ((assignmentMatcher = ASSIGNMENT_PATTERN.matcher(line)).matches()) {
                    // Assignments before the first section have no group and are dropped.
                    if (current == null)
                        continue;
                    // Keys are compared case-sensitively, so spellings other than these fall
                    // through all branches. Note replaces every "/sdcard/" with the app directory,
                    // while File replaces only a leading one. Include merges another file's
                    // groups, replacing same-named ones, and tags them with this file's origin.
                    if (assignmentMatcher.group(1).equals("Menu"))
                        current.menuItems.add(assignmentMatcher.group(2));
                    else if (assignmentMatcher.group(1).equals("Note"))
                        current.note = assignmentMatcher.group(2).replaceAll("/sdcard/", emuLib.getAppDirectory() + "/");
                    else if (assignmentMatcher.group(1).equals("File"))
                        current.file = assignmentMatcher.group(2).replaceAll("^/sdcard/", emuLib.getAppDirectory() + "/");
                    else if (assignmentMatcher.group(1).equals("ID"))
                        current.id = assignmentMatcher.group(2);
                    else if (assignmentMatcher.group(1).equals("Include")) {
                        // An include that cannot be opened adds nothing.
                        HashMap included = loadCheatsFrom(assignmentMatcher.group(2), origin);
                        if (included != null)
                            cheats.putAll(included);
                    }
                    else if (assignmentMatcher.group(1).equals("Code")) {
                        // A line "Code = <line> : <name>" makes a one-cheat group named after the
                        // text after the first colon. It is keyed "<name> / <section>" and listed
                        // as a menu item of the current section. For example, "Code = X : Lives"
                        // in [Game] gives the key "Lives / Game".
                        Matcher codeMatcher = KEY_VALUE_PATTERN.matcher(assignmentMatcher.group(2));
                        if (codeMatcher.matches() && isCheatLine(codeMatcher.group(1))) {
                            CheatGroup group = new CheatGroup(codeMatcher.group(2), origin);
                            group.add(parseCheat(codeMatcher.group(1)));
                            cheats.put(codeMatcher.group(2) + " / " + current.name, group);
                            current.menuItems.add(codeMatcher.group(2));
                        }
                    }
                } else if (current != null) {
                    // Any other line inside a section is a cheat of that section if the subclass
                    // accepts it.
                    if (isCheatLine(line))
                        current.add(parseCheat(line));
                }
            }
        } catch (Exception e) {
            // On an exception, the groups collected so far are returned rather than null.
            return cheats;
        } finally {
            try { data.close(); } catch (Exception e) {}
        }

        return cheats;
    }


    /** Parse a single cheat line; subclasses override this. */
    protected Cheat parseCheat(String line)
    {
        return null;
    }


    /** Load cheats from a given source. */
    public HashMap loadCheats(String id)
    {
        // The source doubles as origin, so every group parsed here gets file equal to id.
        // currentFile is compared against that value to tell loaded groups from foreign ones.
        return loadCheatsFrom(id, id);
    }


    /** Load cheats from a given source and mark them as coming from another file. */
    public HashMap loadCheatsFrom(String id, String origin)
    {
        HashMap cheats = null;

        // Get a stream to the cheat file
        InputStream stream = openCheatStream(id);
        // cheats stays null only when the stream cannot be opened; parseCheats itself never
        // returns null.
        if (stream != null)
            cheats = parseCheats(stream, id, origin);

        return cheats;
    }


    /** Load the given cheat set in the background. */
    public void loadCheatSet(final String name, final String file)
    {
        // Create a progress dialog
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage("Loading " + name + " cheats...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();

        // Create a handler
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                // A result arriving after the activity started finishing is dropped.
                if (isFinishing())
                    return;
                switch (msg.what) {
                    case 1:
                        dialog.dismiss();
                        // A null result leaves the current index, list and stack untouched.
                        if (msg.obj != null) {
                            HashMap old = cheatIndex;
                            cheatIndex = (HashMap) msg.obj;
                            // Find the cheat group referenced
                            CheatGroup group = findCheatById(name);
                            // If the loaded file lacks the requested group, the path is reset and
                            // ROOT.chts is loaded instead.
                            if (group == null) {
                                groupStack.clear();
                                loadCheatSet("ROOT", "ROOT.chts");
                            } else {
                                // currentFile must be set before showCheatSet, or the group would
                                // look foreign and be loaded again.
                                currentFile = file;
                                showCheatSet(group.name);
                            }
                        }
                        break;
                    case 2:
                        dialog.dismiss();
                        break;
                }
            }
        };

        // Launch a background process to read the file and cause it to send a
        // resulting Message to this handler
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Parsing runs off the UI thread; cheatIndex is only replaced inside the handler.
                handler.sendMessage(handler.obtainMessage(1, loadCheats(file)));
            }
        }).start();
    }


    /** Re-attach the list view on configuration changes. */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setContentView(getListView());
    }


    /** Handle choices from the context menu. */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Retrieve the cheat item's ID
        int itemId = item.getItemId();
        // For an ArrayAdapter the item ID equals its position, so it serves as the row index.
        int row = (int) ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
        String name = adapter.getItem(row);
        // The top of the stack is the group on screen, and the parent for section-local lookups.
        String parentName = (groupStack.size() > 0 ? ((CheatGroup) groupStack.get(groupStack.size() - 1)).name : null);
        CheatGroup group = findCheat(name, parentName);
        if (group == null)
            return false;

        // Handle the selection
        if (itemId == R.id.A0) {
            emuLib.logItemEvent("BadCheat", (fileId == null ? "???" : fileId) + ":" + (group.file == null ? "???" : group.file) + ": " + (group.name == null ? "???" : group.name));
            Toast.makeText(this, getString(R.string.u0), Toast.LENGTH_LONG).show();
            return true;
        }

        return false;
    }


    /** Construct the view. */
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Set up application instances
        emuLib = new EMULib(this);
        groupStack = new ArrayList();
        currentFile = "";
        filePath = null;
        saveFile = null;
        fileId = null;
        baseDir = CheatHelper.findCheatsRoot(this, getDefaultDir());
        // This is the default result. Only saveCheats changes it, after writing a file.
        setResult(RESULT_CANCELED);

        if (!EMULib.checkTelevisionMode(this))
            getActionBar().setDisplayHomeAsUpEnabled(true);

        // Load the sorting preference
        SharedPreferences prefs = emuLib.getSharedPrefs();
        sortCheats = prefs.getBoolean("SortCheats", false);

        // Choose the white or teal UI
        whiteUi = prefs.getBoolean("WhiteUI", true);

        // Adopt for overscan
        if (emuLib.isTelevision())
            EMULib.setFullscreen(this, prefs.getBoolean("AddOverscan", false));

        // For the first four runs, display a disclaimer
        int runs = prefs.getInt("CheatsRunCount", 0);
        // The counter stops growing at 4, so the disclaimer shows on the first four runs only.
        if (runs < 4) {
            EMULib.showMessage(this, "Disclaimer", getString(R.string.s).replace("XXX", "http://emulator-site.example/android"), getString(R.string.F0));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("CheatsRunCount", runs + 1);
            editor.commit();
        }

        // Query the passed file URI
        Intent intent = getIntent();
        if (intent.getAction().equals("android.intent.action.VIEW") && intent.getData() != null) {
            // Access the file path and compute derived settings.
            filePath = intent.getData().getPath();
            // A URI without a path gives an empty path and a save file of just the extension. For
            // example, "/roms/game.bin" becomes "/roms/game.cht", and "/a.b/game" becomes
            // "/a.b/game.cht", because the matched extension cannot contain a slash.
            if (filePath == null)
                filePath = "";
            // The save file name has the extension replaced by the cheat extension.
            if (filePath.matches("^.*\\.[^/\\.]*$"))
                saveFile = filePath.replaceAll("\\.[^/\\.]*$", getCheatExtension());
            else
                saveFile = filePath + getCheatExtension();
            // Identify the file ID from the file
            fileId = FileInfo.getFileId(filePath);
        }
        Log.i("emulib", "File '" + filePath + "' identified as '" + (fileId == null ? "<NULL>" : fileId) + "'");

        // Register the context menu with the list.
        View listView = getListView();
        listView.setBackgroundResource(whiteUi ? R.drawable.u : R.drawable.a);
        // fileId is set above, before restorePathState reads it below.
        registerForContextMenu(listView);

        // Recreate the path
        restorePathState();

        // If the device does not have a touch screen, show a hint toast.
        if (!getPackageManager().hasSystemFeature("android.hardware.touchscreen"))
            Toast.makeText(this, getString(R.string.h), Toast.LENGTH_SHORT).show();
    }


    /** Create the context menu for cheats. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Retrieve the menu item selected by the user
        int row = (int) ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
        String name = adapter.getItem(row);
        String parentName = (groupStack.size() > 0 ? ((CheatGroup) groupStack.get(groupStack.size() - 1)).name : null);
        CheatGroup group = findCheat(name, parentName);
        if (group == null)
            return;

        // Select the desired action based on the type of cheat item tapped:
        // This is a real cheat only when the cheat file refers to the one we are
        // working on and there are no sub-entries.
        if (group.file.equals(currentFile) && group.menuItems.isEmpty()) {
            // Only leaf cheats of the loaded file get menu items; other entries get none.
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.a, menu);
            menu.setHeaderTitle(emuLib.getAppLabel());
        }
    }


    /** Create an options menu for the application. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Creating the option menu from XML resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.b, menu);
        menu.findItem(R.id.Y0).setChecked(sortCheats);
        return true;
    }


    /** Use the back key to display the parent group, if any. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Locate the parent selection list and display it, or exit the cheats.
                if (groupStack.size() <= 1) {
                    // At one level or none, Back leaves without saving cheats but keeps the path.
                    savePathState();
                    finish();
                } else {
                    CheatGroup oldGroup = (CheatGroup) groupStack.get(groupStack.size() - 1);
                    CheatGroup newGroup = (CheatGroup) groupStack.get(groupStack.size() - 2);
                    // Both the current and the parent level are popped, because showCheatSet or
                    // loadCheatSet pushes the parent again when it is displayed.
                    groupStack.remove(groupStack.size() - 1);
                    groupStack.remove(groupStack.size() - 1);
                    // A parent from another file is reloaded, since cheatIndex holds only the
                    // groups of the file loaded last.
                    if (!newGroup.file.equals(currentFile))
                        loadCheatSet(newGroup.name, newGroup.file);
                    else
                        showCheatSet(newGroup.name);
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_X:
                saveCheats();
                return true;
            case KeyEvent.KEYCODE_BUTTON_Y:
                exitCheats();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /** React to user clicks on the list display. */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // Retrieve the cheat associated with the item
        String name = adapter.getItem(position);
        String parentName = (groupStack.size() > 0 ? ((CheatGroup) groupStack.get(groupStack.size() - 1)).name : null);
        CheatGroup group = findCheat(name, parentName);
        // An unknown name does nothing. Otherwise the file test comes first, so a group pointing
        // to another file is loaded even if it has menu items. Only leaves of the loaded file are
        // toggled.
        if (group == null)
            return;

        // Select the desired action based on the type of cheat item tapped:
        // Items belonging to a different file require loading of the cheats and
        // identifying the proper item in there.
        if (!group.file.equals(currentFile))
            loadCheatSet(group.name, group.file);
        // If the cheat has menu entries, show them.
        else if (!group.menuItems.isEmpty())
            showCheatSet(group.name);
            // Otherwise, we toggle the cheat.
        else {
            // The checkbox listener set in getView writes the same value back into group.checked.
            group.checked = !group.checked;
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.A);
            checkBox.setChecked(group.checked);
        }
    }


    /** Handle selections from the options menu. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Home goes through onKeyDown so that it behaves exactly like Back.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            return true;
        }
        if (itemId == R.id.c) {
            saveCheats();
            return true;
        }
        if (itemId == R.id.s) {
            exitCheats();
            return true;
        }
        if (itemId == R.id.Y0) {
            // Sorting reorders group.menuItems in place, so switching it off leaves the shown list
            // sorted until the set is loaded again.
            item.setChecked(sortCheats = !item.isChecked());
            // When switching alphabetical sorting on/off, force a redraw
            if (groupStack.size() > 0) {
                CheatGroup oldGroup = (CheatGroup) groupStack.get(groupStack.size() - 1);
                // The group is popped first because showCheatSet pushes it again.
                groupStack.remove(groupStack.size() - 1);
                showCheatSet(oldGroup.name);
            }
            // Also store the new setting
            SharedPreferences prefs = emuLib.getSharedPrefs();
            SharedPreferences.Editor prefEdit = prefs.edit();
            prefEdit.putBoolean("SortCheats", sortCheats);
            prefEdit.commit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /** Write the cheats to a given file. Returns false if there is nothing to write or it fails. */
    public boolean writeCheats(String filePath, ArrayList cheats)
    {
        if (cheats.size() < 1)
            return false;
        FileWriter fileWriter = null;
        try {
            try {
                // Only FileNotFoundException falls back to the app's own path. Any other failure,
                // including in the fallback, ends the write and returns false.
                fileWriter = new FileWriter(filePath);
            } catch (FileNotFoundException e) {
                // If the given path cannot be written, fall back to our own path
                fileWriter = new FileWriter(emuLib.getAppFilePath(filePath));
            }
            BufferedWriter writer = new BufferedWriter(fileWriter);
            for (Iterator i = cheats.iterator() ; i.hasNext() ;) {
                Cheat c = (Cheat) i.next();
                // Invalid cheats are skipped rather than ending the write.
                if (!c.isValid())
                    continue;
                writer.write(c.toString());
                writer.newLine();
            }
            writer.close();
        } catch (Exception e) {
            // File write failed
            return false;
        } finally {
            try { if (fileWriter != null) fileWriter.close(); } catch (Exception e) {}
        }
        return true;
    }


    /** Show the given set of cheats. */
    public void showCheatSet(String name)
    {
        // Fetch the group with the corresponding name. If the item is from a different
        // file, load that set.
        CheatGroup group = findCheatById(name);
        // The name may be a section name or an ID value; an unknown one leaves the screen
        // unchanged.
        if (group == null)
            return;
        // A group from another file is loaded first, and loadCheatSet calls back here once done.
        if (!group.file.equals(currentFile)) {
            loadCheatSet(group.name, group.file);
            return;
        }

        // Construct the title
        setTitle(group.name.equals("ROOT") ? "Cheatopedia" : group.name);

        // Construct a new adapter
        if (sortCheats)
            group.sortMenuItems();
        adapter = new CheatAdapter(this, (whiteUi ? R.layout.d : R.layout.c), group);

        // Show the list; fast scrolling is enabled for sorted lists and the root list.
        getListView().setFastScrollEnabled(false);
        setListAdapter(adapter);
        getListView().setFastScrollEnabled(sortCheats || name.equals("ROOT"));

        // Add the group we display to the stack; we use this both as a parent group
        // for the next adapter and for identifying an already loaded file.
        groupStack.add(group);
    }


    /** A structure that encapsulates cheats. */
    private class CheatGroup extends ArrayList {
        /**
         * The list itself holds the parsed Cheat objects, while menuItems holds names of child
         * entries, looked up with this group's name as parent. file is the origin the group was
         * parsed from, or the target of a File line.
         */
        public String name;
        public String note;
        public String file;
        public String id;
        public boolean checked;
        // Subsections list
        public ArrayList menuItems;

        /** Create a new cheat group. */
        public CheatGroup(String nameArg, String fileArg)
        {
            name = nameArg;
            note = "";
            file = fileArg;
            id = null;
            checked = false;
            menuItems = new ArrayList();
        }


        /** Return a list of all active cheats in this group plus subgroups. */
        ArrayList collectCheats(ArrayList existenceList)
        {
            // Without sub-items, if we are an active group, stick our items
            // onto the target.
            if (menuItems.size() == 0)
            {
                // A leaf contributes its cheats only when checked.
                if (checked) {
                    ArrayList list = existenceList;
                    if (list != null)
                        list.addAll(this);
                    else
                        list = new ArrayList(this);
                    return list;
                }
                return existenceList;
            }

            // With sub-items, we only add to the returned list if one of our
            // sub-groups is active.
            ArrayList subItems = null;
            for (Iterator i = menuItems.iterator() ; i.hasNext() ;) {
                String name = (String) i.next();
                // Locate the subitem, local to our group
                CheatGroup group = findCheat(name, this.name);
                if (group != null)
                    subItems = group.collectCheats(subItems);
            }

            // If anything was found, stick our items plus the list items into the
            // given list, which may now be a new one.
            if (subItems != null && subItems.size() > 0) {
                // The result is the given list with items appended, or a new list when none was
                // given. For example, a section with two cheats and one checked child leaf of
                // three cheats yields five cheats. With no checked child, it adds nothing, not
                // even its own cheats.
                ArrayList list = existenceList;
                if (list != null)
                    list.addAll(this);
                else
                    list = new ArrayList(this);
                list.addAll(subItems);
                return list;
            }

            // Nothing found, return what was given.
            return existenceList;
        }


        /** Sort all menu items in this group alphabetically. */
        public void sortMenuItems()
        {
            // String.compareTo orders by character code, so uppercase names sort before lowercase
            // ones.
            Collections.sort(menuItems, new Comparator() {
                @Override
                public int compare(Object o1, Object o2)
                {
                    return compareStrings((String) o1, (String) o2);
                }

                public int compareStrings(String s1, String s2)
                {
                    return s1.compareTo(s2);
                }
            });
        }
    };


    /** Adapter for list view to note and group names. */
    public class CheatAdapter extends ArrayAdapter<String> implements SectionIndexer {
        private Context context;
        private int layoutId;
        private CheatGroup group;
        // SectionIndexer data
        private HashMap sectionIndexes;
        private String[] sectionNames;

        /** Construct an adapter based on a given context and name list. */
        public CheatAdapter(Context contextArg, int layoutIdArg, CheatGroup groupArg)
        {
            // The adapter uses group.menuItems itself rather than a copy, so reordering that list
            // changes what the rows show.
            super(contextArg, layoutIdArg, groupArg.menuItems);
            context = contextArg;
            layoutId = layoutIdArg;
            group = groupArg;

            // Prepare section indexes: each first letter maps to its first position.
            sectionIndexes = new HashMap();
            int pos = 0;

            for (Iterator i = group.menuItems.iterator() ; i.hasNext() ;) {
                String item = (String) i.next();
                String header = item.substring(0, 1);
                if (!sectionIndexes.containsKey(header))
                    sectionIndexes.put(header, pos);
                pos++;
            }

            sectionNames = (String[]) sectionIndexes.keySet().toArray(new String[0]);
            // Section names are ordered by first appearance in the list, not alphabetically.
            Arrays.sort(sectionNames, new Comparator() {
                @Override
                public int compare(Object o1, Object o2)
                {
                    return compareSections((String) o1, (String) o2);
                }

                public int compareSections(String s1, String s2)
                {
                    int pos1 = (Integer) sectionIndexes.get(s1);
                    int pos2 = (Integer) sectionIndexes.get(s2);
                    return (pos1 < pos2 ? -1 : (pos1 > pos2 ? 1 : 0));
                }
            });
        }


        /** Return the item. */
        @Override
        public String getItem(int pos)
        {
            return (String) group.menuItems.get(pos);
        }


        /** Find the first position of a section. */
        @Override
        public int getPositionForSection(int section)
        {
            // Out-of-range sections map to position 0.
            Integer position = (section >= 0 && section < sectionNames.length ? (Integer) sectionIndexes.get(sectionNames[section]) : null);
            return (position != null ? position : 0);
        }


        /** Find the section in which a given position lies. */
        @Override
        public int getSectionForPosition(int pos)
        {
            if (pos < 0 || pos >= group.menuItems.size())
                return 0;
            int section = Arrays.asList(sectionNames).indexOf(((String) group.menuItems.get(pos)).substring(0, 1));
            if (section < 0)
                section = -section - 1;
            if (section < 0)
                section = 0;
            else if (section >= sectionNames.length)
                section = sectionNames.length - 1;
            return section;
        }


        /** Return the section names. */
        @Override
        public Object[] getSections()
        {
            return sectionNames;
        }

        /** Construct a view for a given position. */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Locate or inflate an appropriate view.
            View row = convertView;
            // convertView may be a recycled row, so shading, visibility and the checkbox listener
            // are all set again below rather than taken from the inflated layout.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(layoutId, null);
            }

            // Set a background color if the position is odd
            row.setBackgroundColor((position & 1) != 0 ? 0x40000000 : 0x00000000);

            // Retrieve the cheat description associated with our view
            String menuName = (String) group.menuItems.get(position);
            TextView textView = (TextView) row.findViewById(R.id.e1);
            textView.setText(menuName);
            // Also retrieve the description we are displaying
            String parentGroup = (groupStack.size() > 0 ? ((CheatGroup) groupStack.get(groupStack.size() - 1)).name : null);
            CheatGroup cheat = findCheat(menuName, parentGroup);
            textView = (TextView) row.findViewById(R.id.f1);
            // Without an index entry, the row shows the note of the group being listed.
            textView.setText(cheat != null ? cheat.note : group.note);
            // If the cheat is from a different file or has sub-items, just show
            // the "Next" arrow.
            if (cheat != null && (!cheat.file.equals(currentFile) || cheat.menuItems.size() > 0)) {
                CheckBox checkBox;
                checkBox = (CheckBox) row.findViewById(R.id.A);
                checkBox.setVisibility(View.GONE);
                ImageView imageView = (ImageView) row.findViewById(R.id.d0);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.k));
                imageView.setVisibility(View.VISIBLE);
            } else {
                CheckBox checkBox;
                checkBox = (CheckBox) row.findViewById(R.id.A);
                row.findViewById(R.id.d0).setVisibility(View.GONE);
                checkBox.setVisibility(View.VISIBLE);
                // If the item was not found at all in the index, disable change
                // events and set the checkbox state to false.
                final CheatGroup target = findCheat(menuName, parentGroup);
                // The listener is replaced before setChecked because a recycled row still carries
                // the listener of the cheat it showed before, and setChecked would fire it and
                // overwrite that other cheat's state.
                if (target == null) {
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(false);
                }
                // Otherwise, provide a change listener that keeps tracking the
                // checkbox state.
                else {
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton button, boolean isChecked)
                        {
                            target.checked = isChecked;
                        }
                    });
                    // This setChecked fires the new listener with the stored value, which leaves
                    // target.checked unchanged.
                    checkBox.setChecked(target.checked);
                }
            }

            return row;
        }
    }
}
