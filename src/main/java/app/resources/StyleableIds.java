/*
 * Pairs int arrays of attribute ids with int position fields, so code can take a group array and
 * read one attribute's slot as group[position]. Each position equals the index, within the array
 * named by its prefix, of the attribute named at its end: group_7f040035_6_7f04005c = 2 because
 * 0x7f04005c is the third element of group_7f040035_6. Every array lists its ids in ascending
 * order, with 0x0101 ids before 0x7f ids. Fields are not final and the arrays are shared objects,
 * so a position stays right only while its array is left unchanged.
 */
package app.resources;

/**
 * Groups of attribute ids, each named after its first attribute id and its
 * length, and the positions of single attributes within a group; a position
 * field is named after its group followed by the attribute it points at.
 */
public abstract class StyleableIds
{
	public static int group_7f040035_6_7f04005c = 2;
	public static int group_01010034_11_7f040033 = 4;
	public static int group_0101000e_6_010101de = 3;
	public static int group_010100da_17_7f040177 = 12;
	/**
	 * 14 because two 0x0101 ids and twelve 0x7f04 ids, 0x7f04004d through 0x7f04011d, come before
	 * 0x7f040120 in group_010100af_29.
	 */
	public static int group_010100af_29_7f040120 = 14;
	public static int group_7f040035_6_7f0400eb = 3;
	public static int group_01010034_11_7f040034 = 5;
	public static int group_0101000e_6_010101df = 4;
	public static int group_010100da_17_7f040178 = 13;
	public static int group_010100af_29_7f040121 = 15;
	/**
	 * 0x7f04019b is at index 4 here but at 26 in group_7f040035_29. A position only has meaning
	 * with the array it is named for: using 4 on group_7f040035_29 reads 0x7f040071 instead.
	 */
	public static int group_7f040035_6_7f04019b = 4;

	public static int group_01010034_11_7f0400a2 = 6;
	public static int group_0101000e_6_010101e0 = 5;
	public static int group_010100da_17_7f040197 = 14;
	public static int group_010100af_29_7f040159 = 16;
	public static int group_7f040035_6_7f0401c4 = 5;

	public static int group_01010034_11_7f040107 = 8;
	public static int group_010100da_17_7f04019c = 15;
	public static int group_010100af_29_7f040198 = 17;
	public static int group_01010034_11_7f04010e = 9;
	/**
	 * group_01010002_23 starts with thirteen 0x0101 ids, so its first 0x7f04 id, 0x7f04000d, lands
	 * at position 13.
	 */
	public static int group_01010002_23_01010002 = 0;
	public static int group_010100da_17_7f0401d1 = 16;
	public static int group_010100af_29_7f040199 = 18;
	/**
	 * A two-element group, with 0x7f04009a at 0 and 0x7f040101 at 1; any position outside 0 to 1
	 * used on group_7f04009a_2 throws ArrayIndexOutOfBoundsException.
	 */
	public static int group_7f04009a_2_7f04009a = 0;
	public static int group_01010002_23_0101000e = 1;
	public static int group_010100af_29_7f04019a = 19;
	public static int group_7f04009a_2_7f040101 = 1;
	/**
	 * group_01010057_121 is the largest group; 14 of its 121 entries have a position field here,
	 * running from 0 to 120 for 0x7f0401db, its last element.
	 */
	public static int group_01010057_121_01010057 = 0;
	public static int group_01010002_23_010100d0 = 2;
	public static int group_010100b2_5_010100b2 = 0;
	public static int group_010100af_29_7f0401bb = 20;
	public static int group_01010057_121_010100ae = 1;
	public static int group_01010002_23_01010106 = 3;
	public static int group_010100b2_5_01010176 = 1;
	public static int group_010100af_29_7f0401bc = 21;
	public static int group_010100f2_8_010100f2 = 0;
	/**
	 * 80 = the 2 ids with prefix 0x0101 plus 78 ids from 0x7f040000 to 0x7f040119, all of which
	 * come before 0x7f040138 in the array.
	 */
	public static int group_01010057_121_7f040138 = 80;
	public static int group_01010002_23_01010194 = 4;
	public static int group_010100b2_5_0101017b = 2;
	public static int group_010100af_29_7f0401bd = 22;
	public static int group_010100f2_8_7f04004e = 1;
	/**
	 * 0x7f0401d1 is not in group_01010057_121, so 0x7f0401d0 at 110 is followed directly by
	 * 0x7f0401d2 at 111.
	 */
	public static int group_01010057_121_7f0401d0 = 110;
	public static int group_01010002_23_010101de = 5;
	public static int group_010100b2_5_01010262 = 3;
	public static int group_010100af_29_7f0401be = 23;
	public static int group_010100f2_8_7f04004f = 2;
	public static int group_01010057_121_7f0401d2 = 111;
	public static int group_01010002_23_010101df = 6;
	public static int group_010100b2_5_7f040159 = 4;
	public static int group_010100af_29_7f0401bf = 24;
	public static int group_010100f2_8_7f040111 = 3;

