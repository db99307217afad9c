/*
 * Holds static lookup data only: forty-one int arrays of ids and, beside each, int constants
 * giving positions inside that array. No method here reads or changes them. A constant is tied to
 * its array only by the shared ATTRS_n prefix, so it must be used with its own array. Every array
 * lists its ids in ascending numeric order, and every position constant equals its numeric suffix
 * and is less than its array's length. The same id can occur in several arrays at different
 * positions, so a position taken from one array does not carry over to another.
 */
package app.resources;

/**
 * Attribute id sets and the positions of single attributes inside them.
 * Each ATTRS_n array lists attribute ids; each ATTRS_n_INDEX_k constant is
 * the position k of one attribute inside ATTRS_n.
 */
public final class ResourceIds {

    /**
     * Eight ids, so valid positions run 0 to 7, and reading ATTRS_1 at 8 or beyond throws
     * ArrayIndexOutOfBoundsException. As in every array here, ids ascend, so the three values near
     * 16.8 million come before the five above 2.13 billion. All values in the class are positive
     * and below Integer.MAX_VALUE (2147483647); the largest is 2130904080 in ATTRS_22.
     */
    public static final int[] ATTRS_1 = {16842964, 16843919, 16844096, 2130903369, 2130903396, 2130903619, 2130903620, 2130903904};
    /**
     * Worked lookup: ATTRS_1[ATTRS_1_INDEX_0] is 16842964 and ATTRS_1[ATTRS_1_INDEX_3] is
     * 2130903369. Inserting an id into ATTRS_1 shifts every later id up one place, so each
     * constant at or past that place must be raised by one to keep reading the same id.
     */
    public static final int ATTRS_1_INDEX_0 = 0;
    public static final int ATTRS_1_INDEX_1 = 1;
    public static final int ATTRS_1_INDEX_2 = 2;
    public static final int ATTRS_1_INDEX_3 = 3;
    public static final int ATTRS_1_INDEX_4 = 4;
    public static final int ATTRS_1_INDEX_5 = 5;
    public static final int ATTRS_1_INDEX_6 = 6;
    public static final int ATTRS_1_INDEX_7 = 7;

    /**
     * Two ids at positions 0 and 1; ATTRS_2[ATTRS_2_INDEX_1] is 2130903618.
     */
    public static final int[] ATTRS_2 = {2130903617, 2130903618};
    public static final int ATTRS_2_INDEX_0 = 0;
    public static final int ATTRS_2_INDEX_1 = 1;

    /**
     * Seven ids with positions 0 to 6; the last, 2130904057, is read through ATTRS_3_INDEX_6.
     */
    public static final int[] ATTRS_3 = {2130903106, 2130903116, 2130903118, 2130903478, 2130903674, 2130903712, 2130904057};
    public static final int ATTRS_3_INDEX_0 = 0;
    public static final int ATTRS_3_INDEX_1 = 1;
    public static final int ATTRS_3_INDEX_2 = 2;
    public static final int ATTRS_3_INDEX_3 = 3;
    public static final int ATTRS_3_INDEX_4 = 4;
    public static final int ATTRS_3_INDEX_5 = 5;
    public static final int ATTRS_3_INDEX_6 = 6;

    /**
     * Twelve ids. 2130903369 sits at position 1 here but at position 3 in ATTRS_1, so
     * ATTRS_4_INDEX_1 and ATTRS_1_INDEX_3 name the same id through different arrays and cannot be
     * swapped.
     */
    public static final int[] ATTRS_4 = {2130903114, 2130903369, 2130903512, 2130903515, 2130903517, 2130903518, 2130903521, 2130903533, 2130903534, 2130903535, 2130903543, 2130903681};
    public static final int ATTRS_4_INDEX_0 = 0;
    public static final int ATTRS_4_INDEX_1 = 1;
    public static final int ATTRS_4_INDEX_2 = 2;
    public static final int ATTRS_4_INDEX_3 = 3;
    public static final int ATTRS_4_INDEX_4 = 4;
    public static final int ATTRS_4_INDEX_5 = 5;
    public static final int ATTRS_4_INDEX_6 = 6;
    public static final int ATTRS_4_INDEX_7 = 7;
    public static final int ATTRS_4_INDEX_8 = 8;
    public static final int ATTRS_4_INDEX_9 = 9;
    public static final int ATTRS_4_INDEX_10 = 10;
    public static final int ATTRS_4_INDEX_11 = 11;

