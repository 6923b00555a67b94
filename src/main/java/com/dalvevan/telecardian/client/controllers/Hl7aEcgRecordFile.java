/*
 * Builds an HL7 annotated ECG XML document from buffered channel samples, detected beats and
 * patient details, and serializes it to the stream given at construction. Setters and addSamples
 * fill the state. write then creates a DOM tree and calls the private writers in a fixed order,
 * each appending to the element it receives, so call order sets element order. Every time stamp
 * comes from the shared start time, either directly, through the duration derived from channel 0,
 * or through a beat's millisecond offset. The sequenceSet made in write is attached and filled
 * inside the series writer chain, which also appends the beat annotations.
 */
package com.dalvevan.telecardian.client.controllers;

import com.dalvevan.telecardian.client.models.PatientInfo;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class Hl7aEcgRecordFile {
    private StreamResult output;
    /**
     * Each setChannelCount iteration adds one inner List. Each addSamples call then appends one
     * int[] block of the same length to every inner List, so channel 0's block total stands for
     * every channel when the duration is computed.
     */
    private List channels = new ArrayList(); // channel[samples[],samples[],..]
    private int channelCount;
    private int sampleRate;
    /**
     * Bit flags read only by writeFilterSettings. Bit 0 (value 1) adds a low-pass entry, bit 1 or
     * bit 2 (value 2 or 4) adds a notch entry, and any of bits 6 to 8 (mask 0x1c0) adds a
     * high-pass entry.
     */
    private int filterFlags;
    /**
     * Divisor for every lead's scale, which is written as 1000 / gain microvolts; a gain of 4
     * gives a scale of 250.0.
     */
    private float gain;
    private PatientInfo patient;
    /**
     * Origin of every written time stamp. It is only read here, because derived times come from
     * addMillis copies rather than from changing this Date.
     */
    private Date startTime;
    /**
     * Elements are cast to SignalDataProcessor.Beat in writeBeats, and each position is added to
     * startTime as milliseconds. The list must be set before write, since it is iterated without a
     * check.
     */
    private List beats;

    /**
     * Formats every time stamp as a four-digit year, month, day, hour, minute and second, then a
     * dot and three millisecond digits, with no zone offset and in the JVM default time zone.
     * Locale.ROOT keeps the digits ASCII. SimpleDateFormat holds mutable state, so one object's
     * write must not run on several threads at once.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS", Locale.ROOT);

    private String modelName;

    /**
     * Only wraps the stream; nothing is written to it until write runs the transformer.
     */
    public Hl7aEcgRecordFile(OutputStream stream) {
        output = new StreamResult(stream);
    }

    /**
     * Returns a new Date that lies millis after time by cloning and then resetting the clone, so
     * the shared start time passed in stays unchanged. Adding 1500 gives a time 1.5 seconds later,
     * and a negative value moves it earlier.
     */
    private static Date addMillis(int millis, Date time) {
        Date p = (Date)time.clone();
        p.setTime(time.getTime() + millis);
        return p;
    }

    /**
     * Appends subjectOf/annotationSet under the series element. Its activityTime is the start
     * time, and its author block names the device by modelName and both the manufacturer and the
     * authoring organization by the organization argument. writeBeats then adds one component per
     * beat after the author, so the author always precedes the annotations.
     */
    private void writeSubjectOf(Document doc, Element Ele1, String modelName, String organization, Date startTime) {
        Node subjectOf2 = doc.createElement("subjectOf");
        Ele1.appendChild(subjectOf2);
        Element annotationSet3 = doc.createElement("annotationSet");
        subjectOf2.appendChild(annotationSet3);
        {
            Element activityTime4 = doc.createElement("activityTime");
            activityTime4.setAttribute("value", dateFormat.format(startTime));
            annotationSet3.appendChild(activityTime4);
            Node author4 = doc.createElement("author");
            annotationSet3.appendChild(author4);
            {
                Node assignedEntity5 = doc.createElement("assignedEntity");
                author4.appendChild(assignedEntity5);
                Element id6 = doc.createElement("id");
                id6.setAttribute("extension", "0");
                assignedEntity5.appendChild(id6);
                Node assignedAuthorType6 = doc.createElement("assignedAuthorType");
                assignedEntity5.appendChild(assignedAuthorType6);
                Node assignedDevice7 = doc.createElement("assignedDevice");
                assignedAuthorType6.appendChild(assignedDevice7);
                Element code8 = doc.createElement("code");
                code8.setAttribute("code", "RESTING_ECG");
                code8.setAttribute("codeSystem", "1.2.3.4.5");
                code8.setAttribute("codeSystemName", "???");
                assignedDevice7.appendChild(code8);
                Node manufacturerModelName8 = doc.createElement("manufacturerModelName");
                manufacturerModelName8.appendChild(doc.createTextNode(modelName));
                assignedDevice7.appendChild(manufacturerModelName8);
                Node softwareName8 = doc.createElement("softwareName");
                softwareName8.appendChild(doc.createTextNode(""));
                assignedDevice7.appendChild(softwareName8);
                Node playedManufacturedDevice8 = doc.createElement("playedManufacturedDevice");
                assignedDevice7.appendChild(playedManufacturedDevice8);
                Node manufacturerOrganization9 = doc.createElement("manufacturerOrganization");
                playedManufacturedDevice8.appendChild(manufacturerOrganization9);
                Node name10 = doc.createElement("name");
                name10.appendChild(doc.createTextNode(organization));
                manufacturerOrganization9.appendChild(name10);
                Node representedAuthoringOrganization6 = doc.createElement("representedAuthoringOrganization");
                assignedEntity5.appendChild(representedAuthoringOrganization6);
                Node name11 = doc.createElement("name");
                name11.appendChild(doc.createTextNode(organization));
                representedAuthoringOrganization6.appendChild(name11);
                Node identification = doc.createElement("identification");
                representedAuthoringOrganization6.appendChild(identification);
                Element id7 = doc.createElement("id");
                id7.setAttribute("root", "2.16.840.1.113883.3.400");
                id7.setAttribute("extension", "TS-035");
                identification.appendChild(id7);
            }
            writeBeats(doc, annotationSet3, startTime);
        }
    }

    // One RR annotation with an R-wave peak on lead II for each beat
    private void writeBeats(Document doc, Element Ele1, Date startTime) {
        // Beats are written in list order, each as one component appended to the annotation set;
        // the positions need not be sorted.
        for (int i = 0; i < beats.size(); i++) {
            // The beat's absolute time is startTime plus its position in milliseconds, formatted
            // once and reused as the ROI boundary below. A position of 820 from start T gives T
            // plus 0.820 seconds.
            Date beatTime = addMillis(((SignalDataProcessor.Beat)beats.get(i)).position, startTime);
            String beatTimeText = dateFormat.format(beatTime);
            Node component1 = doc.createElement("component");
            Ele1.appendChild(component1);
            Node annotation1 = doc.createElement("annotation");
            component1.appendChild(annotation1);
            Element code1 = doc.createElement("code");
            code1.setAttribute("code", "MDC_ECG_TIME_PD_RR");
            annotation1.appendChild(code1);
            code1.setAttribute("codeSystem", "2.16.840.1.113883.6.24");
            code1.setAttribute("codeSystemName", "MDC");
            Element value1 = doc.createElement("value");
            value1.setAttribute("xsi:type", "PQ");
            // The RR interval is the distance to the previous beat; the first beat takes the next one's.
            int prev = i > 0 ? i - 1 : Math.min(1, beats.size() - 1);
            // Math.abs keeps the value nonnegative even when positions are not ascending. With
            // positions 0, 820 and 1650 the values are 820, 820 and 830. With a single beat, prev
            // is 0, so its value is 0; an empty list writes no annotation at all.
            value1.setAttribute("value", String.valueOf(Math.abs(((SignalDataProcessor.Beat)beats.get(i)).position - ((SignalDataProcessor.Beat)beats.get(prev)).position)));
            value1.setAttribute("unit", "ms");
            annotation1.appendChild(value1);
            {
                Node component2 = doc.createElement("component");
                annotation1.appendChild(component2);
                {
                    Node annotation2 = doc.createElement("annotation");
                    component2.appendChild(annotation2);
                    {
                        Element code2 = doc.createElement("code");
                        code2.setAttribute("code", "MDC_ECG_WAVC_TYPE");
                        code2.setAttribute("codeSystem", "2.16.840.1.113883.6.24");
                        code2.setAttribute("codeSystemName", "MDC");
                        annotation2.appendChild(code2);
                        Element value2 = doc.createElement("value");
                        value2.setAttribute("xsi:type", "CE");
                        value2.setAttribute("code", "MDC_ECG_WAVC_RWAVE");
                        value2.setAttribute("codeSystem", "2.16.840.1.113883.6.24");
                        annotation2.appendChild(value2);
                        {
                            Node component3 = doc.createElement("component");
                            annotation2.appendChild(component3);
                            Node annotation3 = doc.createElement("annotation");
                            component3.appendChild(annotation3);
                            {
                                Element code3 = doc.createElement("code");
                                code3.setAttribute("code", "MDC_ECG_WAVC_TYPE");
                                code3.setAttribute("codeSystem", "2.16.840.1.113883.6.24");
                                code3.setAttribute("codeSystemName", "MDC");
                                annotation3.appendChild(code3);
                                Element value3 = doc.createElement("value");
                                value3.setAttribute("xsi:type", "CE");
                                value3.setAttribute("code", "MDC_ECG_WAVC_PEAK");
                                value3.setAttribute("codeSystem", "2.16.840.1.113883.6.24");
                                annotation3.appendChild(value3);
                                {
                                    // The peak annotation is tied to a region of interest with two
                                    // boundaries: the absolute beat time and lead II. The lead
                                    // code is fixed whatever channels were recorded.
                                    Node support1 = doc.createElement("support");
                                    annotation3.appendChild(support1);
                                    Node supportingROI = doc.createElement("supportingROI");
                                    support1.appendChild(supportingROI);
                                    Element code4 = doc.createElement("code");
                                    supportingROI.appendChild(code4);
                                    code4.setAttribute("code", "ROIPS");
                                    code4.setAttribute("codeSystem", "2.16.840.1.113883.5.4");
                                    code4.setAttribute("codeSystemName", "HL7V3");
                                    {
                                        Node component4 = doc.createElement("component");
                                        supportingROI.appendChild(component4);
                                        {
                                            Node boundary = doc.createElement("boundary");
                                            component4.appendChild(boundary);
                                            Element code5 = doc.createElement("code");
                                            code5.setAttribute("code", "TIME_ABSOLUTE");
                                            code5.setAttribute("codeSystem", "2.16.840.1.113883.5.4");
                                            code5.setAttribute("codeSystemName", "ActCode");
                                            code5.setAttribute("displayName", "Absolute Time");
                                            boundary.appendChild(code5);
                                            Element value5 = doc.createElement("value");
                                            value5.setAttribute("xsi:type", "TS");
                                            value5.setAttribute("value", beatTimeText);
                                            boundary.appendChild(value5);
                                        }
                                        Node component5 = doc.createElement("component");
                                        supportingROI.appendChild(component5);
                                        {
                                            Node boundary = doc.createElement("boundary");
                                            component5.appendChild(boundary);
                                            Element code5 = doc.createElement("code");
                                            code5.setAttribute("code", "MDC_ECG_LEAD_II");
                                            code5.setAttribute("codeSystem", "2.16.840.1.113883.6.24");
                                            code5.setAttribute("codeSystemName", "MDC");
                                            boundary.appendChild(code5);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Fills the clinicalTrial element with the patient's name as title, an activityTime from start
     * to computed end, sponsor and trial site named after the patient's organization, the site
     * country from organisationAddress, and the doctor as investigator name. Its only caller is
     * writeSubject, so it lands inside the subject assignment.
     */
    private void writeClinicalTrial(Document doc, Element Ele2) {
        String subjectName = patient.name;
        String doctorName = patient.doctor;
        String organizationName = patient.organization;
        String organizationAddress = patient.organisationAddress;
        Date studyStart = startTime;
        // The end is the start plus getDurationMillis, which needs a nonzero sample rate once
        // channels exist; with no channels the end equals the start.
        Date studyEnd = getEndTime();
        {
            Element id3 = doc.createElement("id");
            id3.setAttribute("root", "2.16.840.1.113883.3.400");
            id3.setAttribute("extension", "PUK-123-TRL-1");
            Ele2.appendChild(id3);
            Node title3 = doc.createElement("title");
            title3.appendChild(doc.createTextNode(subjectName));
            Ele2.appendChild(title3);
            Node activityTime3 = doc.createElement("activityTime");
            Ele2.appendChild(activityTime3);
            Element low4 = doc.createElement("low");
            low4.setAttribute("value", dateFormat.format(studyStart));
            activityTime3.appendChild(low4);
            Element high4 = doc.createElement("high");
            high4.setAttribute("value", dateFormat.format(studyEnd));
            activityTime3.appendChild(high4);
            Node componentOf3 = doc.createElement("componentOf");
            Ele2.appendChild(componentOf3);
            Node clinicalTrialProtocol4 = doc.createElement("clinicalTrialProtocol");
            componentOf3.appendChild(clinicalTrialProtocol4);
            Element id5 = doc.createElement("id");
            id5.setAttribute("root", "2.16.840.1.113883.3.2");
            id5.setAttribute("extension", "PUK-123-PROT-C1");
            clinicalTrialProtocol4.appendChild(id5);
            Node title5 = doc.createElement("title");
            title5.appendChild(doc.createTextNode(""));
            clinicalTrialProtocol4.appendChild(title5);
            Node author4 = doc.createElement("author");
            Ele2.appendChild(author4);
            Node clinicalTrialSponsor5 = doc.createElement("clinicalTrialSponsor");
            author4.appendChild(clinicalTrialSponsor5);
            Node sponsorOrganization5 = doc.createElement("sponsorOrganization");
            clinicalTrialSponsor5.appendChild(sponsorOrganization5);
            Element id6 = doc.createElement("id");
            id6.setAttribute("root", "2.16.840.1.113883.3");
            sponsorOrganization5.appendChild(id6);
            Node name6 = doc.createElement("name");
            name6.appendChild(doc.createTextNode(organizationName));
            sponsorOrganization5.appendChild(name6);
            Node location3 = doc.createElement("location");
            Ele2.appendChild(location3);
            Node trialSite4 = doc.createElement("trialSite");
            location3.appendChild(trialSite4);
            Element id7 = doc.createElement("id");
            id7.setAttribute("root", "2.16.840.1.113883.3.400");
            id7.setAttribute("extension", "TS-035");
            trialSite4.appendChild(id7);
            Node location5 = doc.createElement("location");
            trialSite4.appendChild(location5);
            Node name8 = doc.createElement("name");
            name8.appendChild(doc.createTextNode(""));
            location5.appendChild(name8);
            Node addr9 = doc.createElement("addr");
            location5.appendChild(addr9);
            Node country10 = doc.createElement("country");
            country10.appendChild(doc.createTextNode(organizationAddress));
            addr9.appendChild(country10);
            Node state10 = doc.createElement("state");
            state10.appendChild(doc.createTextNode(""));
            addr9.appendChild(state10);
            Node city10 = doc.createElement("city");
            city10.appendChild(doc.createTextNode(""));
            addr9.appendChild(city10);
            Node responsibleParty3 = doc.createElement("responsibleParty");
            Ele2.appendChild(responsibleParty3);
            Node trialInvestigator4 = doc.createElement("trialInvestigator");
            responsibleParty3.appendChild(trialInvestigator4);
            Element id7b = doc.createElement("id");
            id7b.setAttribute("root", "2.16.840.1.113883.3.400");
            id7b.setAttribute("extension", "INV-087");
            trialInvestigator4.appendChild(id7b);
            Node investigatorPerson5 = doc.createElement("investigatorPerson");
            trialInvestigator4.appendChild(investigatorPerson5);
            Node name7b = doc.createElement("name");
            name7b.appendChild(doc.createTextNode(doctorName));
            investigatorPerson5.appendChild(name7b);
        }
    }

    /**
     * Appends a controlVariable holding a LOINC reported-age observation authored by
     * doctorNameText for the labNameText organization, then a separate pertainsTo comment holding
     * reportedAgeText. write passes the patient's note as that text.
     */
    private void writeAgeObservation(Document doc, Element Ele1, String doctorNameText, String labNameText, String reportedAgeText) {
        {
            Node controlVariable2 = doc.createElement("controlVariable");
            Ele1.appendChild(controlVariable2);
            Node relatedObservation3 = doc.createElement("relatedObservation");
            controlVariable2.appendChild(relatedObservation3);
            {
                Element code3 = doc.createElement("code");
                code3.setAttribute("code", "21612-7");
                code3.setAttribute("codeSystem", "2.16.840.1.113883.6.1");
                code3.setAttribute("codeSystemName", "LOINC");
                code3.setAttribute("displayName", "Reported Age");
                relatedObservation3.appendChild(code3);
                Node author4 = doc.createElement("author");
                relatedObservation3.appendChild(author4);
                {
                    Node assignedEntity5 = doc.createElement("assignedEntity");
                    author4.appendChild(assignedEntity5);
                    {
                        Element id6 = doc.createElement("id");
                        id6.setAttribute("root", "2.16.840.1.113883.3.400");
                        id6.setAttribute("extension", "SC-342");
                        assignedEntity5.appendChild(id6);
                        Node assignedAuthorType6 = doc.createElement("assignedAuthorType");
                        assignedEntity5.appendChild(assignedAuthorType6);
                        {
                            Node assignedPerson7 = doc.createElement("assignedPerson");
                            assignedAuthorType6.appendChild(assignedPerson7);
                            Node name8 = doc.createElement("name");
                            name8.appendChild(doc.createTextNode(doctorNameText));
                            assignedPerson7.appendChild(name8);
                        }
                        Node representedAuthoringOrganization6 = doc.createElement("representedAuthoringOrganization");
                        assignedEntity5.appendChild(representedAuthoringOrganization6);
                        {
                            Node name7 = doc.createElement("name");
                            name7.appendChild(doc.createTextNode(labNameText));
                            representedAuthoringOrganization6.appendChild(name7);
                            Node identification = doc.createElement("identification");
                            representedAuthoringOrganization6.appendChild(identification);
                            Element id7 = doc.createElement("id");
                            id7.setAttribute("root", "2.16.840.1.113883.3.400");
                            id7.setAttribute("extension", "TS-035");
                            identification.appendChild(id7);
                        }
                    }
                }
                // pertainsTo is appended to Ele1 rather than to the observation, so it ends up as
                // a sibling of controlVariable directly under the root.
                Node pertainsTo3 = doc.createElement("pertainsTo");
                Ele1.appendChild(pertainsTo3);
                Node subjectFindingComment4 = doc.createElement("subjectFindingComment");
                pertainsTo3.appendChild(subjectFindingComment4);
                Node text5 = doc.createElement("text");
                text5.appendChild(doc.createTextNode(reportedAgeText));
                subjectFindingComment4.appendChild(text5);
            }
        }
    }

    /**
     * Appends a fixed protocol timepoint definition, with an 1800-second pause relative to a
     * reference dosage event. It then appends a testing-site location named after the patient's
     * organization, with organisationAddress placed in the country field and empty state and city.
     */
    private void writeTimepoint(Document doc, Element Ele1) {
        String organizationNameText = patient.organization;
        String organizationAddress = patient.organisationAddress;
        Node definition2 = doc.createElement("definition");
        Ele1.appendChild(definition2);
        {
            Node relativeTimepoint3 = doc.createElement("relativeTimepoint");
            definition2.appendChild(relativeTimepoint3);
            {
                Element code4 = doc.createElement("code");
                code4.setAttribute("code", "PD-30");
                code4.setAttribute("codeSystem", "2.16.840.1.113883.3.2");
                code4.setAttribute("codeSystemName", "PUK-123-PROT-C1");
                code4.setAttribute("displayName", "30 Minutes Post Dosage");
                relativeTimepoint3.appendChild(code4);
                Node componentOf4 = doc.createElement("componentOf");
                relativeTimepoint3.appendChild(componentOf4);
                {
                    Element pauseQuantity5 = doc.createElement("pauseQuantity");
                    pauseQuantity5.setAttribute("value", "1800");
                    pauseQuantity5.setAttribute("unit", "s");
                    componentOf4.appendChild(pauseQuantity5);
                    Node protocolTimepointEvent5 = doc.createElement("protocolTimepointEvent");
                    componentOf4.appendChild(protocolTimepointEvent5);
                    {
                        Element code6 = doc.createElement("code");
                        code6.setAttribute("code", "VisitValue");
                        code6.setAttribute("codeSystem", "2.16.840.1.113883.3.2");
                        code6.setAttribute("codeSystemName", "PUK-123-PROT-C1");
                        code6.setAttribute("displayName", "VisitValueDisplayName");
                        protocolTimepointEvent5.appendChild(code6);
                        Node component5 = doc.createElement("component");
                        protocolTimepointEvent5.appendChild(component5);
                        {
                            Node referenceEvent6 = doc.createElement("referenceEvent");
                            component5.appendChild(referenceEvent6);
                            {
                                Element code7 = doc.createElement("code");
                                code7.setAttribute("code", "DOSAGE-2");
                                code7.setAttribute("codeSystem", "2.16.840.1.113883.3.2");
                                code7.setAttribute("codeSystemName", "PUK-123-PROT-C1");
                                code7.setAttribute("displayName", "2nd Dosage");
                                referenceEvent6.appendChild(code7);
                            }
                        }
                    }
                }
            }
        }
        // The location is appended to Ele1 after the definition, so the two become consecutive
        // root children.
        Node location2 = doc.createElement("location");
        Ele1.appendChild(location2);
        {
            Node testingSite3 = doc.createElement("testingSite");
            location2.appendChild(testingSite3);
            {
                Element id3 = doc.createElement("id");
                testingSite3.appendChild(id3);
                id3.setAttribute("root", "2.16.840.1.113883.3.400");
                id3.setAttribute("extension", "TS-035-03");
                Node location4 = doc.createElement("location");
                testingSite3.appendChild(location4);
                {
                    Node name5 = doc.createElement("name");
                    name5.appendChild(doc.createTextNode(organizationNameText));
                    location4.appendChild(name5);
                    Node addr9 = doc.createElement("addr");
                    location4.appendChild(addr9);
                    {
                        Node country10 = doc.createElement("country");
                        country10.appendChild(doc.createTextNode(organizationAddress));
                        addr9.appendChild(country10);
                        Node state10 = doc.createElement("state");
                        state10.appendChild(doc.createTextNode(""));
                        addr9.appendChild(state10);
                        Node city10 = doc.createElement("city");
                        city10.appendChild(doc.createTextNode(""));
                        addr9.appendChild(city10);
                    }
                }
            }
        }
    }

    /**
     * Writes each channel's samples as the digits of its own lead sequence. A first pass creates
     * every lead sequence under Ele2, and a second pass fills each digits element. leads.get(i)
     * belongs to channels.get(i) because both lists are filled in the same index order.
     */
    private void writeChannelValues(Document doc, Element Ele2) {
        List leads = new ArrayList(); // lead[i]
        for (int i = 0; i < channels.size(); i++) {
            String leadDesignation = "";
            // The channel index picks the standard 12-lead order. A 13th or later channel keeps
            // the empty string as its lead code.
            switch (i) {
                case 0: leadDesignation = "MDC_ECG_LEAD_I"; break;
                case 1: leadDesignation = "MDC_ECG_LEAD_II"; break;
                case 2: leadDesignation = "MDC_ECG_LEAD_III"; break;
                case 3: leadDesignation = "MDC_ECG_LEAD_AVR"; break;
                case 4: leadDesignation = "MDC_ECG_LEAD_AVL"; break;
                case 5: leadDesignation = "MDC_ECG_LEAD_AVF"; break;
                case 6: leadDesignation = "MDC_ECG_LEAD_V1"; break;
                case 7: leadDesignation = "MDC_ECG_LEAD_V2"; break;
                case 8: leadDesignation = "MDC_ECG_LEAD_V3"; break;
                case 9: leadDesignation = "MDC_ECG_LEAD_V4"; break;
                case 10: leadDesignation = "MDC_ECG_LEAD_V5"; break;
                case 11: leadDesignation = "MDC_ECG_LEAD_V6"; break;
            }
            // writeLead appends the lead's component to Ele2 at once, so lead sequences follow the
            // time axis component already in t3, in channel order.
            leads.add(writeLead(doc, Ele2, leadDesignation));
        }
        // The second pass walks channels and blocks in stored order, so sample order in the digits
        // matches the order addSamples received them.
        for (int i = 0; i < channels.size(); i++) {
            List channel = (List)channels.get(i);
            for (int j = 0; j < channel.size(); j++) {
                int[] samples = (int[])channel.get(j);
                for (int k = 0; k < samples.length; k++) {
                    // Each sample becomes its own text node ending in a space, and adjacent text
                    // nodes serialize as one run. Blocks {5, -3} and {7} therefore give the text
                    // "5 -3 7 " with a trailing space.
                    Text value = doc.createTextNode(String.valueOf(samples[k]) + ' ');
                    ((Element)leads.get(i)).appendChild(value);
                }
            }
        }
    }

    /**
     * Appends the filter controlVariables to the series, then the sequenceSet t3 with its time
     * axis and lead sequences, then the beat annotation set. startTime sets the time axis head,
     * and modelName and organization are passed through to writeSubjectOf.
     */
    private void writeFilterSettings(Document doc, Element Ele1, Date startTime, Element t3, String modelName, String organization) {
        // With filterFlags 65, bits 0 and 6 are set, so low-pass and high-pass entries are written
        // and the notch entry is not. With 2, only the notch entry is written, and cutoff becomes
        // 50.
        boolean filterLowPass = (filterFlags & 1) > 0;
        boolean filterHighPass = (filterFlags & 0x1c0) > 0;
        int cutoff = 60;
        // The cutoff is 50 only when bits 1 and 2 read exactly 01 (value 2); values 0, 4 and 6 all
        // leave it at 60.
        if ((filterFlags & 6) == 2) cutoff = 50;
        boolean filterNotch = (filterFlags & 6) > 0;
        int sampleRateText = sampleRate;
        {
            Node controlVariable2;
            if (filterLowPass) {
                controlVariable2 = doc.createElement("controlVariable");
                Ele1.appendChild(controlVariable2);
                Node controlVariable3 = doc.createElement("controlVariable");
                controlVariable2.appendChild(controlVariable3);
                {
                    Element code3 = doc.createElement("code");
                    code3.setAttribute("code", "MDC_ECG_CTL_VBL_ATTR_FILTER_LOW_PASS");
                    code3.setAttribute("codeSystem", "2.16.840.1.113883.6.24");
                    code3.setAttribute("codeSystemName", "MDC");
                    code3.setAttribute("displayName", "Low Pass Filter");
                    controlVariable3.appendChild(code3);
                    Node component4 = doc.createElement("component");
                    controlVariable3.appendChild(component4);
                    {
                        Node controlVariable5 = doc.createElement("controlVariable");
                        component4.appendChild(controlVariable5);
                        {
                            Element code5 = doc.createElement("code");
                            controlVariable5.appendChild(code5);
                            code5.setAttribute("code", "MDC_ECG_CTL_VBL_ATTR_FILTER_CUTOFF_FREQ");
                            code5.setAttribute("codeSystem", "2.16.840.1.113883.6.24");
                            code5.setAttribute("codeSystemName", "MDC");
                            code5.setAttribute("displayName", "Cutoff Frequency");
                            Element value5 = doc.createElement("value");
                            value5.setAttribute("xsi:type", "PQ");
                            // The low-pass cutoff is always written as 100 Hz; no field feeds it.
                            value5.setAttribute("value", "100");
                            value5.setAttribute("unit", "Hz");
                            controlVariable5.appendChild(value5);
                        }
                    }
                }

            }
            // The high-pass entry records only a filter description of FIR, with no cutoff value.
            if (filterHighPass) {
                controlVariable2 = doc.createElement("controlVariable");
                Ele1.appendChild(controlVariable2);
                Node controlVariable3 = doc.createElement("controlVariable");
                controlVariable2.appendChild(controlVariable3);
                {
                    Element code3 = doc.createElement("code");
                    code3.setAttribute("code", "MDC_ECG_CTL_VBL_ATTR_FILTER_HIGH_PASS");
                    code3.setAttribute("codeSystem", "2.16.840.1.113883.6.24");
                    code3.setAttribute("codeSystemName", "MDC");
                    code3.setAttribute("displayName", "High Pass Filter");
                    controlVariable3.appendChild(code3);
                    Node component4 = doc.createElement("component");
                    controlVariable3.appendChild(component4);
                    {
                        Node controlVariable5 = doc.createElement("controlVariable");
                        component4.appendChild(controlVariable5);
                        {
                            Element code5 = doc.createElement("code");
                            code5.setAttribute("code", "MDC_ECG_CTL_VBL_ATTR_FILTER_DESCRIPTION");
                            code5.setAttribute("codeSystem", "2.16.840.1.113883.6.24");
                            code5.setAttribute("codeSystemName", "MDC");
                            code5.setAttribute("displayName", "Filter Type");
                            controlVariable5.appendChild(code5);
                            Element value5 = doc.createElement("value");
                            value5.setAttribute("xsi:type", "ST");
                            value5.appendChild(doc.createTextNode("FIR"));
                            controlVariable5.appendChild(value5);
                        }
                    }
                }
            }
            if (filterNotch) {
                controlVariable2 = doc.createElement("controlVariable");
                {
                    Node controlVariable3 = doc.createElement("controlVariable");
                    controlVariable2.appendChild(controlVariable3);
                    {
                        Element code4 = doc.createElement("code");
                        controlVariable3.appendChild(code4);
                        code4.setAttribute("code", "MDC_ECG_CTL_VBL_ATTR_FILTER_NOTCH");
                        code4.setAttribute("codeSystem", "2.16.840.1.113883.6.24");
                        code4.setAttribute("codeSystemName", "MDC");
                        code4.setAttribute("displayName", "Notch Filter");
                        Node component5 = doc.createElement("component");
                        controlVariable3.appendChild(component5);
                        {
                            Node controlVariable6 = doc.createElement("controlVariable");
                            component5.appendChild(controlVariable6);
                            {
                                Element code6 = doc.createElement("code");
                                code6.setAttribute("code", "MDC_ECG_CTL_VBL_ATTR_FILTER_DESCRIPTION");
                                code6.setAttribute("codeSystem", "2.16.840.1.113883.6.24");
                                code6.setAttribute("codeSystemName", "MDC");
                                code6.setAttribute("displayName", "Filter Type");
                                controlVariable6.appendChild(code6);
                                Element value6 = doc.createElement("value");
                                value6.setAttribute("xsi:type", "ST");
                                controlVariable6.appendChild(value6);
                                {
                                    value6.appendChild(doc.createTextNode("IIR"));
                                }
                            }
                        }
                    }
                }
                // The notch element is built before it is attached, unlike the blocks above, but
                // attaching it here still places it after the low-pass and high-pass entries.
                Ele1.appendChild(controlVariable2);
            }
            // This notch frequency entry is written whatever the flags hold, carrying the cutoff
            // computed above, so 60 Hz appears even when no notch bit is set.
            controlVariable2 = doc.createElement("controlVariable");
            Ele1.appendChild(controlVariable2);
            Node controlVariable3 = doc.createElement("controlVariable");
            controlVariable2.appendChild(controlVariable3);
            {
                Element code4 = doc.createElement("code");
                code4.setAttribute("code", "MDC_ECG_CTL_VBL_ATTR_FILTER_NOTCH_FREQ");
                code4.setAttribute("codeSystem", "2.16.840.1.113883.6.24");
                code4.setAttribute("codeSystemName", "MDC");
                code4.setAttribute("displayName", "Notch Filter");
                controlVariable3.appendChild(code4);
                Node component4 = doc.createElement("component");
                controlVariable3.appendChild(component4);
                {
                    Node controlVariable5 = doc.createElement("controlVariable");
                    component4.appendChild(controlVariable5);
                    {
                        Element code5 = doc.createElement("code");
                        code5.setAttribute("code", "MDC_ECG_CTL_VBL_ATTR_FILTER_DESCRIPTION");
                        code5.setAttribute("codeSystem", "2.16.840.1.113883.6.24");
                        code5.setAttribute("codeSystemName", "MDC");
                        code5.setAttribute("displayName", "Filter Type");
                        controlVariable5.appendChild(code5);
                        Element value5 = doc.createElement("value");
                        value5.setAttribute("xsi:type", "PQ");
                        value5.setAttribute("value", String.valueOf(cutoff));
                        value5.setAttribute("unit", "Hz");
                        controlVariable5.appendChild(value5);
                    }
                }
            }
        }
        {
            // t3 goes under a component of the series here, after all controlVariables, so the
            // sequenceSet follows the filter entries.
            Node component2 = doc.createElement("component");
            Ele1.appendChild(component2);
            component2.appendChild(t3);
            // The time axis sequence is appended to t3 before writeChannelValues adds the lead
            // sequences, so it is always the first component of the set.
            Node t2 = doc.createElement("component");
            t3.appendChild(t2);
            {
                Node sequence3 = doc.createElement("sequence");
                t2.appendChild(sequence3);
                {
                    Element code4 = doc.createElement("code");
                    code4.setAttribute("code", "TIME_ABSOLUTE");
                    code4.setAttribute("codeSystem", "2.16.840.1.113883.5.4");
                    code4.setAttribute("codeSystemName", "ActCode");
                    code4.setAttribute("displayName", "Absolute Time");
                    sequence3.appendChild(code4);
                    Element value4 = doc.createElement("value");
                    value4.setAttribute("xsi:type", "GLIST_TS");
                    sequence3.appendChild(value4);
                    {
                        Element h5 = doc.createElement("head");
                        h5.setAttribute("value", dateFormat.format(startTime));
                        value4.appendChild(h5);
                        Element value6 = doc.createElement("increment");
                        // The increment is the sample period in seconds: 500 Hz gives 0.002 and
                        // 250 Hz gives 0.004. The division is float, so a zero rate yields
                        // Infinity here rather than an exception.
                        value6.setAttribute("value", String.valueOf(1.0F / sampleRateText));
                        value6.setAttribute("unit", "s");
                        value4.appendChild(value6);
                    }
                }
            }
        }
        writeChannelValues(doc, t3);
        // The annotation set is appended to the series after the component holding t3, so the
        // beats follow the waveform data.
        writeSubjectOf(doc, Ele1, modelName, organization, startTime);
    }

    /**
     * Appends one component/sequence for a lead under Ele, with the lead code, a zero origin and a
     * scale of 1000 / gain microvolts. It returns the still-empty digits element that
     * writeChannelValues fills with sample text.
     */
    private Element writeLead(Document doc, Element Ele, String leadDesignation) {
        {
            float gainFactor = gain;
            Node component2 = doc.createElement("component");
            Ele.appendChild(component2);
            Node sequence3 = doc.createElement("sequence");
            component2.appendChild(sequence3);
            {
                Element code4 = doc.createElement("code");
                code4.setAttribute("code", leadDesignation);
                code4.setAttribute("codeSystem", "2.16.840.1.113883.6.24");
                code4.setAttribute("codeSystemName", "MDC");
                sequence3.appendChild(code4);

                Element value4 = doc.createElement("value");
                value4.setAttribute("xsi:type", "SLIST_PQ");
                sequence3.appendChild(value4);
                {
                    Element origin5 = doc.createElement("origin");
                    origin5.setAttribute("value", "0");
                    origin5.setAttribute("unit", "uV");
                    value4.appendChild(origin5);
                    Element scale5 = doc.createElement("scale");
                    // Float division: gain 4 gives 250.0, gain 0.5 gives 2000.0, and gain 0 gives
                    // Infinity, since float division by zero does not throw.
                    scale5.setAttribute("value", String.valueOf(1000.0F / gainFactor));
                    scale5.setAttribute("unit", "uV");
                    value4.appendChild(scale5);
                    Element digits5 = doc.createElement("digits");
                    value4.appendChild(digits5);
                    return digits5;
                }
            }
        }
    }


    /**
     * The start time plus getDurationMillis; with 10000 ms of samples, the end is 10 seconds after
     * the start. Each call recomputes both from the current fields.
     */
    private Date getEndTime() {
        return addMillis(getDurationMillis(), startTime);
    }

    /**
     * Appends component/series with a fixed rhythm code, an effectiveTime spanning the recording,
     * the device author and a performer with an empty name. It then hands the series and t3 to
     * writeFilterSettings, which adds filters, waveforms and beats inside it.
     */
    private void writeSeries(Document doc, Element Ele1, Element t3, String modelName, String organization) {
        Date start = startTime;
        Date end = getEndTime();
        {
            Node component2 = doc.createElement("component");
            Element series3 = doc.createElement("series");
            Ele1.appendChild(component2);
            component2.appendChild(series3);
            {
                Element id4 = doc.createElement("id");
                id4.setAttribute("root", "dd7b629e-9be1-4686-a1bf-7896e16e2d46");
                series3.appendChild(id4);
                Element code4 = doc.createElement("code");
                code4.setAttribute("code", "RHYTHM");
                code4.setAttribute("codeSystem", "2.16.840.1.113883.5.4");
                code4.setAttribute("codeSystemName", "ActCode");
                code4.setAttribute("displayName", "Rhythm Waveforms");
                series3.appendChild(code4);
                Node effectiveTime4 = doc.createElement("effectiveTime");
                series3.appendChild(effectiveTime4);
                {
                    Element low5 = doc.createElement("low");
                    low5.setAttribute("value", dateFormat.format(start));
                    // low is inclusive and high exclusive, so the range covers exactly the sampled
                    // interval. For example, 10000 ms of data from start T runs from T up to, but
                    // not including, T plus 10 seconds.
                    low5.setAttribute("inclusive", "true");
                    effectiveTime4.appendChild(low5);
                    Element high5 = doc.createElement("high");
                    high5.setAttribute("value", dateFormat.format(end));
                    high5.setAttribute("inclusive", "false");
                    effectiveTime4.appendChild(high5);
                }
                Node author4 = doc.createElement("author");
                series3.appendChild(author4);
                {
                    Node seriesAuthor5 = doc.createElement("seriesAuthor");
                    author4.appendChild(seriesAuthor5);
                    {
                        Node manufacturedSeriesDevice6 = doc.createElement("manufacturedSeriesDevice");
                        seriesAuthor5.appendChild(manufacturedSeriesDevice6);
                        {
                            Element id7 = doc.createElement("id");
                            id7.setAttribute("extension", "0");
                            manufacturedSeriesDevice6.appendChild(id7);
                            Element code7 = doc.createElement("code");
                            code7.setAttribute("code", "RESTING_ECG");
                            code7.setAttribute("codeSystem", "1.2.3.4.5");
                            code7.setAttribute("codeSystemName", "???MDC???");
                            manufacturedSeriesDevice6.appendChild(code7);
                            Node manufacturerModelName7 = doc.createElement("manufacturerModelName");
                            manufacturerModelName7.appendChild(doc.createTextNode(modelName));
                            manufacturedSeriesDevice6.appendChild(manufacturerModelName7);
                            Node softwareName7 = doc.createElement("softwareName");
                            softwareName7.appendChild(doc.createTextNode(""));
                            manufacturedSeriesDevice6.appendChild(softwareName7);
                        }
                        Node manufacturerOrganization6 = doc.createElement("manufacturerOrganization");
                        seriesAuthor5.appendChild(manufacturerOrganization6);
                        {
                            Node name7 = doc.createElement("name");
                            name7.appendChild(doc.createTextNode(organization));
                            manufacturerOrganization6.appendChild(name7);
                        }
                    }
                }
                Node secondaryPerformer4 = doc.createElement("secondaryPerformer");
                series3.appendChild(secondaryPerformer4);
                {
                    Node seriesPerformer5 = doc.createElement("seriesPerformer");
                    secondaryPerformer4.appendChild(seriesPerformer5);
                    {
                        Element id6 = doc.createElement("id");
                        seriesPerformer5.appendChild(id6);
                        id6.setAttribute("root", "2.16.840.1.113883.3.400");
                        id6.setAttribute("extension", "TECH-221");
                        Node assignedPerson6 = doc.createElement("assignedPerson");
                        seriesPerformer5.appendChild(assignedPerson6);
                        {
                            Node name7 = doc.createElement("name");
                            assignedPerson6.appendChild(name7);
                            {
                                name7.appendChild(doc.createTextNode(""));
                            }
                        }
                    }
                }
            }
            // This call must come after the series' own children, because everything it adds is
            // appended after the performer.
            writeFilterSettings(doc, series3, start, t3, modelName, organization);
        }
    }

    /**
     * Appends the id, procedure code, effectiveTime, confidentiality and reason elements directly
     * under the root. write calls it first, so these come before every other child.
     */
    private void writeDocumentInfo(Document doc, Element Ele1) {
        Date date = startTime;
        Element id2 = doc.createElement("id");
        id2.setAttribute("root", "23-04-201-2301-20");
        Ele1.appendChild(id2);

        Element procedureCode2 = doc.createElement("code");
        procedureCode2.setAttribute("code", "93000");
        procedureCode2.setAttribute("codeSystem", "2.16.840.1.113883.6.12");
        procedureCode2.setAttribute("codeSystemName", "CPT-4");
        Ele1.appendChild(procedureCode2);

        Node effectiveTime2 = doc.createElement("effectiveTime");
        Ele1.appendChild(effectiveTime2);
        Element center3 = doc.createElement("center");
        // The effective time is a single center point equal to the recording start, not a range.
        center3.setAttribute("value", dateFormat.format(date));
        effectiveTime2.appendChild(center3);

        Element confidentialityCode2 = doc.createElement("confidentialityCode");
        confidentialityCode2.setAttribute("code", "B");
        confidentialityCode2.setAttribute("codeSystem", "1.2.3.4.5");
        confidentialityCode2.setAttribute("codeSystemName", "???CDISC???");
        confidentialityCode2.setAttribute("displayName", "Blinded to Sponsor and Investigator");
        Ele1.appendChild(confidentialityCode2);

        Element reasonCode2 = doc.createElement("reasonCode");
        Ele1.appendChild(reasonCode2);
        reasonCode2.setAttribute("code", "PER_PROTOCOL");
        reasonCode2.setAttribute("codeSystem", "1.2.3.4.5");
        reasonCode2.setAttribute("codeSystemName", "???CDISC???");
        reasonCode2.setAttribute("displayName", "The protocol specified that a measurement be performed at this point in the trial");
    }

    /**
     * Appends subject/trialSubject with the patient's id code, name, gender code and birth time.
     * It then appends a fixed treatment group definition and a componentOf holding the
     * clinicalTrial that writeClinicalTrial fills.
     */
    private void writeSubject(Document doc, Element Ele1) {
        String name  = patient.name;
        String subjectId = patient.idCode;
        int gender = patient.gender;
        Date birthDate = patient.birthdate;
        {
            Node subject2 = doc.createElement("subject");
            Ele1.appendChild(subject2);
            {
                Node trialSubject3 = doc.createElement("trialSubject");
                subject2.appendChild(trialSubject3);
                {
                    Element id4 = doc.createElement("id");
                    id4.setAttribute("root", "2.16.840.1.113883.3.400");
                    // The same id code also becomes the performer id in writeTimepointEvent, so
                    // both elements carry the same extension.
                    id4.setAttribute("extension", subjectId);
                    trialSubject3.appendChild(id4);
                    Element code4 = doc.createElement("code");
                    code4.setAttribute("code", "ENROLLED");
                    code4.setAttribute("codeSystem", "2.16.840.1.113883.5.111");
                    code4.setAttribute("codeSystemName", "ResearchSubjectRoleBasis");
                    code4.setAttribute("ResearchSubjectRoleBasis", "Enrolled in trial");
                    trialSubject3.appendChild(code4);
                    Node subjectDemographicPerson4 = doc.createElement("subjectDemographicPerson");
                    trialSubject3.appendChild(subjectDemographicPerson4);
                    {
                        Node name5 = doc.createElement("name");
                        name5.appendChild(doc.createTextNode(name));
                        subjectDemographicPerson4.appendChild(name5);
                        Element administrativeGenderCode5 = doc.createElement("administrativeGenderCode");
                        // M = 0, F = 1, otherwise unknown
                        if (gender == 0) {
                            administrativeGenderCode5.setAttribute("code", "M");
                        } else if (gender == 1) {
                            administrativeGenderCode5.setAttribute("code", "F");
                        } else {
                            administrativeGenderCode5.setAttribute("code", "UN");
                        }
                        administrativeGenderCode5.setAttribute("codeSystem", "2.16.840.1.113883.5.111");
                        subjectDemographicPerson4.appendChild(administrativeGenderCode5);
                        Element birthTime5 = doc.createElement("birthTime");
                        // Birth time uses the same millisecond pattern and time zone as the
                        // recording times.
                        birthTime5.setAttribute("value", dateFormat.format(birthDate));
                        subjectDemographicPerson4.appendChild(birthTime5);
                    }
                }
            }
            Node definition2 = doc.createElement("definition");
            Ele1.appendChild(definition2);
            {
                Node treatmentGroupAssignment3 = doc.createElement("treatmentGroupAssignment");
                definition2.appendChild(treatmentGroupAssignment3);
                {
                    Element code4 = doc.createElement("code");
                    treatmentGroupAssignment3.appendChild(code4);
                    code4.setAttribute("code", "GRP-004");
                    code4.setAttribute("codeSystem", "2.16.840.1.113883.3.2");
                    code4.setAttribute("codeSystemName", "PUK-123-PROT-C1");
                }
            }
            Node componentOf2 = doc.createElement("componentOf");
            Ele1.appendChild(componentOf2);
            {
                Element clinicalTrial3 = doc.createElement("clinicalTrial");
                componentOf2.appendChild(clinicalTrial3);
                // writeClinicalTrial reads patient and startTime itself, so it needs nothing
                // beyond its parent element.
                writeClinicalTrial(doc, clinicalTrial3);
            }
        }
    }

    /**
     * Appends componentOf/timepointEvent with an effectiveTime from start to computed end, an
     * empty reasonCode, a performer whose id reuses the patient's id code, and a subjectAssignment
     * that writeSubject fills. This is the only path into writeSubject and writeClinicalTrial.
     */
    private void writeTimepointEvent(Document doc, Element Ele1) {
        Date date = startTime;
        Date end = getEndTime();
        String subjectId = patient.idCode;
        Node componentOf2 = doc.createElement("componentOf");
        Ele1.appendChild(componentOf2);
        {
            Node timepointEvent3 = doc.createElement("timepointEvent");
            componentOf2.appendChild(timepointEvent3);
            {
                Element code4 = doc.createElement("code");
                code4.setAttribute("code", "VisitValue");
                code4.setAttribute("codeSystem", "2.16.840.1.113883.3.2");
                code4.setAttribute("codeSystemName", "PUK-123-PROT-C1");
                code4.setAttribute("displayName", "VisitValueDisplayName");
                timepointEvent3.appendChild(code4);
                Node effectiveTime4 = doc.createElement("effectiveTime");
                timepointEvent3.appendChild(effectiveTime4);
                {
                    Element low5 = doc.createElement("low");
                    low5.setAttribute("value", dateFormat.format(date));
                    effectiveTime4.appendChild(low5);
                    Element high5 = doc.createElement("high");
                    high5.setAttribute("value", dateFormat.format(end));
                    effectiveTime4.appendChild(high5);
                }
                // The reasonCode is appended with no attributes or children.
                Element reasonCode4 = doc.createElement("reasonCode");
                timepointEvent3.appendChild(reasonCode4);
                Node performer4 = doc.createElement("performer");
                timepointEvent3.appendChild(performer4);
                {
                    Node studyEventPerformer5 = doc.createElement("studyEventPerformer");
                    performer4.appendChild(studyEventPerformer5);
                    {
                        Element id6 = doc.createElement("id");
                        studyEventPerformer5.appendChild(id6);
                        id6.setAttribute("root", "2.16.840.1.113883.3.400");
                        id6.setAttribute("extension", subjectId);
                        Node assignedPerson6 = doc.createElement("assignedPerson");
                        studyEventPerformer5.appendChild(assignedPerson6);
                        {
                            Node name7 = doc.createElement("name");
                            name7.appendChild(doc.createTextNode("JSC"));
                            assignedPerson6.appendChild(name7);
                        }
                    }
                }
                Node componentOf4 = doc.createElement("componentOf");
                timepointEvent3.appendChild(componentOf4);
                {
                    Element subjectAssignment5 = doc.createElement("subjectAssignment");
                    componentOf4.appendChild(subjectAssignment5);
                    writeSubject(doc, subjectAssignment5);
                }
            }
        }
    }


    /**
     * samples must hold one int[] per channel in channel order, with at least as many entries as
     * setChannelCount created, or get(i) throws IndexOutOfBoundsException. The first length samples
     * of each array are copied. Blocks within one channel may differ in length and are concatenated
     * in call order.
     */
    public void addSamples(List samples, int position, int length) {
        // The loop runs over the channels created by setChannelCount, not over samples, so extra
        // arrays are ignored, and with no channels nothing is stored. Arrays.copyOf pads with
        // zeros when length exceeds the array, so length 600 on a 500-sample array adds 100 zero
        // samples. A negative length throws NegativeArraySizeException.
        for (int i = 0; i < channels.size(); i++) {
            int[] data = (int[])samples.get(i);
            ((List)channels.get(i)).add(java.util.Arrays.copyOf(data, length));
        }
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in the next write.
     */
    public void setBeats(List beats) {
        this.beats = beats;
    }

    /**
     * Each call appends channelCount new lists without clearing old ones, so calling with 8 and
     * then 12 leaves 20 channels. It must run before addSamples, which only fills channels that
     * already exist.
     */
    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
        for (int i = 0; i < channelCount; i++) {
            channels.add(new ArrayList());
        }
    }

    /**
     * Used as the divisor for the duration and the time axis increment. A zero rate makes
     * getDurationMillis throw ArithmeticException once any channel exists.
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    /**
     * Stored as given. The writers read its fields only when write runs, so changes made to the
     * object before then are what get written.
     */
    public void setPatient(PatientInfo patient) {
        this.patient = patient;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * Stored as given. addMillis copies it before deriving later times, so the writers never
     * change the caller's Date.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * patient, startTime and beats are dereferenced without a check, so a null one throws
     * NullPointerException. sampleRate must be nonzero once channels exist. Parser configuration
     * errors are printed and swallowed, while a transform error is printed and rethrown as an
     * unchecked exception. The stream is left open.
     */
    public void write() {
        StreamResult output = this.output;
        String subjectName  = patient.name;
        String subjectId = patient.idCode;
        int gender = patient.gender;
        Date birthDate = patient.birthdate;
        String reportedAgeText = patient.note;
        String doctorNameText = patient.doctor;
        String organizationNameText = patient.organization;
        String organizationAddress = patient.organisationAddress;
        String modelName = this.modelName;
        try {
            // A ParserConfigurationException here ends write before anything reaches the stream.
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // The root AnnotatedECG element is created in the HL7 v3 namespace. The elements below
            // come from createElement and carry no namespace of their own.
            Document doc = builder.getDOMImplementation().createDocument("urn:hl7-org:v3", "AnnotatedECG", null);
            Element Ele = doc.getDocumentElement();
            // setAttribute adds these as plain attributes, so the namespace and schema
            // declarations appear on the root as written.
            Ele.setAttribute("xmlns", "urn:hl7-org:v3");
            Ele.setAttribute("xmlns:voc", "urn:hl7-org:v3/voc");
            Ele.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            Ele.setAttribute("xsi:schemaLocation", "urn:hl7-org:v3 ../schema/PORT_MT020001.xsd");
            Ele.setAttribute("type", "Observation");
            {
                // This order fixes the root's children: document info, the timepoint event (which
                // nests subject and trial), the timepoint definition and location, the age
                // observation, then the series. writeAgeObservation gets a literal author name,
                // not patient.doctor.
                writeDocumentInfo(doc, Ele);
                writeTimepointEvent(doc, Ele);
                writeTimepoint(doc, Ele);
                writeAgeObservation(doc, Ele, "JSC", organizationNameText, reportedAgeText);
                // The sequenceSet is created unattached. writeFilterSettings, reached through
                // writeSeries, places it under the series and fills it.
                Element t3 = doc.createElement("sequenceSet");
                writeSeries(doc, Ele, t3, modelName, organizationNameText);
            }
            DOMSource domSource = new DOMSource(doc);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // An XML declaration is kept, output is encoded as UTF-8, and INDENT adds line breaks.
            // The extra indent-amount key sets four spaces per level on transformers that
            // recognize it.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            // Serializes the whole tree in one pass into the stream wrapped at construction.
            transformer.transform(domSource, output);
        } catch (TransformerException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums the lengths of channel 0's blocks and converts the sample count to milliseconds with
     * integer division.
     */
    public int getDurationMillis() {
        int sampleCount = 0;
        // With no channels the duration is 0 and sampleRate is never read, so a zero rate throws
        // only once a channel exists.
        if (channels.size() == 0) return 0;
        List channel = (List)channels.get(0);
        for (int i = 0; i < channel.size(); i++) {
            int[] samples = (int[])channel.get(i);
            sampleCount += samples.length;
        }
        // Integer arithmetic truncates: 5000 samples at 500 Hz give 10000 ms, while 7 samples at 3
        // Hz give 2333 instead of 2333.3. sampleCount * 1000 stays within int range only up to
        // 2,147,483 samples.
        return sampleCount * 1000 / sampleRate;
    }
}
