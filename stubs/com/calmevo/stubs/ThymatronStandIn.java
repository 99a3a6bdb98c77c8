/*
 * A stand-in for the Thymatron ECT device and for its maker's driver and viewer programs, which these
 * machines lack. It uses the JDK only, so it runs from its source file:
 *
 *   java stubs/com/calmevo/stubs/ThymatronStandIn.java device PORT [SECONDS [BPM [PROGRAM]]]
 *       The device: writes to PORT (a serial port, e.g. one end of a socat pty pair; or a file) the stream
 *       GPD's SerialConnection2 reads: calibration, name, program and baseline markers, then 4-channel
 *       samples at 200 Hz (in real time to a port, at once to a file) with the post-treatment marker after
 *       a third of SECONDS (default 20), then the auto-upload of the treatment record GPD saves as a .dat.
 *       Channels: EEG1, EEG2 (a seizure after the treatment), EMG, ECG at BPM (default 75).
 *       PROGRAM (default "LOW 0.5") is the program selected.
 *   java stubs/com/calmevo/stubs/ThymatronStandIn.java [/autoclose] [/PORT] SAVE-DIR
 *       The maker's driver collecting a treatment (driver.new-treatment): writes into SAVE-DIR the .dat the
 *       device would upload (defaults as above) and exits 0.
 *   java stubs/com/calmevo/stubs/ThymatronStandIn.java DATAFILE
 *       The maker's viewer (driver.view-treatment): says which file it would show and exits 0.
 */
package com.calmevo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Random;

public final class ThymatronStandIn {
    public static final float[] CALIBRATION = {1.05f, 0.95f, 1.02f, 0.98f};
    public static final String DEVICE_NAME = "Thymatron System IV (stand-in)";
    private static final Charset CP1252 = Charset.forName("Cp1252");

    private final int seconds;
    private final int bpm;
    private final String program;
    private final int postTreatmentStart;
    private final short[][] samples; // [frame][channel], 200 frames a second
    private final LocalDateTime time = LocalDateTime.now();

    public ThymatronStandIn(int seconds, int bpm, String program) {
        this.seconds = seconds;
        this.bpm = bpm;
        this.program = program;
        postTreatmentStart = seconds * 200 / 3;
        samples = new short[seconds * 200][4];
        Random random = new Random(seconds * 1000L + bpm);
        int beatInterval = 60 * 200 / bpm;
        for (int k = 0; k < samples.length; k++) {
            double t = k / 200.0;
            double eeg = 30 * Math.sin(2 * Math.PI * 10 * t); // µV: alpha before the treatment
            double emg = 30 * random.nextGaussian();
            if (k >= postTreatmentStart) { // a 3 Hz spike-and-wave seizure, fading out, with muscle activity at first
                double fade = 1 - (double) (k - postTreatmentStart) / (samples.length - postTreatmentStart);
                double phase = (t * 3) % 1;
                eeg = fade * (phase < 0.1 ? 250 * Math.sin(Math.PI * phase / 0.1) : -80 * Math.sin(Math.PI * (phase - 0.1) / 0.9));
                emg *= 1 + 12 * Math.max(0, fade - 0.6);
            }
            int b = k % beatInterval; // ECG: R wave at 20 samples into each beat, T wave 60 samples later
            double ecg = 1000 * Math.exp(-(b - 20) * (b - 20) / 4.0) - 150 * Math.exp(-(b - 24) * (b - 24) / 3.0)
                    + 250 * Math.exp(-(b - 80) * (b - 80) / 60.0);
            samples[k][0] = adc(eeg * 8 + random.nextGaussian() * 16);        // EEG: 8 AD units per µV
            samples[k][1] = adc(eeg * 0.8 * 8 + random.nextGaussian() * 16);
            samples[k][2] = adc(emg * 0.8);                                   // EMG, ECG: 0.8 AD units per µV
            samples[k][3] = adc(ecg * 0.8 + random.nextGaussian() * 4);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && args[0].equals("device")) {
            ThymatronStandIn device = new ThymatronStandIn(args.length > 2 ? Integer.parseInt(args[2]) : 20,
                    args.length > 3 ? Integer.parseInt(args[3]) : 75, args.length > 4 ? args[4] : "LOW 0.5");
            Path port = Paths.get(args[1]);
            boolean realTime = Files.exists(port) && !Files.isRegularFile(port);
            try (OutputStream out = new FileOutputStream(port.toFile())) {
                device.writeStream(out, realTime);
            }
        } else if (args.length >= 1 && Files.isDirectory(Paths.get(args[args.length - 1]))) {
            ThymatronStandIn device = new ThymatronStandIn(20, 75, "LOW 0.5");
            LocalDateTime t = device.time;
            String name = t.getYear() + "_" + t.getMonthValue() + "_" + t.getDayOfMonth() + "-" + t.getHour() + "_"
                    + t.getMinute() + "_" + t.getSecond() + ".dat";
            Files.write(Paths.get(args[args.length - 1]).resolve(name), device.treatmentRecord());
        } else if (args.length == 1 && Files.isRegularFile(Paths.get(args[0]))) {
            System.out.println("Thymatron viewer stand-in: " + args[0] + " (" + Files.size(Paths.get(args[0])) + " bytes)");
        } else {
            System.err.println("usage: device PORT [SECONDS [BPM [PROGRAM]]] | [/autoclose] [/PORT] SAVE-DIR | DATAFILE");
            System.exit(1);
        }
    }

