/*
 * Caches one PatientInfo built from two default-preference strings. setup and getPatientInfo fill
 * the cache on first use, and refresh replaces it. load builds a fresh object without touching the
 * cache, and every cache access holds the class lock.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.utils.AppUtils;

/**
 * The patient of the emergency screens: the archive patient and doctor whose names the emergency
 * preferences hold. getPatientInfo keeps what it read until refresh; load always reads afresh.
 */
public final class PatientInfoRepository {
    /**
     * Null until the first setup or refresh, and shared by every caller in the process.
     */
    private static PatientInfo patientInfo;

    private PatientInfoRepository() {
    }

    /**
     * Reads the patient unless that has been done already.
     */
    public static synchronized void setup(Context context) {
        // A cache that is already filled is kept even if the preferences changed since then. Call
        // refresh after editing them.
        if (patientInfo == null) refresh(context);
    }

    public static synchronized PatientInfo getPatientInfo(Context context) {
        setup(context);
        return patientInfo;
    }

    public static synchronized void refresh(Context context) {
        // The load runs under the class lock, so concurrent getPatientInfo calls wait for the new
        // value.
        patientInfo = load(context);
    }

    /**
     * A name with no archive row leaves the PatientInfo defaults.
     */
    public static PatientInfo load(Context context) {
        // Both names fall back to empty strings when they are not stored, and are passed to
        // AppUtils.getPatientInfo as read.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return AppUtils.getPatientInfo(context, sp.getString("emergency_name", ""),
                sp.getString("emergency_doctor_name", ""));
    }
}
