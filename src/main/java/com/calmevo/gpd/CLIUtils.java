/*
 * Runs small developer utilities from the command line. main takes the first argument as a command
 * name, checks how many arguments remain, and hands them to one private helper per command. The
 * helpers convert hex text to bytes, replay serial data, parse HL7 messages or fill templates from
 * them, attach files to a PDF, or print a SHA-1 hash. Argument errors print the command list and
 * end the process with status 1 through System.exit; after a command finishes, main ends with
 * status 0.
 */
package com.calmevo.gpd;

import com.calmevo.thymatron.SerialConnection2;
import com.illcode.hl7.HL7Parser;
import com.illcode.hl7.Message;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.text.StrSubstitutor;

/**
 * Methods accessible from the command-line.
 */
public class CLIUtils {
    
    public static void main(String[] cliArgs) throws IOException {
	// fatalPrintHelp never returns because it calls System.exit, so none of the argument checks
	// needs an else branch.
	if (cliArgs.length == 0) {
	    fatalPrintHelp();
	}
	// Copying into a LinkedList lets each case consume its arguments in order with removeFirst;
	// for pdfattach, the list left after removing the PDF path is passed on whole.
	LinkedList<String> args = new LinkedList<>();
	for (String s : cliArgs) {
	    args.add(s);
	}
	String cmd = args.removeFirst();
	switch (cmd) {
	case "-h": printHelp(); break;
	case "hexToBin":
	    if (args.size() != 2) {
		fatalPrintHelp();
	    }
	    hexToBin(args.removeFirst(), args.removeFirst());
	    break;
	case "testSC2":
	    if (args.size() != 1) {
		fatalPrintHelp();
	    }
	    testSC2(args.removeFirst());
	    break;
	case "parseHL7":
	    if (args.size() != 2) {
		fatalPrintHelp();
	    }
	    parseHL7(args.removeFirst(), args.removeFirst());
	    break;
	case "fillHL7template":
	    if (args.size() != 2) {
		fatalPrintHelp();
	    }
	    fillHL7template(args.removeFirst(), args.removeFirst());
	    break;
	case "pdfattach":
	    // At least one attachment is needed besides the PDF path, e.g. "pdfattach in.pdf a.txt
	    // b.png" leaves two attachments in the list.
	    if (args.size() < 2) {
		fatalPrintHelp();
	    }
	    pdfAttach(args.removeFirst(), args);
	    break;
	case "sha1":
	    if (args.size() != 1) {
		fatalPrintHelp();
	    }
	    String sha1 = Utils.sha1Hash(args.removeFirst());
	    println(sha1);
	    break;
	}
	exit(0);
    }
    
    private static void printHelp() {
	println(""
		+ "Commands:\n\n"
		+ " hexToBin <input file.txt> <output file.bin>\n"
		+ " testSC2 <input file.bin>\n"
		+ " parseHL7 <input file.hl7> <output file.txt>  (use \"-\" to indicate writing to stdout)\n"
		+ " fillHL7template <message.hl7> <template.txt>\n"
		+ " pdfattach <input.pdf> <attachment1> [<attachment2> ...]\n"
		+ " sha1 <string>");
    }
    
    private static void fatalPrintHelp() {
	printHelp();
	exit(1);
    }
    
    /**
     * Every two characters form one byte, parsed in base 16 and narrowed: "0aff" gives n = 2 and
     * the bytes 0x0A and (byte)255 = -1. A trailing odd character is ignored because n rounds
     * down.
     */
    private static void hexToBin(String inFile, String outFile) throws IOException {
	String hex = new String(Files.readAllBytes(Paths.get(inFile)), StandardCharsets.US_ASCII);
	int n = hex.length()/2;
	byte[] bin = new byte[n];
	for (int i = 0; i < n; i++) {
	    bin[i] = (byte)Integer.parseInt(hex.substring(i*2, i*2+2), 16);
	}
	Files.write(Paths.get(outFile), bin);
	println("%d bytes written to %s", n, outFile);
    }
    
    private static void testSC2(String inFile) throws IOException {
        byte[] bytes = Files.readAllBytes(Paths.get(inFile));
        SerialConnection2.testSerialConnection2(bytes);
    }
    
    private static void parseHL7(String path, String out) throws IOException {
	String hl7text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	HL7Parser parser = new HL7Parser(hl7text);
	Message m = parser.parse(hl7text);
	if (out.equals("-")) {
	    System.out.println(m.toString());
	} else {
	    Files.write(Paths.get(out), m.toString().getBytes(StandardCharsets.UTF_8));
	}
    }
    
    /**
     * StrSubstitutor replaces each ${name} in the template with the value the HL7 message lookup
     * returns for that name, and prints the result to standard output.
     */
    private static void fillHL7template(String hl7path, String templatePath) throws IOException {
	String hl7text = new String(Files.readAllBytes(Paths.get(hl7path)), StandardCharsets.UTF_8);
	String template = new String(Files.readAllBytes(Paths.get(templatePath)), StandardCharsets.UTF_8);
	Message m = new HL7Parser(hl7text).parse(hl7text);
	HL7.HL7MessageStrLookup hl7lookup = new HL7.HL7MessageStrLookup(m);
	String filledTemplate = new StrSubstitutor(hl7lookup).replace(template);
	System.out.println(filledTemplate);
    }
    
    private static void pdfAttach(String pdfFile, LinkedList<String> attachments) throws IOException {
	Path pdfPath = Paths.get(pdfFile);
	List<Path> files = new ArrayList<>(attachments.size());
	for (String s : attachments) {
	    files.add(Paths.get(s));
	}
	PDF.attachFiles(pdfPath, files);
    }
    
    private static void exit(int i) {
	System.exit(i);
    }
    
    /**
     * Prints a formatted line, then ends the process with status 1.
     */
    private static void fatalPrint(String s, Object...args) {
	println(s, args);
	exit(1);
    }

    /**
     * A call with a single String binds to this overload rather than the varargs one, so the text
     * is printed as-is and a '%' in it is not read as a format specifier.
     */
    private static void println(String s) {
	System.out.println(s);
    }
    
    private static void print(String s, Object...args) {
	System.out.printf(s, args);
    }
    
    private static void println(String s, Object...args) {
	System.out.printf(s, args);
	System.out.println();
    }
}
