/*
 * Stand-in for the hospital's HL7 system GPD talks to over MLLP (0x0B message 0x1C 0x0D) at the HL7_ip_address and
 * HL7_port preferences. A message without an OBX segment is a patient query: it is answered with an ADR^A19 holding
 * the PID segment of the patients file whose PID-3 equals the query's PID-3 (or QRD-8), none if there is no such
 * patient. Any other message is a treatment report and is kept as it came, as message-*.hl7 in the messages folder.
 * The patients file holds one PID segment a line, e.g.  PID|1||12345^^^HOSP^MR||Doe^Jane||19700101|F
 * Run: java -cp <classes> com.calmevo.stubs.HL7Peer <port> <patients file> <messages folder>   (on 127.0.0.1)
 */
package com.calmevo.stubs;

import com.illcode.hl7.HL7Encoder;
import com.illcode.hl7.HL7Parser;
import com.illcode.hl7.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class HL7Peer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
    }

    // Listens until the returned socket is closed
    public static ServerSocket start(int port, Path patients, Path folder) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    answer(s, patients, folder);
                } catch (IOException e) {
                    if (!server.isClosed())
                        e.printStackTrace();
                }
            }
        }, "HL7Peer").start();
        return server;
    }

    private static void answer(Socket s, Path patients, Path folder) throws IOException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        InputStream in = new BufferedInputStream(s.getInputStream());
        for (int b; (b = in.read()) != -1 && b != 0x1C; )
            if (b != 0x0B)
                received.write(b);
        String text = received.toString(StandardCharsets.UTF_8);
        Message m = new HL7Parser(text).parse(text);
        if (m.containsSegment("OBX")) {
            Files.write(Files.createTempFile(folder, "message-", ".hl7"), received.toByteArray());
            return;
        }
        String id = m.getField("PID.3.1").isEmpty() ? m.getField("QRD.8.1") : m.getField("PID.3.1");
        Message r = new Message();
        r.setField("MSH.3", "HIS");
        r.setField("MSH.5", "GPD");
        r.setField("MSH.7", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        r.setField("MSH.9.1", "ADR");
        r.setField("MSH.9.2", "A19");
        r.setField("MSH.10", Long.toString(System.nanoTime()));
        r.setField("MSH.11", "P");
        r.setField("MSH.12", "2.3");
        r.setField("MSA.1", "AA");
        r.setField("MSA.2", m.getField("MSH.10"));
        for (String line : Files.readAllLines(patients, StandardCharsets.UTF_8)) {
            Message p = new HL7Parser().parse(line);
            if (!id.isEmpty() && p.getField("PID.3.1").equals(id))
                r.putSegment(p.getSegments("PID").get(0));
        }
        s.getOutputStream().write(("\u000B" + new HL7Encoder().encode(r) + "\u001C\r").getBytes(StandardCharsets.UTF_8));
    }
}
