/*
 * Turns a dash-separated path46 string plus a lead name into an integer code from 1 to 123, and
 * turns codes or path46 values into localized Android string resources. inferCode builds the code
 * from a long run of ordered string tests. getNameForCode and getDetailForCode map a code to a
 * resource through a switch, and getGroupName maps path46 to a group resource directly, without a
 * code or a lead. getNameForInference chains inferCode into getNameForCode. All logic sits in the
 * Companion instance, which has no fields, so calls may come in any order and none changes what
 * another sees.
 */
package com.dalvevan.telecardian.client.utils;

import android.content.Context;

import com.dalvevan.telecardian.client.R;

/**
 * Static front for Companion: each of its four static methods forwards to the single Companion
 * instance with the same arguments. Callers can therefore write
 * GpimxInferenceUtils.getNameForCode(...) rather than going through the Companion field. inferCode
 * has no static forwarder and is reached as Companion.inferCode.
 */
public final class GpimxInferenceUtils {
    /**
     * The only Companion instance, because Companion's constructor is private. Companion declares
     * no fields, so sharing this object between callers carries no state from one call to the
     * next.
     */
    public static final Companion Companion = new Companion();

    /**
     * Forwards to Companion.getNameForCode. The result is null for a null code or for any code
     * outside 1–123.
     */
    public static final String getNameForCode(Context context, Integer code) {
        return Companion.getNameForCode(context, code);
    }

    /**
     * Forwards to Companion.getGroupName. No lead is taken because the group depends only on the
     * path46 string.
     */
    public static final String getGroupName(Context context, String path46) {
        return Companion.getGroupName(context, path46);
    }

    /**
     * Forwards to Companion.getDetailForCode, whose table has cases for only a sparse set of
     * codes, so null is a normal result.
     */
    public static final String getDetailForCode(Context context, Integer code) {
        return Companion.getDetailForCode(context, code);
    }

    /**
     * Holds the lookups as instance methods that read only their arguments and the resources
     * reachable through the given Context.
     */
    public static final class Companion {

        /**
         * Private, so the static Companion field stays the one instance.
         */
        private Companion() {}

