/*
 * Keeps a validity code per printer serial number in the same preferences file DeviceValidDate
 * uses, saved as text encoded by ValueCodec with the serial number as second argument.
 * saveValidityCode writes it, getValidityCode decodes it back to an int or returns -1 when nothing
 * is saved, and getValidityText turns the code into display text through describeValidity.
 */
package com.dalvevan.telecardian.client.controllers.telecardian;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.utils.ValueCodec;

/**
 * класс для проверки валидности принтеров
 */

public class PrinterValid {

    public static int getValidityCode(Context activity, String serialNo) {
        SharedPreferences pref = activity.getSharedPreferences("com.dalvevan.telecardian.client.device_valid_date_alias", Context.MODE_PRIVATE);

        String validStatusS;
        validStatusS = pref.getString(serialNo,"");

        // No saved entry gives -1, which describeValidity shows as a dash.
        if (validStatusS.equals("")){
            return -1;
        } else {
            String decodeValidStatus = ValueCodec.decode(validStatusS, serialNo);
            // Integer.valueOf throws NumberFormatException if the decoded text is not an integer.
            return Integer.valueOf(decodeValidStatus);
        }
    }

    public static String getValidityText(Context activity, String serialNo) {
        int code = getValidityCode(activity, serialNo);
        return describeValidity(activity, code);
    }

    public static String describeValidity(Context activity, int code) {
        if (code == -1) return "—";
        if (code == 0) return activity.getString(R.string.dlg_valid_status_0);
        if (code == 1) return activity.getString(R.string.dlg_valid_status_1);

        // Any code other than -1, 0 or 1 gives an empty string.
        return "";
    }

    public static void saveValidityCode(final Context activity, final String serialNo, final int validStatus) {
        SharedPreferences pref = activity.getSharedPreferences("com.dalvevan.telecardian.client.device_valid_date_alias", Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = pref.edit();
        // The key is the bare serial number, and apply writes in the background.
        ed.putString(serialNo, ValueCodec.encode(String.valueOf(validStatus),serialNo));
        ed.apply();
    }
}
