/*
 * Writes one data channel set of a treatment as an EDF file in three steps. First comes the
 * general header, then four blocks of per-signal header fields, then the sample records. The
 * samples are first fetched from the database file store into their local treatment-data path and
 * loaded from there. Each 2-second record holds 400 samples per signal, stored as 16-bit
 * little-endian values, and a short final record is padded with zeros.
 */
package com.calmevo.gpd;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EDF {

    public static final String EDF_DATE_FORMAT = "dd.MM.yy";
    public static final String EDF_TIME_FORMAT = "HH.mm.ss";
    private static final DateTimeFormatter edfDateFormatter = DateTimeFormat.forPattern(EDF_DATE_FORMAT);
    private static final DateTimeFormatter edfTimeFormatter = DateTimeFormat.forPattern(EDF_TIME_FORMAT);

    /**
     * With 400 samples in every 2-second record, each signal is declared at 400 / 2 = 200 samples
     * per second.
     */
    private static final int SECONDS_PER_RECORD = 2;

    /**
     * dataIndex picks the key from t.treatmentData. The file at savePath is created or
     * overwritten.
     */
    public static void saveTreatmentGraphAsEDF(Treatment t, int dataIndex, String patientId, String recordingId, Path savePath) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(savePath)))) {

            out.write(asciiBytes("0", 8)); // Version NR of data format
            out.write(asciiBytes(patientId, 80)); // Local patient identification
            out.write(asciiBytes(recordingId, 80)); // Local recording identification
            out.write(asciiBytes(edfDateFormatter.print(t.getTreatmentTime()), 8)); // Start date of recording
            out.write(asciiBytes(edfTimeFormatter.print(t.getTreatmentTime()), 8)); // Start time of recording
            final int numSignals = 4;
            final int numSamples = 400;
            // 256 bytes of general header plus 256 per signal gives 256 + 1024 = 1280.
            final int numHeaderBytes = 256 + (256 * numSignals);
            out.write(asciiBytes(Integer.toString(numHeaderBytes), 8)); // Number of bytes in header record
            out.write(asciiBytes("RESERVED", 44)); // Reserved

            String dataKey = t.treatmentData.get(dataIndex);
            Path dataPath = GPD.fileMan.getPathForTreatmentData(t, dataKey);

            // Copies the stored contents to dataPath before loadFrom reads them, so the load
            // depends on this call running first.
            GPD.dbFileMan.retrieveTreatmentDataContents(t, dataKey, dataPath);
            TreatmentDataSamples tds = TreatmentDataSamples.loadFrom(dataPath);

            // Samples are interleaved four shorts per time point, one per channel, so 1000 shorts
            // make 250 points.
            int numPoints = tds.samples.length / 4;
            int pointsPerRecord = numSamples;
            // For example, 1000 points give 1000 / 400 = 2 full records with 200 left over, so the
            // count becomes 3.
            int numRecords = numPoints / pointsPerRecord;
            int lastRecordPoints = numPoints % pointsPerRecord;
            if (lastRecordPoints != 0) {
                // pad the last record
                numRecords = numRecords + 1;
            }

            out.write(asciiBytes(Integer.toString(numRecords), 8)); // Number of data records

            out.write(asciiBytes(Integer.toString(SECONDS_PER_RECORD), 8)); // Duration of a data record [sec]

            out.write(asciiBytes(Integer.toString(numSignals), 4)); // Number of signals

            for (int i = 0; i < 4; i++) {
                out.write(asciiBytes(tds.channelNames[i], 16)); // Label (e.g. EEG FpzCz or Body temp)
            }
            for (int i = 0; i < 4; i++) {
                out.write(asciiBytes(tds.channelNames[i] + " Electrode", 80)); // Type of transducer
            }
            for (int i = 0; i < 4; i++) {
                out.write(asciiBytes("uV", 8)); // Unit of measurement (Volts, mAmps, Degrees C)
            }
            for (int i = 0; i < 4; i++) {
                // The physical range is ±512 times the channel scale; a scale of 2 gives -1024 to
                // 1024.
                out.write(asciiBytes(Integer.toString(-(1 << 9) * tds.channelScales[i]), 8)); // Physical minimum (e.g. -500 or 34)
            }
            for (int i = 0; i < 4; i++) {
                out.write(asciiBytes(Integer.toString((1 << 9) * tds.channelScales[i]), 8)); // Physical maximum (e.g. 500 or 40)
            }
            for (int i = 0; i < 4; i++) {
                // The digital range written is -4096 to 4095 (1 << 12 = 4096), not the example
                // values in these comments.
                out.write(asciiBytes(Integer.toString(-(1 << 12)), 8)); // Digital minimum (e.g. -2048)
            }
            for (int i = 0; i < 4; i++) {
                out.write(asciiBytes(Integer.toString((1 << 12) - 1), 8)); // Digital maximum (e.g. 2047)
            }
            for (int i = 0; i < 4; i++) {
                out.write(asciiBytes("Notch:50/60 Hz, LP:30 Hz", 80)); // Prefiltering (e.g. HP:0.1Hz LP:75Hz)
            }
            for (int i = 0; i < 4; i++) {
                out.write(asciiBytes(Integer.toString(numSamples), 8)); // Number of samples in each data record
            }
            for (int i = 0; i < 4; i++) {
                out.write(asciiBytes("RESERVED", 32)); // Reserved
            }

            // A remainder of 0 means the last record is full, so no samples get padded.
            if (lastRecordPoints == 0) {
                lastRecordPoints = pointsPerRecord;
            }
            for (int dataRecordNum = 0; dataRecordNum < numRecords; dataRecordNum++) {
                // The offset counts shorts: each record spans 400 points times 4 channels. Each
                // record then writes all 400 samples of signal 0, then signal 1, and so on.
                int offset = dataRecordNum * pointsPerRecord * 4;
                for (int nsignal = 0; nsignal < 4; nsignal++) {
                    for (int i = 0; i < pointsPerRecord; i++) {
                        short sample;
                        // In the 1000-point example, the third record reads points 0 to 199 and
                        // writes zeros for points 200 to 399.
                        if (dataRecordNum == numRecords - 1 && i >= lastRecordPoints) {
                            // Pad last record
                            sample = 0;
                        } else {
                            sample = tds.samples[offset + i*4 + nsignal];
                        }
                        // Writing the low byte first gives the two's-complement little-endian
                        // order that EDF samples use.
                        out.writeByte((byte) sample); // LSB
                        out.writeByte((byte) (sample >>> 8)); // MSB
                    }
                }
            }

        }
    }

    /**
     * Any byte outside printable ASCII 0x20 to 0x7E, such as a tab or newline, becomes '?'.
     */
    private static byte[] getPrintableAsciiBytes(String s) {
        byte[] ba = s.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < ba.length; i++) {
            if (ba[i] < 0x20 || ba[i] > 0x7E) {
                ba[i] = 0x3F; // '?'
            }
        }
        return ba;
    }

    /**
     * For example, "RESERVED" with length 44 becomes those 8 characters followed by 36 spaces, and
     * a longer string is cut to its first len characters.
     */
    private static String exactPad(String s, int len) {
        // Left justified, space padded
        if (s.length() > len) {
            return s.substring(0, len);
        } else {
            return StringUtils.rightPad(s, len);
        }
    }

    /**
     * US_ASCII encodes each char as one byte, so the result always has exactly len bytes, which
     * keeps the header fields at their fixed offsets.
     */
    private static byte[] asciiBytes(String s, int len) {
        return getPrintableAsciiBytes(exactPad(s, len));
    }
}