        /**
         * Infer model code from path46 segments and lead position.
         *
         * @param path46 e.g. "1-1-1", "2-1", "9-2"
         * @param lead   e.g. "ANTEROLATERAL", "POSTERIOR", "ANTERIOR"
         * @return code 1–123 or null
         */
        public final Integer inferCode(String path46, String lead) {
            // Tests run top to bottom and the first match returns. equals is called on the string
            // literal, so a null path46 or lead fails each test without throwing. If nothing
            // matches, the method returns null. Paths in groups 1, 4, 5 and "9-2" need an exact,
            // case-sensitive lead as well. Example: ("1-1-1", "POSTERIOR") fails the first nine
            // tests and returns 10 below.
            if ("1-1-1".equals(path46) && "ANTEROLATERAL".equals(lead)) return 1;
            if ("1-1-2".equals(path46) && "ANTEROLATERAL".equals(lead)) return 2;
            if ("1-1-3".equals(path46) && "ANTEROLATERAL".equals(lead)) return 3;
            if ("1-2-1".equals(path46) && "ANTEROLATERAL".equals(lead)) return 4;
            if ("1-2-2".equals(path46) && "ANTEROLATERAL".equals(lead)) return 5;
            if ("1-2-3".equals(path46) && "ANTEROLATERAL".equals(lead)) return 6;
            if ("1-2-8".equals(path46) && "ANTEROLATERAL".equals(lead)) return 7;
            if ("1-3-1".equals(path46) && "ANTEROLATERAL".equals(lead)) return 8;
            // ANTEROLATERAL has only two group-1-3 paths, so ("1-3-2", "ANTEROLATERAL") falls
            // through every test and returns null.
            if ("1-3-3".equals(path46) && "ANTEROLATERAL".equals(lead)) return 9;
            // POSTERIOR block for group 1, codes 10–23. Its suffixes differ from the ANTEROLATERAL
            // block. ("1-1-3", "POSTERIOR") therefore matches nothing and yields null, even though
            // getGroupName still returns a group for "1-1-3".
            if ("1-1-1".equals(path46) && "POSTERIOR".equals(lead)) return 10;
            if ("1-1-2".equals(path46) && "POSTERIOR".equals(lead)) return 11;
            if ("1-1-4".equals(path46) && "POSTERIOR".equals(lead)) return 12;
            if ("1-1-5".equals(path46) && "POSTERIOR".equals(lead)) return 13;
            if ("1-2-1".equals(path46) && "POSTERIOR".equals(lead)) return 14;
            if ("1-2-2".equals(path46) && "POSTERIOR".equals(lead)) return 15;
            if ("1-2-3".equals(path46) && "POSTERIOR".equals(lead)) return 16;
            if ("1-2-4".equals(path46) && "POSTERIOR".equals(lead)) return 17;
            if ("1-2-5".equals(path46) && "POSTERIOR".equals(lead)) return 18;
            if ("1-2-6".equals(path46) && "POSTERIOR".equals(lead)) return 19;
            if ("1-3-1".equals(path46) && "POSTERIOR".equals(lead)) return 20;
            if ("1-3-4".equals(path46) && "POSTERIOR".equals(lead)) return 21;
            if ("1-3-5".equals(path46) && "POSTERIOR".equals(lead)) return 22;
            if ("1-3-6".equals(path46) && "POSTERIOR".equals(lead)) return 23;
            // ANTERIOR block for group 1, codes 24–33. Example: ("1-2-7", "ANTERIOR") returns 30,
            // while "1-2-7" with either other lead returns null.
            if ("1-1-1".equals(path46) && "ANTERIOR".equals(lead)) return 24;
            if ("1-1-2".equals(path46) && "ANTERIOR".equals(lead)) return 25;
            if ("1-1-6".equals(path46) && "ANTERIOR".equals(lead)) return 26;
            if ("1-1-7".equals(path46) && "ANTERIOR".equals(lead)) return 27;
            if ("1-2-1".equals(path46) && "ANTERIOR".equals(lead)) return 28;
            if ("1-2-2".equals(path46) && "ANTERIOR".equals(lead)) return 29;
            if ("1-2-7".equals(path46) && "ANTERIOR".equals(lead)) return 30;
            if ("1-2-8".equals(path46) && "ANTERIOR".equals(lead)) return 31;
            if ("1-3-1".equals(path46) && "ANTERIOR".equals(lead)) return 32;
            if ("1-3-2".equals(path46) && "ANTERIOR".equals(lead)) return 33;
            // From here through "3-4" the lead is ignored, so any lead, null included, maps "2-3"
            // to 36. Groups 2 and 3 take codes 34–42.
            if ("2-1".equals(path46)) return 34;
            if ("2-2".equals(path46)) return 35;
            if ("2-3".equals(path46)) return 36;
            if ("2-4".equals(path46)) return 37;
            if ("2-5".equals(path46)) return 38;
            // Group 3 has four paths, 39–42. An unlisted "3-5" reaches the final return and gives
            // null.
            if ("3-1".equals(path46)) return 39;
            if ("3-2".equals(path46)) return 40;
            if ("3-3".equals(path46)) return 41;
            if ("3-4".equals(path46)) return 42;
            // Group 4 repeats five paths once per lead: ANTEROLATERAL 43–47, POSTERIOR 48–52,
            // ANTERIOR 53–57. Example: ("4-2", "POSTERIOR") returns 50, and ("4-2", null) returns
            // null.
            if ("4-1-1".equals(path46) && "ANTEROLATERAL".equals(lead)) return 43;
            if ("4-1-2".equals(path46) && "ANTEROLATERAL".equals(lead)) return 44;
            if ("4-2".equals(path46) && "ANTEROLATERAL".equals(lead)) return 45;
            if ("4-3".equals(path46) && "ANTEROLATERAL".equals(lead)) return 46;
            if ("4-4".equals(path46) && "ANTEROLATERAL".equals(lead)) return 47;
            // Each per-lead block keeps the same path order, so a group-4 code is its block start
            // plus the path's position. Example: "4-3" at position 3 under POSTERIOR gives 48 + 3
            // = 51.
            if ("4-1-1".equals(path46) && "POSTERIOR".equals(lead)) return 48;
            if ("4-1-2".equals(path46) && "POSTERIOR".equals(lead)) return 49;
            if ("4-2".equals(path46) && "POSTERIOR".equals(lead)) return 50;
            if ("4-3".equals(path46) && "POSTERIOR".equals(lead)) return 51;
            if ("4-4".equals(path46) && "POSTERIOR".equals(lead)) return 52;
            if ("4-1-1".equals(path46) && "ANTERIOR".equals(lead)) return 53;
            if ("4-1-2".equals(path46) && "ANTERIOR".equals(lead)) return 54;
            if ("4-2".equals(path46) && "ANTERIOR".equals(lead)) return 55;
            if ("4-3".equals(path46) && "ANTERIOR".equals(lead)) return 56;
            if ("4-4".equals(path46) && "ANTERIOR".equals(lead)) return 57;
            // Group 5 follows the same per-lead pattern with four paths: ANTEROLATERAL 58–61,
            // POSTERIOR 62–65, ANTERIOR 66–69.
            if ("5-1".equals(path46) && "ANTEROLATERAL".equals(lead)) return 58;
            if ("5-2".equals(path46) && "ANTEROLATERAL".equals(lead)) return 59;
            if ("5-3".equals(path46) && "ANTEROLATERAL".equals(lead)) return 60;
            if ("5-4".equals(path46) && "ANTEROLATERAL".equals(lead)) return 61;
            if ("5-1".equals(path46) && "POSTERIOR".equals(lead)) return 62;
            if ("5-2".equals(path46) && "POSTERIOR".equals(lead)) return 63;
            if ("5-3".equals(path46) && "POSTERIOR".equals(lead)) return 64;
            if ("5-4".equals(path46) && "POSTERIOR".equals(lead)) return 65;
            if ("5-1".equals(path46) && "ANTERIOR".equals(lead)) return 66;
            if ("5-2".equals(path46) && "ANTERIOR".equals(lead)) return 67;
            if ("5-3".equals(path46) && "ANTERIOR".equals(lead)) return 68;
            if ("5-4".equals(path46) && "ANTERIOR".equals(lead)) return 69;
            // Groups 6, 7 and 8 ignore the lead and number codes 70–113 in listing order. A path
            // that is not listed, such as "6-7" or a bare "6-2", falls through to null.
            if ("6-1".equals(path46)) return 70;
            if ("6-2-1".equals(path46)) return 71;
            if ("6-2-2".equals(path46)) return 72;
            if ("6-2-3".equals(path46)) return 73;
            if ("6-3".equals(path46)) return 74;
            // "6-4-1" and "6-4-2" are separate codes, 75 and 76. There is no plain "6-4" entry.
            if ("6-4-1".equals(path46)) return 75;
            if ("6-4-2".equals(path46)) return 76;
            if ("6-5".equals(path46)) return 77;
            if ("6-6".equals(path46)) return 78;
            if ("6-8".equals(path46)) return 79;
            // Group 7 has codes 80–89. Matching is exact, so "7-1" alone returns null even though
            // "7-1-1" and "7-1-2" exist.
            if ("7-1-1".equals(path46)) return 80;
            if ("7-1-2".equals(path46)) return 81;
            if ("7-2-1".equals(path46)) return 82;
            if ("7-2-2".equals(path46)) return 83;
            if ("7-3".equals(path46)) return 84;
            if ("7-4".equals(path46)) return 85;
            if ("7-5".equals(path46)) return 86;
            if ("7-6".equals(path46)) return 87;
            if ("7-7".equals(path46)) return 88;
            if ("7-8".equals(path46)) return 89;
            // Group 8 has the most entries: 24 paths coded 90–113, with sub-blocks 8-1 to 8-6
            // followed by the flat paths "8-7" to "8-9".
            if ("8-1-1".equals(path46)) return 90;
            if ("8-1-2".equals(path46)) return 91;
            if ("8-1-3".equals(path46)) return 92;
            if ("8-1-4".equals(path46)) return 93;
            if ("8-1-5".equals(path46)) return 94;
            if ("8-2-1".equals(path46)) return 95;
            if ("8-2-2".equals(path46)) return 96;
            if ("8-2-3".equals(path46)) return 97;
            if ("8-2-4".equals(path46)) return 98;
            // Sub-block 8-3 has four paths, 99–102. Like the other sub-blocks, it matches only
            // full three-part strings.
            if ("8-3-1".equals(path46)) return 99;
            if ("8-3-2".equals(path46)) return 100;
            if ("8-3-3".equals(path46)) return 101;
            if ("8-3-4".equals(path46)) return 102;
            if ("8-4-1".equals(path46)) return 103;
            if ("8-4-2".equals(path46)) return 104;
            if ("8-5-1".equals(path46)) return 105;
            if ("8-5-2".equals(path46)) return 106;
            if ("8-6-1".equals(path46)) return 107;
            if ("8-6-2".equals(path46)) return 108;
            if ("8-6-3".equals(path46)) return 109;
            if ("8-6-4".equals(path46)) return 110;
            if ("8-7".equals(path46)) return 111;
            if ("8-8".equals(path46)) return 112;
            if ("8-9".equals(path46)) return 113;
            // "9-2" is the only group-9 path that depends on the lead, giving 114, 115 or 116.
            // With any other lead it skips these three tests, matches none of the later ones, and
            // returns null. getGroupName also gives "9-2" a group of its own.
            if ("9-2".equals(path46) && "ANTEROLATERAL".equals(lead)) return 114;
            if ("9-2".equals(path46) && "POSTERIOR".equals(lead)) return 115;
            if ("9-2".equals(path46) && "ANTERIOR".equals(lead)) return 116;
            // The remaining group-9 paths ignore the lead and take codes 117–123. "9-1" is
            // numbered after the three "9-2" codes because the "9-2" tests come first.
            if ("9-1".equals(path46)) return 117;
            if ("9-3".equals(path46)) return 118;
            if ("9-4-1".equals(path46)) return 119;
            if ("9-4-2".equals(path46)) return 120;
            if ("9-5".equals(path46)) return 121;
            // 123 is the largest value this method can return, and it is the top of the range that
            // getNameForCode covers.
            if ("9-8-1".equals(path46)) return 122;
            if ("9-8-2".equals(path46)) return 123;
            // Reached for an unknown path46, a null path46, or a lead-dependent path paired with a
            // lead other than the three listed names.
            return null;
        }

