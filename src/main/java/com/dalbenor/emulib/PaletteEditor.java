/*
 * Edits a palette stored beside a game file as one #RRGGBB line per color. onCreate derives the
 * .pal path from the intent's data path, loadPalette parses lines into PalEntry objects held in
 * one list shared with the list adapter, and tapping a row opens a dialog that edits a working
 * copy in currentColor through ChangeRGB. Only the dialog's Ok copies that value into the entry;
 * the list reaches the file through savePalette when a save is requested, and the activity
 * otherwise finishes with RESULT_CANCELED.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the palette stored beside a game file and lets each color be edited. Changes reach the
 * file only through saveAndExit.
 */
public class PaletteEditor extends ListActivity {
    private String palPath;
    private boolean whiteUi;
    private String romPath;
    private PALAdapter adapter;
    /**
     * Raw list of PalEntry; the same object backs the adapter, so entry edits show in the list and
     * are what savePalette writes. Clearing replaces it with a new list.
     */
    private ArrayList entries;
    private EMULib emuLib;
    /**
     * Set when a color dialog opens and cleared by its buttons; ChangeRGB refreshes it only while
     * it is non-null.
     */
    private LinearLayout colorDialogView;
    /**
     * Working copy of the color being edited; ChangeRGB keeps each channel within 0 to 0xFF.
     */
    private int currentColor;

