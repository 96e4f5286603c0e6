/*
 * Holds drawable ids whose second byte is 0x08, each decimal value matching the hex in its name.
 */
package app.resources;

/**
 * Drawable resource ids, each named after its hexadecimal value.
 */
public abstract class DrawableIds
{
	/**
	 * Entry 0x41 gives 0x7f080000 + 65 = 2131230785; the run from 0x41 to 0x54 is declared before
	 * the lower entries that start at drawable_7f080000, so source order says nothing about value
	 * order.
	 */
	public static int drawable_7f080041 = 2131230785;

	public static int drawable_7f080042 = 2131230786;

	public static int drawable_7f080043 = 2131230787;

	public static int drawable_7f080044 = 2131230788;

	public static int drawable_7f080045 = 2131230789;

	public static int drawable_7f080046 = 2131230790;

	public static int drawable_7f080048 = 2131230792;

	public static int drawable_7f080049 = 2131230793;

	public static int drawable_7f08004a = 2131230794;

	public static int drawable_7f08004b = 2131230795;

	public static int drawable_7f08004c = 2131230796;

	public static int drawable_7f08004d = 2131230797;

	public static int drawable_7f08004e = 2131230798;

	public static int drawable_7f08004f = 2131230799;

	public static int drawable_7f080050 = 2131230800;

	public static int drawable_7f080051 = 2131230801;

	public static int drawable_7f080052 = 2131230802;

	public static int drawable_7f080053 = 2131230803;

	public static int drawable_7f080054 = 2131230804;

	/**
	 * This field holds the base value itself, 2131230720 = 0x7f080000, and every other field here
	 * exceeds it by its last four hex digits; 0x0002, for example, gives 2131230722.
	 */
	public static int drawable_7f080000 = 2131230720;

	public static int drawable_7f080002 = 2131230722;

	public static int drawable_7f080003 = 2131230723;

	/**
	 * Entry numbers skip values (0x03 then 0x06, later 0x1d then 0x29), so ids cannot be produced
	 * by stepping from one field to the next.
	 */
	public static int drawable_7f080006 = 2131230726;

	public static int drawable_7f080007 = 2131230727;

	public static int drawable_7f080008 = 2131230728;

	public static int drawable_7f08000d = 2131230733;

	public static int drawable_7f08000e = 2131230734;

	public static int drawable_7f08000f = 2131230735;

	public static int drawable_7f080011 = 2131230737;

	public static int drawable_7f080012 = 2131230738;

	public static int drawable_7f080013 = 2131230739;

	public static int drawable_7f080016 = 2131230742;

	public static int drawable_7f080018 = 2131230744;

	public static int drawable_7f080019 = 2131230745;

	public static int drawable_7f08001b = 2131230747;

	public static int drawable_7f08001c = 2131230748;

	public static int drawable_7f08001d = 2131230749;

	public static int drawable_7f080029 = 2131230761;

	public static int drawable_7f080035 = 2131230773;

	public static int drawable_7f080036 = 2131230774;

	public static int drawable_7f080037 = 2131230775;

	public static int drawable_7f080038 = 2131230776;

	public static int drawable_7f080039 = 2131230777;

	/**
	 * drawable_7f08003f and drawable_7f080040 sit just below the 0x41 run that opens the class.
	 */
	public static int drawable_7f08003f = 2131230783;

	public static int drawable_7f080040 = 2131230784;
}