        /**
         * Get localized title for the given code. Returns null if code is null or unknown.
         */
        public final String getNameForCode(Context context, Integer code) {
            // This check comes first because a switch on a null Integer unboxes it and throws
            // NullPointerException.
            if (code == null) return null;
            // Each code from 1 to 123 maps to the string resource whose suffix is the same number.
            // A new code returned by inferCode therefore needs both a case here and a matching
            // resource. getString resolves the text for the Context's current configuration, so
            // the language follows that Context. A null context with a code in range throws
            // NullPointerException.
            return switch (code) {
                case 1 -> context.getString(R.string.gpimx_1);
                case 2 -> context.getString(R.string.gpimx_2);
                case 3 -> context.getString(R.string.gpimx_3);
                case 4 -> context.getString(R.string.gpimx_4);
                case 5 -> context.getString(R.string.gpimx_5);
                case 6 -> context.getString(R.string.gpimx_6);
                case 7 -> context.getString(R.string.gpimx_7);
                case 8 -> context.getString(R.string.gpimx_8);
                case 9 -> context.getString(R.string.gpimx_9);
                case 10 -> context.getString(R.string.gpimx_10);
                case 11 -> context.getString(R.string.gpimx_11);
                case 12 -> context.getString(R.string.gpimx_12);
                case 13 -> context.getString(R.string.gpimx_13);
                case 14 -> context.getString(R.string.gpimx_14);
                case 15 -> context.getString(R.string.gpimx_15);
                case 16 -> context.getString(R.string.gpimx_16);
                case 17 -> context.getString(R.string.gpimx_17);
                case 18 -> context.getString(R.string.gpimx_18);
                case 19 -> context.getString(R.string.gpimx_19);
                case 20 -> context.getString(R.string.gpimx_20);
                case 21 -> context.getString(R.string.gpimx_21);
                case 22 -> context.getString(R.string.gpimx_22);
                case 23 -> context.getString(R.string.gpimx_23);
                case 24 -> context.getString(R.string.gpimx_24);
                case 25 -> context.getString(R.string.gpimx_25);
                case 26 -> context.getString(R.string.gpimx_26);
                case 27 -> context.getString(R.string.gpimx_27);
                case 28 -> context.getString(R.string.gpimx_28);
                case 29 -> context.getString(R.string.gpimx_29);
                case 30 -> context.getString(R.string.gpimx_30);
                case 31 -> context.getString(R.string.gpimx_31);
                case 32 -> context.getString(R.string.gpimx_32);
                case 33 -> context.getString(R.string.gpimx_33);
                case 34 -> context.getString(R.string.gpimx_34);
                case 35 -> context.getString(R.string.gpimx_35);
                case 36 -> context.getString(R.string.gpimx_36);
                case 37 -> context.getString(R.string.gpimx_37);
                case 38 -> context.getString(R.string.gpimx_38);
                case 39 -> context.getString(R.string.gpimx_39);
                case 40 -> context.getString(R.string.gpimx_40);
                case 41 -> context.getString(R.string.gpimx_41);
                case 42 -> context.getString(R.string.gpimx_42);
                case 43 -> context.getString(R.string.gpimx_43);
                case 44 -> context.getString(R.string.gpimx_44);
                case 45 -> context.getString(R.string.gpimx_45);
                case 46 -> context.getString(R.string.gpimx_46);
                case 47 -> context.getString(R.string.gpimx_47);
                case 48 -> context.getString(R.string.gpimx_48);
                case 49 -> context.getString(R.string.gpimx_49);
                case 50 -> context.getString(R.string.gpimx_50);
                case 51 -> context.getString(R.string.gpimx_51);
                case 52 -> context.getString(R.string.gpimx_52);
                case 53 -> context.getString(R.string.gpimx_53);
                case 54 -> context.getString(R.string.gpimx_54);
                case 55 -> context.getString(R.string.gpimx_55);
                case 56 -> context.getString(R.string.gpimx_56);
                case 57 -> context.getString(R.string.gpimx_57);
                case 58 -> context.getString(R.string.gpimx_58);
                case 59 -> context.getString(R.string.gpimx_59);
                case 60 -> context.getString(R.string.gpimx_60);
                case 61 -> context.getString(R.string.gpimx_61);
                case 62 -> context.getString(R.string.gpimx_62);
                case 63 -> context.getString(R.string.gpimx_63);
                case 64 -> context.getString(R.string.gpimx_64);
                case 65 -> context.getString(R.string.gpimx_65);
                case 66 -> context.getString(R.string.gpimx_66);
                case 67 -> context.getString(R.string.gpimx_67);
                case 68 -> context.getString(R.string.gpimx_68);
                case 69 -> context.getString(R.string.gpimx_69);
                case 70 -> context.getString(R.string.gpimx_70);
                case 71 -> context.getString(R.string.gpimx_71);
                case 72 -> context.getString(R.string.gpimx_72);
                case 73 -> context.getString(R.string.gpimx_73);
                case 74 -> context.getString(R.string.gpimx_74);
                case 75 -> context.getString(R.string.gpimx_75);
                case 76 -> context.getString(R.string.gpimx_76);
                case 77 -> context.getString(R.string.gpimx_77);
                case 78 -> context.getString(R.string.gpimx_78);
                case 79 -> context.getString(R.string.gpimx_79);
                case 80 -> context.getString(R.string.gpimx_80);
                case 81 -> context.getString(R.string.gpimx_81);
                case 82 -> context.getString(R.string.gpimx_82);
                case 83 -> context.getString(R.string.gpimx_83);
                case 84 -> context.getString(R.string.gpimx_84);
                case 85 -> context.getString(R.string.gpimx_85);
                case 86 -> context.getString(R.string.gpimx_86);
                case 87 -> context.getString(R.string.gpimx_87);
                case 88 -> context.getString(R.string.gpimx_88);
                case 89 -> context.getString(R.string.gpimx_89);
                case 90 -> context.getString(R.string.gpimx_90);
                case 91 -> context.getString(R.string.gpimx_91);
                case 92 -> context.getString(R.string.gpimx_92);
                case 93 -> context.getString(R.string.gpimx_93);
                case 94 -> context.getString(R.string.gpimx_94);
                case 95 -> context.getString(R.string.gpimx_95);
                case 96 -> context.getString(R.string.gpimx_96);
                case 97 -> context.getString(R.string.gpimx_97);
                case 98 -> context.getString(R.string.gpimx_98);
                case 99 -> context.getString(R.string.gpimx_99);
                case 100 -> context.getString(R.string.gpimx_100);
                case 101 -> context.getString(R.string.gpimx_101);
                case 102 -> context.getString(R.string.gpimx_102);
                case 103 -> context.getString(R.string.gpimx_103);
                case 104 -> context.getString(R.string.gpimx_104);
                case 105 -> context.getString(R.string.gpimx_105);
                case 106 -> context.getString(R.string.gpimx_106);
                case 107 -> context.getString(R.string.gpimx_107);
                case 108 -> context.getString(R.string.gpimx_108);
                case 109 -> context.getString(R.string.gpimx_109);
                case 110 -> context.getString(R.string.gpimx_110);
                case 111 -> context.getString(R.string.gpimx_111);
                case 112 -> context.getString(R.string.gpimx_112);
                case 113 -> context.getString(R.string.gpimx_113);
                case 114 -> context.getString(R.string.gpimx_114);
                case 115 -> context.getString(R.string.gpimx_115);
                case 116 -> context.getString(R.string.gpimx_116);
                case 117 -> context.getString(R.string.gpimx_117);
                case 118 -> context.getString(R.string.gpimx_118);
                case 119 -> context.getString(R.string.gpimx_119);
                case 120 -> context.getString(R.string.gpimx_120);
                case 121 -> context.getString(R.string.gpimx_121);
                case 122 -> context.getString(R.string.gpimx_122);
                case 123 -> context.getString(R.string.gpimx_123);
                // Codes outside 1–123, such as 0, a negative number or 124, return null rather
                // than throwing.
                default -> null;
            };
        }

