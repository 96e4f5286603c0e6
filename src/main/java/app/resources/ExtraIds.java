package app.resources;

/**
 * Further resource ids, each named after its hexadecimal value.
 */
public abstract class ExtraIds
{
	/**
	 * 0x7f110004 = 0x7f110000 (2131820544) + 4 = 2131820548.
	 */
	public static int extra_7f110004 = 2131820548;

	public static int extra_7f11011e = 2131820830;

	public static int extra_7f110135 = 2131820853;
}
