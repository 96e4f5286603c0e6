/*
 * Binds the generic cheat list to ZX Spectrum cheats, reading .cht files and keeping only lines
 * that fully match ZXCheat's code pattern.
 */
package com.dalbenor.speccy;

import com.dalbenor.emulib.Cheat;

// ZX Spectrum cheat list activity

public class Cheatopedia extends com.dalbenor.emulib.Cheatopedia
{
	@Override protected String getCheatExtension() { return ".cht";}
	@Override protected boolean isCheatLine (String s) { return ZXCheat.cheatPattern.matcher(s).matches();}
	@Override protected Cheat parseCheat (String s) { return new ZXCheat (s);}
}
