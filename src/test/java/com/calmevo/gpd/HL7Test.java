package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.*;

import com.calmevo.stubs.HL7Peer;
import com.illcode.hl7.HL7Parser;
import com.illcode.hl7.Message;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// HL7: the patient query from the Patient List, treatment messages from the Treatment List, against the hospital's
// stand-in (HL7Peer) on 127.0.0.1, with the shipped HL7-template.txt in all three roles unless a test says otherwise
class HL7Test {
    /**
     * In HL7, \T\ escapes the subcomponent separator &. PID.5 is family^given, so the name is
     * shown as "Jane Doe&Roe".
     */
    static final String JANE = "PID|1||12345^^^HOSP^MR||Doe\\T\\Roe^Jane||19700101|F";
    @TempDir Path dir;
    ServerSocket peer;
    Path received;
    User user;
    JFrame frame;

    @BeforeEach
    void setUp() throws Exception {
        TestGPD.setUp(dir);
        // The user starts with one patient, the anonymous one. Every patient a query adds
        // therefore sits at index 1.
        user = GPD.createUser("nurse", "", GPD.dao);
        received = Files.createDirectories(dir.resolve("received"));
        // The peer answers ID 12345 with Jane and 777 with Ray. Any other ID, such as 999, gets no
        // PID.
        Path patients = Files.writeString(dir.resolve("patients.txt"), JANE + "\nPID|1||777^^^HOSP^MR||Roe^Ray\n");
        // Port 0 lets the peer bind a free port. Its actual port goes into HL7_port below.
        peer = HL7Peer.start(0, patients, received);
        GPD.prefs.setProperty("HL7_query_patient", "true");
        GPD.prefs.setProperty("HL7_ip_address", "127.0.0.1");
        GPD.prefs.setProperty("HL7_port", Integer.toString(peer.getLocalPort()));
    }

    @AfterEach
    void tearDown() throws Exception {
        peer.close();
        TestGPD.tearDown();
    }

    // New Patient -> HL7 Query by Patient ID: the patient made from the answer, which is kept as a patient file
    @Test
    void addsAPatientFromAnHL7Query() throws Exception {
        Patient p = queryPatient("12345");
        // The name is built as given name then family name, with \T\ turned back into &.
        assertEquals("Jane Doe&Roe", p.name);
        assertTrue(p.info.startsWith("PATIENT ID: 12345\nDOB: 19700101\nSEX: F\n"), p.info);
        assertEquals("query-response.hl7", p.files.get(0).getFilename());
        Path f = GPD.fileMan.getPathForFile(p, p.files.get(0));
        GPD.dbFileMan.retrievePatientFileContents(p, p.files.get(0), f);
        // The stored answer keeps \r as the segment separator and leaves escapes undecoded.
        assertTrue(Files.readString(f).contains("\r" + JANE + "\r"), "stored as received, escapes kept");
        // Row 0 is the anonymous patient.
        TestGPD.onEDT(() -> assertEquals("Jane Doe&Roe", TestGPD.find(frame, "patientTable", JTable.class).getValueAt(1, 0)));
    }

    // An answer without the required segments (PID) adds no patient, nor does a query nobody answers
    @Test
    void failedQueriesAddNoPatient() throws Exception {
        openPatients();
        query("999");
        assertEquals("No patients returned by HL7 query.", TestGPD.message("Message"));
        // With nobody listening, the query must fail as a network error and add nothing.
        peer.close();
        query("12345");
        assertTrue(TestGPD.message("HL7 Network Error").startsWith("There was an error retrieving patient info via HL7."));
        assertEquals(1, GPD.dao.getPatients(user).size(), "only the anonymous patient");
    }

    // #PROMPT asks for the query's variables instead of the patient ID; #SET sets one, here the port to send to
    @Test
    void queryTemplateDirectivesPromptAndSet() throws Exception {
        // #SET points %PORT% at the real peer. HL7_port is then set to 1, so the query reaches the
        // peer only if #SET takes effect.
        Files.writeString(GPD.hl7QueryTemplatePath, "#PROMPT MRN <- Medical record number:\n#SET %PORT% = "
            + GPD.prefs.getProperty("HL7_port") + "\nMSH.9.1: QRY\nMSH.9.2: A19\nQRD.8.1: ${MRN}\n");
        GPD.prefs.setProperty("HL7_port", "1");
        openPatients();
        click(frame, "newPatientMenuItem");
        TestGPD.answer("Add Patient", "HL7 Query by Patient ID");
        // The prompt shown is the text after "<-".
        assertEquals("Medical record number:", input("777"));
        TestGPD.await(() -> GPD.dao.getPatients(user).size() == 2);
        assertEquals("Ray Roe", GPD.dao.getPatients(user).get(1).name);
    }

