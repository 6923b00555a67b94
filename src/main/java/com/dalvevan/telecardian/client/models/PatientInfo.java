/*
 * A mutable serializable holder whose text fields never start null, so readers need no null checks
 * unless a caller assigns null.
 */
package com.dalvevan.telecardian.client.models;

import java.io.Serializable;
import java.util.Date;

/**
 * Patient and doctor data that travels with a record and to the recorder. Text fields start empty
 * and the birthdate starts as the creation time, as in the record's PatientInfoRec.
 */
public class PatientInfo implements Serializable {
    public String name = "";
    public int gender;
    /**
     * Each new instance takes the moment of its own construction.
     */
    public Date birthdate = new Date();
    public int height;
    public int weight;
    public String idCode = "";
    public String note = "";
    public String address = "";
    public String phone = "";
    public String email = "";
    public String extra = "";
    public String doctor = "";
    public String organization = "";
    public String organisationAddress = "";
    public String organisationPhone = "";
    public String organisationEmail = "";
}