    /**
     * The result carries the palette path as a Uri, and the file is written before the activity
     * closes. If the file cannot be written, the editor stays open with the edits.
     */
    private void saveAndExit() {
        Intent pi = new Intent(android.content.Intent.ACTION_VIEW,
            new SAFFile(this, palPath).getUri());
        if (!savePalette(palPath, entries)) {
            Toast.makeText(this, getString(R.string.save_failed).replace("XXX", palPath), Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK, pi);
        finish();
    }

    /**
     * Lines that don't parse are skipped, and labels count only accepted lines, so the third valid
     * color is Color 2 even after blank lines. Any failure, including a missing file, yields an
     * empty list and drops entries already read.
     */
    private ArrayList loadPalette(String fileName) {
        BufferedReader br = null;

        ArrayList palEntries = new ArrayList();

        // Read palette from file, one color per line
        try {
            br = new BufferedReader(new InputStreamReader(emuLib.getPreferredFile(fileName).openInputStream()));
            String line;

            while ((line = br.readLine()) != null) {
                PalEntry pe = parseEntry(palEntries.size(), line);
                if (pe != null)
                    palEntries.add(pe);
            }
            br.close();

        } catch (Exception e) {
            return createEmptyList();
        } finally {
            try { if (br != null) br.close(); } catch (Exception e) {}
        }

        return palEntries;
    };

    /**
     * Writes each color as #RRGGBB and drops labels, since loadPalette rebuilds them from
     * position. If the path can't be opened, the path from emuLib.getAppFilePath is tried instead.
     * Any failure returns false, possibly after some lines were written.
     */
    private boolean savePalette(String filePath, ArrayList entries) {
        FileWriter fw = null;
        try {
            try {
                fw = new FileWriter(filePath);
            } catch (FileNotFoundException fnf) {
                fw = new FileWriter(emuLib.getAppFilePath(filePath));
            }

            BufferedWriter bw = new BufferedWriter(fw);
            Iterator i = entries.iterator();

            while (i.hasNext()) {
                PalEntry pe = (PalEntry) i.next();
                bw.write(String.format("#%06X\n", pe.color));
            }

            // Closing the buffered writer flushes the lines to the file; the close in finally
            // covers paths where bw was never made.
            bw.close();

        } catch (Exception e) {
            return false;
        } finally {
            try { if (fw != null) fw.close(); } catch (Exception e) {}
        }
        return true;
    }

    /**
     * Builds a fresh adapter over the given list, choosing the row layout by theme.
     */
    private void showEntries(ArrayList pal) {
        adapter = new PALAdapter(this, whiteUi ? R.layout.t : R.layout.r, pal);
        setListAdapter(adapter);
    }

    /**
     * Adding 0xFF000000 makes the 24-bit color opaque. Example: 0x12AB34 shows R: 12, G: AB, B:
     * 34.
     */
    private void updateColorViews(View v, int color) {
        ((ImageView)v.findViewById(R.id.d0))
                .setImageDrawable(new ColorDrawable(0xFF000000 + color));
        ((TextView)v.findViewById(R.id.y0))
                .setText(String.format("R: %02X", (color >> 16) & 0xFF));
        ((TextView)v.findViewById(R.id.R))
                .setText(String.format("G: %02X", (color >> 8) & 0xFF));
        ((TextView)v.findViewById(R.id.h))
                .setText(String.format("B: %02X", color & 0xFF));
    }

    /**
     * Handles the dialog's channel buttons: the first six ids step red, green or blue down or up
     * by one, the next six by 16. Each guard stops a step that would cross 0 or 0xFF and carry
     * into the neighbouring channel; for example red 0x0F cannot step down by 16, while 0xEF steps
     * up to 0xFF. Other ids are ignored.
     */
    public void ChangeRGB(View v) {
        int id = v.getId();

        if (id == R.id.u0) {
            if ((currentColor & 0x00FF0000) > 0)
                currentColor -= 0x00010000;

        } else if (id == R.id.w0) {
            if ((currentColor & 0x00FF0000) < 0x00FF0000)
                currentColor += 0x00010000;

        } else if (id == R.id.N) {
            if ((currentColor & 0x0000FF00) > 0)
                currentColor -= 0x00000100;

        } else if (id == R.id.P) {
            if ((currentColor & 0x0000FF00) < 0x0000FF00)
                currentColor += 0x00000100;

        } else if (id == R.id.d) {
            if ((currentColor & 0x000000FF) > 0)
                currentColor--;

        } else if (id == R.id.f) {
            if ((currentColor & 0x000000FF) < 0x000000FF)
                currentColor++;

        } else if (id == R.id.v0) {
            if ((currentColor & 0x00FF0000) > 0x000F0000)
                currentColor -= 0x00100000;

        } else if (id == R.id.x0) {
            if ((currentColor & 0x00FF0000) < 0x00F00000)
                currentColor += 0x00100000;

        } else if (id == R.id.O) {
            if ((currentColor & 0x0000FF00) > 0x00000F00)
                currentColor -= 0x00001000;

        } else if (id == R.id.Q) {
            if ((currentColor & 0x0000FF00) < 0x0000F000)
                currentColor += 0x00001000;

        } else if (id == R.id.e) {
            if ((currentColor & 0x000000FF) > 0x0000000F)
                currentColor -= 0x00000010;

        } else if (id == R.id.g) {
            if ((currentColor & 0x000000FF) < 0x000000F0)
                currentColor += 0x00000010;

        } else {
            return;
        }
        if (colorDialogView != null) {
            updateColorViews(colorDialogView, currentColor);
        }
    };

    /**
     * Overridable hooks for list creation, labelling and line parsing.
     */
    protected ArrayList createEmptyList() {
        return new ArrayList();
    }

    protected PalEntry createEntry(int count, int color) {
        return new PalEntry("Color " + count, color);
    }

    /**
     * The whole line must match: an optional #, up to two optional 0s, then six hex digits.
     * #ff8800 and 00FF8800 both give 0xFF8800; 0012AB backtracks to read all six digits as
     * 0x0012AB; a line with trailing spaces is rejected.
     */
    protected PalEntry parseEntry(int count, String line) {
        Matcher m = Pattern.compile("#?0?0?([0-9A-Fa-f]{6})").matcher(line);
        if (m.matches()) {
            return createEntry(count, Integer.parseInt(m.group(1), 16));
        }
        return null;
    } 

    /**
     * Reattaches the list view as the content view after a configuration change handled by this
     * activity.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(getListView());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled until saveAndExit sets RESULT_OK, so leaving by Back or home reports no
        // change.
        setResult(RESULT_CANCELED);

        emuLib = new EMULib(this);
        colorDialogView = null;

        // *** Determine if we want to use the white theme ***
        final SharedPreferences prefs = emuLib.getSharedPrefs();
        whiteUi = prefs.getBoolean("WhiteUI", true);

        // *** Parse the URI ***
        final Intent intent = getIntent();

        // Only a VIEW intent with data sets romPath; anything else finishes at once.
        if (intent.getAction().equals(Intent.ACTION_VIEW) &&
            intent.getData() != null) {
            romPath = intent.getData().getPath();
        }

        if (romPath == null) {
            finish();
            return;
        }

        // *** Set up the title bar if we're not on a TV ***
        if (!EMULib.checkTelevisionMode(this)) {
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // *** Go fullscreen on TVs ***
        if (emuLib.isTelevision()) {
            EMULib.setFullscreen(this, prefs.getBoolean("AddOverscan", false));
        }

        // *** Set the Layout ***
        ListView lv = getListView();
        lv.setBackgroundResource(whiteUi ? R.drawable.u : R.drawable.a);
        registerForContextMenu(lv);

        // *** Load the palette ***
        if (romPath.matches("^.*\\.[^/\\.]*$")) {
            palPath = romPath.replaceAll("\\.[^/\\.]*$", ".pal");
        } else {
            palPath = romPath + ".pal";
        }

        entries = loadPalette(palPath);
        showEntries(entries);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            Toast.makeText(this, getString(R.string.h), Toast.LENGTH_SHORT)
                    .show();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.k, menu);
        return true;
    };

    /**
     * Gamepad shortcuts: Y clears the list in memory only, X saves and exits.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BUTTON_Y:
            showEntries(entries = createEmptyList());
            return true;
        case KeyEvent.KEYCODE_BUTTON_X:
            saveAndExit();
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    };

    /**
     * Opens a dialog on a fresh view with the entry's color copied into currentColor; Ok stores it
     * into that PalEntry and redraws, while Cancel keeps the old color. Both buttons clear
     * colorDialogView.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        final PalEntry pe = adapter.getItem(position);
        currentColor = pe.color;
        colorDialogView = (LinearLayout)View.inflate(this, R.layout.s, null);
        updateColorViews(colorDialogView, currentColor);

        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(this);
        ad.setTitle(pe.label);
        ad.setView(colorDialogView);
        ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                colorDialogView = null;
                pe.color = currentColor;
                adapter.notifyDataSetChanged();
            }
        });
        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                colorDialogView = null;
            }
        });
        ad.show();
    };

    /**
     * Home leaves without saving; the other two items save or clear, like the X and Y keys.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        if (itemId == R.id.c) {
            saveAndExit();
            return true;
        }
        if (itemId == R.id.B0) {
            showEntries(entries = createEmptyList());
            return true;
        }
        return super.onOptionsItemSelected(item);
    };

    /**
     * Reads rows from the list it was built with, which is the activity's entries list at that
     * time.
     */
    public class PALAdapter extends ArrayAdapter<PalEntry> {
        private Context context;
        private int layoutId;
        private ArrayList items;

        public PALAdapter(Context context, int layoutId, ArrayList items) {
            super(context, layoutId, items);
            this.context = context;
            this.layoutId = layoutId;
            this.items = items;
        }

        public PalEntry getItem(int i) {
            return (PalEntry)items.get(i);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(layoutId, null);
            }

            // Odd rows get a translucent black tint; even rows are reset to clear because views
            // are recycled.
            view.setBackgroundColor((position & 1) != 0 ? 0x40000000 : 0x00000000);

            final PalEntry entry = (PalEntry)items.get(position);
            TextView tv = (TextView)view.findViewById(R.id.e1);
            tv.setText(entry.toString());

            ImageView iv = (ImageView)view.findViewById(R.id.d0);
            iv.setImageDrawable(new ColorDrawable(0xFF000000 + entry.color));

            return view;
        }
    }
}