    // Save HL7 Message writes the message into the drop folder: the PID passed through from the query's answer,
    // the treatment's time and the PDF report in Base64
    @Test
    void savesATreatmentMessageToTheDropFolder() throws Exception {
        Path drop = Files.createDirectories(dir.resolve("drop"));
        GPD.prefs.setProperty("HL7_drop_folder", drop.toString());
        treated(queryPatient("12345"));
        openTreatments();
        click(frame, "hl7SaveTreatmentMenuItem");
        // The file name is patient ID, then treatment time as yyyyMMddHHmmss, then "-HL7.txt". The
        // time 2024-01-02 03:04:05 from treated() gives 20240102030405.
        assertEquals("HL7 Message saved to drop folder:\n\n  12345-20240102030405-HL7.txt", TestGPD.message("Message"));
        checkTreatmentMessage(drop.resolve("12345-20240102030405-HL7.txt"), "20240102030405");
    }

    // Send HL7 Message transmits it over MLLP to the hospital
    @Test
    void sendsATreatmentMessageOverMLLP() throws Exception {
        treated(queryPatient("12345"));
        openTreatments();
        click(frame, "hl7SendTreatmentMenuItem");
        assertEquals("HL7 Message successfully transmitted.", TestGPD.message("Message"));
        checkTreatmentMessage(receivedMessage(), "20240102030405");
        // A second send to the closed peer must report an error.
        peer.close();
        click(frame, "hl7SendTreatmentMenuItem");
        assertTrue(TestGPD.message("HL7 Error").startsWith("Error sending HL7 treatment message:"));
    }

    // with HL7_generate_message and HL7_send_MLLP the collected treatment's message is sent when collection ends
    @Test
    void sendsTheMessageOfACollectedTreatment() throws Exception {
        GPD.prefs.setProperty("HL7_generate_message", "true");
        GPD.prefs.setProperty("HL7_send_MLLP", "true");
        GPD.prefs.setProperty("collector", "external");
        Properties driver = new Properties();
        driver.putAll(GPD.driverConfig);
        // The external driver copies this sample into the save folder in place of a real
        // collection.
        Path sample = Paths.get(HL7Test.class.getResource("sample.dat").toURI());
        driver.setProperty("driver.new-treatment", "cp \"" + sample + "\" ${save-dir}");
        GPD.driver = new Driver(GPD.configPath, driver);
        Patient p = queryPatient("12345");
        openTreatments();
        click(frame, "collectTreatmentMenuItem");
        Path sent = receivedMessage();
        // The collection time is not fixed, so the expected stamp is formatted from the stored
        // treatment.
        checkTreatmentMessage(sent, HL7.formatTimeStamp(GPD.dao.getTreatments(p).get(0).getTreatmentTime()));
    }

    // HL7.acceptMessage listens on a port and reads the message a sender sends it
    @Test
    void acceptsAnIncomingMessage() throws Exception {
        // Finds a free port and releases it so that acceptMessage can bind it.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // acceptMessage runs on another thread and waits for a connection, up to 10000 ms.
        CompletableFuture<Message> accepted = CompletableFuture.supplyAsync(() -> HL7.acceptMessage(port, 10000, null));
        Path msg = Files.writeString(dir.resolve("in.hl7"), "MSH|^~\\&|HIS||GPD||||ADT^A08|1|P|2.3\r" + JANE + "\r");
        Map<String, String> to = Map.of("%PORT%", Integer.toString(port));
        // The listener may not be bound yet. A non-null result counts as a failed send, so the
        // send is retried up to 100 times, 50 ms apart (5 s).
        for (int i = 0; i < 100 && HL7.transmitMLLP(msg, null, to) != null; i++)
            Thread.sleep(50);
        assertEquals("Doe&Roe", accepted.get().getField("PID.5.1"));
        assertEquals("A08", accepted.get().getField("MSH.9.2"));
    }

    // CLIUtils parseHL7 prints each value of a message under its field
    @Test
    void cliParsesAMessage() throws Exception {
        // Segments end in \n here, not \r. "~" starts a repetition of PID.3, which is listed as
        // PID.3(2).
        Path msg = Files.writeString(dir.resolve("m.hl7"), "MSH|^~\\&|HIS\nPID|1||12345^^^HOSP^MR~999^^^X||Doe\\T\\Roe^Jane\n");
        Path out = dir.resolve("out.txt");
        TestGPD.cli(0, "parseHL7", msg.toString(), out.toString());
        // MSH.1 is the field separator itself and MSH.2 holds the encoding characters. Empty
        // components are not printed.
        assertEquals("MSH.1.1: |\nMSH.2.1: ^~\\&\nMSH.3.1: HIS\nPID.1.1: 1\nPID.3.1: 12345\nPID.3.4: HOSP\nPID.3.5: MR\n"
            + "PID.3(2).1: 999\nPID.3(2).4: X\nPID.5.1: Doe&Roe\nPID.5.2: Jane\n", Files.readString(out));
    }

