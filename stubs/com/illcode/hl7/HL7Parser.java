package com.illcode.hl7;

import java.io.IOException;
import java.nio.file.Path;

// Stand-in for the small com.illcode.hl7 HL7 v2 library, which no registry serves.
// Placeholder until "HL7: the message library replacement, patient query, treatment messages".
public class HL7Parser {
    public HL7Parser() {
        throw new UnsupportedOperationException(Message.TODO);
    }

    public HL7Parser(String hl7msg) {
        throw new UnsupportedOperationException(Message.TODO);
    }

    public Message parse(String hl7msg) throws IOException {
        throw new UnsupportedOperationException(Message.TODO);
    }

    public Message parse(Path p) throws IOException {
        throw new UnsupportedOperationException(Message.TODO);
    }
}
