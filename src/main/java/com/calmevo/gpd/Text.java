package com.calmevo.gpd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.MapIterator;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDateTime;

// Class for parsing patient, treatment and "data file" info text
class Text {
    // Derives fields from text & returns a Map containing key/value pairs for each field
    static Map<String, String> parseFields(String text) {
        Map<String, String> m = new HashMap<>(32);
        parseFields(text, m, false, null);
        return m;
    }

    // Parses text into field data & returns tokenized lines.
    // This method clears the passed-in "fieldData" map prior to parsing.
    static String[] parseFields(String text, Map<String, String> fieldData) {
        return parseFields(text, fieldData, true, null);
    }

    // Parses text into field data & returns tokenized lines
    // "clear" determines whether the passed-in "fieldData" map is first cleared
    static String[] parseFields(String text, Map<String, String> fieldData, boolean clear) {
        return parseFields(text, fieldData, clear, null);
    }

    // This is the full-blown field parsing method.
    // It populates the given "fieldData" map with key/value pairs and fills the optional
    // "fieldLocationMap" with records of the locations (line number pairs) where fields are defined.
    static String[] parseFields(String text, Map<String, String> fieldData, boolean clear, Map<String, List<Pair<Integer,Integer>>> fieldLocationMap) {
        // Null text returns null before any clearing, so fieldData is left untouched even when
        // clear is true.
        if (text == null) {
            return null;
        }

        if (clear) {
            fieldData.clear();
        }

        // splitPreserveAllTokens keeps empty lines, so array indices stay equal to source line
        // numbers and blank lines can end fields. A trailing '\n' yields a final empty token.
        String [] lines = StringUtils.splitPreserveAllTokens(text, '\n');
        String currentField = null;  // field currently being processed as lines are visited
        StringBuilder currentValue = new StringBuilder();
        int fieldStartLine = 0;

        for (int n = 0; n < lines.length; ++n) {
            String line = lines[n];
            // A blank or whitespace-only line closes the open field. Its range ends on the
            // previous line, so blank lines never fall inside a recorded range.
            if (line.length() == 0 || StringUtils.isWhitespace(line)) {
                if (currentField != null) {
                    saveField(currentField, currentValue, fieldData, fieldStartLine, n - 1, fieldLocationMap);
                    currentField = null;
                }
                continue;
            }

            if (isFieldLine(line)) {
                if (currentField != null) {
                    saveField(currentField, currentValue, fieldData, fieldStartLine, n - 1, fieldLocationMap);
                }
                int colonIdx = line.indexOf(':');
                // The key is everything before the first colon, upper-cased but not trimmed, so
                // "Name:" and "NAME:" share a key while "NAME :" keys as "NAME ".
                currentField = line.substring(0, colonIdx).toUpperCase();  // we use upper case for field IDs internally
                fieldStartLine = n;
                // currentValue is always empty here: it only grows while a field is open, and
                // saveField resets it.
                currentValue.append(StringUtils.substring(line, colonIdx+1).trim());
            }
            else if (currentField != null) {
                // Only indented lines continue a field. An unindented non-field line closes it and
                // is itself kept in no field.
                if (Character.isWhitespace(line.charAt(0))) {
                    // A newline goes only between parts, so "NOTE:" followed by "  a" gives "a",
                    // not "\na".
                    if (currentValue.length() > 0) {
                        currentValue.append('\n');
                    }
                    currentValue.append(line.trim());
                }
                else {
                    saveField(currentField, currentValue, fieldData, fieldStartLine, n - 1, fieldLocationMap);
                    currentField = null;
                }
            }
        }

        if (currentField != null) {
            // A field still open at the end of the text runs to the last line.
            saveField(currentField, currentValue, fieldData, fieldStartLine, lines.length - 1, fieldLocationMap);
        }

        return lines;
    }

    // Parses treatment-related info into field data
    static void parseTreatment(Treatment t, Map<String, String> fieldData, boolean clear) {
        parseFields(t.info, fieldData, clear, null);
        fieldData.put("TREATMENT COUNTER", t.treatmentId.toString());
        fieldData.put("TREATMENT DATE", Utils.formatDateTime(t.getTreatmentTime()));
        fieldData.put("FINALIZED", t.finalized ? GPD.prefs.getProperty("finalized_true_string", "Y") :
            GPD.prefs.getProperty("finalized_false_string", "N"));
        fieldData.put("PATIENT COUNTER", t.parentPatientId.toString());
    }

    // Parses patient-related info into field data
    static void parsePatient(Patient p, Map<String, String> fieldData, boolean clear) {
        parseFields(p.info, fieldData, clear, null);
        fieldData.put("PATIENT NAME", p.name);
        fieldData.put("LAST TREATMENT DATE", Utils.formatDateTime(p.getLastTreatmentTime()));
        fieldData.put("FINALIZED", p.finalized ? GPD.prefs.getProperty("finalized_true_string", "Y") :
            GPD.prefs.getProperty("finalized_false_string", "N"));
        fieldData.put("PATIENT COUNTER", p.patientId.toString());
        fieldData.put("PATIENT USERNAME", p.username);
    }

