package com.illcode.hl7;

// Stand-in for the small com.illcode.hl7 HL7 v2 library, which no registry serves.
// Placeholder until "HL7: the message library replacement, patient query, treatment messages".
public class HL7Encoder {
    public HL7Encoder() {
        throw new UnsupportedOperationException(Message.TODO);
    }

    public String encode(Message m) {
        throw new UnsupportedOperationException(Message.TODO);
    }
}