        /**
         * Get localized diagnostic name from path46 and lead (infer code then map to text).
         * Returns null if code cannot be inferred.
         */
        public final String getNameForInference(Context context, String path46, String lead) {
            // A null from inferCode flows straight into getNameForCode's null check, so an
            // unmatched pair yields null instead of an error. Example: ("4-3", "ANTERIOR") gives
            // code 56 and then the text of gpimx_56.
            return getNameForCode(context, inferCode(path46, lead));
        }

        /**
         * Returns the group name for the given path46 code, or null if it is null or unknown.
         */
        public final String getGroupName(Context context, String path46) {
            // Required because a switch on a null String throws NullPointerException.
            if (path46 == null) return null;
            // Grouping follows the first path segment, except that "9-2" has its own resource
            // apart from the other group-9 paths. Every path46 that inferCode recognizes appears
            // in some case here. The reverse does not hold, because the lead is ignored: ("1-1-3",
            // "POSTERIOR") gets a group but no code.
            switch (path46) {
                case "1-1-1": case "1-1-2": case "1-1-3": case "1-1-4": case "1-1-5":
                case "1-1-6": case "1-1-7":
                case "1-2-1": case "1-2-2": case "1-2-3": case "1-2-4": case "1-2-5":
                case "1-2-6": case "1-2-7": case "1-2-8":
                case "1-3-1": case "1-3-2": case "1-3-3": case "1-3-4": case "1-3-5": case "1-3-6":
                    // These 21 group-1 paths are exactly the union of the suffixes that the three
                    // leads use in inferCode.
                    return context.getString(R.string.group_mi);
                case "2-1": case "2-2": case "2-3": case "2-4": case "2-5":
                    return context.getString(R.string.group_cv);
                case "3-1": case "3-2": case "3-3": case "3-4":
                    return context.getString(R.string.group_cns);
                case "4-1-1": case "4-1-2": case "4-2": case "4-3": case "4-4":
                    // The five group-4 paths match regardless of lead, so all fifteen group-4
                    // codes share this one group text.
                    return context.getString(R.string.group_q);
                case "5-1": case "5-2": case "5-3": case "5-4":
                    return context.getString(R.string.group_cd);
                case "6-1": case "6-2-1": case "6-2-2": case "6-2-3": case "6-3":
                case "6-4-1": case "6-4-2": case "6-5": case "6-6": case "6-8":
                    // Group 6 lists the same ten paths that inferCode maps to codes 70–79.
                    return context.getString(R.string.group_hypertrophy);
                case "7-1-1": case "7-1-2": case "7-2-1": case "7-2-2":
                case "7-3": case "7-4": case "7-5": case "7-6": case "7-7": case "7-8":
                    return context.getString(R.string.group_ar);
                case "8-1-1": case "8-1-2": case "8-1-3": case "8-1-4": case "8-1-5":
                case "8-2-1": case "8-2-2": case "8-2-3": case "8-2-4":
                case "8-3-1": case "8-3-2": case "8-3-3": case "8-3-4":
                case "8-4-1": case "8-4-2": case "8-5-1": case "8-5-2":
                case "8-6-1": case "8-6-2": case "8-6-3": case "8-6-4":
                case "8-7": case "8-8": case "8-9":
                    // All 24 group-8 paths map to one group resource.
                    return context.getString(R.string.group_ppi);
                case "9-1": case "9-3": case "9-5":
                case "9-4-1": case "9-4-2": case "9-8-1": case "9-8-2":
                    // "9-2" is left out here and handled by the next case.
                    return context.getString(R.string.group_norm);
                case "9-2":
                    // Only "9-2" reaches this resource, whichever lead produced codes 114–116.
                    return context.getString(R.string.group_bbb);
                default:
                    // Anything unlisted returns null, including "9-2" with a trailing space or a
                    // path that uses a different separator, since matching is exact.
                    return null;
            }
        }

