/*
 * Empty abstract class; it adds no state or behavior to subclasses.
 */
package com.android.emergency.preferences;

public abstract class EmergencyPreferenceHelper {
}
