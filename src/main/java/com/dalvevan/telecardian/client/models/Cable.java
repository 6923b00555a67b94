/*
 * Defines a fixed catalogue of ECG cable constants, each with a numeric code, lead type, lead name
 * set and VEM flag. Every constant is built through createConstant while the class initialises,
 * which also registers it in CABLES_MAP under its code. cableByCode looks constants up by that
 * code, equals compares only the code, and toString returns the full caption.
 */
package com.dalvevan.telecardian.client.models;

import android.util.SparseArray;

import java.io.Serializable;

public class Cable implements Serializable {

    public static final int LEAD_TYPE_BIPOLAR = 0;
    public static final int LEAD_TYPE_MONOPOLAR = 1;
    public static final int NAME_SET_3CH = 1;
    public static final int NAME_SET_AHA = 2;
    public static final int NAME_SET_IEC = 3;
    public static final int NAME_SET_AHA7 = 4;
    public static final int NAME_SET_IEC7 = 5;

    /**
     * Must stay declared above the constants: static fields initialise in textual order, and
     * createConstant writes into this map. If the map were declared below them, it would still be
     * null and the class would fail to initialise.
     */
    public static final SparseArray<Cable> CABLES_MAP = new SparseArray<>();

    /**
     * This is the only field that equals compares.
     */
    public final int mCode;
    public final int mLeadType;
    public final int mNameSet;
    /**
     * True for constants made through the five-argument createConstant. False where false is
     * passed explicitly, as it is for the 1-, 2- and 3-channel bipolar cables.
     */
    public final boolean mSupportVEM;
    /**
     * Returned by toString. For example, CABLE_4AS prints as "4AS (6Ch)".
     */
    private final String mFullCaption;

    static public final int CABLE_CODE_NONE = 0; // не определен
    public static final int CABLE_CODE_5AS = 1;  // ГОСТ12ти, Win89,91
    public static final int CABLE_CODE_5IS = 2;  // IEC12ти, Win89,91
    public static final int CABLE_CODE_7AS = 3;  // ГОСТ15ти
    static public final int CABLE_CODE_7IS = 4;  // IEC15ти
    public static final int CABLE_CODE_10A = 5;  // ГОСТ18ти
    static public final int CABLE_CODE_10I = 6;  // IEC18ти
    static public final int CABLE_CODE_7C = 8;   // 3ей с исх. измер. отведен (7ям)
    static public final int CABLE_CODE_4AS = 9;  // ГОСТ9ти
    static public final int CABLE_CODE_4IS = 10; // IEC=9ти
    static public final int CABLE_CODE_3AB = 11; // ГОСТ3й
    static public final int CABLE_CODE_3IB = 12; // IEC=3й
    static public final int CABLE_CODE_2F = 13;       // 2ая 1Ч-ная с пальцевыми электродами.
    static public final int CABLE_CODE_2AB = 14; // ГОСТ2ая
    static public final int CABLE_CODE_2IB = 15; // IEC=2ая
    static public final int CABLE_CODE_3AS = 16; // ГОСТ6ти
    static public final int CABLE_CODE_3IS = 17; // IEC=6ти
    static public final int CABLE_CODE_2H = 18;  // 2Ч гор.отведение
    static public final int CABLE_CODE_2V = 19;  // 2Ч вер.отведение
    static public final int CABLE_CODE_5AB = 20; // ГОСТ2x5ая
    static public final int CABLE_CODE_5IB = 21; // IEC=2x5ая
    static public final int CABLE_CODE_5AB3 = 22; // ГОСТ3x5ая
    static public final int CABLE_CODE_5IB3 = 23; // IEC=3x5ая

    /**
     * Признаки кабелей с одним каналом.
     */
    static public final Cable CABLE_NONE = createConstant(CABLE_CODE_NONE, LEAD_TYPE_BIPOLAR, NAME_SET_3CH, "", "");
    /**
     * Every constant in this group passes supportVEM false explicitly. CABLE_NONE above uses the
     * five-argument overload, so its supportVEM is true.
     */
    static public final Cable CABLE_2F = createConstant(CABLE_CODE_2F, LEAD_TYPE_BIPOLAR, NAME_SET_3CH, "2F", "2F (1Ch)", false);
    static public final Cable CABLE_3AB = createConstant(CABLE_CODE_3AB, LEAD_TYPE_BIPOLAR, NAME_SET_3CH, "3AB", "3AB (1Ch)", false);
    static public final Cable CABLE_3IB = createConstant(CABLE_CODE_3IB, LEAD_TYPE_BIPOLAR, NAME_SET_3CH, "3IB", "3IB (1Ch)", false);
    static public final Cable CABLE_2AB = createConstant(CABLE_CODE_2AB, LEAD_TYPE_BIPOLAR, NAME_SET_3CH, "2AB", "2AB (1Ch)", false);
    static public final Cable CABLE_2IB = createConstant(CABLE_CODE_2IB, LEAD_TYPE_BIPOLAR, NAME_SET_3CH, "2IB", "2IB (1Ch)", false);
    static public final Cable CABLE_2H = createConstant(CABLE_CODE_2H, LEAD_TYPE_BIPOLAR, NAME_SET_3CH, "H", "H (1Ch)", false);
    static public final Cable CABLE_2V = createConstant(CABLE_CODE_2V, LEAD_TYPE_BIPOLAR, NAME_SET_3CH, "V", "V (1Ch)", false);