	public static int group_01010057_121_7f0401d3 = 112;
	public static int group_01010002_23_010101e1 = 7;
	public static int group_010100af_29_7f0401c0 = 25;
	public static int group_010100f2_8_7f040112 = 4;
	public static int group_01010057_121_7f0401d4 = 113;
	public static int group_01010002_23_010101e2 = 8;
	public static int group_010100af_29_7f0401c1 = 26;
	public static int group_010100f2_8_7f04011f = 5;
	public static int group_01010057_121_7f0401d5 = 114;
	public static int group_01010002_23_010101e3 = 9;
	public static int group_010100af_29_7f0401c2 = 27;
	public static int group_010100f2_8_7f040189 = 6;
	public static int group_01010057_121_7f0401d6 = 115;
	public static int group_01010002_23_010101e4 = 10;
	/**
	 * In group_01010124_14, 0x01010124, 0x01010125 and 0x01010142 fill positions 0 to 2 and 0x7f04
	 * ids fill 3 to 13; all 14 elements have a position field.
	 */
	public static int group_01010124_14_01010124 = 0;
	public static int group_010100af_29_7f0401c3 = 28;
	public static int group_010100f2_8_7f04018b = 7;

	public static int group_01010057_121_7f0401d7 = 116;
	public static int group_01010002_23_010101e5 = 11;
	public static int group_01010124_14_01010125 = 1;
	public static int group_01010057_121_7f0401d8 = 117;
	public static int group_01010002_23_0101026f = 12;
	public static int group_01010124_14_01010142 = 2;
	/**
	 * Only two of the five elements of group_01010000_5 get a position field: 0x01010000 at 0 and
	 * 0x7f0401ac at 4.
	 */
	public static int group_01010000_5_01010000 = 0;
	/**
	 * These positions index group_0101011c_6, and, since its element list is the same,
	 * group_0101011c_6_copy too.
	 */
	public static int group_0101011c_6_0101011c = 0;
	public static int group_01010057_121_7f0401d9 = 118;
	public static int group_01010002_23_7f04000d = 13;
	public static int group_01010124_14_7f040188 = 3;
	public static int group_01010000_5_7f0401ac = 4;
	public static int group_0101011c_6_01010194 = 1;

	public static int group_01010057_121_7f0401da = 119;
	public static int group_01010002_23_7f04001f = 14;
	public static int group_01010124_14_7f040192 = 4;
	public static int group_0101011c_6_01010195 = 2;
	public static int group_01010057_121_7f0401db = 120;
	public static int group_01010002_23_7f040020 = 15;
	public static int group_01010124_14_7f04019d = 5;
	public static int group_010100d4_3_010100d4 = 0;
	public static int group_0101011c_6_01010196 = 3;
	public static int group_01010002_23_7f040029 = 16;
	public static int group_01010124_14_7f04019e = 6;
	public static int group_010100d4_3_7f040038 = 1;
	public static int group_0101011c_6_0101030c = 4;
	/**
	 * A one-element group, so 0 is its only valid position.
	 */
	public static int group_7f040027_1_7f040027 = 0;
	public static int group_01010002_23_7f04006f = 17;
	public static int group_01010124_14_7f0401a0 = 7;
	public static int group_010100d4_3_7f040039 = 2;
	public static int group_0101011c_6_0101030d = 5;
	public static int group_01010002_23_7f0400f2 = 18;
	public static int group_01010124_14_7f0401ae = 8;
	public static int group_01010002_23_7f0400f3 = 19;
	public static int group_01010124_14_7f0401af = 9;
	/**
	 * group_010100d0_3 and group_010100d0_2 both start with 0x010100d0 at position 0; only the
	 * length in each name tells them apart, and their second elements differ (0x010100f2 against
	 * 0x01010199).
	 */
	public static int group_010100d0_3_010100d0 = 0;
	public static int group_010100d0_2_010100d0 = 0;
	public static int group_01010107_3_01010107 = 0;
	public static int group_01010002_23_7f040126 = 20;
	public static int group_01010124_14_7f0401b0 = 10;

