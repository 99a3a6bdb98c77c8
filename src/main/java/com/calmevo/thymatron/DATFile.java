package com.calmevo.thymatron;

import com.calmevo.gpd.Utils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDateTime;

/**
 * A collection of static utility methods for handling the Thymatron DAT data
 * files. Parsing is done by parseDAT(), which passes the records of interest to
 * a single reused record handler that dispatches on the current handler routine.
 *
 */
public class DATFile {

	/**
	 * A class to hold the sample data from the DAT file, for return to the caller
	 */
	public static class DATSamples {
		/** ShortBuffer to receive the sample data */
		public ShortBuffer buf;
		/** number of channels of data actually loaded */
		public int channelsLoaded;
	}

	/**
	 * Write samples from a circular buffer out to a .MON file in DAT format.
	 * 
	 * @param path the path to put the .MON file
	 * @param samples the circular buffer of interleaved samples (i.e. [0..3] = 4-channel set 0, [4..7] = 4-channel set 1, ...)
	 * @param startOffset the offset to begin in samples
	 * @param numSamples total number of samples to write over all 4 channels
	 * @param calCoefs up to 7 calibration coefficients; missing ones are written as 1.0
	 * @throws IOException if the file cannot be written
	 */
	public static void writeMONFile(Path path, short[] samples, int startOffset, int numSamples, float[] calCoefs)
			throws IOException {
		// numSamples is capped at the buffer length, and each channel gets a quarter of it. For
		// example, 10 samples write 2 per channel, and the last 2 are dropped.
		int buflen = samples.length;
		numSamples = Math.min(numSamples, buflen);
		int samplesPerChannel = numSamples / 4;
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
			// The 80 items are: item 0 as two raw bytes, items 1-6 date and time, 7-59 zero, 60-73
			// seven 4-byte coefficients, and 74-79 zero. That totals 80 items, or 160 bytes.
			out.writeByte(0x04); // record type: system setup
			out.writeByte(0x50); // record length: 80 two-byte items
			out.writeByte(0x24); // [0]...
			out.writeByte(0x10);
			LocalDateTime now = LocalDateTime.now(); // current date and time for header
			// DataOutputStream writes big-endian, so each short is byte-reversed to store it
			// little-endian.
			out.writeShort(Short.reverseBytes((short) now.getMonthOfYear())); // [1]...
			out.writeShort(Short.reverseBytes((short) now.getDayOfMonth()));
			// Only two year digits are stored. getSummary() prints them after a fixed "20".
			out.writeShort(Short.reverseBytes((short) (now.getYear() % 100)));
			out.writeShort(Short.reverseBytes((short) now.getHourOfDay()));
			out.writeShort(Short.reverseBytes((short) now.getMinuteOfHour()));
			out.writeShort(Short.reverseBytes((short) now.getSecondOfMinute()));
			for (int i = 7; i < 60; ++i) { // [7]...0s
				out.writeShort(0);
			}
			// The coefficients start at item 60, which is byte 120 of the record data.
			// handleCalCoefs() reads from that same offset but takes only the first four.
			for (int i = 0; i < 7; ++i) {
				if (i < calCoefs.length)
					out.writeInt(DATFile.packDATFloat(calCoefs[i]));
				else
					out.writeInt(0x803f0000); // 1.0f as a DAT packed float
			}
			for (int i = 74; i < 80; ++i) { // [74]...0s
				out.writeShort(0);
			}
			// Records 8-11, one per channel. Each has a 4-byte little-endian item count, matching
			// what parseDAT() expects for these types.
			for (int channel = 0; channel < 4; ++channel) {
				out.writeByte(8 + channel);
				out.writeInt(Integer.reverseBytes(samplesPerChannel));
				// Every channel starts from startOffset and steps by 4, wrapping to 0 at the end.
				// For example, with buflen 16 and startOffset 12, channel 1 reads index 13 and
				// then index 1.
				int pos = startOffset;
				for (int remaining = samplesPerChannel; remaining > 0; --remaining) {
					out.writeShort(Short.reverseBytes(samples[pos + channel]));
					pos += 4;
					if (pos >= buflen)
						pos = 0;
				}
			}
		}
	}

	/**
	 * Interface to a handler for records read by parseDAT().
	 *
	 */
	public interface DATRecordHandler {
		public void handleRecord(byte recordType, byte[] buffer, int offset, int length);
	}

	/**
	 * Every parse method shares this one handler and the static fields below. Calls must therefore
	 * not overlap, for example from two threads.
	 */
	private static InnerRecordHandler handler = new InnerRecordHandler();

	private static int handlerRoutine;
	private static final int HANDLER_RETRIEVE_SAMPLES = 1;
	private static final int HANDLER_GET_SUMMARY = 2;
	private static final int HANDLER_READ_CAL_COEFS = 3;
	private static final int HANDLER_READ_CHANNEL34_TYPES = 4;

	/**
	 * Given a byte array containing the data read from a DAT file, parse out the
	 * sample data of the four channels (record types 8 to 11) into a new
	 * instance of class DATSamples.
	 * 
	 * @param datBytes   the data from the DAT file
	 * @return the samples read, interleaved by channel
	 */
	public static DATSamples retrieveDATSamples(byte[] datBytes) {
		// The handler writes into this static field. It is cleared afterwards so the result is not
		// held after return.
		datSamples = new DATSamples();
		handlerRoutine = HANDLER_RETRIEVE_SAMPLES;
		// Types 8-11 are the four channel sample records.
		parseDAT(datBytes, handler, (byte) 8, (byte) 9, (byte) 10, (byte) 11);
		DATSamples ds = datSamples;
		datSamples = null;
		return ds;
	}

	/**
	 * Get a treatment summary for the DAT file from the supplied data
	 * 
	 * @param datBytes   the data from the DAT file
	 * @return the summary text
	 */
	public static String getSummary(byte[] datBytes) {
		summaryBuilder = new StringBuilder(1600);
		handlerRoutine = HANDLER_GET_SUMMARY;
		// Reset so that only the first "Program Selected" entry appears in each summary.
		programRead = false;
		// 4 is the setup record and 36, 48 and 49 are 0x24, 0x30 and 0x31: the first line, the
		// program, and the CSV lines.
		parseDAT(datBytes, handler, (byte) 4, (byte) 36, (byte) 48, (byte) 49);
		String s = summaryBuilder.toString();
		summaryBuilder = null;
		return s;
	}

	/**
	 * Read four calibration coefficients from the "original set" of these
	 * values as written into the DAT file at the time of treatment.
	 * 
	 * @param datBytes   the data from the DAT file
	 * @param coefs      first 4 are set by this method; the rest are left untouched
	 * 
	 */
	public static void readCalibrationCoefficients(byte[] datBytes, float[] coefs) {
		// An array shorter than 4 is left untouched, with no warning.
		if (coefs.length < 4)
			return;
		handlerRoutine = HANDLER_READ_CAL_COEFS;
		calCoefs = coefs;
		parseDAT(datBytes, handler, (byte) 4);
		calCoefs = null;
	}

	/**
	 * Get the original channel 3 and 4 types from the system setup record
	 * written at the time of treatment.
	 * 
	 * @param datBytes  the data from the DAT file
	 * @param channel34Types the array to receive the types (element 0 = channel 3 type, element 1 = channel 4 type)
	 */
	public static void readChannel34Types(byte[] datBytes, short[] channel34Types) {
		if (channel34Types.length < 2)
			return;
		handlerRoutine = HANDLER_READ_CHANNEL34_TYPES;
		DATFile.channel34Types = channel34Types;
		parseDAT(datBytes, handler, (byte) 4);
		DATFile.channel34Types = null;
	}

	private static DATSamples datSamples;

	private static StringBuilder summaryBuilder;
	private static boolean programRead;

	private static float[] calCoefs;

	private static short[] channel34Types;

	/**
	 * Given a byte array containing the data read from a DAT file, parse out the various records and invoke a record handler to process
	 * only the records in a supplied array of desired record types.
	 * 
	 * @param datBytes    the data from the DAT file.
	 * @param handler     the DATRecordHandler implementation to handle records of interest.
	 * @param recordTypes any number of record types (bytes) to be passed to the record handler.
	 */
	public static void parseDAT(byte[] datBytes, DATRecordHandler handler, byte... recordTypes) {
		int pos = 0;
		// each record: type byte, little-endian item count, then the items
		while (pos < datBytes.length) {
			byte rtype = datBytes[pos];
			int len, numLengthBytes, dataItemSize;
			// Each known type has a fixed count width and item size. An unknown type ends the
			// parse, because the next record boundary cannot be found.
			switch (rtype) {
			case 0x04: // System setup info
				numLengthBytes = 1;
				dataItemSize = 2;
				break;
			case 0x08: // sample data, channel 1
			case 0x09: // sample data, channel 2
			case 0x0a: // sample data, channel 3
			case 0x0b: // sample data, channel 4
				numLengthBytes = 4;
				dataItemSize = 2;
				break;
			case 0x0c:
			case 0x0d:
			case 0x0e:
				numLengthBytes = 2;
				dataItemSize = 2;
				break;
			case 0x10:
			case 0x11:
			case 0x12:
			case 0x13:
				numLengthBytes = 1;
				dataItemSize = 4;
				break;
			case 0x14:
				numLengthBytes = 1;
				dataItemSize = 4;
				break;
			case 0x18:
			case 0x19:
			case 0x1a:
			case 0x1b:
				numLengthBytes = 4;
				dataItemSize = 2;
				break;
			case 0x20:
			case 0x24:
				numLengthBytes = 1;
				dataItemSize = 1;
		    	break;
			case 0x28:
			case 0x29:
			case 0x2a:
			case 0x2b:
			case 0x2c:
				numLengthBytes = 2;
				dataItemSize = 1;
				break;
			case 0x2d:
				numLengthBytes = 2;
				dataItemSize = 1;
				break;
			case 0x2e:
			case 0x2f:
			case 0x30: // Program selected (character data)
			case 0x31: // field name and value lines (CSV character data)
			case 0x32:
			case 0x33:
				numLengthBytes = 2;
				dataItemSize = 1;
				break;
			case 0x34:
				numLengthBytes = 2;
				dataItemSize = 2;
		    	break;
			case 0x35:
			case 0x36:
			case 0x37:
			case 0x38:
			case 0x39:
			case 0x3a:
			case 0x3b:
				numLengthBytes = 2;
				dataItemSize = 2;
				break;
			case 0x3c:
				numLengthBytes = 4;
				dataItemSize = 2;
				break;
			default:
				Utils.logger.warning(Utils.fmt("parseDAT() Unknown record type: %2x", rtype));
				return;
			}
			++pos;
			// The count field itself must fit in the remaining bytes.
			if (numLengthBytes > datBytes.length - pos) {
				Utils.logger.warning(Utils.fmt("parseDAT() Truncated record of type: %2x", rtype));
				return;
			}
			len = Utils.lsbBytesToInt(datBytes, pos, numLengthBytes);
			pos += numLengthBytes;
			// The long product keeps a huge count from overflowing. A negative or overlong count
			// ends the parse before the handler sees the record.
			if (len < 0 || (long) len * dataItemSize > datBytes.length - pos) {
				Utils.logger.warning(Utils.fmt("parseDAT() Invalid length for record type: %2x", rtype));
				return;
			}
			// The handler receives the offset of the first item and the count in items, not bytes.
			if (ArrayUtils.indexOf(recordTypes, rtype) != -1) {
				handler.handleRecord(rtype, datBytes, pos, len);
			}
			pos += len * dataItemSize;
		}
	}

	private static void handleRecord(byte recordType, byte[] buffer, int offset, int length) {
		// Any other routine value makes records no-ops.
		switch (handlerRoutine) {
		case HANDLER_RETRIEVE_SAMPLES:
			handleRetrieveSamples(recordType, buffer, offset, length);
			break;
		case HANDLER_GET_SUMMARY:
			handleGetSummary(recordType, buffer, offset, length);
			break;
		case HANDLER_READ_CAL_COEFS:
			handleCalCoefs(recordType, buffer, offset, length);
			break;
		case HANDLER_READ_CHANNEL34_TYPES:
			handleChannel34Types(recordType, buffer, offset, length);
			break;
		}
	}

	private static void handleRetrieveSamples(byte recordType, byte[] buffer, int offset, int length) {
		// Types 8-11 map to interleave slots 0-3.
		int channelNo = recordType - 0x08;
		// The first channel record seen sets the capacity at 4 shorts per item. A later, longer
		// channel is truncated to that size. A shorter one leaves the rest of its slots at zero,
		// since a new ShortBuffer is zero-filled.
		if (datSamples.buf == null) {
			datSamples.buf = ShortBuffer.allocate(length * 4);
		} else {
			length = Math.min(length, datSamples.buf.capacity() / 4);
		}
		for (int i = 0; i < length; ++i) {
			// Absolute put: index i*4+channelNo is written, and the buffer position never moves.
			datSamples.buf.put(i * 4 + channelNo, (short) Utils.lsbBytesToInt(buffer, offset, 2));
			offset += 2;
		}
		// Counts records, so a repeated channel type is counted twice.
		++datSamples.channelsLoaded;
	}

	private static void handleGetSummary(byte recordType, byte[] buffer, int offset, int length) {
		switch (recordType) {
		case 0x04: // System setup
			// Items 1-6 (bytes 2-13) are needed, so at least 7 items, or 14 bytes.
			if (length * 2 < 14)
				break;
			int month = Utils.lsbBytesToInt(buffer, offset+2, 2);
			int day = Utils.lsbBytesToInt(buffer, offset+4, 2);
			int year = Utils.lsbBytesToInt(buffer, offset+6, 2);
			int hour = Utils.lsbBytesToInt(buffer, offset+8, 2);
			int minute = Utils.lsbBytesToInt(buffer, offset+10, 2);
			int second = Utils.lsbBytesToInt(buffer, offset+12, 2);
			String amPm = "AM";
			// Converts to 12-hour time: 0 becomes 12 AM, 12 stays 12 PM, 13 becomes 1 PM.
			if (hour >= 12) {
				amPm = "PM";
				if (hour >= 13) {
					hour -= 12;
				}
			} else if (hour == 0) {
				hour = 12;
			}
			summaryBuilder.append(Utils.fmt("Treatment at  %d/%d/20%02d   %d:%02d:%02d %s\n", month, day, year, hour, minute, second, amPm));
			break;
		case 0x24: // inserted as the first line
			String t4name = new String(buffer, offset, length, Charset.forName("Cp1252"));
			// Always becomes the first line, wherever the record sits in the file.
			summaryBuilder.insert(0, t4name + '\n');
			break;
		case 0x30: // Program selected
			if (!programRead) {
				// Only the first 0x30 record, or CSV "Program Selected" line, is used. Later ones
				// are skipped.
				String program = new String(buffer, offset, length, Charset.forName("Cp1252"));
				String programFieldName = "Program Selected:";
				summaryBuilder.append(programFieldName)
					.append(StringUtils.leftPad(program, 50 - programFieldName.length())).append('\n');
				programRead = true;
			}
			break;
		case 0x31: // CSV lines of field name and value
			String text = new String(buffer, offset, length, Charset.forName("Cp1252"));
			try {
				CSVParser parser = CSVParser.parse(text, CSVFormat.EXCEL);
				for (CSVRecord rec : parser) {
					int size = rec.size();
					// Records with other field counts add only a blank line.
					switch (size) {
					case 3:
					case 2: // field name, field value, optional suffix
						String name = rec.get(0);
						// A repeated "Program Selected" line is skipped along with its newline.
						if (name.startsWith("Program Selected")) {
							if (programRead)
								continue;
							else
								programRead = true;
						}
						String value = rec.get(1);
						summaryBuilder.append(name).append(StringUtils.leftPad(value, 50 - name.length()));
						if (size == 3)
							summaryBuilder.append(rec.get(2));
						break;
					case 1: // single text field
						summaryBuilder.append(rec.get(0));
						break;
					}
					summaryBuilder.append('\n');
				}
			} catch (IOException e) {
				Utils.logger.log(Level.WARNING, "HANDLER_GET_SUMMARY", e);
			}
			break;
		}
	}

	private static void handleCalCoefs(byte recordType, byte[] buffer, int offset, int length) {
		// each calibration coefficient is a four-byte "DAT packed float"; first 120 bytes of struct are ignored
		if (length * 2 < 120 + 16)
			return;
		offset += 120;
		for (int j = 0; j < 4; ++j) {
			calCoefs[j] = unpackDATPackedFloat(buffer, offset);
			offset += 4;
		}
	}

	private static void handleChannel34Types(byte recordType, byte[] buffer, int offset, int length) {
		// Items 17 and 18 (bytes 34-37) are read. A file from writeMONFile() has zeros there.
		if (length * 2 < 34 + 4)
			return;
		offset += 34;
		channel34Types[0] = (short) Utils.lsbBytesToInt(buffer, offset, 2);
		channel34Types[1] = (short) Utils.lsbBytesToInt(buffer, offset+2, 2);
	}

	/**
	 * Adapter that lets the private static dispatcher be passed to parseDAT().
	 */
	private static class InnerRecordHandler implements DATRecordHandler {
		@Override
		public void handleRecord(byte recordType, byte[] buffer, int offset, int length) {
			DATFile.handleRecord(recordType, buffer, offset, length);
		}
	}

	/**
	 * The stored byte order is 2,3,0,1 of the float's big-endian bytes. For example, 80 3f 00 00
	 * becomes 0x3f800000, which is 1.0f.
	 */
	public static float unpackDATPackedFloat(byte[] buffer, int offset) {
		return Float.intBitsToFloat(
				((buffer[offset+1] & 0xff) << 24) |
				((buffer[offset] & 0xff) << 16) |
				((buffer[offset+3] & 0xff) << 8) |
				(buffer[offset+2] & 0xff));
	}

	/**
	 * The inverse of unpackDATPackedFloat(). For example, 1.0f (0x3f800000) becomes 0x803f0000,
	 * which writeInt() stores as 80 3f 00 00.
	 */
	public static int packDATFloat(float f) {
		int bits = Float.floatToIntBits(f);
		return ((bits & 0x00ff0000) << 8) |
				((bits & 0xff000000) >>> 8) |
				((bits & 0x000000ff) << 8) |
				((bits & 0x0000ff00) >>> 8);
	}

}