    /**
     * Thirteen ids, of which position 0 is the only one below 2.13 billion. Positions 2 to 6 hold
     * consecutive ids, so ATTRS_5_INDEX_k reads 2130903123 + k there; INDEX_4, for example, reads
     * 2130903127. Positions 7 to 9 read 2130903124 + k, so INDEX_8 gives 2130903132.
     */
    public static final int[] ATTRS_5 = {16843840, 2130903114, 2130903125, 2130903126, 2130903127, 2130903128, 2130903129, 2130903131, 2130903132, 2130903133, 2130903458, 2130903833, 2130903836};
    public static final int ATTRS_5_INDEX_0 = 0;
    public static final int ATTRS_5_INDEX_1 = 1;
    public static final int ATTRS_5_INDEX_2 = 2;
    public static final int ATTRS_5_INDEX_3 = 3;
    public static final int ATTRS_5_INDEX_4 = 4;
    public static final int ATTRS_5_INDEX_5 = 5;
    public static final int ATTRS_5_INDEX_6 = 6;
    public static final int ATTRS_5_INDEX_7 = 7;
    public static final int ATTRS_5_INDEX_8 = 8;
    public static final int ATTRS_5_INDEX_9 = 9;
    public static final int ATTRS_5_INDEX_10 = 10;
    public static final int ATTRS_5_INDEX_11 = 11;

    /**
     * Thirteen ids with a single position constant: ATTRS_6[ATTRS_6_INDEX_3] is 2130903170.
     */
    public static final int[] ATTRS_6 = {16843071, 16843072, 2130903169, 2130903170, 2130903171, 2130903173, 2130903174, 2130903175, 2130903276, 2130903277, 2130903279, 2130903280, 2130903282};
    public static final int ATTRS_6_INDEX_3 = 3;

