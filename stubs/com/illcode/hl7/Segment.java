/*
 * Stand-in for the small com.illcode.hl7 HL7 v2 library, which no registry serves: one segment of a message.
 * Its values are kept unescaped in nested lists, field -> repetition -> component -> subcomponent, each numbered
 * from 1 as in HL7; in MSH, field 1 is the field separator and field 2 the encoding characters.
 */
package com.illcode.hl7;

import java.util.ArrayList;
import java.util.List;

public class Segment {
    private final String id;
    final List<Object> fields = new ArrayList<>();

    Segment(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    // the value at field, repetition, component, subcomponent; "" if absent
    String get(int... at) {
        Object o = fields;
        for (int i : at) {
            List<?> l = (List<?>) o;
            if (i > l.size())
                return "";
            o = l.get(i - 1);
        }
        return (String) o;
    }

    // sets the value at field, repetition, component, subcomponent, adding empty ones before it as needed
    @SuppressWarnings("unchecked")
    void set(String value, int... at) {
        List<Object> l = fields;
        for (int n = 0; n < at.length; n++) {
            boolean last = n == at.length - 1;
            while (l.size() < at[n])
                l.add(last ? "" : new ArrayList<>());
            if (last)
                l.set(at[n] - 1, value);
            else
                l = (List<Object>) l.get(at[n] - 1);
        }
    }
}
