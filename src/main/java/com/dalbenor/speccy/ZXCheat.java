package com.dalbenor.speccy;

import com.dalbenor.emulib.Cheat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A ZX Spectrum cheat code

public class ZXCheat extends Cheat
{
	// The known syntax of cheat codes for the ZX Spectrum
	public static final Pattern cheatPattern = Pattern.compile ("\\s*(([0-8])?([0-9A-F]{4})-([0-9A-F]{2})(-([0-9A-F]{2}))?)\\s*", Pattern.CASE_INSENSITIVE);
	
	// Constructor
	public ZXCheat(String s)
	{
		valid = false;
		setCode (s);
	}

	@Override
	public boolean setCode(String s)
	{
		// The exact, case-sensitive placeholder "NEW-CHEAT" becomes the valid code "0000-00".
		if (s.equals ("NEW-CHEAT")) {code = "0000-00"; valid = true; return true;}

		final Matcher m = cheatPattern.matcher(s);

		// Valid codes are stored upper-cased without surrounding spaces (" 5c00-ff " becomes
		// "5C00-FF"). Invalid input is kept verbatim with valid false.
		if (valid = m.matches())
			code = m.group(1).toUpperCase();
		else
			code = s;

		return valid;
	}
}