    /**
     * Forty-two ids at positions 0 to 41, the longest list apart from ATTRS_40. Its first seven
     * entries are the small-valued ids. 2130903833 and 2130903836 sit at positions 37 and 38, the
     * same pair that makes up the whole of ATTRS_27.
     */
    public static final int[] ATTRS_7 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130903183, 2130903184, 2130903187, 2130903188, 2130903190, 2130903191, 2130903192, 2130903194, 2130903195, 2130903196, 2130903197, 2130903198, 2130903199, 2130903200, 2130903205, 2130903206, 2130903207, 2130903209, 2130903222, 2130903223, 2130903224, 2130903225, 2130903226, 2130903227, 2130903228, 2130903384, 2130903469, 2130903481, 2130903486, 2130903808, 2130903833, 2130903836, 2130903864, 2130903986, 2130903990};
    public static final int ATTRS_7_INDEX_0 = 0;
    public static final int ATTRS_7_INDEX_1 = 1;
    public static final int ATTRS_7_INDEX_2 = 2;
    public static final int ATTRS_7_INDEX_3 = 3;
    public static final int ATTRS_7_INDEX_4 = 4;
    public static final int ATTRS_7_INDEX_5 = 5;
    public static final int ATTRS_7_INDEX_6 = 6;
    /**
     * ATTRS_7_INDEX_7 is the first position holding a large id, 2130903183; the positions below it
     * hold the seven smaller ids.
     */
    public static final int ATTRS_7_INDEX_7 = 7;
    public static final int ATTRS_7_INDEX_8 = 8;
    public static final int ATTRS_7_INDEX_9 = 9;
    public static final int ATTRS_7_INDEX_10 = 10;
    public static final int ATTRS_7_INDEX_11 = 11;
    public static final int ATTRS_7_INDEX_12 = 12;
    public static final int ATTRS_7_INDEX_13 = 13;
    public static final int ATTRS_7_INDEX_14 = 14;
    public static final int ATTRS_7_INDEX_15 = 15;
    public static final int ATTRS_7_INDEX_16 = 16;
    public static final int ATTRS_7_INDEX_17 = 17;
    public static final int ATTRS_7_INDEX_18 = 18;
    public static final int ATTRS_7_INDEX_19 = 19;
    public static final int ATTRS_7_INDEX_20 = 20;
    public static final int ATTRS_7_INDEX_21 = 21;
    public static final int ATTRS_7_INDEX_22 = 22;
    public static final int ATTRS_7_INDEX_23 = 23;
    public static final int ATTRS_7_INDEX_24 = 24;
    public static final int ATTRS_7_INDEX_25 = 25;
    public static final int ATTRS_7_INDEX_26 = 26;
    public static final int ATTRS_7_INDEX_27 = 27;
    public static final int ATTRS_7_INDEX_28 = 28;
    public static final int ATTRS_7_INDEX_29 = 29;
    public static final int ATTRS_7_INDEX_30 = 30;
    public static final int ATTRS_7_INDEX_31 = 31;
    public static final int ATTRS_7_INDEX_32 = 32;
    public static final int ATTRS_7_INDEX_33 = 33;
    public static final int ATTRS_7_INDEX_34 = 34;
    public static final int ATTRS_7_INDEX_35 = 35;
    public static final int ATTRS_7_INDEX_36 = 36;
    public static final int ATTRS_7_INDEX_37 = 37;
    /**
     * ATTRS_7[ATTRS_7_INDEX_39] is 2130903864, the id right after the 2130903833 and 2130903836
     * pair.
     */
    public static final int ATTRS_7_INDEX_39 = 39;
    public static final int ATTRS_7_INDEX_40 = 40;
    public static final int ATTRS_7_INDEX_41 = 41;

    /**
     * Seven ids. 2130903829 and 2130903873 at positions 4 and 6 also appear in ATTRS_21, where
     * they sit at positions 1 and 2.
     */
    public static final int[] ATTRS_8 = {2130903182, 2130903201, 2130903202, 2130903203, 2130903829, 2130903871, 2130903873};
    public static final int ATTRS_8_INDEX_0 = 0;
    public static final int ATTRS_8_INDEX_1 = 1;
    public static final int ATTRS_8_INDEX_2 = 2;
    public static final int ATTRS_8_INDEX_3 = 3;
    public static final int ATTRS_8_INDEX_4 = 4;
    public static final int ATTRS_8_INDEX_5 = 5;
    public static final int ATTRS_8_INDEX_6 = 6;

    /**
     * Two ids; ATTRS_9_INDEX_1 reads 2130903221.
     */
    public static final int[] ATTRS_9 = {2130903218, 2130903221};
    public static final int ATTRS_9_INDEX_0 = 0;
    public static final int ATTRS_9_INDEX_1 = 1;

    /**
     * Three ids. Position 1 holds 2130903666, which is also the only id of ATTRS_32, where it sits
     * at position 0.
     */
    public static final int[] ATTRS_10 = {2130903219, 2130903666, 2130903830};
    public static final int ATTRS_10_INDEX_0 = 0;
    public static final int ATTRS_10_INDEX_1 = 1;
    public static final int ATTRS_10_INDEX_2 = 2;

    /**
     * Seventeen ids. Positions 3 to 9 hold a consecutive run, so ATTRS_11_INDEX_k reads 2130903395
     * + k there; INDEX_6 gives 2130903401.
     */
    public static final int[] ATTRS_11 = {2130903233, 2130903234, 2130903283, 2130903398, 2130903399, 2130903400, 2130903401, 2130903402, 2130903403, 2130903404, 2130903677, 2130903817, 2130903819, 2130903905, 2130904012, 2130904013, 2130904023};
    public static final int ATTRS_11_INDEX_0 = 0;
    public static final int ATTRS_11_INDEX_1 = 1;
    public static final int ATTRS_11_INDEX_2 = 2;
    public static final int ATTRS_11_INDEX_3 = 3;
    public static final int ATTRS_11_INDEX_4 = 4;
    public static final int ATTRS_11_INDEX_5 = 5;
    public static final int ATTRS_11_INDEX_6 = 6;
    public static final int ATTRS_11_INDEX_7 = 7;
    public static final int ATTRS_11_INDEX_8 = 8;
    public static final int ATTRS_11_INDEX_9 = 9;
    public static final int ATTRS_11_INDEX_10 = 10;
    public static final int ATTRS_11_INDEX_11 = 11;
    public static final int ATTRS_11_INDEX_12 = 12;
    public static final int ATTRS_11_INDEX_13 = 13;
    public static final int ATTRS_11_INDEX_14 = 14;
    public static final int ATTRS_11_INDEX_15 = 15;
    public static final int ATTRS_11_INDEX_16 = 16;

    /**
     * Two consecutive ids: 2130903554 at position 0 and 2130903555 at position 1.
     */
    public static final int[] ATTRS_12 = {2130903554, 2130903555};
    public static final int ATTRS_12_INDEX_0 = 0;
    public static final int ATTRS_12_INDEX_1 = 1;

    /**
     * Two ids. Position 0 holds 2130903123, which is also the only id of ATTRS_15.
     */
    public static final int[] ATTRS_13 = {2130903123, 2130903124};
    public static final int ATTRS_13_INDEX_0 = 0;
    public static final int ATTRS_13_INDEX_1 = 1;

    /**
     * Seventeen ids. The list begins with 16842766, the same first id as ATTRS_40, and ends with
     * 2130904052.
     */
    public static final int[] ATTRS_14 = {16842766, 2130903114, 2130903115, 2130903137, 2130903369, 2130903384, 2130903412, 2130903413, 2130903469, 2130903479, 2130903676, 2130903790, 2130903808, 2130903833, 2130903836, 2130903864, 2130904052};
    public static final int ATTRS_14_INDEX_0 = 0;
    public static final int ATTRS_14_INDEX_1 = 1;
    public static final int ATTRS_14_INDEX_2 = 2;
    public static final int ATTRS_14_INDEX_3 = 3;
    public static final int ATTRS_14_INDEX_4 = 4;
    public static final int ATTRS_14_INDEX_5 = 5;
    public static final int ATTRS_14_INDEX_6 = 6;
    public static final int ATTRS_14_INDEX_7 = 7;
    public static final int ATTRS_14_INDEX_8 = 8;
    public static final int ATTRS_14_INDEX_9 = 9;
    public static final int ATTRS_14_INDEX_10 = 10;
    public static final int ATTRS_14_INDEX_11 = 11;
    public static final int ATTRS_14_INDEX_12 = 12;
    public static final int ATTRS_14_INDEX_15 = 15;
    /**
     * ATTRS_14[ATTRS_14_INDEX_16] is 2130904052, the last of its seventeen ids;
     * ATTRS_14[ATTRS_14_INDEX_15] is 2130903864.
     */
    public static final int ATTRS_14_INDEX_16 = 16;

    /**
     * One id, so the only valid position is 0.
     */
    public static final int[] ATTRS_15 = {2130903123};
    public static final int ATTRS_15_INDEX_0 = 0;

    /**
     * Two ids; ATTRS_16_INDEX_0 reads 2130903529 and ATTRS_16_INDEX_1 reads 2130903623.
     */
    public static final int[] ATTRS_16 = {2130903529, 2130903623};
    public static final int ATTRS_16_INDEX_0 = 0;
    public static final int ATTRS_16_INDEX_1 = 1;

    /**
     * Three ids, two small and one large; ATTRS_17_INDEX_2 reads 2130903454.
     */
    public static final int[] ATTRS_17 = {16843017, 16843264, 2130903454};
    public static final int ATTRS_17_INDEX_0 = 0;
    public static final int ATTRS_17_INDEX_1 = 1;
    public static final int ATTRS_17_INDEX_2 = 2;

    /**
     * Four consecutive ids, so ATTRS_18_INDEX_k reads 2130903107 + k; INDEX_3 gives 2130903110.
     */
    public static final int[] ATTRS_18 = {2130903107, 2130903108, 2130903109, 2130903110};
    public static final int ATTRS_18_INDEX_0 = 0;
    public static final int ATTRS_18_INDEX_1 = 1;
    public static final int ATTRS_18_INDEX_2 = 2;
    public static final int ATTRS_18_INDEX_3 = 3;

    /**
     * One id at position 0.
     */
    public static final int[] ATTRS_19 = {16843296};
    public static final int ATTRS_19_INDEX_0 = 0;

    /**
     * Twenty-one ids at positions 0 to 20. Positions 1 to 4 hold the same four ids that open
     * ATTRS_23 at positions 0 to 3, so each position here is one more than its match there:
     * ATTRS_20_INDEX_2 and ATTRS_23_INDEX_1 both read 16843192.
     */
    public static final int[] ATTRS_20 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903114, 2130903115, 2130903292, 2130903369, 2130903480, 2130903482, 2130903483, 2130903484, 2130903487, 2130903488, 2130903808, 2130903833, 2130903836, 2130903906, 2130903907};
    public static final int ATTRS_20_INDEX_0 = 0;
    public static final int ATTRS_20_INDEX_1 = 1;
    public static final int ATTRS_20_INDEX_2 = 2;
    public static final int ATTRS_20_INDEX_3 = 3;
    public static final int ATTRS_20_INDEX_4 = 4;
    public static final int ATTRS_20_INDEX_5 = 5;
    public static final int ATTRS_20_INDEX_6 = 6;
    public static final int ATTRS_20_INDEX_7 = 7;
    public static final int ATTRS_20_INDEX_8 = 8;
    public static final int ATTRS_20_INDEX_9 = 9;
    public static final int ATTRS_20_INDEX_10 = 10;
    public static final int ATTRS_20_INDEX_11 = 11;
    public static final int ATTRS_20_INDEX_12 = 12;
    public static final int ATTRS_20_INDEX_13 = 13;
    public static final int ATTRS_20_INDEX_14 = 14;
    public static final int ATTRS_20_INDEX_15 = 15;
    public static final int ATTRS_20_INDEX_16 = 16;
    public static final int ATTRS_20_INDEX_19 = 19;
    /**
     * ATTRS_20_INDEX_20 reads the last id, 2130903907, and INDEX_19 reads 2130903906 just before
     * it.
     */
    public static final int ATTRS_20_INDEX_20 = 20;

    /**
     * Three ids at positions 0 to 2; ATTRS_21_INDEX_2 gives 2130903873.
     */
    public static final int[] ATTRS_21 = {2130903181, 2130903829, 2130903873};
    public static final int ATTRS_21_INDEX_0 = 0;
    public static final int ATTRS_21_INDEX_1 = 1;
    public static final int ATTRS_21_INDEX_2 = 2;

    /**
     * Ten ids, only the first below 2.13 billion. Positions 1 to 4 are consecutive, so
     * ATTRS_22_INDEX_k reads 2130903315 + k there; INDEX_3 gives 2130903318. Positions 7 to 9 read
     * 2130904071 + k, so INDEX_9 gives 2130904080.
     */
    public static final int[] ATTRS_22 = {16843277, 2130903316, 2130903317, 2130903318, 2130903319, 2130903711, 2130903797, 2130904078, 2130904079, 2130904080};
    public static final int ATTRS_22_INDEX_1 = 1;
    public static final int ATTRS_22_INDEX_2 = 2;
    public static final int ATTRS_22_INDEX_3 = 3;
    public static final int ATTRS_22_INDEX_4 = 4;
    public static final int ATTRS_22_INDEX_6 = 6;
    public static final int ATTRS_22_INDEX_7 = 7;
    public static final int ATTRS_22_INDEX_8 = 8;
    public static final int ATTRS_22_INDEX_9 = 9;

    /**
     * Ten ids. Positions 0 to 3 hold the four small ids, and the other six are read through
     * INDEX_4 to INDEX_9. The last, 2130903535, is held by ATTRS_4 at position 9 and by ATTRS_31
     * at position 19.
     */
    public static final int[] ATTRS_23 = {16843191, 16843192, 16843193, 16843194, 2130903513, 2130903522, 2130903523, 2130903530, 2130903531, 2130903535};
    public static final int ATTRS_23_INDEX_0 = 0;
    public static final int ATTRS_23_INDEX_1 = 1;
    public static final int ATTRS_23_INDEX_2 = 2;
    public static final int ATTRS_23_INDEX_3 = 3;
    public static final int ATTRS_23_INDEX_4 = 4;
    public static final int ATTRS_23_INDEX_5 = 5;
    public static final int ATTRS_23_INDEX_6 = 6;
    public static final int ATTRS_23_INDEX_7 = 7;
    public static final int ATTRS_23_INDEX_8 = 8;
    public static final int ATTRS_23_INDEX_9 = 9;

    /**
     * Twelve ids. Position 0 holds 16843237, which ATTRS_7 holds at position 6 and ATTRS_20 at
     * position 5, so each array needs its own constant for that id.
     */
    public static final int[] ATTRS_24 = {16843237, 2130903172, 2130903183, 2130903185, 2130903186, 2130903187, 2130903808, 2130903833, 2130903836, 2130903900, 2130903906, 2130903907};
    public static final int ATTRS_24_INDEX_0 = 0;
    public static final int ATTRS_24_INDEX_1 = 1;
    public static final int ATTRS_24_INDEX_2 = 2;
    public static final int ATTRS_24_INDEX_3 = 3;
    public static final int ATTRS_24_INDEX_4 = 4;
    public static final int ATTRS_24_INDEX_5 = 5;
    public static final int ATTRS_24_INDEX_6 = 6;
    public static final int ATTRS_24_INDEX_10 = 10;
    /**
     * ATTRS_24_INDEX_10 and INDEX_11 read the consecutive ids 2130903906 and 2130903907, which
     * ATTRS_20 holds at positions 19 and 20.
     */
    public static final int ATTRS_24_INDEX_11 = 11;

    /**
     * Two ids: 2130903167 at position 0 and 2130904054 at position 1.
     */
    public static final int[] ATTRS_25 = {2130903167, 2130904054};
    public static final int ATTRS_25_INDEX_0 = 0;
    public static final int ATTRS_25_INDEX_1 = 1;

    /**
     * Same two ids, in the same order, as ATTRS_25. Each array initializer creates its own array,
     * so ATTRS_25 and ATTRS_26 are distinct objects, and editing one list in source leaves the
     * other unchanged.
     */
    public static final int[] ATTRS_26 = {2130903167, 2130904054};
    public static final int ATTRS_26_INDEX_0 = 0;
    public static final int ATTRS_26_INDEX_1 = 1;

    /**
     * Two ids that recur across many arrays here, among them ATTRS_5 at positions 11 and 12 and
     * ATTRS_31 at positions 21 and 22.
     */
    public static final int[] ATTRS_27 = {2130903833, 2130903836};
    public static final int ATTRS_27_INDEX_0 = 0;
    public static final int ATTRS_27_INDEX_1 = 1;

    /**
     * Three ids. The last two, 16844159 and 2130903622, also end ATTRS_29, so the two arrays
     * differ only at position 0.
     */
    public static final int[] ATTRS_28 = {16843958, 16844159, 2130903622};
    public static final int ATTRS_28_INDEX_0 = 0;
    public static final int ATTRS_28_INDEX_1 = 1;
    public static final int ATTRS_28_INDEX_2 = 2;

    /**
     * Position 0 holds 16842804, which is also the first id of ATTRS_7 and of ATTRS_41.
     */
    public static final int[] ATTRS_29 = {16842804, 16844159, 2130903622};
    public static final int ATTRS_29_INDEX_0 = 0;
    public static final int ATTRS_29_INDEX_1 = 1;
    public static final int ATTRS_29_INDEX_2 = 2;

    /**
     * One id, read at position 0 as 2130903706.
     */
    public static final int[] ATTRS_30 = {2130903706};
    public static final int ATTRS_30_INDEX_0 = 0;

    /**
     * Twenty-three ids at positions 0 to 22. Positions 11 to 17 are consecutive, so
     * ATTRS_31_INDEX_k reads 2130903511 + k there; INDEX_14 gives 2130903525.
     */
    public static final int[] ATTRS_31 = {16842964, 16842973, 16843039, 2130903369, 2130903462, 2130903512, 2130903514, 2130903516, 2130903517, 2130903518, 2130903519, 2130903522, 2130903523, 2130903524, 2130903525, 2130903526, 2130903527, 2130903528, 2130903532, 2130903535, 2130903681, 2130903833, 2130903836};
    public static final int ATTRS_31_INDEX_0 = 0;
    public static final int ATTRS_31_INDEX_1 = 1;
    public static final int ATTRS_31_INDEX_2 = 2;
    public static final int ATTRS_31_INDEX_3 = 3;
    public static final int ATTRS_31_INDEX_4 = 4;
    public static final int ATTRS_31_INDEX_5 = 5;
    public static final int ATTRS_31_INDEX_6 = 6;
    public static final int ATTRS_31_INDEX_7 = 7;
    public static final int ATTRS_31_INDEX_8 = 8;
    public static final int ATTRS_31_INDEX_9 = 9;
    public static final int ATTRS_31_INDEX_10 = 10;
    public static final int ATTRS_31_INDEX_11 = 11;
    public static final int ATTRS_31_INDEX_12 = 12;
    public static final int ATTRS_31_INDEX_13 = 13;
    public static final int ATTRS_31_INDEX_14 = 14;
    public static final int ATTRS_31_INDEX_15 = 15;
    public static final int ATTRS_31_INDEX_16 = 16;
    public static final int ATTRS_31_INDEX_17 = 17;
    public static final int ATTRS_31_INDEX_18 = 18;
    public static final int ATTRS_31_INDEX_19 = 19;
    /**
     * ATTRS_31_INDEX_20 reads 2130903681, which is also the last id of ATTRS_4, at position 11.
     */
    public static final int ATTRS_31_INDEX_20 = 20;

    /**
     * One id, 2130903666, at position 0.
     */
    public static final int[] ATTRS_32 = {2130903666};
    public static final int ATTRS_32_INDEX_0 = 0;

    /**
     * One id, read at position 0.
     */
    public static final int[] ATTRS_33 = {2130903508};
    public static final int ATTRS_33_INDEX_0 = 0;

    public static final int[] ATTRS_34 = {2130903130};
    public static final int ATTRS_34_INDEX_0 = 0;

    /**
     * Ten ids in two consecutive runs. ATTRS_35_INDEX_k reads 2130903287 + k for k from 0 to 4,
     * and 2130903288 + k for k from 5 to 9, so INDEX_5 reads 2130903293.
     */
    public static final int[] ATTRS_35 = {2130903287, 2130903288, 2130903289, 2130903290, 2130903291, 2130903293, 2130903294, 2130903295, 2130903296, 2130903297};
    public static final int ATTRS_35_INDEX_0 = 0;
    public static final int ATTRS_35_INDEX_1 = 1;
    public static final int ATTRS_35_INDEX_2 = 2;
    public static final int ATTRS_35_INDEX_3 = 3;
    public static final int ATTRS_35_INDEX_4 = 4;
    public static final int ATTRS_35_INDEX_5 = 5;
    public static final int ATTRS_35_INDEX_6 = 6;
    public static final int ATTRS_35_INDEX_7 = 7;
    public static final int ATTRS_35_INDEX_8 = 8;
    public static final int ATTRS_35_INDEX_9 = 9;

    /**
     * Eight ids; position 0 is the only small one. 2130903369 sits at position 6 here, against
     * position 1 in ATTRS_4 and position 9 in ATTRS_20.
     */
    public static final int[] ATTRS_36 = {16843039, 2130903072, 2130903090, 2130903111, 2130903114, 2130903115, 2130903369, 2130903672};
    public static final int ATTRS_36_INDEX_0 = 0;
    public static final int ATTRS_36_INDEX_1 = 1;
    public static final int ATTRS_36_INDEX_2 = 2;
    public static final int ATTRS_36_INDEX_3 = 3;
    public static final int ATTRS_36_INDEX_4 = 4;
    public static final int ATTRS_36_INDEX_5 = 5;
    public static final int ATTRS_36_INDEX_6 = 6;
    public static final int ATTRS_36_INDEX_7 = 7;

    /**
     * Twenty-six ids. Positions 0 to 22 are consecutive, so ATTRS_37_INDEX_k reads 2130903930 + k;
     * INDEX_10 gives 2130903940. From position 23 on, the value is 2130903931 + k, so INDEX_23
     * reads 2130903954 and INDEX_25 reads 2130903956.
     */
    public static final int[] ATTRS_37 = {2130903930, 2130903931, 2130903932, 2130903933, 2130903934, 2130903935, 2130903936, 2130903937, 2130903938, 2130903939, 2130903940, 2130903941, 2130903942, 2130903943, 2130903944, 2130903945, 2130903946, 2130903947, 2130903948, 2130903949, 2130903950, 2130903951, 2130903952, 2130903954, 2130903955, 2130903956};
    public static final int ATTRS_37_INDEX_0 = 0;
    public static final int ATTRS_37_INDEX_1 = 1;
    public static final int ATTRS_37_INDEX_2 = 2;
    public static final int ATTRS_37_INDEX_3 = 3;
    public static final int ATTRS_37_INDEX_4 = 4;
    public static final int ATTRS_37_INDEX_5 = 5;
    public static final int ATTRS_37_INDEX_6 = 6;
    public static final int ATTRS_37_INDEX_7 = 7;
    public static final int ATTRS_37_INDEX_8 = 8;
    public static final int ATTRS_37_INDEX_9 = 9;
    public static final int ATTRS_37_INDEX_10 = 10;
    public static final int ATTRS_37_INDEX_11 = 11;
    public static final int ATTRS_37_INDEX_12 = 12;
    public static final int ATTRS_37_INDEX_13 = 13;
    public static final int ATTRS_37_INDEX_14 = 14;
    public static final int ATTRS_37_INDEX_15 = 15;
    public static final int ATTRS_37_INDEX_16 = 16;
    public static final int ATTRS_37_INDEX_17 = 17;
    public static final int ATTRS_37_INDEX_18 = 18;
    public static final int ATTRS_37_INDEX_19 = 19;
    public static final int ATTRS_37_INDEX_20 = 20;
    public static final int ATTRS_37_INDEX_21 = 21;
    public static final int ATTRS_37_INDEX_22 = 22;
    public static final int ATTRS_37_INDEX_23 = 23;
    public static final int ATTRS_37_INDEX_24 = 24;
    public static final int ATTRS_37_INDEX_25 = 25;

    /**
     * Sixteen ids at positions 0 to 15, twelve below 2.13 billion and four above.
     * ATTRS_38_INDEX_12 reads 2130903443, the first large id, and INDEX_14 reads 2130903961.
     */
    public static final int[] ATTRS_38 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130903443, 2130903452, 2130903961, 2130903989};
    public static final int ATTRS_38_INDEX_0 = 0;
    public static final int ATTRS_38_INDEX_1 = 1;
    public static final int ATTRS_38_INDEX_2 = 2;
    public static final int ATTRS_38_INDEX_3 = 3;
    public static final int ATTRS_38_INDEX_4 = 4;
    public static final int ATTRS_38_INDEX_5 = 5;
    public static final int ATTRS_38_INDEX_6 = 6;
    public static final int ATTRS_38_INDEX_7 = 7;
    public static final int ATTRS_38_INDEX_8 = 8;
    public static final int ATTRS_38_INDEX_9 = 9;
    public static final int ATTRS_38_INDEX_10 = 10;
    public static final int ATTRS_38_INDEX_12 = 12;
    public static final int ATTRS_38_INDEX_14 = 14;

    /**
     * One id at position 0.
     */
    public static final int[] ATTRS_39 = {2130903987};
    public static final int ATTRS_39_INDEX_0 = 0;

    /**
     * Sixty-three ids at positions 0 to 62, the longest array in the class. Positions 3 to 13 are
     * consecutive, so ATTRS_40_INDEX_k reads 2130903140 + k there; INDEX_8 gives 2130903148.
     * INDEX_62 reads the last id, 2130903916.
     */
    public static final int[] ATTRS_40 = {16842766, 16842906, 16843088, 2130903143, 2130903144, 2130903145, 2130903146, 2130903147, 2130903148, 2130903149, 2130903150, 2130903151, 2130903152, 2130903153, 2130903298, 2130903299, 2130903300, 2130903301, 2130903302, 2130903303, 2130903376, 2130903377, 2130903378, 2130903379, 2130903380, 2130903381, 2130903387, 2130903388, 2130903389, 2130903390, 2130903391, 2130903392, 2130903393, 2130903397, 2130903464, 2130903465, 2130903466, 2130903467, 2130903472, 2130903473, 2130903474, 2130903475, 2130903736, 2130903737, 2130903738, 2130903739, 2130903740, 2130903768, 2130903769, 2130903770, 2130903786, 2130903787, 2130903788, 2130903833, 2130903836, 2130903892, 2130903893, 2130903894, 2130903895, 2130903896, 2130903914, 2130903915, 2130903916};
    public static final int ATTRS_40_INDEX_0 = 0;
    public static final int ATTRS_40_INDEX_1 = 1;
    public static final int ATTRS_40_INDEX_2 = 2;
    public static final int ATTRS_40_INDEX_3 = 3;
    public static final int ATTRS_40_INDEX_4 = 4;
    public static final int ATTRS_40_INDEX_5 = 5;
    public static final int ATTRS_40_INDEX_6 = 6;
    public static final int ATTRS_40_INDEX_7 = 7;
    public static final int ATTRS_40_INDEX_8 = 8;
    public static final int ATTRS_40_INDEX_9 = 9;
    public static final int ATTRS_40_INDEX_10 = 10;
    public static final int ATTRS_40_INDEX_11 = 11;
    public static final int ATTRS_40_INDEX_12 = 12;
    public static final int ATTRS_40_INDEX_13 = 13;
    public static final int ATTRS_40_INDEX_14 = 14;
    public static final int ATTRS_40_INDEX_15 = 15;
    public static final int ATTRS_40_INDEX_16 = 16;
    public static final int ATTRS_40_INDEX_17 = 17;
    public static final int ATTRS_40_INDEX_18 = 18;
    public static final int ATTRS_40_INDEX_19 = 19;
    public static final int ATTRS_40_INDEX_20 = 20;
    public static final int ATTRS_40_INDEX_21 = 21;
    public static final int ATTRS_40_INDEX_22 = 22;
    public static final int ATTRS_40_INDEX_23 = 23;
    public static final int ATTRS_40_INDEX_24 = 24;
    public static final int ATTRS_40_INDEX_25 = 25;
    public static final int ATTRS_40_INDEX_26 = 26;
    public static final int ATTRS_40_INDEX_27 = 27;
    public static final int ATTRS_40_INDEX_28 = 28;
    public static final int ATTRS_40_INDEX_29 = 29;
    public static final int ATTRS_40_INDEX_30 = 30;
    public static final int ATTRS_40_INDEX_31 = 31;
    public static final int ATTRS_40_INDEX_32 = 32;
    public static final int ATTRS_40_INDEX_33 = 33;
    public static final int ATTRS_40_INDEX_34 = 34;
    public static final int ATTRS_40_INDEX_35 = 35;
    public static final int ATTRS_40_INDEX_36 = 36;
    public static final int ATTRS_40_INDEX_37 = 37;
    public static final int ATTRS_40_INDEX_38 = 38;
    public static final int ATTRS_40_INDEX_39 = 39;
    public static final int ATTRS_40_INDEX_40 = 40;
    public static final int ATTRS_40_INDEX_41 = 41;
    public static final int ATTRS_40_INDEX_42 = 42;
    public static final int ATTRS_40_INDEX_43 = 43;
    public static final int ATTRS_40_INDEX_44 = 44;
    public static final int ATTRS_40_INDEX_45 = 45;
    public static final int ATTRS_40_INDEX_46 = 46;
    public static final int ATTRS_40_INDEX_47 = 47;
    public static final int ATTRS_40_INDEX_48 = 48;
    public static final int ATTRS_40_INDEX_49 = 49;
    public static final int ATTRS_40_INDEX_50 = 50;
    public static final int ATTRS_40_INDEX_51 = 51;
    public static final int ATTRS_40_INDEX_52 = 52;
    /**
     * ATTRS_40_INDEX_55 through INDEX_59 read the consecutive ids 2130903892 to 2130903896, so
     * INDEX_k gives 2130903837 + k there. INDEX_60 to INDEX_62 follow as 2130903854 + k.
     */
    public static final int ATTRS_40_INDEX_55 = 55;
    public static final int ATTRS_40_INDEX_56 = 56;
    public static final int ATTRS_40_INDEX_57 = 57;
    public static final int ATTRS_40_INDEX_58 = 58;
    public static final int ATTRS_40_INDEX_59 = 59;
    public static final int ATTRS_40_INDEX_60 = 60;
    public static final int ATTRS_40_INDEX_61 = 61;
    public static final int ATTRS_40_INDEX_62 = 62;

    /**
     * Three ids: 16842804 at position 0, then the consecutive 2130903382 and 2130903383 at
     * positions 1 and 2.
     */
    public static final int[] ATTRS_41 = {16842804, 2130903382, 2130903383};
    public static final int ATTRS_41_INDEX_0 = 0;
    public static final int ATTRS_41_INDEX_1 = 1;
}
