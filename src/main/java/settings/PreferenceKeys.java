/*
 * Groups the emergency preference keys. patientInfoKeys holds the patient's notes and
 * preferenceKeys the doctor's details. KEYS is emergency_name followed by both of those lists in
 * the same order. emergency_name and emergency_doctor_name are also the keys
 * PatientInfoRepository.load reads.
 */
package settings;

/**
 * Keys of the emergency preferences whose preferences implement Refreshable.
 */
public final class PreferenceKeys {

    /**
     * The patient's medical notes, shown on the emergency patient screen.
     */
    public static final String[] patientInfoKeys = {
            "emergency_blood_type",
            "emergency_allergies",
            "emergency_medications",
            "emergency_medical_conditions"
    };

    /**
     * The doctor, shown on the emergency doctor screen.
     */
    public static final String[] preferenceKeys = {
            "emergency_doctor_name",
            "emergency_clinic",
            "emergency_doctor_telephone",
            "emergency_doctor_email"
    };

    /**
     * Everything the edit screen refreshes: the patient's name and notes and the doctor.
     */
    public static final String[] KEYS = {
            "emergency_name",
            "emergency_blood_type",
            "emergency_allergies",
            "emergency_medications",
            "emergency_medical_conditions",
            "emergency_doctor_name",
            "emergency_clinic",
            "emergency_doctor_telephone",
            "emergency_doctor_email"
    };

    /**
     * Never instantiated: the class holds only constants.
     */
    private PreferenceKeys() {
    }
}