	public static int group_010100d0_3_010100f2 = 1;
	public static int group_010100d0_2_01010199 = 1;
	public static int group_01010107_3_7f040053 = 1;
	public static int group_01010002_23_7f040186 = 21;
	public static int group_01010124_14_7f0401ca = 11;
	public static int group_010100d0_3_010100f3 = 2;
	public static int group_01010107_3_7f040054 = 2;
	public static int group_01010002_23_7f0401c9 = 22;
	public static int group_01010124_14_7f0401cb = 12;
	/**
	 * group_7f040035_29 shares its first two ids with group_7f040035_6, but later positions
	 * diverge: 0x7f0400eb is at 13 here and at 3 in the shorter group.
	 */
	public static int group_7f040035_29_7f040035 = 0;
	public static int group_01010199_4_01010199 = 0;
	public static int group_01010124_14_7f0401cc = 13;

	public static int group_7f040035_29_7f040036 = 1;
	public static int group_01010199_4_01010449 = 1;
	/**
	 * The position fields for group_010100ae_9 skip indices 0, 2 to 4 and 6, which hold
	 * 0x010100ae, 0x0101012d to 0x0101012f and 0x01010131.
	 */
	public static int group_010100ae_9_0101012c = 1;
	public static int group_7f040035_29_7f040037 = 2;
	public static int group_01010199_4_0101044a = 2;
	public static int group_010100ae_9_01010130 = 5;

	public static int group_01010095_13_01010095 = 0;
	public static int group_7f040035_29_7f040070 = 3;
	public static int group_01010199_4_0101044b = 3;
	public static int group_010100ae_9_7f04015b = 7;
	public static int group_01010095_13_01010096 = 1;

	public static int group_7f040035_29_7f040074 = 7;
	public static int group_010100ae_9_7f040196 = 8;
	public static int group_01010095_13_01010097 = 2;
	public static int group_7f040035_29_7f040077 = 9;
	/**
	 * group_01010119_4 has no position field for its first element, 0x01010119; the fields cover
	 * indices 1 to 3.
	 */
	public static int group_01010119_4_7f040193 = 1;
	public static int group_01010095_13_01010098 = 3;
	public static int group_7f040035_29_7f040089 = 10;
	public static int group_01010119_4_7f0401b9 = 2;
	public static int group_010100af_9_010100af = 0;
	public static int group_01010176_3_01010176 = 0;
	public static int group_01010095_13_0101009a = 4;
	public static int group_7f040035_29_7f040098 = 12;
	public static int group_01010119_4_7f0401ba = 3;
	public static int group_010100af_9_010100c4 = 1;
	public static int group_01010176_3_7f040130 = 2;
	public static int group_01010095_13_0101009b = 5;
	public static int group_7f040035_29_7f0400eb = 13;
	public static int group_010100af_9_01010126 = 2;
	/**
	 * 10 because 0x01010161 to 0x01010164 fill indices 6 to 9; those four have no position fields.
	 */
	public static int group_01010095_13_010103ac = 10;
	public static int group_7f040035_29_7f0400ec = 14;
	public static int group_01010142_4_01010142 = 0;
	public static int group_010100af_9_01010127 = 3;
	public static int group_01010095_13_7f0400a8 = 11;
	public static int group_7f040035_29_7f0400ee = 15;
	public static int group_01010142_4_7f0401b5 = 1;
	public static int group_010100af_9_01010128 = 4;
	public static int group_7f040134_2_7f040134 = 0;
	public static int group_01010095_13_7f0401a1 = 12;
	public static int group_7f040035_29_7f0400f1 = 17;
	public static int group_01010142_4_7f0401b6 = 2;
	public static int group_010100af_9_7f04008a = 5;
	public static int group_7f040134_2_7f040137 = 1;

