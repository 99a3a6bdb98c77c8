/*
 * Runs the stand-alone command-line mains directly, without GPD's shared state. Before each test
 * the real System.out and System.err are swapped for in-memory buffers and the exit trap is armed.
 * After each test the trap is removed and the real streams are restored, in the reverse order. A
 * main that calls System.exit therefore throws SecurityException into the test instead of ending
 * the JVM. The CLIUtils tests go through TestGPD.cli, which redirects the streams once more and
 * also checks the exit status.
 */
package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

// The stand-alone mains (License, CLIUtils, TestSomething) as run from the command line, without GPD's state;
// their output captured, System.exit trapped as in ShutdownTest
class ToolsTest {
    @TempDir Path dir;
    /**
     * Captured when JUnit builds the instance, which it does once per test by default, so tearDown
     * restores whatever streams were current before setUp replaced them.
     */
    private final PrintStream out = System.out, err = System.err;
    /**
     * Two separate buffers let a test check stderr on its own, as the update-XML test does, while
     * the License tests read stdout alone.
     */
    private final ByteArrayOutputStream stdout = new ByteArrayOutputStream(), stderr = new ByteArrayOutputStream();

    @BeforeEach
    void setUp() {
        // Uses the platform default charset, which is also what toString() on the buffers decodes
        // with.
        System.setOut(new PrintStream(stdout, true));
        System.setErr(new PrintStream(stderr, true));
        // Any License or TestSomething command that called System.exit would throw here and fail
        // the test, so these tests rely on those commands returning normally.
        TestGPD.trapExit();
    }

    @AfterEach
    void tearDown() {
        // Lifted before the streams are restored, the reverse of setUp.
        TestGPD.allowExit();
        System.setOut(out);
        System.setErr(err);
    }

    @Test
    void licenseGenbytesPrintsAJavaArray() {
        License.main(new String[] {"genbytes", "3"});
        // The bytes are random, so only the shape is checked: three signed integers on one line
        // indented by seven spaces, with the closing brace indented by five. The actual output is
        // passed as the failure message.
        assertTrue(stdout.toString().matches("byte\\[\\] randomBytes = new byte\\[\\] \\{\n {7}-?\\d+, -?\\d+, -?\\d+\n {5}\\};\n"), stdout.toString());
    }

    // with the wrong number of arguments it prints nothing
    @Test
    void licenseValidateRefusesAWrongKey() {
        License.main(new String[] {"validate", "Clinic A", "not-a-key"});
        License.main(new String[] {"validate", "Clinic A"});
        // Both calls write into one buffer, so a single "false" line means only the three-argument
        // call printed anything.
        assertEquals("false\n", stdout.toString());
    }

    // without a command, or an unknown one, it prints nothing
    @Test
    void licenseBase64() {
        License.main(new String[] {"base64", "Clinic A"});
        License.main(new String[0]);
        License.main(new String[] {"nothing", "x"});
        // Only the base64 call adds output, so the buffer holds just the encoding of "Clinic A".
        assertEquals("Q2xpbmljIEE=\n", stdout.toString());
    }

    // -h prints the commands; no arguments print them and fail; an unknown command does nothing
    @Test
    void cliUtilsHelp() throws Exception {
        // cli asserts that SecurityException was thrown, so CLIUtils.main must call System.exit
        // even on success, as with status 0 here.
        String help = TestGPD.cli(0, "-h");
        assertTrue(help.startsWith("Commands:\n\n hexToBin") && help.contains(" sha1 <string>\n"), help);
        assertEquals(help, TestGPD.cli(1));
        assertEquals("", TestGPD.cli(0, "bogus"));
    }

    // the files embedded in the PDF, under their names
    @Test
    void cliUtilsPdfattach() throws Exception {
        Path pdf = dir.resolve("report.pdf");
        Document doc = new Document();
        PdfWriter.getInstance(doc, Files.newOutputStream(pdf));
        doc.open();
        doc.add(new Paragraph("Report"));
        // Closing the document finishes writing the one-page PDF to the file.
        doc.close();
        Files.write(dir.resolve("a.txt"), "alpha".getBytes());
        Files.write(dir.resolve("b.csv"), "1,2".getBytes());

        // The attachments are read back from the same path, so pdfattach is expected to rewrite
        // the input PDF in place.
        TestGPD.cli(0, "pdfattach", pdf.toString(), dir.resolve("a.txt").toString(), dir.resolve("b.csv").toString());
        PdfReader reader = new PdfReader(pdf.toString());
        // The embedded-files name tree's Names array alternates a name string with its file
        // specification, hence the step of 2 and index 1 for the first file's spec.
        PdfArray names = reader.getCatalog().getAsDict(PdfName.NAMES).getAsDict(PdfName.EMBEDDEDFILES).getAsArray(PdfName.NAMES);
        List<String> attached = new ArrayList<>();
        for (int i = 0; i < names.size(); i += 2)
            attached.add(names.getAsString(i).toUnicodeString());
        assertEquals(List.of("a.txt", "b.csv"), attached);
        // The spec's EF dictionary holds the embedded stream under F, and getPdfObject resolves
        // the indirect reference to it.
        PRStream a = (PRStream) PdfReader.getPdfObject(names.getAsDict(1).getAsDict(PdfName.EF).get(PdfName.F));
        assertEquals("alpha", new String(PdfReader.getStreamBytes(a)));
        reader.close();
    }

    @Test
    void cliUtilsSha1() throws Exception {
        // This is the standard SHA-1 digest of "abc" as lowercase hex, followed by a newline.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d\n", TestGPD.cli(0, "sha1", "abc"));
    }

    // an update configuration parses silently; one without <updates> prints the stack trace
    @Test
    void testSomethingParsesAnUpdateXml() throws Exception {
        Path xml = Files.write(dir.resolve("u.xml"), ("<gpd-update><versions><version before=\"1.1.0\" update=\"v\"/></versions>"
            + "<updates><update name=\"v\"><delete file=\"x\"/></update></updates></gpd-update>").getBytes());
        TestSomething.main(new String[] {xml.toString()});
        // stderr accumulates across both runs, so the later startsWith check works only because
        // this first parse wrote nothing.
        assertEquals("", stderr.toString());
        Files.write(xml, "<gpd-update><versions/></gpd-update>".getBytes());
        TestSomething.main(new String[] {xml.toString()});
        assertTrue(stderr.toString().startsWith("java.lang.NullPointerException"), stderr.toString());
    }

}