    /**
     * Resets currentValue for the next field. Repeated keys are joined with "\n" in the order they
     * appear, and each occurrence adds its own (start, end) pair.
     */
    private static void saveField(String currentField, StringBuilder currentValue, Map<String, String> fieldData, int fieldStartLine, int fieldEndLine, Map<String, List<Pair<Integer,Integer>>> fieldLocationMap) {
        String strval = currentValue.toString();
        currentValue.setLength(0);
        String existingVal = fieldData.get(currentField);
        if (existingVal != null) {
            // Multiple fields with same name. Append new value string to existing value
            strval = existingVal + "\n" + strval;
        }
        fieldData.put(currentField, strval);

        if (fieldLocationMap != null) {
            List<Pair<Integer,Integer>> pairList = fieldLocationMap.get(currentField);
            if (pairList == null) {
                pairList = new ArrayList<>(3);
                fieldLocationMap.put(currentField, pairList);
            }
            pairList.add(Pair.of(fieldStartLine,fieldEndLine));
        }
    }

    static boolean isFieldLine(String line) {
        if (line == null || line.isEmpty()) {
            return false;
        }

        int colonIdx = line.indexOf(':');
        boolean isField = false;
        // Field names start with a letter, '%' or '@'. colonIdx > 0 also rejects a leading colon.
        int firstChar = line.charAt(0);
        if (colonIdx > 0 &&
            (firstChar == '%' || firstChar == '@' || Character.isLetter(firstChar)))
        {
            // check for multiple adjacent spaces
            int consecutiveWhitespace = 0;
            // Two adjacent whitespace characters before the colon mean prose, not a name: "A  B:
            // x" is not a field, but "A B: x" is.
            for (int i = 1; i < colonIdx; ++i) {
                if (Character.isWhitespace(line.charAt(i))) {
                    consecutiveWhitespace += 1;
                    if (consecutiveWhitespace >= 2) {
                        return isField;
                    }
                }
                else {
                    consecutiveWhitespace = 0;
                }
            }

            // If we get this far, we think we have a field
            isField = true;
        }
        return isField;
    }

    // Checks for and removes any redundant field definitions in the given text while maintaining text lines otherwise e.g:
    //
    //   NAME: Patient A
    //   BIRTHDATE: 1/2/1986
    //   PRESCRIPTION INFO:
    //       Multi
    //       Line
    //       Data
    //   NAME: Patient A. B.
    //
    // Here, the "NAME:" field is defined twice; therefore, the above text would reduce to
    // (the kept definition takes the place of the first one):
    //
    //   NAME: Patient A. B.
    //   BIRTHDATE: 1/2/1986
    //   PRESCRIPTION INFO:
    //       Multi
    //       Line
    //       Data
    //
    // Or, if "keepFirst" is true, the text would reduce to:
    //
    //   NAME: Patient A
    //   BIRTHDATE: 1/2/1986
    //   PRESCRIPTION INFO:
    //       Multi
    //       Line
    //       Data
    static String removeDuplicateFieldDefinitions(String text, boolean keepFirst) {
        Map<String, String> fieldData = new HashMap<>(32);
        Map<String, List<Pair<Integer,Integer>>> fieldLocationMap = new HashMap<>(32);
        String [] lines = parseFields(text, fieldData, false, fieldLocationMap);
        int numLines = lines.length;
        // Text of zero or one line is returned unchanged.
        if (numLines < 2) {
            return text;
        }

        // Special check to remove last line (probably an empty line) if it's whitespace
        // If we don't do this, one of the duplicate field definitions would end up ON
        // the originally-empty last line and that's weird.
        if (StringUtils.isWhitespace(lines[numLines - 1])) {
            // A whitespace-only line never lies inside a field range, so dropping it cannot cut a
            // range short.
            --numLines;
        }

        // One op per line: a sentinel, or a range to emit in that line's place. Sentinels are
        // matched by reference further down.
        ArrayList<Pair<Integer, Integer>> lineOps = new ArrayList<>(numLines);
        for (int i = 0; i < numLines; ++i) {
            lineOps.add(REMOVE_DUPS_KEEP_LINE);
        }

        Iterator<Entry<String, List<Pair<Integer, Integer>>>> it = fieldLocationMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, List<Pair<Integer, Integer>>> entry = it.next();
            List<Pair<Integer, Integer>> pairList = entry.getValue();
            int numPairs;
            if (pairList != null && ((numPairs = pairList.size()) > 1)) {
                for (int i = 0; i < numPairs; ++i) {
                    Pair<Integer, Integer> p = pairList.get(i);
                    for (int j = p.getLeft(); j <= p.getRight(); ++j) {
                        // Every occurrence of a repeated field is deleted, including the one that
                        // is kept. Its lines are emitted again from its range below.
                        lineOps.set(j, REMOVE_DUPS_DELETE_LINE);
                    }
                }

                // Put the kept (first or last) field definition at the location of the first one.
                Pair<Integer, Integer> firstPair = pairList.get(0);
                Pair<Integer, Integer> pairToKeep = keepFirst ? firstPair : pairList.get(numPairs - 1);
                // The start line of the first occurrence emits the kept range, so it moves to
                // where the field first appeared. Fields seen once keep their lines untouched.
                lineOps.set(firstPair.getLeft(), pairToKeep);
            }
        }

