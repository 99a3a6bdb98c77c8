package com.illcode.hl7;

import java.util.List;

// Stand-in for the small com.illcode.hl7 HL7 v2 library, which no registry serves.
// Placeholder until "HL7: the message library replacement, patient query, treatment messages".
public class Message {
    static final String TODO = "com.illcode.hl7: see issue \"HL7: the message library replacement, patient query, treatment messages\"";

    public Message() {
        throw new UnsupportedOperationException(TODO);
    }

    public void setField(String spec, String value) {
        throw new UnsupportedOperationException(TODO);
    }

    public String getField(String spec) {
        throw new UnsupportedOperationException(TODO);
    }

    public boolean containsSegment(String id) {
        throw new UnsupportedOperationException(TODO);
    }

    public List<Segment> getSegments(String id) {
        throw new UnsupportedOperationException(TODO);
    }

    public void putSegment(Segment s) {
        throw new UnsupportedOperationException(TODO);
    }
}
