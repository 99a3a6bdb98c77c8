/*
 * Holds one treatment of a patient: its id, the parent patient's id, free-form info text, an
 * optional time, a finalized flag, text data lines and attached files. Equality and hashing use
 * treatmentId alone, so two new treatments still at the default id -1 compare equal. Comparators
 * built on first request order treatments by time, with a missing time before any set time in
 * ascending order.
 */
package com.calmevo.gpd;

import java.io.Serializable;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.comparators.ReverseComparator;
import org.joda.time.LocalDateTime;

// Represents a treatment
final class Treatment implements Serializable {
    static final long       serialVersionUID = 20170630L;

    // User-visible fields:
    Integer                 parentPatientId;
    Integer                 treatmentId;

    // Global treatment info.
    // Might include simple fields (Label: Whatever), etc.
    String                  info;

    private LocalDateTime   treatmentTime;
    boolean                 finalized;

    // Multi-line text data, one string per line.
    List<String>            treatmentData;

    List<GpdFile>           files;

    Treatment(Patient owner) {
        this(owner.patientId);
    }

    /**
     * A new treatment starts with treatmentId -1 and no time; getTreatmentTime then returns
     * Utils.NO_DATE_TIME, while the comparators see the null.
     */
    Treatment(Integer patientId) {
        parentPatientId = patientId;
        treatmentId = -1;
        info = "";
        treatmentTime = null;
        treatmentData = new LinkedList<>();
        files = new LinkedList<>();
    }

    @Override
    public int hashCode() {
        // Hashes only treatmentId, matching equals; a null id hashes to 0.
        return Objects.hashCode(this.treatmentId);
    }

    /**
     * Stamps the treatment with the current local date and time.
     */
    public void setTreatmentTime() {
        treatmentTime = new LocalDateTime();
    }

    public void setTreatmentTime(LocalDateTime dateTime) {
        treatmentTime = dateTime;
    }

    public LocalDateTime getTreatmentTime() {
        return treatmentTime != null ? treatmentTime : Utils.NO_DATE_TIME;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || !(obj instanceof Treatment)) {
            return false;
        }
        return Objects.equals(this.treatmentId, ((Treatment) obj).treatmentId);
    }

    /**
     * Built on first call to getDateTimeComparator and reused after that.
     */
    static private Comparator<Treatment> dateTimeComparator;
    private static class DateTimeComparator implements Comparator<Treatment> {
        @Override
        public int compare(Treatment o1, Treatment o2) {
            // Treatments without a time sort before all dated ones; two untimed treatments count
            // as equal.
            if (o1.treatmentTime == null && o2.treatmentTime == null)
                return 0;
            else if (o1.treatmentTime == null)
                return -1;
            else if (o2.treatmentTime == null)
                return 1;
            return o1.treatmentTime.compareTo(o2.treatmentTime);
        }
    }

    static Comparator<Treatment> getDateTimeComparator() {
        if (dateTimeComparator == null) {
            dateTimeComparator = new DateTimeComparator();
        }
        return dateTimeComparator;
    }

    static private Comparator<Treatment> reverseDateTimeComparator;
    static Comparator<Treatment> getReverseDateTimeComparator() {
        if (reverseDateTimeComparator == null) {
            // Reversing the ascending order puts the newest treatment first and untimed treatments
            // last.
            reverseDateTimeComparator = new ReverseComparator(getDateTimeComparator());
        }
        return reverseDateTimeComparator;
    }
}
