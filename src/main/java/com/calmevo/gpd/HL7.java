/*
 * Builds, sends and receives HL7 messages framed with MLLP start and end bytes for patient and
 * treatment records. generateTreatmentMessage splits a template into field/value pairs, fills
 * ${...} variables from patient, treatment, PDF and user values and from stored query-response
 * messages, then encodes the result and streams a Base64 PDF in place of a marker. transmitMLLP
 * sends a finished file, issueQuery sends a query built from a template and reads the reply, and
 * acceptMessage waits for one incoming message. The two reading paths share parseIncomingMLLP and
 * settings from getConnectionParams, where user values override preferences. The static
 * verboseLogging flag is reread by these four methods and read by the logging helpers.
 */
package com.calmevo.gpd;

import com.illcode.hl7.HL7Encoder;
import com.illcode.hl7.HL7Parser;
import com.illcode.hl7.Message;
import com.illcode.hl7.Segment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrLookup;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Holds only static members and nested helper types, so its methods work without any instance.
 */
final class HL7
{
	// fields
// ==========================================================

// constants

	// socket buffer size
	private static final int SOCKET_BUFFER_SIZE = 16384;

	// timestamp format
	private static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
	/**
	 * Prints fourteen digits from year down to seconds with no separators; the template fields use
	 * this form for both timestamps.
	 */
	private static final DateTimeFormatter timeStampFormatter = DateTimeFormat.forPattern(TIMESTAMP_FORMAT);

// non-HL7 special field names

	// unique message ID
	static final String UNIQUE_ID_FIELD = "UNIQUE ID";

	// timestamp when message was created
	static final String MESSAGE_TIMESTAMP_FIELD = "MESSAGE TIMESTAMP";

	// treatment timestamp
	static final String TREATMENT_TIMESTAMP_FIELD = "TREATMENT TIMESTAMP";

	// filename of the PDF file, if any FOR TREATMENT
	static final String PDF_FILENAME_FIELD = "PDF FILENAME";

	// base64 contents of the PDF file, if any FOR TREATMENT
	static final String PDF_BASE64_FIELD = "PDF BASE64";

	// absolute path to the PDF file FOR TREATMENT
	static final String PDF_PATH_FIELD = "PDF PATH";

	// convenience arrays containing all PDF fields - note that order of PDF_FIELDS <-> PDF_FIELD_VARS relationship must match
	static final String[] PDF_FIELDS =
	{
		PDF_FILENAME_FIELD,
		PDF_BASE64_FIELD,
		PDF_PATH_FIELD
	};
	/**
	 * Filled by the static block below at the same index as PDF_FIELDS, so index 0 becomes "${PDF
	 * FILENAME}".
	 */
	static final String[] PDF_FIELD_VARS = new String[PDF_FIELDS.length];
	static { for (int i = 0; i < PDF_FIELDS.length; ++i) PDF_FIELD_VARS[i] = "${" + PDF_FIELDS[i] + "}"; }

	// special field name for passthroughs
	static final String PASSTHROUGH_FIELD = "PASSTHROUGH";

	// marker string for raw Base64 PDF contents
	static final String PDF_BASE64_MARKER = "<<<<<" + PDF_BASE64_FIELD + ">>>>>";

// extra HL7 Control Characters

	public static final byte MLLP_BLOCK_START =  0xB; // VT - vertical tab
	/**
	 * A frame as written here is the start byte, the message bytes, this end byte and a carriage
	 * return (13).
	 */
	public static final byte MLLP_BLOCK_END   = 0x1C; // FS - file separator

// special file names

	public static final String QUERY_RESPONSE_FILENAME = "query-response.hl7";

// for parsing strings to extract template directives

	private static final String DIRECTIVE_PATTERN
		= "#"           // '#'
		+ "\\s*"        // optional whitespace
		+ "(\\S+)"      // PROMPT or SET - group 1
		+ "\\s+"        // whitespace
		+ "(\\S.*?\\S)" // variable name (no leading/trailing whitespace) - group 2
		+ "\\s*"        // optional whitespace
		+ "(?:<-|=)"    // '<-' or '='
		+ "(.*)";       // description or value - group 3

	/**
	 * Compiled on first use by getDirectivePattern and reused afterwards.
	 */
	private static Pattern directivePattern;

