/*
 * Holds one user's patient record: an id, the owner's username, a name, free-text info, a
 * finalized flag, files and the last treatment time. Equality and hashing use only patientId, so
 * two unsaved patients, each with id -1, compare equal.
 */
package com.calmevo.gpd;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.joda.time.LocalDateTime;

// Represents a patient of a user
final class Patient implements Serializable {
    static final long       serialVersionUID = 20170630L;

    Integer                 patientId;
    String                  username;

    String                  name;

    // Free text patient info, with simple fields (Label: Whatever)
    String                  info;

    boolean                 finalized;

    List<GpdFile>           files;

    private LocalDateTime   lastTreatmentTime;

    /**
     * Only the owner's username is kept, not the User object.
     */
    Patient(User owner) {
        this();
        username = owner.username;
    }

    // for MyBatis
    private Patient() {
        // -1 marks a patient without an assigned id.
        patientId = -1;
        name = "";
        info = "";
        files = new LinkedList<>();
    }

    public LocalDateTime getLastTreatmentTime() {
        // Never returns null; Utils.NO_DATE_TIME stands in when no time is set.
        return lastTreatmentTime != null ? lastTreatmentTime : Utils.NO_DATE_TIME;
    }

    public void setLastTreatmentTime(LocalDateTime dateTime) {
        lastTreatmentTime = dateTime;
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals compares, so the two stay consistent.
        return Objects.hashCode(this.patientId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || !(obj instanceof Patient)) {
            return false;
        }
        return Objects.equals(this.patientId, ((Patient) obj).patientId);
    }
}
