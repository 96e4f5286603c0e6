/*
 * Each field is a mutable static int whose decimal value equals the hex in its name, for example
 * 0x7f040000 + 0x114 = 2130968852 for attr_7f040114. Every id here also appears as an element of
 * StyleableIds.group_01010057_121, written there in hex.
 */
package app.resources;

/**
 * Attribute resource ids, each named after its hexadecimal value.
 */
public abstract class AttrIds
{
	/**
	 * Declaration order is not numeric order: this field comes before the lower ids that start at
	 * attr_7f040002, so code has to fetch an id by its name, never by where it sits in the class.
	 */
	public static int attr_7f040114 = 2130968852;

	public static int attr_7f040139 = 2130968889;

	public static int attr_7f040161 = 2130968929;

	public static int attr_7f040162 = 2130968930;

	public static int attr_7f04017e = 2130968958;

	public static int attr_7f040180 = 2130968960;

	public static int attr_7f040191 = 2130968977;

	public static int attr_7f04019f = 2130968991;

	public static int attr_7f0401ab = 2130969003;

	public static int attr_7f0401c5 = 2130969029;

	public static int attr_7f0401c6 = 2130969030;

	/**
	 * In StyleableIds.group_01010057_121 this id, 2130968578, sits at index 4, yet no position
	 * field in that class names it.
	 */
	public static int attr_7f040002 = 2130968578;

	public static int attr_7f040003 = 2130968579;

	public static int attr_7f040005 = 2130968581;

	public static int attr_7f040009 = 2130968585;

	public static int attr_7f04000a = 2130968586;

	public static int attr_7f040017 = 2130968599;

	public static int attr_7f04001b = 2130968603;

	public static int attr_7f04001d = 2130968605;

	public static int attr_7f04001e = 2130968606;

	public static int attr_7f040024 = 2130968612;

	public static int attr_7f040025 = 2130968613;

	public static int attr_7f040026 = 2130968614;

	public static int attr_7f04002f = 2130968623;

	public static int attr_7f040051 = 2130968657;

	public static int attr_7f040058 = 2130968664;

	public static int attr_7f040061 = 2130968673;

	public static int attr_7f040063 = 2130968675;

	public static int attr_7f040064 = 2130968676;

	public static int attr_7f040065 = 2130968677;

	public static int attr_7f040066 = 2130968678;

	public static int attr_7f04006b = 2130968683;

	public static int attr_7f040088 = 2130968712;

	public static int attr_7f040093 = 2130968723;

	public static int attr_7f040097 = 2130968727;

	public static int attr_7f0400f7 = 2130968823;

	public static int attr_7f040113 = 2130968851;
}