	/**
	 * Set from the HL7_verbose_logging preference at the start of each generate, transmit, query
	 * and accept call, and read by verboseLog and the parse path.
	 */
	private static boolean verboseLogging;

// static methods
// ==========================================================

	public static String formatTimeStamp(LocalDateTime dateTime)
	{
		// The NO_DATE_TIME value is treated like null and yields an empty string rather than a
		// printed timestamp.
		if (dateTime == null || dateTime.equals(Utils.NO_DATE_TIME)) return "";
		else return timeStampFormatter.print(dateTime);
	}

// template directive parsing/getter methods

	/**
	 * Extracts template directives from the given String. Directives are prefixed with '#'.<br><br>
	 *
	 * This methods looks for the following directives:<br>
	 * <ul>
	 * <li><pre>'#PROMPT' <field-name> '<-' <description></pre></li>
	 * <li><pre>'#PROMPT' <field-name> '=' <description></pre></li>
	 * <li><pre>'#SET' <field-name> '<-' <field-value></pre></li>
	 * <li><pre>'#SET' <field-name> '=' <field-value></pre></li>
	 * </ul>
	 *
	 * Note that the field name is upper-cased and has no leading or trailing whitespace;
	 * the description and value are trimmed.
	 *
	 * This method only parses Strings; it does not actually do anything with the directives.
	 *
	 * @param template String to extract directives from; must not be {@code null}
	 *
	 * @return {@link Directives} object containing {@link List}s of extracted prompt and set
	 * directives as alternating name/value entries; either or both {@link List}s may be empty
	 * but will not be {@code null}
	 */
	public static Directives getTemplateDirectives(String template)
	{
		// Both lists start as the empty defaults and are replaced below only when at least one
		// directive of that kind was found.
		Directives directives = new Directives();
		Scanner scanner = new Scanner(template);
		ArrayList<String> promptVars = new ArrayList<>();
		ArrayList<String> setVars = new ArrayList<>();
		Pattern pattern = getDirectivePattern();

		while (scanner.hasNextLine())
		{
			// matches() requires the whole line to fit, so a directive must start with '#' at
			// column one, and a name of a single character fails because group 2 needs two
			// non-space ends.
			Matcher matcher = pattern.matcher(scanner.nextLine());
			if (matcher.matches())
			{
				// Keyword and name are upper-cased, so "# prompt ward <- Ward number" yields
				// PROMPT, name WARD and value "Ward number"; keywords other than PROMPT and SET
				// fall through the switch and are dropped.
				String directive = matcher.group(1).toUpperCase();
				String name = matcher.group(2).toUpperCase();
				String value = matcher.group(3).trim();
				switch (directive)
				{
					case "PROMPT":
						// Name and value are appended as a pair, so names sit at even indexes and
						// values at the odd index after them.
						promptVars.add(name);
						promptVars.add(value);
						break;

					case "SET":
						setVars.add(name);
						setVars.add(value);
						break;
				}
			}
		}

		if (!promptVars.isEmpty())
		{
			promptVars.trimToSize();
			directives.promptVars = promptVars;
		}

		if (!setVars.isEmpty())
		{
			setVars.trimToSize();
			directives.setVars = setVars;
		}

		return directives;
	}

	private static Pattern getDirectivePattern()
	{
		if (directivePattern == null) directivePattern = Pattern.compile(DIRECTIVE_PATTERN);
		return directivePattern;
	}

// HL7 message generator/sender/receiver methods