    /**
     * Признаки кабелей с двумя каналами.
     */
    static public final Cable CABLE_5AB = createConstant(CABLE_CODE_5AB, LEAD_TYPE_BIPOLAR, NAME_SET_3CH, "5AB", "5AB (2Ch)", false);
    static public final Cable CABLE_5IB = createConstant(CABLE_CODE_5IB, LEAD_TYPE_BIPOLAR, NAME_SET_3CH, "5IB", "5IB (2Ch)", false);

    /**
     * Признаки кабелей с тремя каналами.
     */
    static public final Cable CABLE_5AB3 = createConstant(CABLE_CODE_5AB3, LEAD_TYPE_BIPOLAR, NAME_SET_3CH, "5AB", "5AB (3Ch)", false);
    static public final Cable CABLE_5IB3 = createConstant(CABLE_CODE_5IB3, LEAD_TYPE_BIPOLAR, NAME_SET_3CH, "5IB", "5IB (3Ch)", false);

    /**
     * Признаки кабелей с шестью и семью каналами.
     */
    static public final Cable CABLE_4AS = createConstant(CABLE_CODE_4AS, LEAD_TYPE_MONOPOLAR, NAME_SET_AHA, "4AS", "4AS (6Ch)");
    static public final Cable CABLE_4IS = createConstant(CABLE_CODE_4IS, LEAD_TYPE_MONOPOLAR, NAME_SET_IEC, "4IS", "4IS (6Ch)");
    static public final Cable CABLE_5AS = createConstant(CABLE_CODE_5AS, LEAD_TYPE_MONOPOLAR, NAME_SET_AHA7, "5AS", "5AS (7Ch)");
    static public final Cable CABLE_5IS = createConstant(CABLE_CODE_5IS, LEAD_TYPE_MONOPOLAR, NAME_SET_IEC7, "5IS", "5IS (7Ch)");
    static public final Cable CABLE_3AS = createConstant(CABLE_CODE_3AS, LEAD_TYPE_MONOPOLAR, NAME_SET_AHA, "3AS", "3AS (6Ch)");
    static public final Cable CABLE_3IS = createConstant(CABLE_CODE_3IS, LEAD_TYPE_MONOPOLAR, NAME_SET_IEC, "3IS", "3IS (6Ch)");

    /**
     * Признаки кабелей 7AS, 7IS и 7C.
     * 7C регистрируется под собственным кодом CABLE_CODE_7C.
     */
    static public final Cable CABLE_7AS = createConstant(CABLE_CODE_7AS, LEAD_TYPE_MONOPOLAR, NAME_SET_AHA, "7AS", "7AS (9Ch)");
    static public final Cable CABLE_7IS = createConstant(CABLE_CODE_7IS, LEAD_TYPE_MONOPOLAR, NAME_SET_IEC, "7IS", "7IS (9Ch)");
    /**
     * This is registered under CABLE_CODE_7C, so cableByCode(CABLE_CODE_7C) returns CABLE_7C
     * and CABLE_7AS keeps its own entry in CABLES_MAP.
     */
    static public final Cable CABLE_7C = createConstant(CABLE_CODE_7C, LEAD_TYPE_BIPOLAR, NAME_SET_3CH, "7C", "7CB (3Ch)");

    /**
     * Признаки кабелей с двенадцатью каналами.
     */
    static public final Cable CABLE_10A = createConstant(CABLE_CODE_10A, LEAD_TYPE_MONOPOLAR, NAME_SET_AHA, "10A", "10A (12Ch)");
    static public final Cable CABLE_10I = createConstant(CABLE_CODE_10I, LEAD_TYPE_MONOPOLAR, NAME_SET_IEC, "10I", "10I (12Ch)");

    /**
     * Private, so instances come only from createConstant and each one is registered in
     * CABLES_MAP.
     */
    private Cable(int cableCode, int leadType, int nameSet, String caption, String fullCaption, boolean supportVEM) {
        mCode = cableCode;
        mFullCaption = fullCaption;
        mLeadType = leadType;
        mNameSet = nameSet;
        mSupportVEM = supportVEM;

    }

    /**
     * Return Cable const by {@code cableCode}.
     */
    public static Cable cableByCode(int cableCode) {
        return CABLES_MAP.get(cableCode);
    }

    /**
     * SparseArray.put replaces an existing entry, so a second constant with the same code would
     * hide the first one from cableByCode.
     */
    private static Cable createConstant(int cableCode, int leadType, int nameSet, String caption, String fullCaption, boolean supportVEM) {
        Cable cable = new Cable(cableCode, leadType, nameSet, caption, fullCaption, supportVEM);
        CABLES_MAP.put(cableCode, cable);
        return cable;
    }

    /**
     * Defaults supportVEM to true.
     */
    private static Cable createConstant(int cableCode, int leadType, int nameSet, String caption, String fullCaption) {
        return createConstant(cableCode, leadType, nameSet, caption, fullCaption, true);
    }

    /**
     * Cables are equal when their codes match, whatever their captions, lead type or name set.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Cable)) {
            return false;
        }
        Cable other = (Cable) obj;
        return mCode == other.mCode;
    }

    @Override
    public String toString() {
        return mFullCaption;
    }
}
