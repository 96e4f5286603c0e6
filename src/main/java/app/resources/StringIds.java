/*
 * Holds string ids whose second byte is 0x10, in ascending order; for example 0x7f100000 + 436 =
 * 2131755444 for string_7f1001b4.
 */
package app.resources;

/**
 * String resource ids, each named after its hexadecimal value.
 */
public abstract class StringIds
{
	public static int string_7f1001b4 = 2131755444;

	public static int string_7f1001b7 = 2131755447;

	/**
	 * From here through string_7f1001d0 the entries run without gaps, from 0x1c7 to 0x1d0.
	 */
	public static int string_7f1001c7 = 2131755463;

	public static int string_7f1001c8 = 2131755464;

	public static int string_7f1001c9 = 2131755465;

	public static int string_7f1001ca = 2131755466;

	public static int string_7f1001cb = 2131755467;

	public static int string_7f1001cc = 2131755468;

	public static int string_7f1001cd = 2131755469;

	public static int string_7f1001ce = 2131755470;

	public static int string_7f1001cf = 2131755471;

	public static int string_7f1001d0 = 2131755472;

	public static int string_7f1001d4 = 2131755476;
}
