/*
 * Holds dimension ids whose second byte is 0x07, for example 0x7f070000 + 22 = 2131165206; the
 * fields are not final, so any assignment changes the value every reader sees.
 */
package app.resources;

/**
 * Dimension resource ids, each named after its hexadecimal value.
 */
public abstract class DimenIds
{
	public static int dimen_7f070016 = 2131165206;

	public static int dimen_7f070017 = 2131165207;

	public static int dimen_7f070029 = 2131165225;

	public static int dimen_7f07002a = 2131165226;

	public static int dimen_7f070033 = 2131165235;

	public static int dimen_7f070034 = 2131165236;

	public static int dimen_7f07016a = 2131165546;

	public static int dimen_7f07016b = 2131165547;

	public static int dimen_7f07016d = 2131165549;

	public static int dimen_7f07016e = 2131165550;
}
