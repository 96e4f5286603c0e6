/*
 * Lets the user remap each key listed in keyCodes to another key code, using a list where tapping
 * a row opens a capture dialog. Each KeyEntry keeps its own default code and its current
 * assignment. onCreate builds entries and entryMap from keyCodes, then loadAssignments applies
 * stored remaps. The dialog's key listener and Done button call assignKey, which rebuilds every
 * entry's state. onStop writes the result back through saveAssignments. The fields currentKey,
 * lastKeyCode and repeatCount are shared between showKeyDialog and the key listener it installs,
 * and are reset each time a dialog opens.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class KeyEditor extends ListActivity
{

	private EMULib lib;
	private boolean whiteUi;
	private boolean icadeEnabled;
	private boolean wmoteEnabled;

	/**
	 * Holds the KeyEntry objects in keyCodes order and backs the adapter; entryMap maps each
	 * default code to its entry, so the entry whose own key is taken by a remap can be found by
	 * that code.
	 */
	private ArrayList entries;
	private HashMap entryMap;
	private KeyAdapter adapter;
	/**
	 * The capture dialog now shown, or null; every path that closes it sets this back to null
	 * first.
	 */
	private AlertDialog dialog;

	public class KeyEntry
	{
		public int defaultKey;
		/**
		 * Equals defaultKey when unmapped, a different positive code when remapped, and minus
		 * another entry's default code when that entry has taken this one's key, e.g. -29 when the
		 * A entry (KEYCODE_A is 29) is remapped onto this key.
		 */
		public int assignedKey;
		public String label = null;

		public KeyEntry(int defaultKey)
		{
			this.defaultKey = defaultKey;
			this.assignedKey = defaultKey;
		}

		public String toString()
		{
			// With label left null the row reads "Key " plus the key name, e.g. "Key A".
			return label != null ? label : "Key " + keyName(defaultKey);
		}
	}

	public class KeyAdapter extends ArrayAdapter<KeyEntry>
	{

		private Context context;
		private int layoutResId;
		private ArrayList items;

		public KeyAdapter(Context context, int layoutResId, ArrayList items)
		{
			super(context, layoutResId, items);
			this.context = context;
			this.layoutResId = layoutResId;
			this.items = items;
		}

		@Override
		public KeyEntry getItem(int position)
		{
			return (KeyEntry) items.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;

			if (v == null)
			{
				LayoutInflater vi = LayoutInflater.from(context);
				v = vi.inflate(layoutResId, null);
			}
			// Odd rows get a translucent black tint to stripe the list; even rows are set back to
			// transparent because a recycled view may still carry the tint.
			v.setBackgroundColor((position & 1) != 0 ? 0x40000000 : 0);

			KeyEntry entry = (KeyEntry) items.get(position);

			TextView nameView = (TextView) v.findViewById(R.id.e1);
			nameView.setText(entry.toString());

			TextView valueView = (TextView) v.findViewById(R.id.f1);
			// A negative value names the entry that took this key (-29 gives "Used for key A"), a
			// different positive code names the remap, and an unmapped entry shows nothing.
			valueView.setText(entry.assignedKey < 0 ? "Used for key " + keyName(-entry.assignedKey) : entry.assignedKey != entry.defaultKey ? "Assigned to key " + keyName(entry.assignedKey) : "");

			return v;
		}
	}

	/**
	 * Puts every entry back to its default, which also clears the negative markers; the adapter
	 * may still be null if this runs before setupAdapter.
	 */
	private void resetAssignments()
	{
		for (KeyEntry entry: (ArrayList<KeyEntry>) entries)
			entry.assignedKey = entry.defaultKey;

		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * currentKey is the code picked so far in the open dialog; lastKeyCode and repeatCount count
	 * consecutive presses of one key for the three-press confirm.
	 */
	int currentKey;
	int lastKeyCode;
	int repeatCount;

	private void showKeyDialog(final KeyEntry key)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(R.string.s0));
		alert.setCancelable(false);
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				KeyEditor.this.dialog = null;
				dialog.cancel();
			}
		});
		alert.setPositiveButton("Done", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// assignKey returns without change when currentKey is 0.
				assignKey(key, currentKey);
				KeyEditor.this.dialog = null;
				dialog.dismiss();
			}
		});
		alert.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// With the CfgICADE preference on, the event is first passed through
				// InputHandler.mapLetterKeyToDpad; a null result is consumed with no further
				// effect.
				if (icadeEnabled)
				{
					event = InputHandler.mapLetterKeyToDpad(event);
					if (event == null)
						return true;
					keyCode = event.getKeyCode();
				}
				if (wmoteEnabled)
				{
					event = InputHandler.mapDpadKeyToButton(event);
					keyCode = event.getKeyCode();
				}
				// Only the first key-down of a press counts, so key-ups and auto-repeats from
				// holding a key are swallowed and never add to repeatCount.
				if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0)
					return true;

				// ALT+BACK is treated as gamepad button B
				if (keyCode == KeyEvent.KEYCODE_BACK && event.isAltPressed())
					keyCode = KeyEvent.KEYCODE_BUTTON_B;

				// repeatCount grows only while the same code is pressed again; any other code
				// restarts it at 1.
				if (keyCode == lastKeyCode)
					++repeatCount;
				else
				{
					lastKeyCode = keyCode;
					repeatCount = 1;
				}

				// A back key closes the dialog without assigning anything.
				if (InputHandler.isBackKey(event))
				{
					KeyEditor.this.dialog = null;
					dialog.cancel();
				}
				else
				{
					// Pressing the same key twice restores the default assignment
					if (currentKey == keyCode)
						keyCode = key.defaultKey;
					// Trace for entry A (29) pressing B (30) three times: first press gives
					// currentKey 30, "Assign to key B"; second sees currentKey == 30 so it becomes
					// 29 and shows the default message; third sets 30 again with repeatCount 3 and
					// assigns B.
					currentKey = keyCode;
					((AlertDialog) dialog).setMessage(keyCode == key.defaultKey ? getResources().getString(R.string.m0) : "Assign to key " + keyName(currentKey));
					// Pressing the same key three times confirms the assignment
					if (repeatCount >= 3)
					{
						assignKey(key, currentKey);
						KeyEditor.this.dialog = null;
						dialog.dismiss();
					}
				}

				return true;
			}
		});

		// Starts from the current assignment, so Done pressed at once keeps it; the counters are
		// cleared so presses made in an earlier dialog do not count.
		currentKey = key.assignedKey;
		lastKeyCode = 0;
		repeatCount = 0;
		dialog = alert.create();
		dialog.setTitle(key.toString());
		dialog.show();
	}

	/**
	 * Strips the prefix from the platform name, e.g. KEYCODE_DPAD_UP becomes "DPAD_UP"; the same
	 * text builds both row labels and preference keys.
	 */
	public static String keyName(int keyCode)
	{
		return KeyEvent.keyCodeToString(keyCode).replaceAll("^KEYCODE_", "");
	}

	private void loadAssignments()
	{
		// Resetting first makes entries with no stored value fall back to their defaults.
		resetAssignments();

		SharedPreferences prefs = lib.getSharedPrefs();
		for (KeyEntry entry: (ArrayList<KeyEntry>) entries)
		{
			// Reads e.g. "CfgKey_A"; because the fallback is the entry's current value, a negative
			// marker set earlier in this loop on a later entry survives when that entry has no
			// stored value.
			entry.assignedKey = prefs.getInt("CfgKey_" + keyName(entry.defaultKey), entry.assignedKey);
			// If A is stored as B and B's entry still holds B, B's entry is marked -29 so its row
			// reports it as used by A.
			if (entry.assignedKey != entry.defaultKey && entry.assignedKey > 0 && entryMap.containsKey(entry.assignedKey))
			{
				KeyEntry collidingEntry = (KeyEntry) entryMap.get(entry.assignedKey);
				if (collidingEntry.assignedKey == entry.assignedKey)
					collidingEntry.assignedKey = -entry.defaultKey;
			}
		}

		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	private void saveAssignments()
	{
		SharedPreferences.Editor prefs = lib.getSharedPrefs().edit();
		for (KeyEntry entry: (ArrayList<KeyEntry>) entries)
		{
			// Unmapped entries and negative markers are not stored; removing the key makes the
			// next load fall back to the default.
			if (entry.assignedKey == entry.defaultKey || entry.assignedKey <= 0)
				prefs.remove("CfgKey_" + keyName(entry.defaultKey));
			else
				prefs.putInt("CfgKey_" + keyName(entry.defaultKey), entry.assignedKey);
		}
		// commit writes synchronously, so the values are stored before onStop returns.
		prefs.commit();
	}

	private void setupAdapter(ArrayList list)
	{
		// The row layout follows the WhiteUI preference.
		adapter = new KeyAdapter(this, whiteUi ? R.layout.n : R.layout.m, list);
		setListAdapter(adapter);
	}

	private void assignKey(KeyEntry key, int keyCode)
	{
		if (keyCode == 0)
			return;

		key.assignedKey = keyCode;
		for (KeyEntry entry: (ArrayList<KeyEntry>) entries)
		{
			// First pass clears every negative marker and reverts any other entry that already
			// holds the new code, so only the edited entry keeps it.
			if (entry.assignedKey < 0 || entry.defaultKey != key.defaultKey && entry.assignedKey == key.assignedKey)
				entry.assignedKey = entry.defaultKey;
		}

		for (KeyEntry entry: (ArrayList<KeyEntry>) entries)
		{
			// Second pass rebuilds the markers from scratch; assigning A to B, with B's entry
			// unmapped, marks B's entry -29.
			if (entry.assignedKey > 0 && entry.assignedKey != entry.defaultKey && entryMap.containsKey(entry.assignedKey))
			{
				KeyEntry collidingEntry = (KeyEntry) entryMap.get(entry.assignedKey);
				if (collidingEntry.assignedKey == entry.assignedKey)
					collidingEntry.assignedKey = -entry.defaultKey;
			}
		}

		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		// Puts the same list view back as content after a configuration change.
		setContentView(getListView());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The result is RESULT_OK on every exit, because changes are saved in onStop rather than
		// returned.
		setResult(RESULT_OK);
		lib = new EMULib(this);
		dialog = null;

		SharedPreferences prefs = lib.getSharedPrefs();

		whiteUi = prefs.getBoolean("WhiteUI", true);
		icadeEnabled = prefs.getBoolean("CfgICADE", false);
		wmoteEnabled = prefs.getBoolean("CfgWMOTE", false);

		if (!EMULib.checkTelevisionMode(this))
			getActionBar().setDisplayHomeAsUpEnabled(true);

		if (lib.isTelevision())
			EMULib.setFullscreen(this, prefs.getBoolean("AddOverscan", false));

		View listView = getListView();
		listView.setBackgroundResource(whiteUi ? R.drawable.u : R.drawable.a);
		registerForContextMenu(listView);

		// Both collections are sized to keyCodes, one entry per listed key.
		entries = new ArrayList<KeyEntry>(keyCodes.length);
		entryMap = new HashMap<Integer, KeyEntry>(keyCodes.length);

		for (int i = 0; i < keyCodes.length; ++i)
		{
			KeyEntry entry = new KeyEntry(keyCodes[i]);
			entryMap.put(keyCodes[i], entry);
			entries.add(entry);
		}

		// The adapter is set up before loading so loadAssignments can refresh the list.
		setupAdapter(entries);
		loadAssignments();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.h, menu);
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		KeyEntry entry = (KeyEntry) adapter.getItem(position);

		if (entry != null)
			showKeyDialog(entry);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == android.R.id.home)
		{
			finish();
			return true;
		}
		// Resetting only changes the entries in memory; the defaults are written on the next
		// onStop.
		if (itemId == R.id.B0)
		{
			resetAssignments();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStop()
	{
		// Saved on every stop, including after a reset or a cancelled dialog.
		saveAssignments();
		super.onStop();
	}

	/**
	 * Array order sets list order; the trailing numbers are array indices.
	 */
	public static final int[] keyCodes =
	{
		// Letters
		KeyEvent.KEYCODE_A,                 // 0
		KeyEvent.KEYCODE_B,                 // 1
		KeyEvent.KEYCODE_C,                 // 2
		KeyEvent.KEYCODE_D,                 // 3
		KeyEvent.KEYCODE_E,                 // 4
		KeyEvent.KEYCODE_F,                 // 5
		KeyEvent.KEYCODE_G,                 // 6
		KeyEvent.KEYCODE_H,                 // 7
		KeyEvent.KEYCODE_I,                 // 8
		KeyEvent.KEYCODE_J,                 // 9
		KeyEvent.KEYCODE_K,                 // 10
		KeyEvent.KEYCODE_L,                 // 11
		KeyEvent.KEYCODE_M,                 // 12
		KeyEvent.KEYCODE_N,                 // 13
		KeyEvent.KEYCODE_O,                 // 14
		KeyEvent.KEYCODE_P,                 // 15
		KeyEvent.KEYCODE_Q,                 // 16
		KeyEvent.KEYCODE_R,                 // 17
		KeyEvent.KEYCODE_S,                 // 18
		KeyEvent.KEYCODE_T,                 // 19
		KeyEvent.KEYCODE_U,                 // 20
		KeyEvent.KEYCODE_V,                 // 21
		KeyEvent.KEYCODE_W,                 // 22
		KeyEvent.KEYCODE_X,                 // 23
		KeyEvent.KEYCODE_Y,                 // 24
		KeyEvent.KEYCODE_Z,                 // 25
		// Digits
		KeyEvent.KEYCODE_0,                 // 26
		KeyEvent.KEYCODE_1,                 // 27
		KeyEvent.KEYCODE_2,                 // 28
		KeyEvent.KEYCODE_3,                 // 29
		KeyEvent.KEYCODE_4,                 // 30
		KeyEvent.KEYCODE_5,                 // 31
		KeyEvent.KEYCODE_6,                 // 32
		KeyEvent.KEYCODE_7,                 // 33
		KeyEvent.KEYCODE_8,                 // 34
		KeyEvent.KEYCODE_9,                 // 35
		// Modifiers and editing keys
		KeyEvent.KEYCODE_SHIFT_LEFT,        // 36
		KeyEvent.KEYCODE_CTRL_LEFT,         // 37
		KeyEvent.KEYCODE_ALT_LEFT,          // 38
		KeyEvent.KEYCODE_ENTER,             // 39
		KeyEvent.KEYCODE_BACK,              // 40
		KeyEvent.KEYCODE_DEL,               // 41
		KeyEvent.KEYCODE_TAB,               // 42
		KeyEvent.KEYCODE_MOVE_HOME,         // 43
		KeyEvent.KEYCODE_BREAK,             // 44
		KeyEvent.KEYCODE_FORWARD_DEL,       // 45
		// Direction pad
		KeyEvent.KEYCODE_DPAD_UP,           // 46
		KeyEvent.KEYCODE_DPAD_DOWN,         // 47
		KeyEvent.KEYCODE_DPAD_LEFT,         // 48
		KeyEvent.KEYCODE_DPAD_RIGHT,        // 49
		KeyEvent.KEYCODE_DPAD_CENTER,       // 50
		// Other keys
		KeyEvent.KEYCODE_CAPS_LOCK,         // 51
		KeyEvent.KEYCODE_ESCAPE,            // 52
		KeyEvent.KEYCODE_MOVE_END,          // 53
		KeyEvent.KEYCODE_INSERT,            // 54
		// Function keys
		KeyEvent.KEYCODE_F1,                // 55
		KeyEvent.KEYCODE_F2,                // 56
		KeyEvent.KEYCODE_F3,                // 57
		KeyEvent.KEYCODE_F4,                // 58
		KeyEvent.KEYCODE_F5,                // 59
		// Punctuation
		KeyEvent.KEYCODE_MINUS,             // 60
		KeyEvent.KEYCODE_EQUALS,            // 61
		KeyEvent.KEYCODE_LEFT_BRACKET,      // 62
		KeyEvent.KEYCODE_RIGHT_BRACKET,     // 63
		KeyEvent.KEYCODE_BACKSLASH,         // 64
		KeyEvent.KEYCODE_SEMICOLON,         // 65
		KeyEvent.KEYCODE_APOSTROPHE,        // 66
		KeyEvent.KEYCODE_COMMA,             // 67
		KeyEvent.KEYCODE_PERIOD,            // 68
		KeyEvent.KEYCODE_SLASH,             // 69
		KeyEvent.KEYCODE_SPACE,             // 70
		KeyEvent.KEYCODE_STAR,              // 71
		KeyEvent.KEYCODE_POUND,             // 72
		KeyEvent.KEYCODE_AT,                // 73
		KeyEvent.KEYCODE_GRAVE,             // 74
	};
}