    // CLIUtils fillHL7template fills a template's ${SEG.F.C} variables from a message
    @Test
    void cliFillsATemplateFromAMessage() throws Exception {
        Path msg = Files.writeString(dir.resolve("m.hl7"), "MSH|^~\\&|HIS\r" + JANE + "\r");
        // Also checks that "-" works as a separator like "." and that (1) selects the first
        // repetition. The output gains a final newline.
        Path tpl = Files.writeString(dir.resolve("t.txt"), "NAME: ${PID.5.2} ${PID-5-1}\nMRN: ${PID.3(1).1}");
        assertEquals("NAME: Jane Doe&Roe\nMRN: 12345\n", TestGPD.cli(0, "fillHL7template", msg.toString(), tpl.toString()));
    }

    // ---- helpers

    // The message as the hospital or the drop folder got it: PID from the query's answer (escapes kept), the
    // treatment's time, the PDF in Base64 where the template asks for it
    static void checkTreatmentMessage(Path file, String treatmentTime) throws Exception {
        String text = Files.readString(file);
        assertTrue(text.startsWith("MSH|^~\\&|GPD||||"), text);
        assertTrue(text.contains("\r" + JANE + "\r"), "PASSTHROUGH PID: " + text);
        Message m = new HL7Parser().parse(file);
        assertEquals("ORU", m.getField("MSH.9.1"));
        assertEquals(treatmentTime, m.getField("OBR.7"));
        // The message must hold exactly these four segments, in this order.
        assertEquals(List.of("MSH", "PID", "OBR", "OBX"), Stream.of(text.split("\r")).map(s -> s.substring(0, 3)).collect(Collectors.toList()));
        byte[] pdf = Base64.getDecoder().decode(m.getField("OBX.5"));
        // ISO-8859-1 maps each byte to one character, so the first four bytes read as text.
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.ISO_8859_1));
        Path printouts = GPD.directoryPaths.get("printout-dir");
        // The Base64 body must be the full report, not a part of it.
        assertArrayEquals(Files.readAllBytes(printouts.resolve(TestGPD.names(printouts).get(0))), pdf, "the whole report");
    }

    Path receivedMessage() throws Exception {
        // Waits until exactly one message has arrived.
        TestGPD.await(() -> received.toFile().list().length == 1);
        return received.toFile().listFiles()[0].toPath();
    }

    // Patient List: New Patient by HL7 query; the patient saved
    Patient queryPatient(String id) throws Exception {
        openPatients();
        query(id);
        TestGPD.await(() -> GPD.dao.getPatients(user).size() == 2);
        // Index 1, because index 0 is the anonymous patient.
        return GPD.dao.getPatients(user).get(1);
    }

    // gives the patient a treatment of 2024-01-02 03:04:05
    static void treated(Patient p) throws Exception {
        Treatment t = new Treatment(p);
        t.setTreatmentTime(new LocalDateTime(2024, 1, 2, 3, 4, 5));
        t.info = "NOTES: calm";
        GPD.dao.saveTreatment(t);
    }

    void openPatients() throws Exception {
        TestGPD.onEDT(() -> GPD.showPatientWindow(user));
        frame = TestGPD.showingFrame("logOutButton");
    }

    void query(String id) throws Exception {
        click(frame, "newPatientMenuItem");
        TestGPD.answer("Add Patient", "HL7 Query by Patient ID");
        assertEquals("Patient ID:", input(id));
    }

    // Patient List: View Treatments of the selected patient, its treatment selected
    void openTreatments() throws Exception {
        TestGPD.onEDT(() -> TestGPD.find(frame, "viewTreatmentsMenuItem", AbstractButton.class).doClick());
        frame = TestGPD.showingFrame("returnButton");
        TestGPD.onEDT(() -> TestGPD.find(frame, "treatmentList", JList.class).setSelectedIndex(0));
    }

    // Clicks later on the event thread: the job opens modal dialogs
    static void click(JFrame frame, String name) {
        // A direct click on the event thread would block in the first modal dialog, so the click
        // is queued with invokeLater.
        SwingUtilities.invokeLater(TestGPD.find(frame, name, AbstractButton.class)::doClick);
    }

    // Types into the showing input dialog and presses OK; returns its prompt
    static String input(String text) throws Exception {
        JDialog d = TestGPD.awaitDialog("Input");
        TestGPD.onEDT(() -> TestGPD.first(d, JTextField.class).setText(text));
        return TestGPD.message("Input");
    }

}
