/*
 * Holds view ids whose second byte is 0x0a, each decimal value matching the hex in its name.
 */
package app.resources;

/**
 * View id resource ids, each named after its hexadecimal value.
 */
public abstract class ViewIds
{

	/**
	 * 0x7f0a0000 + 430 = 2131362222. The block from 0x1ae to 0x1f2 is declared before the lower
	 * block from 0x0bb to 0x19a, so nothing may rely on field order matching value order.
	 */
	public static int view_7f0a01ae = 2131362222;

	public static int view_7f0a01af = 2131362223;

	public static int view_7f0a01b0 = 2131362224;

	public static int view_7f0a01b3 = 2131362227;

	public static int view_7f0a01b4 = 2131362228;

	public static int view_7f0a01b5 = 2131362229;

	public static int view_7f0a01b6 = 2131362230;

	public static int view_7f0a01b7 = 2131362231;

	public static int view_7f0a01b9 = 2131362233;

	public static int view_7f0a01ba = 2131362234;

	public static int view_7f0a01bb = 2131362235;

	/**
	 * Gaps are common (0x1bb then 0x1c1), so consecutive fields do not hold consecutive ids.
	 */
	public static int view_7f0a01c1 = 2131362241;

	public static int view_7f0a01c5 = 2131362245;

	public static int view_7f0a01c7 = 2131362247;

	public static int view_7f0a01d3 = 2131362259;

	public static int view_7f0a01d4 = 2131362260;

	public static int view_7f0a01e6 = 2131362278;

	public static int view_7f0a01e7 = 2131362279;

	public static int view_7f0a01ea = 2131362282;

	public static int view_7f0a01eb = 2131362283;

	public static int view_7f0a01ee = 2131362286;

	public static int view_7f0a01f2 = 2131362290;

	/**
	 * The first field of the lower block: 0x00bb adds 187 to the base 2131361792, giving
	 * 2131361979.
	 */
	public static int view_7f0a00bb = 2131361979;

	public static int view_7f0a00bc = 2131361980;

	public static int view_7f0a00bd = 2131361981;

	public static int view_7f0a00c0 = 2131361984;

	public static int view_7f0a00c1 = 2131361985;

	public static int view_7f0a00c3 = 2131361987;

	public static int view_7f0a00ca = 2131361994;

	public static int view_7f0a00cc = 2131361996;

	public static int view_7f0a00cd = 2131361997;

	public static int view_7f0a00d1 = 2131362001;

	public static int view_7f0a00d5 = 2131362005;

	public static int view_7f0a00ef = 2131362031;

	public static int view_7f0a00f8 = 2131362040;

	public static int view_7f0a00f9 = 2131362041;

	/**
	 * view_7f0a0104 and view_7f0a0105 differ by one, as do several neighbouring pairs here.
	 */
	public static int view_7f0a0104 = 2131362052;

	public static int view_7f0a0105 = 2131362053;

	public static int view_7f0a0107 = 2131362055;

	public static int view_7f0a0108 = 2131362056;

	public static int view_7f0a0119 = 2131362073;

	public static int view_7f0a011d = 2131362077;

	public static int view_7f0a0126 = 2131362086;

	public static int view_7f0a0143 = 2131362115;

	public static int view_7f0a0147 = 2131362119;

	public static int view_7f0a0178 = 2131362168;

	public static int view_7f0a018b = 2131362187;

	/**
	 * The highest id in the lower block, 2131362202, stays below the first field of the class,
	 * 2131362222.
	 */
	public static int view_7f0a019a = 2131362202;
}
