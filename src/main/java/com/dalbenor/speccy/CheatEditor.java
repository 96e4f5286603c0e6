/*
 * Adapts the generic cheat editor to ZX Spectrum cheats: files use the .cht extension, and lines
 * are both recognised and parsed through ZXCheat's pattern.
 */
package com.dalbenor.speccy;

import com.dalbenor.emulib.Cheat;

import java.util.regex.Pattern;

public class CheatEditor extends com.dalbenor.emulib.CheatEditor
{
	@Override protected String getExtension() { return ".cht";}
	@Override protected Pattern getPattern() { return ZXCheat.cheatPattern;}
	
	@Override protected boolean isCheatLine (String s) { return ZXCheat.cheatPattern.matcher(s).matches();}
	@Override protected Cheat parseCheat (String s) { return new ZXCheat (s);}
}