    // The serial stream, paced at 200 frames a second if realTime.
    public void writeStream(OutputStream out, boolean realTime) throws IOException, InterruptedException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (float f : CALIBRATION) { // each coefficient: its 8 IEEE nibbles, high first, in 0x8N bytes
            int bits = Float.floatToIntBits(f);
            for (int i = 28; i >= 0; i -= 4)
                head.write(0x80 | (bits >>> i) & 0xf);
        }
        head.write(zeroFrame());
        writeText(head, 0xb0, DEVICE_NAME);
        writeText(head, 0xa0, program);
        head.write(new byte[] {(byte) 0xf0, (byte) 0xf0}); // baseline monitoring, channels 3/4 EMG/ECG
        head.write(zeroFrame());
        out.write(head.toByteArray());
        out.flush();

        long start = System.nanoTime();
        for (int k = 0; k < samples.length; k++) {
            if (k == postTreatmentStart) {
                out.write(new byte[] {(byte) 0xf2, (byte) 0xf2}); // post-treatment monitoring, EMG/ECG
                out.write(zeroFrame());
            }
            for (int ch = 0; ch < 4; ch++) { // 13-bit sample, channel number in the top 3 bits, low byte first
                int word = samples[k][ch] & 0x1fff | ch << 13;
                out.write(word & 0xff);
                out.write(word >> 8);
            }
            if (realTime && k % 10 == 9) {
                out.flush();
                long wait = start + (k + 1) * 5_000_000L - System.nanoTime();
                if (wait > 0)
                    Thread.sleep(wait / 1_000_000);
            }
        }

        ByteArrayOutputStream upload = new ByteArrayOutputStream();
        upload.write(treatmentRecord());
        upload.write(0xfc);
        byte[] data = upload.toByteArray();
        int crc = crc16(data);
        out.write(new byte[] {(byte) 0xf4, (byte) 0xf4});
        out.write(data);
        out.write(crc >> 8);
        out.write(crc & 0xff);
        out.flush();
    }

    // The treatment record the device uploads: the records of a Thymatron .dat file.
    public byte[] treatmentRecord() {
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        byte[] setup = new byte[160]; // system setup: date and time, channel 3/4 types (0: EMG/ECG), calibration
        int[] date = {time.getMonthValue(), time.getDayOfMonth(), time.getYear() % 100, time.getHour(), time.getMinute(),
            time.getSecond()};
        for (int i = 0; i < date.length; i++)
            setup[2 + 2 * i] = (byte) date[i];
        for (int j = 0; j < 4; j++) { // DAT packed float: the IEEE bytes in the order 1 0 3 2 (0 the highest)
            int bits = Float.floatToIntBits(CALIBRATION[j]);
            setup[120 + 4 * j] = (byte) (bits >> 16);
            setup[121 + 4 * j] = (byte) (bits >> 24);
            setup[122 + 4 * j] = (byte) bits;
            setup[123 + 4 * j] = (byte) (bits >> 8);
        }
        record(dat, 0x04, 1, setup.length / 2, setup);
        byte[] name = DEVICE_NAME.getBytes(CP1252);
        record(dat, 0x24, 1, name.length, name);
        byte[] prog = program.getBytes(CP1252);
        record(dat, 0x30, 2, prog.length, prog);
        int seizure = (samples.length - postTreatmentStart) / 200;
        byte[] fields = ("Set Energy,50, %\r\nCharge Delivered,252.0, mC\r\nStatic Impedance,1520, ohms\r\n"
                + "EEG Endpoint," + seizure + ", s\r\nPeak Heart Rate," + bpm + ", BPM\r\nMonitoring Time," + seconds
                + ", s\r\n").getBytes(CP1252);
        record(dat, 0x31, 2, fields.length, fields);
        for (int ch = 0; ch < 4; ch++) {
            byte[] channel = new byte[samples.length * 2];
            for (int k = 0; k < samples.length; k++) {
                channel[2 * k] = (byte) samples[k][ch];
                channel[2 * k + 1] = (byte) (samples[k][ch] >> 8);
            }
            record(dat, 0x08 + ch, 4, samples.length, channel);
        }
        return dat.toByteArray();
    }

    private static void record(ByteArrayOutputStream dat, int type, int countBytes, int count, byte[] items) {
        dat.write(type);
        for (int i = 0; i < countBytes; i++) // little-endian item count
            dat.write(count >> 8 * i);
        dat.write(items, 0, items.length);
    }

    // A text marker: each character as two bytes, tag | low nibble, then tag | high nibble.
    private static void writeText(ByteArrayOutputStream out, int tag, String text) throws IOException {
        for (byte c : text.getBytes(CP1252)) {
            out.write(tag | c & 0xf);
            out.write(tag | (c >> 4) & 0xf);
        }
        out.write(zeroFrame()); // a frame whose first byte is no marker ends the marker
    }

    private static byte[] zeroFrame() {
        return new byte[] {0, 0, 0, 0x20, 0, 0x40, 0, 0x60};
    }

    private static short adc(double units) {
        return (short) Math.max(-0x1000, Math.min(0x0fff, Math.round(units)));
    }

    // CRC-16 (polynomial 0x1021, initial value 0xffff) of the upload, as the device sends it after 0xfc
    private static int crc16(byte[] data) {
        int crc = 0xffff;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++)
                crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xffff : crc << 1 & 0xffff;
        }
        return crc;
    }
}