	public static void generateTreatmentMessage(String template, Patient p, Treatment t, Map<String, String> userVarMap, Path pdfPath, Path outputPath)
		throws IOException
	{
		verboseLogging = Utils.parseBoolean(GPD.prefs.getProperty("HL7_verbose_logging"));

		// Entries are added in a fixed order and later puts win: patient, treatment, PDF, id and
		// message timestamp, then user values over all of them.
		Map<String, String> varMap = new HashMap<>(32);
			// parse Patient fields
		if (p != null) Text.parsePatient(p, varMap, false);
			// parse Treatment fields
		if (t != null)
		{
			Text.parseTreatment(t, varMap, false);

			// timestamp needs to be handled specially
			varMap.put(TREATMENT_TIMESTAMP_FIELD, formatTimeStamp(t.getTreatmentTime()));
		}
			// handle PDF info
		if (pdfPath != null)
		{
			varMap.put(PDF_PATH_FIELD, pdfPath.toAbsolutePath().toString());
			varMap.put(PDF_FILENAME_FIELD, pdfPath.getFileName().toString());
			// Only a marker goes into the text here; the file's Base64 is written after encoding
			// so the encoded string never holds the PDF contents.
			varMap.put(PDF_BASE64_FIELD, PDF_BASE64_MARKER);
		}
			// handle special Field names
		varMap.put(UNIQUE_ID_FIELD, generateUniqueId());
		varMap.put(MESSAGE_TIMESTAMP_FIELD, formatTimeStamp(LocalDateTime.now()));
			// override with user vars
		if (userVarMap != null) varMap.putAll(userVarMap);

			// we need a LinkedHashMap to maintain the order of fields
		Map<String, String> templateMap = new LinkedHashMap<>(64);
			// parse the entire template into field/value pairs rather than generating the whole message
		Text.parseFields(template, templateMap, false);

			// read query-response HL7 messages for any passthroughs
		QuerySegments qsegs = new QuerySegments(p, t);
		// Variables resolve from varMap first, then from fields of the treatment query response,
		// then the patient one.
		HL7MessageStrLookup hl7lookup = new HL7MessageStrLookup(varMap, qsegs.treatmentMessage, qsegs.patientMessage);
		StrSubstitutor substitutor = new StrSubstitutor(hl7lookup);

		Message msg = new Message();
		for (Map.Entry<String, String> entry : templateMap.entrySet())
		{
			String key = entry.getKey();
			String value = entry.getValue();
			// A three-character key is a segment id; when its value is ${PASSTHROUGH} in any case,
			// whole segments of that id are copied from the query responses, e.g. key "PV1" copies
			// every PV1 segment found.
			if (key.length() == 3
				&& value.toUpperCase().equals("${" + HL7.PASSTHROUGH_FIELD + "}"))
			{
				for (Segment segment : qsegs.getSegments(key)) msg.putSegment(segment);
			}
			else msg.setField(key, substitutor.replace(value));
		}

		HL7Encoder msgEnc = new HL7Encoder();
		String hl7text = msgEnc.encode(msg);

		if (verboseLogging)
		{
			Utils.logger.info("HL7#generateTreatmentMessage: Generated message (before any PDF Base64 substitution)");
			logMessage(hl7text.toCharArray());
		}

		// The marker is searched for only when a PDF was given; if the template never used it or a
		// user value replaced it, the index is -1 and the text is written unchanged.
		int pdfContentsIdx = pdfPath != null ? hl7text.indexOf(HL7.PDF_BASE64_MARKER) : -1;
		if (pdfContentsIdx != -1)
		{
			try (
				BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(outputPath));
				BufferedInputStream in = new BufferedInputStream(Files.newInputStream(pdfPath));
			)
			{
				// Output is the text before the first marker, then the streamed Base64, then the
				// text after it; any later marker stays as literal text.
				out.write(hl7text.substring(0, pdfContentsIdx).getBytes(StandardCharsets.UTF_8));
					// not closed, as that would also close 'out'
				Base64OutputStream base64out = new Base64OutputStream(out, true, -1, null);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) base64out.write(buffer, 0, len);
				// eof() writes the last partial group with its padding, and flush() pushes it into
				// 'out' before the trailing text follows.
				base64out.eof();
				base64out.flush();
				out.write(hl7text.substring(pdfContentsIdx + PDF_BASE64_MARKER.length()).getBytes(StandardCharsets.UTF_8));
			}
		}
		else Files.write(outputPath, hl7text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns null on success and a user-facing error message otherwise.
	 */
	public static String transmitMLLP(Path hl7Path, WaitDialog wd, Map<String, String> userVarMap)
	{
		verboseLogging = Utils.parseBoolean(GPD.prefs.getProperty("HL7_verbose_logging"));
		ConnectionParams params = getConnectionParams(userVarMap);

		try
		{
			InetAddress addr = InetAddress.getByName(params.ipAddress);
			// The address is resolved before the port is checked, so a bad host is reported ahead
			// of a bad port.
			if (params.port < 1 || params.port > 65535) return "Invalid HL7 Port number: " + params.port;

			// Size taken before sending; used for the progress text and for the short-write check
			// against the bytes actually read.
			int filesize = (int) Files.size(hl7Path);
			try (
				Socket socket = new Socket();
			)
			{
				try (
					BufferedInputStream in = new BufferedInputStream(Files.newInputStream(hl7Path));
				)
				{
					// The same millisecond value bounds both the connect and each read on the
					// socket.
					socket.setSoTimeout(params.timeout);
					socket.connect(new InetSocketAddress(addr, params.port), params.timeout);
					BufferedOutputStream bout = new BufferedOutputStream(socket.getOutputStream(), SOCKET_BUFFER_SIZE);

					bout.write(MLLP_BLOCK_START);

					byte[] buf = new byte[SOCKET_BUFFER_SIZE];
					int len, total = 0;
					while ((len = in.read(buf)) != -1)
					{
						bout.write(buf, 0, len);
						total += len;
						if (wd != null) wd.setMessage(String.format("Transmitting: %d/%d", total, filesize));
					}

					// Returning here closes the socket through try-with-resources without the end
					// byte ever being sent.
					if (total != filesize) return "HL7 transmission error: short write";

					bout.write(MLLP_BLOCK_END);
					bout.write(13);
					// Closing the buffered stream flushes the final frame bytes through the socket
					// before the socket itself is closed.
					bout.close();
				}
			}
		}
		catch (SocketException e)
		{
			// SocketException and UnknownHostException are both IOExceptions, so they must be
			// caught before the general IOException handler to get their own messages.
			Utils.logger.log(Level.WARNING, "HL7#transmitMLLP()", e);
			return e.getMessage();
		}
		catch (UnknownHostException e)
		{
			return "Invalid HL7 IP Address: " + params.ipAddress;
		}
		catch (IOException e)
		{
			Utils.logger.log(Level.WARNING, "HL7#transmitMLLP()", e);
			return "Error transmitting HL7 message:\n\n" + e.getMessage();
		}

		return null;
	}

	/**
	 * Returns the parsed reply, or null when the port is out of range, the address cannot be
	 * resolved, any I/O fails, or the reply has no complete frame.
	 */
	public static Message issueQuery(String template, Map<String, String> userVarMap)
	{
		verboseLogging = Utils.parseBoolean(GPD.prefs.getProperty("HL7_verbose_logging"));
		ConnectionParams params = getConnectionParams(userVarMap);

		Map<String, String> varMap = new TreeMap<>();
		if (userVarMap != null) varMap.putAll(userVarMap);
		varMap.put(HL7.UNIQUE_ID_FIELD, generateUniqueId());
		varMap.put(HL7.MESSAGE_TIMESTAMP_FIELD, HL7.formatTimeStamp(LocalDateTime.now()));

		Map<String, String> templateMap = new LinkedHashMap<>(64);
		Text.parseFields(template, templateMap, false);

		// Only user values, the unique id and the message timestamp are available here; no patient
		// or treatment fields are substituted.
		StrSubstitutor substitutor = new StrSubstitutor(new BlankDefaultStrLookup(varMap));

		Message queryMsg = new Message();
		for (Map.Entry<String, String> entry : templateMap.entrySet())
		{
			queryMsg.setField(entry.getKey(), substitutor.replace(entry.getValue()));
		}

		HL7Encoder encoder = new HL7Encoder();
		String hl7text = encoder.encode(queryMsg);

		try
		{
			InetAddress addr = InetAddress.getByName(params.ipAddress);
			if (params.port < 1 || params.port > 65535)
			{
				Utils.logger.warning("Invalid HL_port");
				return null;
			}

			try (
				Socket socket = new Socket();
			)
			{
				socket.setSoTimeout(params.timeout);
				// Disabling Nagle's algorithm sends the small single-write frame without waiting
				// to combine it with later data.
				socket.setTcpNoDelay(true);
				verboseLog("HL7#issueQuery(): Connecting...");
				socket.connect(new InetSocketAddress(addr, params.port), params.timeout);
				verboseLog("HL7#issueQuery(): Connected");

				byte[] hl7Bytes = hl7text.getBytes(StandardCharsets.UTF_8);
				int len = hl7Bytes.length;
				// Three extra bytes hold the frame markers: for a 100-byte message the start byte
				// is at 0, the end byte at 101 and the carriage return at 102.
				byte[] sendBuffer = new byte[len + 3];
				sendBuffer[0] = MLLP_BLOCK_START;
				System.arraycopy(hl7Bytes, 0, sendBuffer, 1, len);
				sendBuffer[len+1] = MLLP_BLOCK_END;
				sendBuffer[len+2] = 13;

				if (verboseLogging)
				{
					Utils.logger.info("HL7#issueQuery: Issuing query");
					logMessage(sendBuffer);
				}

				OutputStream out = socket.getOutputStream();
				out.write(sendBuffer);
				out.flush();

				verboseLog("HL7#issueQuery(): Wrote and flushed query");
				if (params.halfClose)
				{
					verboseLog("HL7#issueQuery(): Half-closing socket");
					// Shutting down only the output tells the peer the request is complete while
					// the socket can still read the reply.
					socket.shutdownOutput();
				}

				InputStream in = socket.getInputStream();
				return parseIncomingMLLP(in, params);
			}
		}
		catch (IOException e)
		{
			Utils.logger.log(Level.WARNING, "HL7#issueQuery()", e);
		}
		return null;
	}

	/**
	 * Binds the given port, waits at most 'timeout' milliseconds for one connection and parses one
	 * message from it; of the connection settings only the MLLP reading options are used.
	 */
	public static Message acceptMessage(int port, int timeout, Map<String, String> userVarMap)
	{
		verboseLogging = Utils.parseBoolean(GPD.prefs.getProperty("HL7_verbose_logging"));
		ConnectionParams params = getConnectionParams(userVarMap);

		try
		{
			try
			(
				ServerSocket sock = new ServerSocket(port);
			)
			{
				sock.setSoTimeout(timeout);
				try (Socket incoming = sock.accept();)
				{
					// An accept timeout arrives as an IOException, so it is logged and null is
					// returned.
					return parseIncomingMLLP(incoming.getInputStream(), params);
				}
			}
		}
		catch (IOException e)
		{
			Utils.logger.log(Level.WARNING, "HL7#acceptMessage()", e);
		}

		return null;
	}

	/**
	 * Collects bytes until end of stream, or, when mllpClose is set, until a chunk contains the
	 * end byte, then decodes the text between the last start byte and the next end byte.
	 */
	private static Message parseIncomingMLLP(InputStream in, ConnectionParams params) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);

		byte[] buffer = new byte[2048];
		int len;

		try
		{
			reading : while ((len = in.read(buffer)) != -1)
			{
				bos.write(buffer, 0, len);
				if (params.mllpClose)
				{
					for (int i = 0; i < len; ++i)
					{
						// Only the first end byte in a chunk is acted on; the breaks below leave
						// the for loop either way.
						if (buffer[i] == HL7.MLLP_BLOCK_END)
						{
							// sleep and re-check for data before assuming we're actually done
							// this is a GROSS HACK

							if (params.mllpEndExtraTimeout != 0)
							{
								// After the sleep, waiting data breaks only the inner loop, so the
								// outer loop reads again; with no data, or with a zero extra
								// timeout, reading stops.
								Utils.sleep(params.mllpEndExtraTimeout);
								if (in.available() > 0) break; // break inner 'for' loop to keep reading
							}
							break reading;
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			// A read error such as a socket timeout is swallowed so the bytes received so far are
			// still parsed below.
			if (verboseLogging)
			{
				Utils.logger.info("HL7#parseIncomingMLLP: Caught IOException. Logging received data:");
				logMessage(bos);
			}
		}

		byte[] responseBytes = bos.toByteArray();
		if (verboseLogging)
		{
			Utils.logger.info("HL7#parseIncomingMLLP: Received message");
			logMessage(responseBytes);
		}

		// The last start byte is used so bytes before it are ignored; for 0B 'A' 0B 'B' 1C 0D the
		// start index becomes 3, the end index 4, and the text is "B".
		int startIdx = ArrayUtils.lastIndexOf(responseBytes, HL7.MLLP_BLOCK_START); // in case of extra garbage

		if (startIdx == -1)
		{
			Utils.logger.warning("HL7#parseIncomingMLLP MLLP start marker not found");
			return null;
		}
		else startIdx += 1; // adjust start index to not include MLLP start byte

		int endIdx = ArrayUtils.indexOf(responseBytes, HL7.MLLP_BLOCK_END, startIdx);
		if (endIdx == -1)
		{
			Utils.logger.warning("HL7#parseIncomingMLLP MLLP end marker not found");
			return null;
		}

		String responseText = new String(responseBytes, startIdx, endIdx - startIdx, StandardCharsets.UTF_8);
		HL7Parser parser = new HL7Parser(responseText);
		return parser.parse(responseText);
	}

	/**
	 * Each setting comes from a %NAME% user value when present, else from the preferences, with a
	 * default when the text does not parse as a number.
	 */
	private static ConnectionParams getConnectionParams(Map<String, String> userVarMap)
	{
		ConnectionParams params = new ConnectionParams();
		// An empty map lets the lookups below run unchanged when no user values were passed.
		if (userVarMap == null) userVarMap = Collections.emptyMap();

		String value = userVarMap.get("%IP ADDRESS%");
		params.ipAddress = value != null ? value : GPD.prefs.getProperty("HL7_ip_address");

		value = userVarMap.get("%PORT%");
		// The -1 default is outside the 1..65535 range the callers check, so a missing port is
		// rejected there.
		params.port = Utils.parseInt(value != null ? value : GPD.prefs.getProperty("HL7_port"), -1);

		value = userVarMap.get("%TIMEOUT%");
		// A user value is in seconds and gains "000" to become milliseconds, so "5" gives 5000;
		// the preference value is already milliseconds; unparsable text gives 10000.
		params.timeout = Utils.parseInt(value != null ? value + "000" : GPD.prefs.getProperty("HL7_socket_timeout"), 10000);

		value = userVarMap.get("%HALF CLOSE%");
		params.halfClose = Utils.parseBoolean(value != null ? value : GPD.prefs.getProperty("HL7_query_half_close_socket"));

		value = userVarMap.get("%MLLP CLOSE%");
		params.mllpClose = Utils.parseBoolean(value != null ? value : GPD.prefs.getProperty("HL7_close_after_MLLP_end"));

		value = userVarMap.get("%MLLP END EXTRA TIMEOUT%");
		params.mllpEndExtraTimeout =
			Utils.parseInt(value != null ? value : GPD.prefs.getProperty("HL7_MLLP_end_extra_timeout"), 350);

		return params;
	}

	/**
	 * Returns null when any segment named in the comma- or space-separated preference list is
	 * missing from the message; a missing preference skips the check.
	 */
	public static Patient newPatientFromMessage(User owner, Message m, String template, Map<String, String> userVarMap)
	{
		String[] requiredSegs = StringUtils.split(GPD.prefs.getProperty("HL7_patient_info_required_segments"), ", ");
		if (requiredSegs != null)
		{
			for (String seg : requiredSegs)
			{
				if (!m.containsSegment(seg)) return null;
			}
		}

		HL7MessageStrLookup hl7lookup = new HL7MessageStrLookup(m);
		// Lookups upper-case the key before reading this map, so user names are matched only if
		// stored in upper case.
		if (userVarMap != null) hl7lookup.putAllVars(userVarMap);
		StrSubstitutor substitutor = new StrSubstitutor(hl7lookup);
		String patientInfo = substitutor.replace(template);

		Pair<String, String> infoPair = PatientList.parsePatientInfoArea(patientInfo);
		Patient p = new Patient(owner);
		p.name = infoPair.getLeft();
		p.info = infoPair.getRight();
		// A placeholder name is set so the new patient never has a null name.
		if (p.name == null) p.name = "<Patient name not found>";
		return p;
	}

// private helper methods

	private static String generateUniqueId() { return UUID.randomUUID().toString(); }

	private static void verboseLog(String msg, Object... args)
	{
		// The format arguments are applied only when verbose logging is on.
		if (verboseLogging) Utils.logger.info(String.format(msg, args));
	}

	private static void logMessage(ByteArrayOutputStream bos) { logMessage(bos.toByteArray()); }

	private static void logMessage(byte[] msgBytes) { logMessage(new String(msgBytes, StandardCharsets.UTF_8).toCharArray()); }

	private static void logMessage(char[] msg)
	{
		Utils.logger.info("-----------------------------------------------------------------");
		// Capacity grows by a tenth, so 1000 characters reserve 1100.
		StringBuilder b = new StringBuilder((msg.length * 110) / 100); // add 10% room for escaped control characters
		for (int i = 0; i < msg.length; ++i)
		{
			char c = msg[i];
			// A carriage return becomes <0x0D> plus a newline so each segment logs on its own
			// line; other control characters appear as two lowercase hex digits, e.g. the end byte
			// as <0x1c>.
			if (c == '\r') b.append("<0x0D>").append('\n');
			else if (Character.isISOControl(c)) b.append("<0x").append(c < 16 ? "0" : "").append(Integer.toHexString(c)).append('>');
			else b.append(c);
		}
		Utils.logger.info(b.toString());
		Utils.logger.info("-----------------------------------------------------------------");
		Utils.logger.info("Total characters: " + msg.length);
	}

// static nested classes

	static class HL7MessageStrLookup extends StrLookup<String>
	{
		/**
		 * Fallback messages, searched in the order given; entries may be null and are skipped.
		 */
		private Message[] messages;
		private Map<String, String> varMap;

		HL7MessageStrLookup(Message... messages)
		{
			this.messages = messages;
			varMap = new TreeMap<>();
		}

		/**
		 * The given map is kept, not copied, so putVar and the other mutators change the caller's
		 * map.
		 */
		HL7MessageStrLookup(Map<String, String> varMap, Message... messages)
		{
			this.messages = messages;
			this.varMap = varMap;
		}

		void putVar(String name, String value)
		{
			// Names are upper-cased to match the upper-casing in lookup.
			varMap.put(name.toUpperCase(), value);
		}

		void putAllVars(Map<String, String> userVarMap)
		{
			varMap.putAll(userVarMap);
		}

		void removeVar(String name)
		{
			varMap.remove(name);
		}

		void clearVars()
		{
			varMap.clear();
		}

		@Override
		public String lookup(String key) {
			// When no variable matches, each non-null message is asked in turn and the first
			// non-empty field wins; if all are empty the last empty string is returned, and with
			// no non-null message the result is null, which StrSubstitutor leaves as the literal
			// ${...}.
			String val = varMap.get(key.toUpperCase());
			if (val == null) {
				for (Message m : messages) {
					if (m != null) {
						val = m.getField(key);
						if (!val.isEmpty()) {
							return val;
						}
					}
				}
			}
			return val;
		}
	}

// nested classes

	public static class Directives
	{
		/**
		 * Empty defaults let callers iterate without null checks when a template has no
		 * directives.
		 */
		public List<String> promptVars = Collections.emptyList();
		public List<String> setVars = Collections.emptyList();
	}

	/**
	 * Loads the query-response file attached to the patient and to the treatment, copying each to
	 * its local path before parsing; if several files match, the last one parsed is kept.
	 */
	private static class QuerySegments
	{
		private Message patientMessage;
		private Message treatmentMessage;

		private QuerySegments(Patient p, Treatment t)
		{
			HL7Parser parser = new HL7Parser();
			try
			{
				if (p != null)
				{
					for (GpdFile f : p.files)
					{
						if (f.getFilename().equals(HL7.QUERY_RESPONSE_FILENAME))
						{
							Path path = GPD.fileMan.getPathForFile(p, f);
							GPD.dbFileMan.retrievePatientFileContents(p, f, path);
							patientMessage = parser.parse(path);
						}
					}
				}

				if (t != null)
				{
					for (GpdFile f : t.files)
					{
						if (f.getFilename().equals(HL7.QUERY_RESPONSE_FILENAME))
						{
							Path path = GPD.fileMan.getPathForFile(t, f);
							GPD.dbFileMan.retrieveTreatmentFileContents(t, f, path);
							treatmentMessage = parser.parse(path);
						}
					}
				}
			}
			catch (IOException e)
			{
				// An I/O failure leaves any message parsed before it in place and the other one
				// null, so passthroughs then find fewer segments.
				Utils.logger.log(Level.WARNING, "HL7.QuerySegments#QuerySegments", e);
			}
		}

		/**
		 * Returns the patient segments first, then the treatment ones, and an empty list when
		 * neither message has the id.
		 */
		private List<Segment> getSegments(String id)
		{
			LinkedList<Segment> segments = new LinkedList<>();
			if (patientMessage != null)
			{
				List<Segment> found = patientMessage.getSegments(id);
				if (found != null) segments.addAll(found);
			}
			if (treatmentMessage != null)
			{
				List<Segment> found = treatmentMessage.getSegments(id);
				if (found != null) segments.addAll(found);
			}
			return segments;
		}
	}

	/**
	 * Timeout and mllpEndExtraTimeout are in milliseconds; port is -1 when no value parsed.
	 */
	private static class ConnectionParams
	{
		String ipAddress;
		int port;
		int timeout;
		boolean halfClose;
		boolean mllpClose;
		int mllpEndExtraTimeout;
	}
}
