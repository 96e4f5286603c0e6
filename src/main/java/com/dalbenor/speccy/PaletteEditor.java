/*
 * Supplies the generic palette editor with sixteen default colours, a dimmer set of eight followed
 * by a brighter set, and names each entry by its index.
 */
package com.dalbenor.speccy;

import com.dalbenor.emulib.PalEntry;

import java.util.ArrayList;

// ZX Spectrum palette editor activity

public class PaletteEditor extends com.dalbenor.emulib.PaletteEditor
{
	// Default palette
	private static final PalEntry[] defaultColors = {new PalEntry("Color 0", 0x000000),	new PalEntry("Color 1", 0x0000d0),
													 new PalEntry("Color 2", 0xd00000),	new PalEntry("Color 3", 0xd000d0),
													 new PalEntry("Color 4", 0x00d000),	new PalEntry("Color 5", 0x00d0d0),
													 new PalEntry("Color 6", 0xd0d000),	new PalEntry("Color 7", 0xd0d0d0),
													 new PalEntry("Color 8", 0x000000),	new PalEntry("Color 9", 0x4040ff),
													 new PalEntry("Color 10", 0xff4040), new PalEntry("Color 11", 0xff40ff),
													 new PalEntry("Color 12", 0x40ff40), new PalEntry("Color 13", 0x40ffff),
													 new PalEntry("Color 14", 0xffff40), new PalEntry("Color 15", 0xffffff)};

	@Override protected ArrayList createEmptyList()
	{
		final ArrayList list = new ArrayList();

		// A new PalEntry is built from each default, so the list never holds the static array's
		// own objects.
		for (PalEntry p: defaultColors)
			list.add(new PalEntry(p));
		
		return list;
	}

	/**
	 * Indexes 0 to 15 reuse the default label. Any other index gets a generated one, so 20 becomes
	 * "Color 20" and -1 becomes "Color -1".
	 */
	@Override protected PalEntry createEntry(int i, int c) { return new PalEntry(i >= 0 && i < defaultColors.length? defaultColors[i].label: "Color " + i, c);}
}
