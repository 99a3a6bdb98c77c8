package com.calmevo.gpd;

import bsh.EvalError;
import bsh.Interpreter;

import com.calmevo.thymatron.SerialUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.Adler32;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDateTime;
import org.joda.time.ReadablePartial;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Misc. utilities used throughout the app.
 */
public final class Utils {
	public static final LocalDateTime NO_DATE_TIME =
			new LocalDateTime(1900, 1, 1, 0, 0);

	public static final String TREATMENT_DATE_FIELD        = "TREATMENT DATE";
	public static final String TREATMENT_COUNTER_FIELD     = "TREATMENT COUNTER";
	public static final String PATIENT_COUNTER_FIELD       = "PATIENT COUNTER";
	public static final String PATIENT_USERNAME_FIELD      = "PATIENT USERNAME";
	public static final String PATIENT_NAME_FIELD          = "PATIENT NAME";
	public static final String PATIENT_LAST_TREATMENT_FIELD = "LAST TREATMENT DATE";
	public static final String FINALIZED_FIELD             = "FINALIZED";
	public static final String PATIENT_TREATMENT_NO_FIELD  = "PATIENT TREATMENT NO";
	public static final String VALUE_NA                    = "N/A";

	public static PrintStream messagePrintStream = System.out;
	private static Random random;
	private static MessageDigest md5digest, sha1digest;
	private static final String PASSWORD_HASH_PREFIX = "pbkdf2$";

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			// Restoring the interrupt flag lets callers still see the interruption after an early
			// return.
			Thread.currentThread().interrupt();
		}
	}

	/** Return true if string is one of "true", "on", "yes" or "1". */
	public static boolean parseBoolean(String s) {
		// "true" and "on" ignore case but "1" and "yes" must match exactly, so "YES" is false.
		if (s != null) {
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on")
					|| s.equals("1") || s.equals("yes"))
				return true;
		}
		return false;
	}

	/** Return integer value of string s. If parse fails, return errorVal. */
	public static int parseInt(String s, int errorVal) {
		int i = errorVal;
		// Integer.parseInt does not trim, so " 12" also gives errorVal.
		if (s != null && s.length() > 0)
			try {
				i = Integer.parseInt(s);
			} catch (NumberFormatException ex) { i = errorVal; }
		return i;
	}

	public static int parseInt(String s) {
		return parseInt(s, 0);
	}

	public static float parseFloat(String s, float errorVal) {
		float f = errorVal;
		if (s != null && s.length() > 0)
			try {
				f = Float.parseFloat(s);
			} catch (NumberFormatException ex) { f = errorVal; }
		return f;
	}

	public static double parseDouble(String s, double errorVal) {
		double f = errorVal;
		if (s != null && s.length() > 0)
			try {
				f = Double.parseDouble(s);
			} catch (NumberFormatException ex) { f = errorVal; }
		return f;
	}

	/** Get the "true"/"false" value of a prefs key. If the key is not present,
	 * return defaultVal instead. */
	public static boolean booleanPref(String key, boolean defaultVal) {
		String val = GPD.prefs.getProperty(key);
		if (val == null)
			return defaultVal;
		return parseBoolean(val);
	}

	/** Get an array of boolean values. Standard accompanying functions:
	 * decodeBooleanArray(String), setBooleanArrayPref(String, boolean[]),
	 * encodeBooleanArray(boolean[]). Returns an empty array if no such
	 * preference exists. */
	public static boolean[] booleanArrayPref(String key) {
		return decodeBooleanArray(GPD.prefs.getProperty(key));
	}

	/** Get an array of boolean values from preferences. If the pref is
	 * non-existent or malformed, or not of expected length, return an array of
	 * given length and initialized with defaultVal. */
	public static boolean[] booleanArrayPref(String key, int expectedLength,
			boolean defaultVal)
	{
		boolean[] barr = booleanArrayPref(key);
		if (barr.length != expectedLength) {
			barr = new boolean[expectedLength];
			Arrays.fill(barr, defaultVal);
		}
		return barr;
	}

	/** Parse a string (e.g. '1,1,0,...') and return a boolean array. If parsing
	 * fails for any element, false is assumed. The string is assumed to be
	 * comma-separated, strip delimiters are ", ". */
	public static boolean[] decodeBooleanArray(String s) {
		if (s == null) return new boolean[0];

		// Commas and spaces both separate and adjacent separators collapse, so "1, 0" gives two
		// values.
		String vals[] = StringUtils.split(s, ", ");
		boolean barr[] = new boolean[vals.length];
		for (int i = 0; i < vals.length; ++i)
			barr[i] = parseBoolean(vals[i]);
		return barr;
	}

	public static void setBooleanArrayPref(String key, boolean[] vals) {
		String val = encodeBooleanArray(vals);
		if (val != null) GPD.prefs.setProperty(key, val);
	}

	/** Encode a boolean array into a comma-separated values string.
	 * @return the encoded string, or null if the array has length 0. */
	public static String encodeBooleanArray(boolean[] barr) {
		// Writes "true"/"false", which decodeBooleanArray reads back. An empty array gives null,
		// and setBooleanArrayPref then leaves the stored pref unchanged.
		if (barr.length == 0) return null;
		String[] strvals = new String[barr.length];
		for (int i = 0; i < barr.length; ++i)
			strvals[i] = Boolean.toString(barr[i]);
		return StringUtils.join(strvals, ',');
	}

	public static int intPref(String key, int defaultVal) {
		String val = GPD.prefs.getProperty(key);
		if (val == null)
			return defaultVal;
		return parseInt(val, defaultVal);
	}

	public static float floatPref(String key, float defaultVal) {
		String val = GPD.prefs.getProperty(key);
		if (val == null)
			return defaultVal;
		return parseFloat(val, defaultVal);
	}

	public static double doublePref(String key, double defaultVal) {
		String val = GPD.prefs.getProperty(key);
		if (val == null)
			return defaultVal;
		return parseDouble(val, defaultVal);
	}

	public static int clamp(int i, int min, int max) {
		// When max <= min, min is returned whatever i is: clamp(9, 3, 3) is 3.
		if (max <= min) return min;
		if (i < min) return min;
		if (i > max) return max;
		return i;
	}

	/**
	 * Bounds come first and the value last, unlike clamp.
	 */
	public static float boundedFloat(float min, float max, float i) {
		if (i < min) return min;
		if (i > max) return max;
		return i;
	}

	/**
	 * Returns random integer in range [min, max].
	 */
	public static int randInt(int min, int max) {
		// randInt(1, 6) calls nextInt(6) and adds 1, giving 1 to 6; max - min + 1 must be
		// positive.
		if (random == null) {
			random = new Random();
		}
		// Get a random integer in range [min, max].
		return random.nextInt((max - min) + 1) + min;
	}

	static void println(String s, Object... args) {
		// s is a format string, so a literal '%' must be written "%%".
		messagePrintStream.println(String.format(s, args));
	}

	public static String hashStringMD5(String input) {
		if (input == null || input.length() == 0)
			return "";
		final byte hash[] = hashStringMD5Bytes(input);
		if (hash == null)
			return null;
		// The legacy form decodes raw digest bytes with the default charset, so a stored hash only
		// matches while this preference and the platform charset stay the same.
		return parseBoolean(GPD.prefs.getProperty("use_legacy_string_hash")) ?
				bytesToStringLegacy(hash) : bytesToStringBase64(hash);
	}

	/** Salted PBKDF2 hash of a password, to be stored ("" for no password); checkPassword checks it. */
	public static String hashPassword(String password) {
		if (password == null || password.length() == 0)
			return "";
		byte[] salt = new byte[16];
		// A fresh 16-byte salt per call means the same password hashes to different strings each
		// time; compare with checkPassword, not string equality.
		new SecureRandom().nextBytes(salt);
		return PASSWORD_HASH_PREFIX + bytesToStringBase64(salt) + "$" + bytesToStringBase64(pbkdf2(password, salt));
	}

	/** Does the password match the stored hash: one of hashPassword, or an MD5 hash stored before it? */
	public static boolean checkPassword(String password, String hash) {
		// Hashes without the prefix, including null, are compared as unsalted MD5 strings.
		// hashStringMD5 gives "" for an empty or null password, so an empty stored value matches
		// only those.
		if (hash == null || !hash.startsWith(PASSWORD_HASH_PREFIX))
			return hashStringMD5(password).equals(hash);
		// Base64 output has no '$', so the stored form "pbkdf2$salt$hash" splits into exactly salt
		// and hash.
		String[] saltAndHash = StringUtils.split(hash.substring(PASSWORD_HASH_PREFIX.length()), '$');
		// MessageDigest.isEqual looks at every byte regardless of where the first difference is.
		return MessageDigest.isEqual(Base64.decodeBase64(saltAndHash[1]), pbkdf2(password, Base64.decodeBase64(saltAndHash[0])));
	}

	private static byte[] pbkdf2(String password, byte[] salt) {
		try {
			// 600000 iterations and a 256-bit key; changing either makes every stored pbkdf2 hash
			// fail to verify.
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 600000, 256)).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String bytesToStringLegacy(byte[] bytes) {
		return new String(bytes);
	}

	private static String bytesToStringBase64(byte[] bytes) {
		return Base64.encodeBase64String(bytes);
	}

	/** Generate hash of string using MD5 algorithm. Null is returned on failure
	 * to produce the hash. */
	public static byte[] hashStringMD5Bytes(String input) {
		if (md5digest == null)
			try {
				md5digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				logger.log(Level.WARNING, "hashStringMD5()", e);
				return null;
			}
		// getBytes uses the platform default charset. digest() resets the shared digest for the
		// next call.
		md5digest.update(input.getBytes());
		return md5digest.digest();
	}

	public static String sha1Hash(String s) {
		// Gives 40 lowercase hex characters of the UTF-8 bytes.
		return Hex.encodeHexString(sha1Hash(s.getBytes(StandardCharsets.UTF_8)));
	}

	/** Generate hash of byte[] input using SHA-1 algorithm. */
	public static byte[] sha1Hash(byte[] data) {
		if (sha1digest == null)
			try {
				sha1digest = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException e) {
				logger.log(Level.WARNING, "Utils#sha1Hash", e);
			}
		return sha1digest.digest(data);
	}

	/** Generate checksum of a region of the provided byte array. */
	public static int checksum32(byte[] bytes, int off, int len) {
		Adler32 adler32 = new Adler32();
		adler32.update(bytes, off, len);
		// Adler32 holds an unsigned 32-bit value in a long; the cast keeps the bits, so values of
		// 2^31 or more come out negative.
		return (int)adler32.getValue();
	}

	public static int checksum32(byte[] bytes) {
		return checksum32(bytes, 0, bytes.length);
	}

	/** Shorthand function to call String.format. */
	public static String fmt(String s, Object... args) {
		return String.format(s, args);
	}

	/** Append string text to the StringBuilder n times. */
	public static StringBuilder nAppend(StringBuilder sb, String text, int n) {
		for (int i = 0; i < n; ++i) sb.append(text);
		return sb;
	}

	/** Append character c to the StringBuilder n times. */
	public static StringBuilder nAppend(StringBuilder sb, char c, int n) {
		for (int i = 0; i < n; ++i) sb.append(c);
		return sb;
	}

	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";
	private static final DateTimeFormatter dateTimeFormatter =
			DateTimeFormat.forPattern(DATE_TIME_FORMAT);

	/**
	 * Return a string representation of given {@link LocalDateTime}. Format is
	 * 'yyyy-MM-dd HH:mm'. If date is null or equals {@link #NO_DATE_TIME},
	 * "N/A" is returned.
	 */
	public static String formatDateTime(LocalDateTime dateTime) {
		String s = null;
		// NO_DATE_TIME marks an absent date, so it prints as N/A like null.
		if (dateTime != null && !dateTime.equals(NO_DATE_TIME))
			s = dateTimeFormatter.print(dateTime);
		else
			s = Utils.VALUE_NA;
		return s;
	}

	/** Timestamp pattern. */
	public static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
	private static DateTimeFormatter timestampFormatter;
	/** Format given date into 'yyyyMMddHHmmss'. A null date or
	 * {@link #NO_DATE_TIME} gives all zeros. */
	public static String formatTimestamp(LocalDateTime dateTime) {
		if (timestampFormatter == null)
			timestampFormatter = DateTimeFormat.forPattern(TIMESTAMP_FORMAT);
		if (dateTime == null || dateTime.equals(NO_DATE_TIME))
			return "00000000000000";    // null date
		else
			return timestampFormatter.print(dateTime);
	}

	/** Compute timestamp string of current date and time. Format is
	 * 'yyyyMMddHHmmss'. */
	public static String formatTimestamp() {
		return formatTimestamp(LocalDateTime.now());
	}

	/** Datestamp pattern. */
	public static final String DATESTAMP_FORMAT = "yyyyMMdd";
	private static DateTimeFormatter datestampFormatter;
	/** Format given date into 'yyyyMMdd'. */
	public static String formatDatestamp(ReadablePartial date) {
		if (datestampFormatter == null)
			datestampFormatter = DateTimeFormat.forPattern(DATESTAMP_FORMAT);
		if (date == null)
			return "00000000";    // null date
		else
			return datestampFormatter.print(date);
	}

	/**
	 * Attempt to parse input string into a {@link LocalDateTime}. Format
	 * expected is 'yyyy-MM-dd HH:mm'. {@code null} is returned if parsing
	 * fails.
	 */
	public static LocalDateTime parseDateTime(String s) {
		try {
			return dateTimeFormatter.parseLocalDateTime(s);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	public static Charset getExportedTextCharset() {
		// Without the preference the platform default charset is used, so exported files can
		// differ between machines.
		if (parseBoolean(GPD.prefs.getProperty("export_text_utf8"))) {
			return StandardCharsets.UTF_8;
		} else {
			return Charset.defaultCharset();
		}
	}

	public static BufferedWriter getTextWriter(Path path)
			throws FileNotFoundException
	{
		// FileOutputStream truncates an existing file; the caller owns the writer and must close
		// it.
		return new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(path.toFile()),
						getExportedTextCharset()));
	}

	private static Pattern summaryFieldPattern;
	private static List<Pattern> summaryPatterns;
	private static List<String> summaryReplacements;

	/** Post-process text summary: a colon is inserted after a field name that
	 * is followed by a run of spaces and a value (a number or N/A), and the
	 * optional replacements are performed on every line.
	 * This function does not modify the original summary String. */
	public static String processSummaryFields(String summary) {
		// Runs of newlines collapse in the split, so blank lines are dropped and every kept line
		// ends with '\n'.
		final String lines[] = StringUtils.split(summary, "\n");
		// A match needs a name ending in a word character, then at least 11 spaces before a digit
		// or "N/A". The first space is dropped and the colon takes its place, so columns stay
		// aligned: "DURATION" plus 12 spaces plus "45" becomes "DURATION:" plus 11 spaces plus
		// "45".
		if (Utils.summaryFieldPattern == null)
			Utils.summaryFieldPattern =
					Pattern.compile("^(\\S.*\\w) ( {10,})(?=(?:\\d|N/A))");

		final StringBuilder sb = new StringBuilder();
		final StringBuilder lb = new StringBuilder();
		for (final String line : lines) {
			final Matcher m = summaryFieldPattern.matcher(line);
			if (m.lookingAt()) {
				// rewrite line with one colon after name, with remaining spaces
				// trailing the colon.
				lb.append(m.group(1)).append(':').append(m.group(2))
				.append(line.substring(m.end()));
			} else {
				lb.append(line);
			}
			sb.append(performReplacements(lb)).append('\n');
			// The line buffer is reused, so it must be emptied before the next line.
			lb.setLength(0);
		}
		return sb.toString();
	}

	public static void setSummaryReplacements(List<String> patterns,
			List<String> replacements) {
		// Mismatched list sizes disable all replacements rather than pairing them wrongly.
		if (patterns == null || replacements == null || patterns.isEmpty()
				|| replacements.size() != patterns.size()) {
			// disable replacements
			summaryPatterns = null;
			summaryReplacements = null;
			return;
		}

		final int n = patterns.size();

		// create list of patterns, skipping invalid ones
		summaryPatterns = new ArrayList<>(n);
		summaryReplacements = new ArrayList<>(n);
		// A bad pattern is skipped together with its replacement, so both lists stay aligned by
		// index.
		for (int i = 0; i < n; ++i)
			try {
				summaryPatterns.add(Pattern.compile(patterns.get(i)));
				summaryReplacements.add(replacements.get(i));
			} catch (PatternSyntaxException ex) {}
	}

	private static String performReplacements(CharSequence seq) {
		// The ASCII substitution runs first, so user patterns see "u" and "^2" rather than the
		// micro and superscript-two signs.
		if (parseBoolean(GPD.prefs.getProperty("ascii_summary_text")))
			seq = StringUtils.replaceEach(
					seq.toString(), new String[] { "\u00b5", "\u00b2" }, new String[] { "u", "^2" });

		if (summaryPatterns == null || summaryReplacements == null)
			return seq.toString();
		// Patterns run in table order, each on the output of the one before. Replacements use
		// regex replacement syntax, so "$1" inserts a group and a literal '$' or '\' must be
		// escaped.
		for (int i = 0; i < summaryPatterns.size(); ++i) {
			final Pattern p = summaryPatterns.get(i);
			final Matcher m = p.matcher(seq);
			if (m.find())
				seq = m.replaceAll(summaryReplacements.get(i));
		}
		return seq.toString();
	}

	public static void loadSummaryReplacements(Path p) {
		try {
			final String table =	new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
			final List<String> patterns = new ArrayList<>();
			final List<String> replacements = new ArrayList<>();
			parseReplacementTable(table, patterns, replacements);
			setSummaryReplacements(patterns, replacements);
		} catch (IOException e) {
			logger.log(Level.WARNING, "loadSummaryReplacements()", e);
		}
	}

	public static void parseReplacementTable(String table,
			List<String> patterns, List<String> replacements)
	{
		// The separator argument is a set of characters, so CRLF and LF files both work and blank
		// lines vanish.
		final String[] lines = StringUtils.split(table, "\r\n");
		for (String line : lines) {
			// Lines starting with '#' are comments. " -> " must start at index 1 or later, so a
			// rule with an empty pattern is ignored.
			if (StringUtils.isWhitespace(line) || StringUtils.indexOf(line, '#') == 0
					|| StringUtils.indexOf(line, " -> ", 1) == -1) {
				continue;
			}
			// Only the first " -> " splits, so "a -> b -> c" maps "a" to "b -> c".
			final String[] parts =
					StringUtils.splitByWholeSeparatorPreserveAllTokens(line, " -> ", 2);
			patterns.add(parts[0]);
			replacements.add(parts[1]);
		}
	}

	static public String pidFixup(String pid) {
		if (!parseBoolean(GPD.prefs.getProperty("perform_pid_fixup"))) {
			return pid;
		}
		// The table is read from prefs and parsed on every call, so edits take effect on the next
		// PID.
		final String table = GPD.prefs.getProperty("pid_fixup_table");
		final List<String> patterns = new ArrayList<>(5);
		final List<String> replacements = new ArrayList<>(5);
		parseReplacementTable(table, patterns, replacements);
		for (int i = 0, n = patterns.size(); i < n; ++i) {
			pid = pid.replaceAll(patterns.get(i), replacements.get(i));
		}
		return pid;
	}

	/**
	 * Run the user's BeanShell script (named by the "validate-pid-script"
	 * preference, next to the prefs file) on the PID. The script variable
	 * 'pid' is set. If the script returns false, an optional String variable
	 * errorMsg is copied into errorMsg[0]. A missing script, a script error or
	 * a non-boolean result counts as a valid PID.
	 */
	public static boolean validatePid(String pid, String[] errorMsg) {
		// Every failure path returns true; a PID is rejected only when the script evaluates to
		// false.
		final String pidScript = GPD.prefs.getProperty("validate-pid-script", "");
		if (pidScript.isEmpty())
			return true;

		final Path scriptPath = GPD.prefsPath.resolveSibling(pidScript);
		if (!Files.exists(scriptPath))
			return true;

		String source = null;
		try {
			source = new String(Files.readAllBytes(scriptPath));
		} catch (IOException e) {
			Utils.logger.log(Level.WARNING, "Utils#validatePid", e);
			return true;
		}

		final Interpreter interpreter = new Interpreter();
		try {
			interpreter.set("pid", pid);
			Object result = interpreter.eval(source);
			if (result == null || !(result instanceof Boolean)) {
				return true;
			} else {
				boolean retval = (Boolean)result;
				// retrieve optional error message to return:
				if (!retval && errorMsg != null && errorMsg.length > 0) {
					Object o = interpreter.get("errorMsg");
					if (o instanceof String)
						errorMsg[0] = (String)o;
				}
				return retval;
			}
		} catch (EvalError error) {
			Utils.logger.log(Level.WARNING, "Utils#validatePid", error);
			return true;
		}
	}

	private static void initFieldValuePattern() {
		if (Utils.fieldValuePattern == null) {
			// The number must end at a space or the end of the string, so "45 s" gives "45", "-1.5
			// mA" gives "-1.5", but "45s" stays whole.
			Utils.fieldValuePattern = Pattern.compile("(-?\\d+(?:\\.\\d+)?)(?: |$)");
		}
	}

	/// Strip units from field value.
	private static Pattern fieldValuePattern;
	public static String getNumericalFieldValue(String val) {
		initFieldValuePattern();
		// multi-line values are returned unchanged
		if (val.indexOf('\n') != -1)
			return val;
		final Matcher m = fieldValuePattern.matcher(val);
		if (m.lookingAt())
			return m.group(1);
		return val;
	}

	public static Logger logger;
	public static void initLogging(Path loggingPropsPath, Path logsDirPath)
			throws IOException
	{
		final String loggingPropsFile = loggingPropsPath.toAbsolutePath().toString();
		// readConfiguration reads the file named by this property, so it must be set first.
		System.setProperty("java.util.logging.config.file", loggingPropsFile);
		final LogManager logManager = LogManager.getLogManager();
		logManager.readConfiguration();
		logger = Logger.getLogger("com.calmevo.gpd");
		logger.info("GPD Logger (version " + GPD.VERSION + ") Initialized. Default Charset: " +
				Charset.defaultCharset());
	}

	public static void initSimpleLogging(String name) throws IOException {
		// Must be set before the SimpleFormatter is created. %4$s is the level, %1$tF %1$tT the
		// date and time, %5$s the message, %6$s the throwable.
		System.setProperty("java.util.logging.SimpleFormatter.format",
				"%4$s: [%1$tF %1$tT] %5$s %6$s%n");
		LogManager.getLogManager().readConfiguration();
		logger = Logger.getLogger(name);
		logger.setLevel(Level.FINE);
		// Otherwise the root logger's handler would print each record a second time.
		logger.setUseParentHandlers(false);
		Handler handler = new ConsoleHandler();
		// ConsoleHandler defaults to INFO, so FINE records would be dropped here otherwise.
		handler.setLevel(Level.FINE);
		handler.setFormatter(new SimpleFormatter());
		logger.addHandler(handler);
	}

	public static final class FieldValueComparator implements Comparator<String> {
		@Override
		public int compare(String s1, String s2) {
			if (s1 == s2)
				return 0;

			// null and N/A sort after all other values.
			if (s2 == null || s2 == VALUE_NA)
				return -1;
			if (s1 == null || s1 == VALUE_NA)
				return 1;

			s1 = s1.trim();
			s2 = s2.trim();

			// compare numerical values numerically.
			initFieldValuePattern();
			final Matcher m1 = fieldValuePattern.matcher(s1);
			final Matcher m2 = fieldValuePattern.matcher(s2);
			// Numeric order applies only when both start with a number: "9 mA" sorts before "10
			// mA", though text order would put it after. Equal numbers such as "5" and "5.0" fall
			// through to text order.
			if (m1.lookingAt() && m2.lookingAt()) {
				final float f1 = Float.parseFloat(m1.group(0));
				final float f2 = Float.parseFloat(m2.group(0));
				final int r = Float.compare(f1, f2);
				if (r != 0) {
					return r;
				}
			}

			// fall back to case-insensitive lexicographical order.
			return s1.compareToIgnoreCase(s2);
		}
	}

	/**
	 * Characters that are replaced by underscores in file names.
	 */
	public static final String DISCOURAGED_FILENAME_CHARS =
			"<>:\"/\\|?* \t\r\n";

	private static final String UNDERSCORE_REPLACEMENT_CHARS;
	static {
		// replaceChars maps by position and deletes characters with no counterpart, so this string
		// must be as long as DISCOURAGED_FILENAME_CHARS.
		final char[] chars = new char[DISCOURAGED_FILENAME_CHARS.length()];
		Arrays.fill(chars, '_');
		UNDERSCORE_REPLACEMENT_CHARS = new String(chars);
	}

	/**
	 * Sanitize input file name by replacing certain disallowed or discouraged
	 * characters, including whitespace, by underscores. See
	 * {@link #DISCOURAGED_FILENAME_CHARS}.
	 */
	public static String sanitizeFileName(String name) {
		return StringUtils.replaceChars(name, DISCOURAGED_FILENAME_CHARS,
				UNDERSCORE_REPLACEMENT_CHARS);
	}

	/**
	 * Try setting the COM port corresponding to the selected Thymatron system.
	 * May overwrite previous selection.
	 */
	static void setInitialCOMPort() {
		String comPort = GPD.prefs.getProperty("thymatron_com_port");
		String name = GPD.prefs.getProperty("thymatron_com_port_full_name");
		// Both prefs must already hold values; a blank one leaves the selection as it is.
		if (comPort.isEmpty() || name.isEmpty()) {
			return;
		}

		// The arrays are read in step: comPorts[i] is the short name of comPortNames[i].
		String[] comPorts = SerialUtils.getAvailableSerialPorts(false);
		String[] comPortNames = SerialUtils.getAvailableSerialPorts(true);

		// If that exact port still exists, return.
		int idx = ArrayUtils.indexOf(comPortNames, name);
		if (idx != -1) {
			return;
		}

		// Try matching the description part of the name (before " (COM").
		idx = name.indexOf(" (COM");
		// "USB Serial Port (COM3)" gives "USB Serial Port", and the first port whose full name
		// starts with it, ignoring case, is taken even if its number changed.
		if (idx != -1) {
			String description = name.substring(0, idx);
			for (int i = 0; i < comPortNames.length; ++i) {
				if (StringUtils.startsWithIgnoreCase(comPortNames[i], description)) {
					GPD.prefs.setProperty("thymatron_com_port", comPorts[i]);
					GPD.prefs.setProperty("thymatron_com_port_full_name", comPortNames[i]);
					return;
				}
			}
		}

		// Try the most recently used port name.
		idx = ArrayUtils.indexOf(comPorts, comPort);
		if (idx != -1) {
			GPD.prefs.setProperty("thymatron_com_port", comPorts[idx]);
			GPD.prefs.setProperty("thymatron_com_port_full_name", comPortNames[idx]);
			return;
		}

		// Get the first available serial port, or empty.
		if (comPorts.length > 0) {
			GPD.prefs.setProperty("thymatron_com_port", comPorts[0]);
			GPD.prefs.setProperty("thymatron_com_port_full_name", comPortNames[0]);
		} else {
			// we cannot use null here.
			GPD.prefs.setProperty("thymatron_com_port", "");
		}
	}

	/**
	 * Read all text from a Reader into a String. Return null if reading
	 * fails. Meant for small amounts of data.
	 *
	 * @param r         the Reader to exhaust
	 * @param bufferSize buffer size to use for reading
	 */
	public static String slurpReaderText(Reader r, int bufferSize) {
		String s = null;
		// Closing the BufferedReader also closes r. bufferSize must be positive: with a
		// zero-length buffer read returns 0 and the loop never ends.
		try (BufferedReader reader = new BufferedReader(r)) {
			char[] buffer = new char[bufferSize];
			StringBuilder sb = new StringBuilder(5 * bufferSize);
			int n;
			while ((n = reader.read(buffer, 0, buffer.length)) != -1)
				 sb.append(buffer, 0, n);
			s = sb.toString();
		} catch (IOException ex) {
			s = null;
		}
		return s;
	}

	/**
	 * Load the text from a UTF-8 String resource.
	 *
	 * @return the String, or an empty String if failed
	 */
	public static String getStringResource(String resourcePath) {
		String val = null;
		// A path without a leading '/' is resolved relative to this class's package.
		InputStream in = Utils.class.getResourceAsStream(resourcePath);
		if (in != null)
			val = slurpReaderText(
					new InputStreamReader(in, StandardCharsets.UTF_8), 512);
		// return at least an empty String!
		return val != null ? val : "";
	}

	/**
	 * Decode a LSB integer value from a byte array. Up to 4 bytes may be read.
	 *
	 * @param bytes source byte array
	 * @param pos pos in bytes[] to begin reading from
	 * @param n how many bytes to read (1-4)
	 */
	public static int lsbBytesToInt(byte[] bytes, int pos, int n) {
		int val = 0;
		// Out-of-range n or too few bytes yield 0, which looks the same as a stored zero.
		if (n < 1 || n > 4 || bytes.length < pos + n)
			return val;
		for (int i = 0; i < n; ++i) {
			// Byte i fills bits 8i to 8i+7: {0x34, 0x12} with n = 2 gives 0x1234 = 4660. With n =
			// 4, a last byte of 0x80 or more gives a negative int.
			val |= (bytes[pos + i] & 0xff) << i * 8;
		}
		return val;
	}

	/**
	 * Get patient ID for the given patient: the value of the field named by
	 * the "patient_id_field" preference. If there is no such field, the
	 * patient's name is returned, or {@code "NO-ID"} if that is blank.
	 */
	static String getPatientId(Patient p) {
		Map<String, String> patientFields = new HashMap<>();
		Text.parsePatient(p, patientFields, true);
		String patientId =
				patientFields.get(GPD.prefs.getProperty("patient_id_field"));
		// Only a missing field falls back; an empty field value is returned as is.
		if (patientId == null) {
			patientId = StringUtils.defaultIfBlank(p.name, "NO-ID");
		}
		return patientId;
	}

	/**
	 * Return the patient's name. If the Patient's name field is empty, the
	 * values of all patient info fields whose names contain "NAME" are joined
	 * with commas; "(no name)" is returned if there are none.
	 *
	 * @see #getPatientId(Patient)
	 */
	static String getPatientName(Patient p) {
		if (p.name != null && !p.name.isEmpty()) {
			return p.name;
		}
		StringBuilder sb = new StringBuilder(64);
		// Insertion order joins names in the order they appear in info. The "NAME" match is
		// case-sensitive.
		Map<String, String> fieldMap = new LinkedHashMap<>(64);
		Text.parseFields(p.info, fieldMap);
		for (String field : fieldMap.keySet()) {
			if (field.contains("NAME")) {
				String val = fieldMap.get(field);
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append(val);
			}
		}
		return sb.length() != 0 ? sb.toString() : "(no name)";
	}

	public static boolean isClassAvailable(String className) {
		try {
			// Passing false runs no static initializer. LinkageError covers a class that is
			// present but whose dependencies fail to load.
			Class.forName(className, false, Utils.class.getClassLoader());
			return true;
		} catch (LinkageError | ClassNotFoundException e) {
			return false;
		}
	}

	public static final class TreatmentFieldHelper {
		private Map<Treatment, Map<String, String>> treatmentFieldData;
		private boolean removeUnits;

		TreatmentFieldHelper() {
			treatmentFieldData = new HashMap<>();
			// Read once; later changes to the preference affect only new helpers.
			removeUnits =
					parseBoolean(GPD.prefs.getProperty("remove_field_value_units"));
		}

		/**
		 * Parse the fields of the given treatments for further lookups.
		 * @param treatments
		 */
		TreatmentFieldHelper(List<Treatment> treatments) {
			this();
			submitTreatments(treatments);
		}

		void submitTreatments(List<Treatment> treatments) {
			for (Treatment t : treatments)
				submitTreatment(t);
		}

		void submitTreatment(Treatment t) {
			treatmentFieldData.put(t, Text.parseFields(t.info));
		}

		void clear() {
			treatmentFieldData.clear();
		}

		/**
		 * Get the field specified, for the treatment specified. If the
		 * specified treatment is not in our fields map, it will be added.
		 * Normalization of the field value (removal of units) may be performed
		 * as per user preference.
		 */
		String getField(Treatment t, String fieldName) {
			if (t == null) {
				return VALUE_NA;
			}
			Map<String, String> fields = treatmentFieldData.get(t);
			// A treatment not submitted earlier is parsed and cached here, even when an augmented
			// field is asked for; augmented names win over info fields of the same name.
			if (fields == null) {
				fields = Text.parseFields(t.info);
				treatmentFieldData.put(t, fields);
			}

			// Augmented fields:
			if (fieldName.equals(TREATMENT_DATE_FIELD))
				return formatDateTime(t.getTreatmentTime());
			else if (fieldName.equals(TREATMENT_COUNTER_FIELD))
				return t.treatmentId.toString();
			else if (fieldName.equals(PATIENT_COUNTER_FIELD))
				return t.parentPatientId.toString();

			// Either return field value or N/A if value absent:
			String val = fields.get(fieldName);
			if (val == null) {
				val = VALUE_NA;
			} else {
				// Units are removed before newlines become '/', because getNumericalFieldValue
				// leaves multi-line values alone; the other order would cut such values down to
				// their first number.
				if (removeUnits)
					val = getNumericalFieldValue(val);
				val = val.replace('\n', '/');
			}

			return val;
		}
	}
}