	public static int group_7f040035_29_7f04011a = 20;
	public static int group_01010142_4_7f0401b7 = 3;
	public static int group_010100af_9_7f04008c = 6;
	public static int group_010100af_29_010100af = 0;
	/**
	 * 0x7f040159 is at 22 here, at 16 in group_010100af_29 and at 4 in group_010100b2_5: the same
	 * id needs a different index in each group.
	 */
	public static int group_7f040035_29_7f040159 = 22;
	public static int group_010100af_9_7f04011e = 7;
	public static int group_010100da_17_010100da = 0;
	public static int group_010100af_29_7f04004d = 2;
	public static int group_7f040035_29_7f040198 = 25;
	public static int group_01010034_7_01010034 = 0;
	public static int group_010100af_9_7f040187 = 8;
	public static int group_010100da_17_0101011f = 1;
	public static int group_010100af_29_7f04005e = 3;
	public static int group_7f040035_29_7f04019b = 26;
	public static int group_01010034_7_0101016d = 1;
	public static int group_010100da_17_01010220 = 2;
	public static int group_010100af_29_7f04005f = 4;
	public static int group_7f040035_29_7f0401bb = 27;
	public static int group_01010034_7_0101016e = 2;
	public static int group_010100b3_4_010100b3 = 0;
	public static int group_010100da_17_01010264 = 3;
	public static int group_010100af_29_7f040070 = 5;
	public static int group_7f040035_29_7f0401c4 = 28;
	public static int group_01010034_7_0101016f = 3;

	/**
	 * group_010100b3_4 has fields only for 0x010100b3 at 0 and 0x01010181 at 3; 0x010100f4 and
	 * 0x010100f5 fill 1 and 2.
	 */
	public static int group_010100b3_4_01010181 = 3;
	public static int group_010100da_17_7f04005b = 4;
	public static int group_010100af_29_7f040071 = 6;
	public static int group_01010034_7_01010170 = 4;
	public static int group_010100da_17_7f04006e = 5;
	public static int group_010100af_29_7f040072 = 7;
	/**
	 * Not the same field as group_010100b3_4_010100b3, though both are 0: this one indexes the
	 * one-element group_010100b3_1.
	 */
	public static int group_010100b3_1_010100b3 = 0;
	public static int group_01010034_7_01010392 = 5;
	public static int group_010102ac_2_010102ac = 0;
	public static int group_010100da_17_7f04007c = 6;
	public static int group_010100af_29_7f040073 = 8;

	public static int group_01010034_7_01010393 = 6;
	public static int group_010102ac_2_010102ad = 1;
	public static int group_010100da_17_7f0400b4 = 7;
	public static int group_010100af_29_7f040074 = 9;
	public static int group_0101013f_1_0101013f = 0;
	public static int group_010100da_17_7f0400f4 = 8;
	public static int group_010100af_29_7f040075 = 10;
	public static int group_01010034_11_7f040030 = 1;
	public static int group_0101000e_6_0101000e = 0;
	public static int group_010100da_17_7f040108 = 9;
	public static int group_010100af_29_7f04011a = 11;
	public static int group_01010034_11_7f040031 = 2;
	public static int group_0101000e_6_010100d0 = 1;
	public static int group_010100da_17_7f04015e = 10;
	public static int group_010100af_29_7f04011b = 12;
	public static int group_7f040035_6_7f040035 = 0;
	public static int group_01010034_11_7f040032 = 3;

