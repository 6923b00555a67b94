/*
 * Serializable subclass of PatientInfo, built by copying each personal, contact, doctor and
 * organisation field from an existing PatientInfo.
 */
package com.dalvevan.telecardian.client.controllers.service;

import com.dalvevan.telecardian.client.models.PatientInfo;

import java.io.Serializable;
import java.util.Date;

public class PatientServiceInfo extends PatientInfo implements Serializable {

    public PatientServiceInfo(PatientInfo patientInfo) {
        name = patientInfo.name;
        // The birth date is cloned so later changes to the source's Date do not reach this copy;
        // it must be non-null, or clone throws.
        birthdate = (Date) patientInfo.birthdate.clone();
        gender = patientInfo.gender;
        height = patientInfo.height;
        weight = patientInfo.weight;
        note = patientInfo.note;
        idCode = patientInfo.idCode;
        address = patientInfo.address;
        phone = patientInfo.phone;
        email = patientInfo.email;
        doctor = patientInfo.doctor;
        organization = patientInfo.organization;
        organisationAddress = patientInfo.organisationAddress;
        organisationPhone = patientInfo.organisationPhone;
        organisationEmail = patientInfo.organisationEmail;
        extra = patientInfo.extra;
    }
}
