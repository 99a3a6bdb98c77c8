/*
 * Stand-in for the small com.illcode.hl7 HL7 v2 library, which no registry serves: writes a Message as HL7 v2 text
 * with the delimiters |^~\&, each segment ending in CR. Only the delimiters, the escape character, CR and LF are
 * escaped in values; all else passes as it is.
 */
package com.illcode.hl7;

import java.util.List;

public class HL7Encoder {
    private static final String DELIMITERS = "~^&"; // between repetitions, components, subcomponents

    public HL7Encoder() {
    }

    public String encode(Message m) {
        StringBuilder b = new StringBuilder();
        for (Segment s : m.segments) {
            b.append(s.getId());
            boolean msh = s.getId().equals("MSH");
            if (msh)
                b.append("|^~\\&");
            for (int f = msh ? 3 : 1; f <= s.fields.size(); f++)
                encode(b.append('|'), s.fields.get(f - 1), 0);
            b.append('\r');
        }
        return b.toString();
    }

    private static void encode(StringBuilder b, Object value, int level) {
        if (value instanceof String) {
            for (char ch : ((String) value).toCharArray()) {
                int i = "|^&~\\\r\n".indexOf(ch);
                b.append(i == -1 ? String.valueOf(ch) : new String[] {"\\F\\", "\\S\\", "\\T\\", "\\R\\", "\\E\\", "\\X0D\\", "\\X0A\\"}[i]);
            }
            return;
        }
        List<?> parts = (List<?>) value;
        for (int i = 0; i < parts.size(); i++)
            encode(i > 0 ? b.append(DELIMITERS.charAt(level)) : b, parts.get(i), level + 1);
    }
}
