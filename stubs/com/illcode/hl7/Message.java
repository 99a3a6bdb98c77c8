/*
 * Stand-in for the small com.illcode.hl7 HL7 v2 library, which no registry serves: an HL7 v2 message, its segments
 * in the order they were added. Fields are named by specs SID[(R)].F[(R)][.C[.S]] ('-' may stand for '.', a leading
 * '/' is ignored, R picks a repetition, C and S default to 1); a spec that names no field is ignored, an absent field
 * reads "". Setting a field creates its segment, unless the value is empty.
 */
package com.illcode.hl7;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Message {
    private static final Pattern SPEC = Pattern.compile(
        "/?([A-Z][A-Z0-9]{2})(?:\\(([1-9]\\d*)\\))?[.-]([1-9]\\d*)(?:\\(([1-9]\\d*)\\))?(?:[.-]([1-9]\\d*))?(?:[.-]([1-9]\\d*))?",
        Pattern.CASE_INSENSITIVE);

    final List<Segment> segments = new ArrayList<>();

    public Message() {
    }

    public void setField(String spec, String value) {
        Matcher m = SPEC.matcher(spec.trim());
        Segment s = m.matches() ? segment(m, !value.isEmpty()) : null;
        if (s != null)
            s.set(value, at(m));
    }

    public String getField(String spec) {
        Matcher m = SPEC.matcher(spec.trim());
        Segment s = m.matches() ? segment(m, false) : null;
        return s == null ? "" : s.get(at(m));
    }

    public boolean containsSegment(String id) {
        return getSegments(id) != null;
    }

    // all repetitions of that segment, or null if there is none
    public List<Segment> getSegments(String id) {
        List<Segment> found = new ArrayList<>();
        for (Segment s : segments)
            if (s.getId().equals(id))
                found.add(s);
        return found.isEmpty() ? null : found;
    }

    public void putSegment(Segment s) {
        segments.add(s);
    }

    // one line "spec: value" per non-empty value
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        Map<String, Integer> seen = new HashMap<>();
        for (Segment s : segments) {
            int n = seen.merge(s.getId(), 1, Integer::sum);
            for (int f = 1; f <= s.fields.size(); f++) {
                List<?> reps = (List<?>) s.fields.get(f - 1);
                for (int r = 1; r <= reps.size(); r++) {
                    List<?> comps = (List<?>) reps.get(r - 1);
                    for (int c = 1; c <= comps.size(); c++) {
                        List<?> subs = (List<?>) comps.get(c - 1);
                        for (int i = 1; i <= subs.size(); i++) {
                            if (!subs.get(i - 1).equals(""))
                                b.append(s.getId()).append(n > 1 ? "(" + n + ")" : "").append('.').append(f)
                                    .append(r > 1 ? "(" + r + ")" : "").append('.').append(c)
                                    .append(i > 1 ? "." + i : "").append(": ").append(subs.get(i - 1)).append('\n');
                        }
                    }
                }
            }
        }
        return b.toString();
    }

    // the repetition the spec names of its segment, created with any before it if asked to and missing; else null
    private Segment segment(Matcher m, boolean create) {
        String id = m.group(1).toUpperCase();
        int rep = num(m.group(2));
        List<Segment> found = getSegments(id);
        int count = found == null ? 0 : found.size();
        if (count >= rep)
            return found.get(rep - 1);
        if (!create)
            return null;
        Segment s = null;
        for (; count < rep; count++)
            segments.add(s = new Segment(id));
        return s;
    }

    private static int[] at(Matcher m) {
        return new int[] {num(m.group(3)), num(m.group(4)), num(m.group(5)), num(m.group(6))};
    }

    private static int num(String group) {
        return group == null ? 1 : Integer.parseInt(group);
    }
}
