/*
 * Stand-in for the small com.illcode.hl7 HL7 v2 library, which no registry serves: reads HL7 v2 text into a Message.
 * Segments end at CR and/or LF; a line not starting with a segment ID is skipped. Delimiters are |^~\& unless the
 * text given to the constructor starts with an MSH segment naming others. Escapes \F\ \S\ \T\ \R\ \E\ \Xhh..\
 * are undone and "" (HL7's null) reads as empty.
 */
package com.illcode.hl7;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

public class HL7Parser {
    private char field = '|', component = '^', repetition = '~', escape = '\\', subcomponent = '&';

    public HL7Parser() {
    }

    public HL7Parser(String hl7msg) {
        if (hl7msg.startsWith("MSH") && hl7msg.length() >= 8) {
            field = hl7msg.charAt(3);
            component = hl7msg.charAt(4);
            repetition = hl7msg.charAt(5);
            escape = hl7msg.charAt(6);
            subcomponent = hl7msg.charAt(7);
        }
    }

    public Message parse(String hl7msg) throws IOException {
        Message m = new Message();
        for (String line : hl7msg.split("[\r\n]+")) {
            String[] parts = split(line, field);
            if (!parts[0].matches("[A-Z][A-Z0-9]{2}"))
                continue;
            Segment s = new Segment(parts[0]);
            m.putSegment(s);
            boolean msh = parts[0].equals("MSH");
            if (msh) {
                s.set(String.valueOf(field), 1, 1, 1, 1);
                s.set(parts.length > 1 ? parts[1] : "", 2, 1, 1, 1);
            }
            for (int i = msh ? 2 : 1; i < parts.length; i++) {
                String[] reps = split(parts[i], repetition);
                for (int r = 0; r < reps.length; r++) {
                    String[] comps = split(reps[r], component);
                    for (int c = 0; c < comps.length; c++) {
                        String[] subs = split(comps[c], subcomponent);
                        for (int n = 0; n < subs.length; n++)
                            s.set(unescape(subs[n]), msh ? i + 1 : i, r + 1, c + 1, n + 1);
                    }
                }
            }
        }
        return m;
    }

    public Message parse(Path p) throws IOException {
        return parse(new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim());
    }

    private static String[] split(String s, char delimiter) {
        return s.split(Pattern.quote(String.valueOf(delimiter)), -1);
    }

    private String unescape(String s) {
        if (s.equals("\"\""))
            return "";
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            int end = s.charAt(i) == escape ? s.indexOf(escape, i + 1) : -1;
            String seq = end == -1 ? "" : s.substring(i + 1, end);
            if (seq.length() == 1 && "FSTRE".contains(seq))
                b.append(("" + field + component + subcomponent + repetition + escape).charAt("FSTRE".indexOf(seq)));
            else if (seq.matches("X([0-9A-Fa-f]{2})+"))
                for (int h = 1; h < seq.length(); h += 2)
                    b.append((char) Integer.parseInt(seq.substring(h, h + 2), 16));
            else {
                b.append(s.charAt(i));
                continue;
            }
            i = end;
        }
        return b.toString();
    }
}