	public static int group_0101000e_6_01010194 = 2;
	public static int group_010100da_17_7f04015f = 11;
	public static int group_010100af_29_7f04011d = 13;
	/**
	 * Element order defines the positions. Inserting an id here would shift every later index by
	 * one, so each group_7f040035_29_* field after that point would then name the wrong attribute.
	 */
	public static int[] group_7f040035_29 = new int[] { 0x7f040035, 0x7f040036,
			0x7f040037, 0x7f040070, 0x7f040071, 0x7f040072, 0x7f040073,
			0x7f040074, 0x7f040075, 0x7f040077, 0x7f040089, 0x7f04008a,
			0x7f040098, 0x7f0400eb, 0x7f0400ec, 0x7f0400ee, 0x7f0400ef,
			0x7f0400f1, 0x7f0400fe, 0x7f040104, 0x7f04011a, 0x7f040122,
			0x7f040159, 0x7f04015c, 0x7f04015d, 0x7f040198, 0x7f04019b,
			0x7f0401bb, 0x7f0401c4 };
	public static int[] group_010100b3_1 = new int[] { 0x010100b3 };
	public static int[] group_0101013f_1 = new int[] { 0x0101013f };
	/**
	 * Length zero: a loop over it runs no iterations, and any index into it throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] group_empty = new int[] {};
	/**
	 * Six ids, matching the 6 in the name, so the valid positions are 0 to 5.
	 */
	public static int[] group_7f040035_6 = new int[] { 0x7f040035, 0x7f040036,
			0x7f04005c, 0x7f0400eb, 0x7f04019b, 0x7f0401c4 };
	public static int[] group_7f04009a_2 = new int[] { 0x7f04009a, 0x7f040101 };
	/**
	 * One 0x0101 id followed by seven 0x7f04 ids; each index from 0 to 7 has a position field.
	 */
	public static int[] group_010100f2_8 = new int[] { 0x010100f2, 0x7f04004e,
			0x7f04004f, 0x7f040111, 0x7f040112, 0x7f04011f, 0x7f040189,
			0x7f04018b };
	public static int[] group_0101011c_6 = new int[] { 0x0101011c, 0x01010194,
			0x01010195, 0x01010196, 0x0101030c, 0x0101030d };
	/**
	 * 0x01010199 is at index 1 here; it also starts group_01010199_4 and is the whole of
	 * group_01010199_1.
	 */
	public static int[] group_010100d0_2 = new int[] { 0x010100d0, 0x01010199 };
	public static int[] group_01010199_4 = new int[] { 0x01010199, 0x01010449,
			0x0101044a, 0x0101044b };
	public static int[] group_01010119_4 = new int[] { 0x01010119, 0x7f040193,
			0x7f0401b9, 0x7f0401ba };
	public static int[] group_01010142_4 = new int[] { 0x01010142, 0x7f0401b5,
			0x7f0401b6, 0x7f0401b7 };
	public static int[] group_01010034_7 = new int[] { 0x01010034, 0x0101016d,
			0x0101016e, 0x0101016f, 0x01010170, 0x01010392, 0x01010393 };
	/**
	 * 0x7f0400a8 (index 7) and 0x7f0401a1 (index 10) also appear in group_01010095_13, at 11 and
	 * 12.
	 */
	public static int[] group_01010034_11 = new int[] { 0x01010034, 0x7f040030,
			0x7f040031, 0x7f040032, 0x7f040033, 0x7f040034, 0x7f0400a2,
			0x7f0400a8, 0x7f040107, 0x7f04010e, 0x7f0401a1 };
	/**
	 * Two 0x0101 ids, then 119 0x7f04 ids in ascending order. Index 74, for example, is
	 * 0x7f040114, the value that AttrIds.attr_7f040114 holds as 2130968852.
	 */
	public static int[] group_01010057_121 = new int[] { 0x01010057, 0x010100ae,
			0x7f040000, 0x7f040001, 0x7f040002, 0x7f040003, 0x7f040004,
			0x7f040005, 0x7f040006, 0x7f040007, 0x7f040008, 0x7f040009,
			0x7f04000a, 0x7f04000b, 0x7f04000c, 0x7f04000e, 0x7f04000f,
			0x7f040010, 0x7f040011, 0x7f040012, 0x7f040013, 0x7f040014,
			0x7f040015, 0x7f040016, 0x7f040017, 0x7f040018, 0x7f040019,
			0x7f04001a, 0x7f04001b, 0x7f04001c, 0x7f04001d, 0x7f04001e,
			0x7f040022, 0x7f040023, 0x7f040024, 0x7f040025, 0x7f040026,
			0x7f04002f, 0x7f04003c, 0x7f040048, 0x7f040049, 0x7f04004a,
			0x7f04004b, 0x7f04004c, 0x7f040051, 0x7f040052, 0x7f040058,
			0x7f040059, 0x7f040061, 0x7f040062, 0x7f040063, 0x7f040064,
			0x7f040065, 0x7f040066, 0x7f040067, 0x7f040068, 0x7f040069,
			0x7f04006b, 0x7f040076, 0x7f040086, 0x7f040087, 0x7f040088,
			0x7f04008b, 0x7f04008d, 0x7f040093, 0x7f040094, 0x7f040095,
			0x7f040096, 0x7f040097, 0x7f0400ee, 0x7f0400f7, 0x7f04010f,
			0x7f040110, 0x7f040113, 0x7f040114, 0x7f040115, 0x7f040116,
			0x7f040117, 0x7f040118, 0x7f040119, 0x7f040138, 0x7f040139,
			0x7f04013a, 0x7f040158, 0x7f04015a, 0x7f040161, 0x7f040162,
			0x7f040163, 0x7f040164, 0x7f04017e, 0x7f040180, 0x7f040181,
			0x7f040182, 0x7f040190, 0x7f040191, 0x7f04019f, 0x7f0401a2,
			0x7f0401a3, 0x7f0401a4, 0x7f0401a5, 0x7f0401a6, 0x7f0401a7,
			0x7f0401a8, 0x7f0401a9, 0x7f0401aa, 0x7f0401ab, 0x7f0401c5,
			0x7f0401c6, 0x7f0401c7, 0x7f0401c8, 0x7f0401d0, 0x7f0401d2,
			0x7f0401d3, 0x7f0401d4, 0x7f0401d5, 0x7f0401d6, 0x7f0401d7,
			0x7f0401d8, 0x7f0401d9, 0x7f0401da, 0x7f0401db };
	public static int[] group_7f040027_1 = new int[] { 0x7f040027 };
	/**
	 * No position field names group_010101a5_5 or group_010101a5_2. Both start with 0x010101a5, so
	 * the right array can only be chosen by its full name, length included.
	 */
	public static int[] group_010101a5_5 = new int[] { 0x010101a5, 0x0101031f,
			0x01010647, 0x7f040028, 0x7f040106 };
	public static int[] group_01010107_3 = new int[] { 0x01010107, 0x7f040053,
			0x7f040054 };
	/**
	 * Eight ids, all with prefix 0x7f04, and none of them has a position field in this class.
	 */
	public static int[] group_7f04002c_8 = new int[] { 0x7f04002c, 0x7f04002e,
			0x7f04003a, 0x7f040060, 0x7f040091, 0x7f0400b3, 0x7f04018f, 0x7f0401ad };
	public static int[] group_7f0400a9_7 = new int[] { 0x7f0400a9, 0x7f0400aa,
			0x7f0400ab, 0x7f0400ac, 0x7f0400ad, 0x7f0400ae, 0x7f0400af };
	/**
	 * Five 0x0101 ids, 0x01010532 to 0x01010570, come before five 0x7f04 ids, keeping the
	 * ascending order that holds for every group here.
	 */
	public static int[] group_01010532_10 = new int[] { 0x01010532, 0x01010533,
			0x0101053f, 0x0101056f, 0x01010570, 0x7f0400a7, 0x7f0400b0,
			0x7f0400b1, 0x7f0400b2, 0x7f0401cd };
	/**
	 * All twelve ids have prefix 0x0101; they run from 0x0101019d to 0x01010513 with gaps.
	 */
	public static int[] group_0101019d_12 = new int[] { 0x0101019d, 0x0101019e,
			0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201,
			0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };
	public static int[] group_010101a5_2 = new int[] { 0x010101a5, 0x01010514 };
	public static int[] group_010100af_9 = new int[] { 0x010100af, 0x010100c4,
			0x01010126, 0x01010127, 0x01010128, 0x7f04008a, 0x7f04008c,
			0x7f04011e, 0x7f040187 };
	public static int[] group_010100b3_4 = new int[] { 0x010100b3, 0x010100f4,
			0x010100f5, 0x01010181 };
	public static int[] group_010102ac_2 = new int[] { 0x010102ac, 0x010102ad };
	public static int[] group_0101000e_6 = new int[] { 0x0101000e, 0x010100d0,
			0x01010194, 0x010101de, 0x010101df, 0x010101e0 };
	/**
	 * 23 ids, and each of the 23 indices, 0 to 22, has a position field.
	 */
	public static int[] group_01010002_23 = new int[] { 0x01010002, 0x0101000e,
			0x010100d0, 0x01010106, 0x01010194, 0x010101de, 0x010101df,
			0x010101e1, 0x010101e2, 0x010101e3, 0x010101e4, 0x010101e5,
			0x0101026f, 0x7f04000d, 0x7f04001f, 0x7f040020, 0x7f040029,
			0x7f04006f, 0x7f0400f2, 0x7f0400f3, 0x7f040126, 0x7f040186,
			0x7f0401c9 };
	public static int[] group_010100ae_9 = new int[] { 0x010100ae, 0x0101012c,
			0x0101012d, 0x0101012e, 0x0101012f, 0x01010130, 0x01010131,
			0x7f04015b, 0x7f040196 };
	public static int[] group_01010176_3 = new int[] { 0x01010176, 0x010102c9,
			0x7f040130 };
	public static int[] group_7f040195_1 = new int[] { 0x7f040195 };
	public static int[] group_7f040134_2 = new int[] { 0x7f040134, 0x7f040137 };
	/**
	 * Its last five elements, 0x7f040177 to 0x7f0401d1, are the ones whose position fields run
	 * from 12 to 16.
	 */
	public static int[] group_010100da_17 = new int[] { 0x010100da, 0x0101011f,
			0x01010220, 0x01010264, 0x7f04005b, 0x7f04006e, 0x7f04007c,
			0x7f0400b4, 0x7f0400f4, 0x7f040108, 0x7f04015e, 0x7f04015f,
			0x7f040177, 0x7f040178, 0x7f040197, 0x7f04019c, 0x7f0401d1 };
	/**
	 * 0x01010176 is at index 1 here but at 0 in group_01010176_3.
	 */
	public static int[] group_010100b2_5 = new int[] { 0x010100b2, 0x01010176,
			0x0101017b, 0x01010262, 0x7f040159 };
	/**
	 * The same six ids in the same order as group_0101011c_6, but a separate array object, so a
	 * write to one is not seen through the other.
	 */
	public static int[] group_0101011c_6_copy = new int[] { 0x0101011c, 0x01010194,
			0x01010195, 0x01010196, 0x0101030c, 0x0101030d };
	public static int[] group_01010199_1 = new int[] { 0x01010199 };
	public static int[] group_01010124_14 = new int[] { 0x01010124, 0x01010125,
			0x01010142, 0x7f040188, 0x7f040192, 0x7f04019d, 0x7f04019e,
			0x7f0401a0, 0x7f0401ae, 0x7f0401af, 0x7f0401b0, 0x7f0401ca,
			0x7f0401cb, 0x7f0401cc };
	public static int[] group_01010095_13 = new int[] { 0x01010095, 0x01010096,
			0x01010097, 0x01010098, 0x0101009a, 0x0101009b, 0x01010161,
			0x01010162, 0x01010163, 0x01010164, 0x010103ac, 0x7f0400a8,
			0x7f0401a1 };
	/**
	 * Positions 20 to 28 hold 0x7f0401bb to 0x7f0401c3: nine consecutive ids in nine consecutive
	 * slots.
	 */
	public static int[] group_010100af_29 = new int[] { 0x010100af, 0x01010140,
			0x7f04004d, 0x7f04005e, 0x7f04005f, 0x7f040070, 0x7f040071,
			0x7f040072, 0x7f040073, 0x7f040074, 0x7f040075, 0x7f04011a,
			0x7f04011b, 0x7f04011d, 0x7f040120, 0x7f040121, 0x7f040159,
			0x7f040198, 0x7f040199, 0x7f04019a, 0x7f0401bb, 0x7f0401bc,
			0x7f0401bd, 0x7f0401be, 0x7f0401bf, 0x7f0401c0, 0x7f0401c1,
			0x7f0401c2, 0x7f0401c3 };
	/**
	 * 0x010100da is at index 1 here, while it is at index 0 in group_010100da_17.
	 */
	public static int[] group_01010000_5 = new int[] { 0x01010000, 0x010100da,
			0x7f040135, 0x7f040136, 0x7f0401ac };
	public static int[] group_010100d4_3 = new int[] { 0x010100d4, 0x7f040038,
			0x7f040039 };
	/**
	 * Its three position fields, 0, 1 and 2, cover every element.
	 */
	public static int[] group_010100d0_3 = new int[] { 0x010100d0, 0x010100f2,
			0x010100f3 };
}
