package com.illcode.hl7;

// Stand-in for the small com.illcode.hl7 HL7 v2 library, which no registry serves.
// Placeholder until "HL7: the message library replacement, patient query, treatment messages".
public class Segment {
    public String getId() {
        throw new UnsupportedOperationException(Message.TODO);
    }
}
