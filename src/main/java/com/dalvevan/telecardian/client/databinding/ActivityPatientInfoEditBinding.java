/*
 * Declares a final class with no fields, constructors or methods.
 */
package com.dalvevan.telecardian.client.databinding;

public final class ActivityPatientInfoEditBinding {
}