        // Every emitted line, the last included, ends with '\n'.
        StringBuilder sb = new StringBuilder(text.length() + 10);
        for (int i = 0; i < numLines; ++i) {
            Pair<Integer, Integer> lineOp = lineOps.get(i);
            if (lineOp == REMOVE_DUPS_DELETE_LINE) {
                // Omit the line
                continue;
            }
            else if (lineOp == REMOVE_DUPS_KEEP_LINE) {
                sb.append(lines[i]).append('\n');
            }
            else {
                // Keep a sequence of lines as indicated by the lineOp:
                int firstLine = lineOp.getLeft();
                int lastLine = lineOp.getRight();
                for (int j = firstLine; j <= lastLine; ++j) {
                    sb.append(lines[j]).append('\n');
                }
            }
        }

        return sb.toString();
    }

    // for use with removeDuplicateFieldDefinitions()
    private static final Pair<Integer, Integer> REMOVE_DUPS_DELETE_LINE = Pair.of(-1,-1);
    private static final Pair<Integer, Integer> REMOVE_DUPS_KEEP_LINE = Pair.of(-2,-2);

    /**
     * Compiled on first use by extractDateTime.
     */
    private static Pattern extractDateTimePattern;

    // Formats the fields map as text, optionally listing the line locations of each field
    static String formatFieldsMap(Map<String, String> fields, Map<String, List<Pair<Integer, Integer>>> fieldLocationMap) {
        StringBuilder sb = new StringBuilder();
        // Output order follows the map's iteration order.
        MapIterator<String, String> it = MapUtils.iterableMap(fields).mapIterator();
        while (it.hasNext()) {
            if (sb.length() != 0) {
                sb.append('\n');
            }
            String field = it.next();
            sb.append(field).append(": ");
            String v = it.getValue();
            // Multi-line values start on the line after "KEY: ", each part indented four spaces.
            // An empty single-line value prints as "(empty)".
            if (v.contains("\n")) {
                for (String s : StringUtils.splitPreserveAllTokens(v, '\n')) {
                    sb.append("\n    ").append(s);
                }
            }
            else {
                sb.append(v.length() == 0 ? "(empty)" : v);
            }

            if (fieldLocationMap != null) {
                List<Pair<Integer,Integer>> pairList = fieldLocationMap.get(field);
                if (pairList != null) {
                    // Appends each occurrence's line range, e.g. " [(0,0)(8,8)]".
                    sb.append(" [");
                    for (Pair<Integer,Integer> p : pairList) {
                        sb.append("(").append(p.getLeft()).append(",")
                            .append(p.getRight()).append(")");
                    }
                    sb.append("]");
                }
            }
        }
        return sb.toString();
    }

    // Extract treatment date-time from text, matching a pattern similar to: "Treatment at 5/28/2017 5:35:05 AM"
    public static LocalDateTime extractDateTime(String info) {
        // split drops empty lines and returns null for null input.
        String [] lines = org.apache.commons.lang3.StringUtils.split(info, '\n');
        if (lines == null) {
            return null;
        }

        if (extractDateTimePattern == null) {
            extractDateTimePattern = Pattern.compile("Treatment at\\s+(\\d{1,2})/(\\d{1,2})/(\\d{4})\\s+(\\d{1,2}):(\\d{1,2}):\\d{1,2} ([AP]M)");
        }

        LocalDateTime dt = null;
        for (String line : lines) {
            line = line.trim();

            Matcher m = extractDateTimePattern.matcher(line);
            // The whole trimmed line must match. Seconds are read but ignored. If several lines
            // match, the last one wins.
            if (m.matches()) {
                int year = Utils.parseInt(m.group(3));
                int month = Utils.parseInt(m.group(1));
                int day = Utils.parseInt(m.group(2));
                int hour = Utils.parseInt(m.group(4));
                int minute = Utils.parseInt(m.group(5));
                String am_pm = m.group(6);
                // 12-hour to 24-hour: 12 AM gives 0, 12 PM stays 12, 5 PM gives 17. "Treatment at
                // 5/28/2017 5:35:05 PM" gives "2017-05-28 17:35".
                if (am_pm.equals("AM")) {
                    if (hour == 12) {
                        hour = 0;
                    }
                }
                else if (hour < 12) {
                    hour += 12;
                }
                String dateStr = Utils.fmt("%04d-%02d-%02d %02d:%02d", year, month, day, hour, minute);
                dt = Utils.parseDateTime(dateStr);
            }
        }

        return dt;
    }

}
