/*
 * Holds one patient's record as an immutable value; birth date, height and weight may be null.
 */
package com.dalvevan.telecardian.client.models.db

import java.util.Date

data class Patient(
    val name: String,
    val gender: Int,
    val birthDate: Date?,
    val height: Int?,
    val weight: Int?,
    val idCode: String,
    val note: String,
    val address: String,
    val telephone: String,
    val email: String
)