        /**
         * Returns the detail string for the given code, or null if code is null or unknown.
         */
        public final String getDetailForCode(Context context, Integer code) {
            // Same null guard as getNameForCode, because a switch on a null Integer throws.
            if (code == null) return null;
            // The detail table is sparse: only some codes have a det_ resource, and its keys
            // continue past 123 up to 291, beyond any value inferCode returns. Example: code 1
            // gives det_1, while code 2 has no case and returns null, so callers must treat null
            // as meaning no detail text.
            return switch (code) {
                case 1 -> context.getString(R.string.det_1);
                case 4 -> context.getString(R.string.det_4);
                case 5 -> context.getString(R.string.det_5);
                case 7 -> context.getString(R.string.det_7);
                case 8 -> context.getString(R.string.det_8);
                case 9 -> context.getString(R.string.det_9);
                case 10 -> context.getString(R.string.det_10);
                case 15 -> context.getString(R.string.det_15);
                case 26 -> context.getString(R.string.det_26);
                case 30 -> context.getString(R.string.det_30);
                case 31 -> context.getString(R.string.det_31);
                case 32 -> context.getString(R.string.det_32);
                // Within 34–42 only 41 and 42 have details, so a lead-independent code such as 36
                // returns null.
                case 41 -> context.getString(R.string.det_41);
                case 42 -> context.getString(R.string.det_42);
                case 43 -> context.getString(R.string.det_43);
                case 44 -> context.getString(R.string.det_44);
                case 45 -> context.getString(R.string.det_45);
                case 56 -> context.getString(R.string.det_56);
                case 60 -> context.getString(R.string.det_60);
                case 68 -> context.getString(R.string.det_68);
                case 69 -> context.getString(R.string.det_69);
                case 71 -> context.getString(R.string.det_71);
                case 73 -> context.getString(R.string.det_73);
                case 87 -> context.getString(R.string.det_87);
                case 89 -> context.getString(R.string.det_89);
                case 90 -> context.getString(R.string.det_90);
                case 91 -> context.getString(R.string.det_91);
                case 92 -> context.getString(R.string.det_92);
                case 93 -> context.getString(R.string.det_93);
                case 95 -> context.getString(R.string.det_95);
                case 96 -> context.getString(R.string.det_96);
                case 98 -> context.getString(R.string.det_98);
                case 99 -> context.getString(R.string.det_99);
                case 102 -> context.getString(R.string.det_102);
                case 103 -> context.getString(R.string.det_103);
                case 104 -> context.getString(R.string.det_104);
                case 105 -> context.getString(R.string.det_105);
                case 106 -> context.getString(R.string.det_106);
                case 109 -> context.getString(R.string.det_109);
                case 110 -> context.getString(R.string.det_110);
                case 111 -> context.getString(R.string.det_111);
                case 112 -> context.getString(R.string.det_112);
                case 113 -> context.getString(R.string.det_113);
                case 114 -> context.getString(R.string.det_114);
                case 115 -> context.getString(R.string.det_115);
                case 116 -> context.getString(R.string.det_116);
                case 117 -> context.getString(R.string.det_117);
                case 118 -> context.getString(R.string.det_118);
                case 119 -> context.getString(R.string.det_119);
                case 120 -> context.getString(R.string.det_120);
                // 121 has no case. From here the keys run on past 123, the last code that
                // getNameForCode names.
                case 122 -> context.getString(R.string.det_122);
                case 123 -> context.getString(R.string.det_123);
                case 124 -> context.getString(R.string.det_124);
                case 125 -> context.getString(R.string.det_125);
                case 126 -> context.getString(R.string.det_126);
                case 127 -> context.getString(R.string.det_127);
                case 128 -> context.getString(R.string.det_128);
                case 129 -> context.getString(R.string.det_129);
                case 130 -> context.getString(R.string.det_130);
                case 131 -> context.getString(R.string.det_131);
                // Keys above 123 are matched the same way as lower ones: each case reads the det_
                // resource with the same number.
                case 135 -> context.getString(R.string.det_135);
                case 136 -> context.getString(R.string.det_136);
                case 137 -> context.getString(R.string.det_137);
                case 138 -> context.getString(R.string.det_138);
                case 139 -> context.getString(R.string.det_139);
                case 140 -> context.getString(R.string.det_140);
                case 141 -> context.getString(R.string.det_141);
                case 142 -> context.getString(R.string.det_142);
                case 143 -> context.getString(R.string.det_143);
                case 144 -> context.getString(R.string.det_144);
                case 145 -> context.getString(R.string.det_145);
                case 146 -> context.getString(R.string.det_146);
                case 147 -> context.getString(R.string.det_147);
                case 148 -> context.getString(R.string.det_148);
                case 149 -> context.getString(R.string.det_149);
                case 150 -> context.getString(R.string.det_150);
                case 151 -> context.getString(R.string.det_151);
                case 152 -> context.getString(R.string.det_152);
                case 155 -> context.getString(R.string.det_155);
                case 156 -> context.getString(R.string.det_156);
                case 157 -> context.getString(R.string.det_157);
                case 158 -> context.getString(R.string.det_158);
                case 159 -> context.getString(R.string.det_159);
                case 160 -> context.getString(R.string.det_160);
                case 161 -> context.getString(R.string.det_161);
                case 162 -> context.getString(R.string.det_162);
                case 168 -> context.getString(R.string.det_168);
                case 169 -> context.getString(R.string.det_169);
                case 171 -> context.getString(R.string.det_171);
                case 172 -> context.getString(R.string.det_172);
                case 173 -> context.getString(R.string.det_173);
                case 175 -> context.getString(R.string.det_175);
                case 176 -> context.getString(R.string.det_176);
                case 177 -> context.getString(R.string.det_177);
                case 181 -> context.getString(R.string.det_181);
                case 182 -> context.getString(R.string.det_182);
                case 183 -> context.getString(R.string.det_183);
                case 184 -> context.getString(R.string.det_184);
                case 185 -> context.getString(R.string.det_185);
                case 186 -> context.getString(R.string.det_186);
                case 187 -> context.getString(R.string.det_187);
                case 188 -> context.getString(R.string.det_188);
                case 190 -> context.getString(R.string.det_190);
                case 191 -> context.getString(R.string.det_191);
                case 192 -> context.getString(R.string.det_192);
                case 193 -> context.getString(R.string.det_193);
                case 195 -> context.getString(R.string.det_195);
                case 201 -> context.getString(R.string.det_201);
                case 202 -> context.getString(R.string.det_202);
                case 203 -> context.getString(R.string.det_203);
                case 205 -> context.getString(R.string.det_205);
                case 211 -> context.getString(R.string.det_211);
                case 212 -> context.getString(R.string.det_212);
                case 213 -> context.getString(R.string.det_213);
                case 214 -> context.getString(R.string.det_214);
                case 215 -> context.getString(R.string.det_215);
                case 216 -> context.getString(R.string.det_216);
                case 217 -> context.getString(R.string.det_217);
                case 218 -> context.getString(R.string.det_218);
                case 219 -> context.getString(R.string.det_219);
                case 221 -> context.getString(R.string.det_221);
                case 222 -> context.getString(R.string.det_222);
                case 223 -> context.getString(R.string.det_223);
                case 229 -> context.getString(R.string.det_229);
                case 231 -> context.getString(R.string.det_231);
                case 232 -> context.getString(R.string.det_232);
                case 233 -> context.getString(R.string.det_233);
                case 236 -> context.getString(R.string.det_236);
                case 237 -> context.getString(R.string.det_237);
                case 238 -> context.getString(R.string.det_238);
                case 239 -> context.getString(R.string.det_239);
                case 240 -> context.getString(R.string.det_240);
                case 241 -> context.getString(R.string.det_241);
                case 242 -> context.getString(R.string.det_242);
                case 243 -> context.getString(R.string.det_243);
                case 244 -> context.getString(R.string.det_244);
                // The keys jump from 244 to 261, so any code in between returns null.
                case 261 -> context.getString(R.string.det_261);
                case 262 -> context.getString(R.string.det_262);
                case 263 -> context.getString(R.string.det_263);
                case 264 -> context.getString(R.string.det_264);
                case 265 -> context.getString(R.string.det_265);
                case 266 -> context.getString(R.string.det_266);
                case 267 -> context.getString(R.string.det_267);
                case 268 -> context.getString(R.string.det_268);
                case 270 -> context.getString(R.string.det_270);
                case 271 -> context.getString(R.string.det_271);
                case 272 -> context.getString(R.string.det_272);
                case 273 -> context.getString(R.string.det_273);
                case 274 -> context.getString(R.string.det_274);
                case 275 -> context.getString(R.string.det_275);
                case 277 -> context.getString(R.string.det_277);
                case 278 -> context.getString(R.string.det_278);
                case 280 -> context.getString(R.string.det_280);
                case 282 -> context.getString(R.string.det_282);
                case 283 -> context.getString(R.string.det_283);
                case 284 -> context.getString(R.string.det_284);
                case 290 -> context.getString(R.string.det_290);
                case 291 -> context.getString(R.string.det_291);
                // Any code without a case returns null, including gaps inside the range such as 2,
                // 3 and 121, and values above 291.
                default -> null;
            };
        }
    }

    /**
     * Static forwarder for the combined lookup that infers a code and then fetches its name. It
     * behaves like the other three forwarders and returns null when no code is inferred.
     */
    public static final String getNameForInference(Context context, String path46, String lead) {
        return Companion.getNameForInference(context, path46, lead);
    }
}
