/*
 * Reads a device byte stream from a serial port on a background thread and splits it into three
 * kinds of data: 4-word sample chunks holding 13-bit values, marker runs (calibration
 * coefficients, program and source names, baseline and post-treatment status), and a CRC-checked
 * autoupload record stream. init configures the port from a parameter map, starts the thread and
 * waits until it idles. startCollection wakes the thread, which opens the port, polls it, appends
 * each read to byteBuffer and runs processByteStream under the object monitor. processByteStream
 * is a state machine over processState that keeps unconsumed bytes for the next read. Samples
 * queue in sampleBuffer for getSamples, markers go to the DataSourceListener, and after an upload
 * marker all later bytes feed autouploadBuffer until a CRC check or an error stops collection.
 */
package com.calmevo.thymatron;

import com.calmevo.gpd.Utils;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

/**
 * Interface to receive the data stream from a Thymatron unit. Manages the background collection thread 
 * and incoming data buffering.
 */
public final class SerialConnection2 implements ThymatronDataSource, Runnable {
	
	/**
	 * Upload marker byte; as an unsigned value it is 0xF4, which is how markerType compares it.
	 */
	private static final byte MARKER_VAL_UPLOAD = -12;
	
	// up to 2M
	private static final int MAX_AUTOUPLOAD_SIZE = 2 * 1024 * 1024;
	
	private static final long AUTOUPLOAD_TIMEOUT = 10000;
	
	/**
	 * A sample chunk is 8 bytes, four little-endian 16-bit words, one per channel; it is also the
	 * window scanned for a marker pair.
	 */
	public static final int CHUNK_SIZE = 8;

	/**
	 * Set only after the collection thread has reported that it is idle; init refuses to run again
	 * and dispose does nothing while it is false.
	 */
	private boolean initialized;
	
	private SerialPort comPort;
	/**
	 * Raw port bytes, kept in write mode between reads; processByteStream flips it and compacts
	 * it, so an unfinished tail carries over to the next read.
	 */
	private ByteBuffer byteBuffer;
	private ShortBuffer sampleBuffer;
	private ByteBuffer autouploadBuffer;
	/**
	 * Backing array of byteBuffer, indexed directly by the parser; after a flip the position is 0,
	 * so buffer offsets and array indexes agree.
	 */
	private byte[] byteArray;
	private Thread collectionThread;
	/**
	 * Set and notified by the collection thread on its first idle wait, so init can block until
	 * the thread is parked.
	 */
	private boolean collectionThreadReady;
	private int pollDelay;
	/**
	 * Read by the collection thread outside the lock in its read loop, hence volatile; written by
	 * start and stop, by the error path in run and when an upload ends.
	 */
	private volatile boolean collecting;
	/**
	 * Once set, startCollection refuses to start; only init clears it.
	 */
	private volatile boolean collectionError;
	/**
	 * Set by dispose under the monitor; the idle loop returns as soon as it sees it, even if
	 * collecting is true.
	 */
	private boolean threadQuitFlag;

	private volatile int autouploadState;

	/**
	 * Survives between processByteStream calls, so a marker run split across two reads resumes in
	 * the same state; reset to STATE_EXAMINE_STREAM each time the port is opened.
	 */
	private int processState;
	private static final int STATE_EXAMINE_STREAM = 1;
	private static final int STATE_UPLOAD_MARKER = 3;
	private static final int STATE_UPLOAD_DATA = 4;
	private static final int STATE_CALIBRATION_MARKER = 5;
	private static final int STATE_REPORT_MARKER = 6;
	private static final int STATE_PROGRAM_MARKER = 7;
	private static final int STATE_NAME_MARKER = 8;
	private static final int STATE_VERSION_MARKER = 9;
	private static final int STATE_POWER_MARKER = 10;
	private static final int STATE_BASELINE_MARKER = 11;
	private static final int STATE_POSTTREAT_MARKER = 12;
	private static final int STATE_SEIZURE_MARKER = 13;
	private static final int STATE_END_POSTTREAT_MARKER = 14;
	
	private static final int MARKER_UNKNOWN = 0;
	private static final int MARKER_UPLOAD = 1;
	private static final int MARKER_CALCOEFS = 2;
	private static final int MARKER_PROGRAM = 3;
	private static final int MARKER_NAME = 4;
	private static final int MARKER_BASELINE = 5;
	private static final int MARKER_POSTTREAT = 6;
	
	/**
	 * Holds the bytes of a calibration, program or name run; bytes beyond its 1024-byte capacity
	 * are dropped.
	 */
	private ByteBuffer stagingBuffer;
	
	/**
	 * Channel 3/4 type taken from the first byte of a baseline or post-treatment marker and
	 * reported when that run ends.
	 */
	private int channel34Types;
	
	/**
	 * Sub-state of the upload parser: record type, then length bytes, then data bytes, or two CRC
	 * bytes after the end record.
	 */
	private int autouploadProcessState;
	
	private static final int PROCESS_RECORD_TYPE = 0;
	private static final int PROCESS_LENGTH = 1;
	private static final int PROCESS_DATA = 2;
	private static final int PROCESS_CRC = 3;
	
	/**
	 * numLengthBytes and dataItemSize come from the record type; autouploadDataBytesRemaining
	 * counts down the length, data or CRC bytes, depending on the sub-state.
	 */
	private int numLengthBytes, dataItemSize, autouploadDataBytesRemaining;
	
	private DataSourceListener dataSourceListener;
	
	private boolean verboseLogging;
	
	/**
	 * Optional file that receives a copy of every byte read from the port, opened from the
	 * logSerialPath parameter.
	 */
	private OutputStream logSerialOutputStream;
	
	public SerialConnection2() {}

	@Override
	public boolean init(Map<String, String> params) {
		return init(DEFAULT_BUFSIZE, params);
	}

	/**
	 * Returns false if already initialized, if no port is named and none is available, or if the
	 * port can't be resolved. Defaults are the first available port and 38400 baud; bufsize is
	 * sampleBuffer's capacity in shorts.
	 */
	@Override
	public boolean init(int bufsize, Map<String, String> params) {
		if (initialized) 
			return false;
		
		verboseLogging = Utils.parseBoolean(params.get("verboseLogging"));
		
		String port = params.get("port");
		if (port == null) {
			String[] portNames = SerialUtils.getAvailableSerialPorts(false);
			if (portNames.length <= 0) {
				Utils.logger.warning("SerialConnection -- no COM ports available");
				return false;
			}
			else port = portNames[0];
		}
		
		try {
			comPort = SerialPort.getCommPort(port);
		} catch (SerialPortInvalidPortException e) {
			comPort = null;
		}
		// Both the exception and the "Bad Port" name count as failure; nothing has been allocated
		// yet, so the object stays uninitialized.
		if (comPort == null || comPort.getDescriptivePortName().equals("Bad Port")) {
			Utils.logger.warning("SerialConnection -- bad port: " + port);
			return false;
		}
		
		int baud = Utils.parseInt(params.get("baud"), 38400);
		comPort.setBaudRate(baud);
		
		int parity;
		// A missing or unknown parity value reaches the default label and gives no parity.
		switch (StringUtils.defaultString(params.get("parity"))) {
		default:
		case "none": parity = SerialPort.NO_PARITY; break;
		case "odd": parity = SerialPort.ODD_PARITY; break;
		case "even": parity = SerialPort.EVEN_PARITY; break;
		}
		comPort.setParity(parity);
		
		int flow;
		// A missing or unknown flow value reaches the default label and gives RTS/CTS flow
		// control.
		switch (StringUtils.defaultString(params.get("flow"))) {
		case "none": flow = SerialPort.FLOW_CONTROL_DISABLED; break;
		case "xonxoff": flow = SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | 
				SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED; break;
		default:
		case "rtscts": flow = SerialPort.FLOW_CONTROL_CTS_ENABLED | 
				SerialPort.FLOW_CONTROL_RTS_ENABLED; break;
		}
		comPort.setFlowControl(flow);
		
		pollDelay = Utils.parseInt(params.get("pollDelay"), DEFAULT_POLL_DELAY);
		
		sampleBuffer = ShortBuffer.allocate(bufsize);
		
		// The collection loop reads at most min(2048, 8192 / 2) = 2048 bytes at a time into this
		// buffer.
		byteBuffer = ByteBuffer.allocate(8192);
		byteArray = byteBuffer.array();
		
		stagingBuffer = ByteBuffer.allocate(1024);
		
		logSerialOutputStream = null;
		String logSerialPath = params.get("logSerialPath");
		// If the log file can't be opened, the failure is logged and collection goes ahead without
		// a raw log.
		if (logSerialPath != null) {
			try {
				logSerialOutputStream = new BufferedOutputStream(
						Files.newOutputStream(Paths.get(logSerialPath)));
			} catch (IOException e) {
				Utils.logger.log(Level.WARNING, "SerialConnection2#init", e);
			}
		}
		
		autouploadState = AUTOUPLOAD_NONE;
		
		collecting = false;
		threadQuitFlag = false;
		collectionError = false;
		collectionThreadReady = false;
		// The thread starts in its idle wait with the port closed; the port is opened only after
		// startCollection sets collecting.
		collectionThread = new Thread(this);
		collectionThread.start();
		
		// Blocks until the collection thread has entered its idle wait; an interrupt is logged and
		// the wait resumes.
		synchronized (SerialConnection2.this) {
			while (!collectionThreadReady) {
				try {
					SerialConnection2.this.wait();
				} catch (InterruptedException e) {
					Utils.logger.log(Level.WARNING, "SerialConnection init()", e);
				}
			}
		}
		
		initialized = true;
		return true;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Sets the quit flag and wakes the thread, waits up to 3 seconds for it to end, then releases
	 * the buffers, the port and the raw log.
	 */
	@Override
	public void dispose() {
		if (!initialized) return;
		
		if (collectionThread.isAlive()) {
			synchronized (SerialConnection2.this) {
				collecting = false;
				threadQuitFlag = true;
				SerialConnection2.this.notify();
			}
			try {
				collectionThread.join(3000);
			} catch (InterruptedException e) {
				Utils.logger.log(Level.WARNING, "SerialConnection dispose()", e);
			}
		}
		Utils.logger.fine("Serial collection thread join()'d");
		collectionThread = null;
		byteBuffer = null;
		byteArray = null;
		stagingBuffer = null;
		sampleBuffer = null;
		
		autouploadState = AUTOUPLOAD_NONE;
		autouploadBuffer = null;
		
		// The port is usually closed already, because the thread closes it whenever it idles.
		if (comPort.isOpen()) comPort.closePort();
		
		if (logSerialOutputStream != null) {
			try {
				logSerialOutputStream.close();
			} catch (IOException e) {
				Utils.logger.log(Level.WARNING, "SerialConnection2#dispose", e);
			}
			logSerialOutputStream = null;
		}
		
		initialized = false;
	}
	
	@Override
	public int getNumChannels() {
		return NUM_CHANNELS;
	}
	
	/**
	 * Ignored when not initialized, when already collecting or after a collection error. Clearing
	 * byteBuffer drops leftovers from the last session, and notify wakes the idle thread so it
	 * opens the port.
	 */
	@Override
	public synchronized void startCollection() {
		if (!initialized || collecting || collectionError) return;
		
		autouploadState = AUTOUPLOAD_NONE;
		
		collecting = true;
		byteBuffer.clear();
		this.notify();
	}
	
	@Override
	public synchronized void stopCollection() {
		collecting = false;
	}

	@Override
	public synchronized boolean isCollecting() {
		return collecting;
	}
	
	@Override
	public boolean collectionError() {
		return collectionError;
	}
	
	@Override
	public synchronized int availableSamples() {
		if (!initialized) return 0;
		return sampleBuffer.position();
	}

	/**
	 * Copies the oldest samples to the start of buffer and removes them. If more are stored than
	 * fit, the count is rounded down to a multiple of NUM_CHANNELS, so a buffer shorter than
	 * NUM_CHANNELS gets nothing. flip, get and compact move the rest to the front and leave write
	 * mode.
	 */
	@Override
	public synchronized int getSamples(short[] buffer) {
		int r = availableSamples();
		if (r == 0) return 0;
		if (r > buffer.length) {
			r = buffer.length / NUM_CHANNELS * NUM_CHANNELS;
		}
		sampleBuffer.flip();
		sampleBuffer.get(buffer, 0, r);
		sampleBuffer.compact();
		return r;
	}
	
	@Override
	public synchronized void clearBuffer() {
		if (!initialized) return;
		sampleBuffer.clear();
	}
	
	@Override
	public int getAutouploadState() {
		return autouploadState;
	}
	
	/**
	 * During DATA the position is the number of bytes received so far; once COLLECTED the buffer
	 * is flipped, so the limit is the final length.
	 */
	@Override
	public synchronized int getAutouploadSize() {
		if (!initialized) return 0;
		switch (autouploadState) {
		case AUTOUPLOAD_COLLECTED: return autouploadBuffer.limit();
		case AUTOUPLOAD_DATA: return autouploadBuffer.position();
		default: return 0;
		}
	}

	/**
	 * Reads from the buffer's current position, so repeated calls continue where the last one
	 * stopped and return 0 once everything has been read.
	 */
	@Override
	public synchronized int getAutouploadData(byte[] data) {
		if (!initialized || autouploadState != AUTOUPLOAD_COLLECTED) return 0;
		int n = Math.min(data.length, autouploadBuffer.remaining());
		autouploadBuffer.get(data, 0, n);
		return n;
	}

	@Override
	public void setDataSourceListener(DataSourceListener listener) {
		this.dataSourceListener = listener;
	}
	
	/**
	 * An I/O error or an interrupt ends the thread and sets collectionError, which blocks
	 * startCollection until the source is disposed and initialized again.
	 */
	@Override
	public void run() {
		try {
			collectionLoop();
		} catch (InterruptedException | IOException e) {
			synchronized (SerialConnection2.this) {
				collectionError = true;
				collecting = false;
			}
			Utils.logger.log(Level.WARNING, "SerialConnection run()", e);
		}
	}
	
	/**
	 * Alternates between an idle wait with the port closed and a polling phase that reads every
	 * pending byte, then sleeps for pollDelay.
	 */
	private void collectionLoop() throws InterruptedException, IOException {
		// byteBuffer has a capacity of 8192, so this is 2048 bytes.
		byte[] serialBuffer = new byte[Math.min(2048, byteBuffer.capacity() / 2)];
		int bytesAvailable, bytesRead;
		
		while (true) {
				
			// wait for collecting to be true
			synchronized (SerialConnection2.this) {
				// On wake-up with collecting set, the port is opened and parsing restarts in
				// STATE_EXAMINE_STREAM; a failed open throws, which ends the thread through run.
				while (!collecting && !threadQuitFlag) {
					
					// idle mode
					if (comPort.isOpen()) 
						comPort.closePort();
					
					if (!collectionThreadReady) {
						collectionThreadReady = true;
						SerialConnection2.this.notify();
					}
					
					SerialConnection2.this.wait();
					
					if (collecting && !threadQuitFlag) {
						if (!comPort.isOpen() && !comPort.openPort())
							throw new IOException("Error opening serial port.");
						processState = STATE_EXAMINE_STREAM;
					}
				}
				
				if (threadQuitFlag) return;
			}
			
			// collection loop
			while (collecting && (bytesAvailable = comPort.bytesAvailable()) > 0) {
					bytesRead = 
						comPort.readBytes(serialBuffer, Math.min(bytesAvailable, serialBuffer.length));
					
					// readBytes returns -1 on a port error.
					if (bytesRead == -1) {
						throw new IOException("Error reading from serial port.");
					}
					
					// A write failure turns off the raw log but does not stop collection.
					if (logSerialOutputStream != null) {
						try {
							logSerialOutputStream.write(serialBuffer, 0, bytesRead);
						} catch (IOException ex) {
							Utils.logger.log(Level.WARNING, "SerialConnection2#collectionLoop logSerialOutputStream", ex);
							logSerialOutputStream = null;
						}
					}
					
					// Appending and parsing hold the monitor, so getSamples, getAutouploadSize and
					// the other accessors never see a half-updated buffer.
					synchronized (SerialConnection2.this) {
						byteBuffer.put(serialBuffer, 0, bytesRead);
						
						processByteStream();
					}
			}
			
			// Polling interval, taken from the pollDelay parameter with DEFAULT_POLL_DELAY as the
			// default.
			Thread.sleep(pollDelay);
		}
	}
	
	/**
	 * Parses everything appended so far; pos indexes byteArray and r counts the unread bytes up to
	 * limit. Each state consumes bytes and may switch processState, and bytes left unparsed stay
	 * in byteBuffer.
	 */
	private void processByteStream() {
		byteBuffer.flip();
		int limit = byteBuffer.limit();
		int pos = byteBuffer.position();
		int r = byteBuffer.remaining();
		
		main_loop:
		while (r > 0) {
			switch (processState) {
			
			case STATE_EXAMINE_STREAM: {
				// With fewer than 8 bytes it waits for more, because both the chunk test and the
				// marker scan need a full chunk.
				if (r < CHUNK_SIZE) {
					break main_loop;
				}
				
				int firstChunkPos = -1, numChunks = 0;
				
				// see if the next CHUNK_SIZE bytes are sample data bytes 
				// (do this as many times as possible)
				while (r >= CHUNK_SIZE && isSampleChunk(pos)) {
					if (firstChunkPos == -1)
						firstChunkPos = pos;
					
					pos += CHUNK_SIZE;
					r -= CHUNK_SIZE;
					numChunks++;
				}
				
				// process all sample bytes that were detected
				if (numChunks != 0) {
					// All consecutive chunks are converted in one pass; the loop then examines the
					// bytes that follow them.
					extractSampleChunks(firstChunkPos, numChunks);
				}
				
				// if sample data ends before the buffer is exhausted, 
				// check for a non-sample data byte
				else {
					int markerPos;
					// see if any of the next 8 bytes describe a marker
					if ((markerPos = findMarkerByte(pos, pos + CHUNK_SIZE)) != -1) {
						pos = markerPos;
						r = limit - pos;
						// resume main loop in the appropriate state
						if (!transitionStateByMarker(pos)) {
							// skip past the marker pair otherwise
							pos += 2;
							r -= 2;
						}
					}
					
					// if no marker exists in the next CHUNK_SIZE bytes, advance by one byte
					else {
						// No chunk or marker pair starts here, so one byte is dropped and the test
						// repeats; this realigns the parser after corrupt or partial data.
						pos++;
						r--;
					}
				}
				break;
			}
			
			// Skips every consecutive 0xF4 byte; the first other byte starts the upload and is
			// handled by STATE_UPLOAD_DATA on the next pass.
			case STATE_UPLOAD_MARKER: {
				// wait for second byte in a row
				while (r > 0) {
					if (markerType(pos) != MARKER_UPLOAD) {
						// initialize autoupload processing
						resetAutoupload();
						
						autouploadState = AUTOUPLOAD_DATA;
						processState = STATE_UPLOAD_DATA;
						break;
					}
					
					pos++;
					r--;
				}
				break;
			}
			
			// All remaining bytes go to the upload parser. Once the upload is collected or fails,
			// collecting is cleared and the read loop ends; bytes after the CRC in this read are
			// lost because pos moves to limit.
			case STATE_UPLOAD_DATA: {
				processAutouploadData(byteArray, pos, limit);
				pos = limit;
				r = 0;
				if (autouploadState != AUTOUPLOAD_DATA) {
					collecting = false;
				}
				break;
			}
			
			// Every byte whose high nibble is 8 goes to stagingBuffer, starting with the marker
			// pair. The first other byte ends the run, fires the callback and is left for EXAMINE;
			// if the data ends mid-run, the state carries over to the next read.
			case STATE_CALIBRATION_MARKER: {
				while (r > 0) {
					if (markerType(pos) != MARKER_CALCOEFS) {
						calCoefsReceived();
						processState = STATE_EXAMINE_STREAM;
						break;
					}
					
					if (stagingBuffer.hasRemaining())
						stagingBuffer.put(byteArray[pos]);
					
					pos++;
					r--;
				}
				break;
			}
			
			// Same scheme for program name bytes, whose high nibble is 0xA.
			case STATE_PROGRAM_MARKER: {
				while (r > 0) {
					if (markerType(pos) != MARKER_PROGRAM) {
						programNameReceived();
						processState = STATE_EXAMINE_STREAM;
						break;
					}
					
					if (stagingBuffer.hasRemaining())
						stagingBuffer.put(byteArray[pos]);

					pos++;
					r--;
				}
				break;
			}
			
			// Same scheme for source name bytes, whose high nibble is 0xB.
			case STATE_NAME_MARKER: {
				while (r > 0) {
					if (markerType(pos) != MARKER_NAME) {
						sourceNameReceived();
						processState = STATE_EXAMINE_STREAM;
						break;
					}
					
					if (stagingBuffer.hasRemaining())
						stagingBuffer.put(byteArray[pos]);

					pos++;
					r--;
				}
				break;
			}
			
			
			case STATE_VERSION_MARKER: {
				break;
			}
			
			case STATE_POWER_MARKER: {
				break;
			}
			
			// Skips the 0xF0/0xF1 bytes; the listener is told only when the first byte of another
			// kind arrives.
			case STATE_BASELINE_MARKER: {
				while (r > 0) {
					if (markerType(pos) != MARKER_BASELINE) {
						baselineStartReceived();
						processState = STATE_EXAMINE_STREAM;
						break;
					}
					
					pos++;
					r--;
				}
				break;
			}
			
			// Same as the baseline case, for 0xF2/0xF3 post-treatment bytes.
			case STATE_POSTTREAT_MARKER: {
				while (r > 0) {
					if (markerType(pos) != MARKER_POSTTREAT) {
						posttreatStartReceived();
						processState = STATE_EXAMINE_STREAM;
						break;
					}
					
					pos++;
					r--;
				}
				break;
			}
			
			case STATE_SEIZURE_MARKER: {
				
				break;
			}
			
			case STATE_END_POSTTREAT_MARKER: {
				
				break;
			}
			
			} 	// end switch
		} 	// end main_loop
		
		// Marks the parsed bytes as consumed and shifts the rest to the front, in write mode, for
		// the next append.
		byteBuffer.position(pos);
		byteBuffer.compact();
	}

	/**
	 * Chooses the state from the marker type at pos without consuming anything; the states that
	 * gather bytes start with an empty stagingBuffer, and an unknown type returns false so the
	 * caller skips the pair.
	 */
	private boolean transitionStateByMarker(int pos) {
		switch (markerType(pos)) {
		case MARKER_CALCOEFS: { 
			stagingBuffer.clear(); 
			processState = STATE_CALIBRATION_MARKER; 
			break; 
		}
		case MARKER_UPLOAD: { 
			processState = STATE_UPLOAD_MARKER; 
			break; 
		}
		case MARKER_PROGRAM: { 
			stagingBuffer.clear(); 
			processState = STATE_PROGRAM_MARKER; 
			break; 
		}
		case MARKER_NAME: { 
			stagingBuffer.clear(); 
			processState = STATE_NAME_MARKER; 
			break; 
		}
		case MARKER_BASELINE: {
			int value = byteArray[pos] & 0xff;
			// For example, 0xF0 selects EMG/ECG and 0xF1 selects EEG.
			channel34Types = value == 0xF0 ? DataSourceListener.CHANNELS34_EMG_ECG : DataSourceListener.CHANNELS34_EEG;
			processState = STATE_BASELINE_MARKER; 
			break; 
		}
		case MARKER_POSTTREAT: {
			int value = byteArray[pos] & 0xff; 
			channel34Types = value == 0xF2 ? DataSourceListener.CHANNELS34_EMG_ECG : DataSourceListener.CHANNELS34_EEG;
			processState = STATE_POSTTREAT_MARKER; 
			break; 
		}
		default: {
			return false;
		}
		} // end switch
		return true;
	}
	
	/**
	 * The exact upload value is tested first, so 0xF4 counts as an upload marker; high nibbles 8,
	 * 0xA and 0xB match whole ranges, 0xF0 to 0xF3 match exactly, and every other byte is unknown.
	 */
	private int markerType(int pos) {
		byte b = byteArray[pos];
		int unsigned = b & 0xff;
		if (unsigned == (MARKER_VAL_UPLOAD & 0xff)) return MARKER_UPLOAD;
		else if (highNibble(b) == 0x8) return MARKER_CALCOEFS;
		else if (highNibble(b) == 0xA) return MARKER_PROGRAM;
		else if (highNibble(b) == 0xB) return MARKER_NAME;
		else if (unsigned == 0xF0 || unsigned == 0xF1)
			return MARKER_BASELINE;
		else if (unsigned == 0xF2 || unsigned == 0xF3)
			return MARKER_POSTTREAT;
		else return MARKER_UNKNOWN;
	}
	
	// return the position of the first byte of a marker, or -1 if none is found
	private int findMarkerByte(int start, int limit) {
		// A marker needs two adjacent bytes of the same known type; with limit = start + 8 the
		// pair may begin at start through start + 6. Example: 0x12, 0x85, 0x83 gives start + 1.
		for (int p = start; p < limit - 1; p++) {
			int t1 = markerType(p);
			int t2 = markerType(p + 1);
			if (t1 != MARKER_UNKNOWN && t1 == t2) return p;
		}
		return -1;
	}
	
	/**
	 * Word i's high byte must carry i in its top three bits: 0x00, 0x20, 0x40 and 0x60 for words 0
	 * to 3. High bytes 0x1F, 0x25, 0x40, 0x7A pass, while a first high byte of 0x85 fails because
	 * its top bits are 0x80.
	 */
	private boolean isSampleChunk(int pos) {
		boolean validChunk = true;
		for (int i = 0; i < 4; i++) {
			int channelVal = i << 5;
			if ((byteArray[pos + 1] & 0xE0) != channelVal) {
				validChunk = false;
				break;
			}
			pos += 2;
		}
		return validChunk;
	}
	
	/**
	 * Each little-endian word is shifted left 19 and arithmetically right 19, which drops the
	 * channel tag and sign-extends the low 13 bits: 0x3FFF gives -1 and 0x4005 gives 5. Conversion
	 * stops when fewer than 4 slots are free, and the caller has already consumed the chunks that
	 * don't fit.
	 */
	private synchronized void extractSampleChunks(int pos, int n) {
		for (int j = 0; j < n && sampleBuffer.remaining() >= 4; j++) {
			for (int i = 0; i < 4; i++) {
				byte lowByte = byteArray[pos];
				byte highByte = byteArray[pos + 1];
				int intval = (highByte & 0xFF) << 8 | (lowByte & 0xFF);
				intval = (intval << 19) >> 19;
				sampleBuffer.put((short) intval);
				pos += 2;
			}
		}
	}
	
	private static int highNibble(byte b) {
		return (b & 0xF0) >>> 4;
	}
	
	private static int lowNibble(byte b) {
		return b & 0xF;
	}
		
	/**
	 * Allocates the 2 MiB buffer on the first upload and reuses it afterwards; the parser restarts
	 * at a record-type byte.
	 */
	private synchronized void resetAutoupload() {
		if (autouploadBuffer == null) {
			autouploadBuffer = ByteBuffer.allocate(MAX_AUTOUPLOAD_SIZE);
		}
		else {
			autouploadBuffer.clear();
		}
		autouploadProcessState = PROCESS_RECORD_TYPE;
	}
	
	/**
	 * Each byte is stored before it is parsed, so the buffer holds the raw record stream that the
	 * CRC covers. A full buffer, an unknown record type or the CRC result ends parsing and sets
	 * autouploadState.
	 */
	private synchronized void processAutouploadData(byte[] buffer, int offset, int limit) {
	
		for (int i = offset; i < limit; i++) {
			byte b = buffer[i];
			
			if (!autouploadBuffer.hasRemaining()) {
				Utils.logger.warning("Autoupload exceeds maximum size");
				autouploadState = AUTOUPLOAD_ERROR;
				return;
			}
			autouploadBuffer.put(b);
			
			switch (autouploadProcessState) {
			
			case PROCESS_RECORD_TYPE: {
				verboseLog("PROCESS_RECORD_TYPE: %d", b);
				autouploadProcessState = PROCESS_LENGTH;
				
				// The record type sets the width of the length field and the size of a data item;
				// -4 (0xFC) is the end record and is followed directly by 2 CRC bytes.
				switch (b) {
				case 0x04: numLengthBytes = 1; dataItemSize = 2; break;
				case 0x20:
				case 0x24: numLengthBytes = 1; dataItemSize = 1; break;
				
				case 0x08:
				case 0x09: 
				case 0x0A:
				case 0x0B: numLengthBytes = 4; dataItemSize = 2; break;
				
				case 0x10:
				case 0x11: 
				case 0x12: 
				case 0x13:
				case 0x14: numLengthBytes = 1; dataItemSize = 4; break;
				
				case 0x0C:
				case 0x0D:
				case 0x0E: numLengthBytes = 2; dataItemSize = 2; break;
				
				case 0x34: numLengthBytes = 2; dataItemSize = 2; break;
				
				case 0x18:
				case 0x19:
				case 0x1A:
				case 0x1B: numLengthBytes = 4; dataItemSize = 2; break;
				
				case 0x2D:
				case 0x2E:
				case 0x2F:
				case 0x30:
				case 0x31:
				case 0x32:
				case 0x33: numLengthBytes = 2; dataItemSize = 1; break;
				
				case 0x3C: numLengthBytes = 4; dataItemSize = 2; break;
				
				case 0x35:
				case 0x36:
				case 0x37: 
				case 0x38: 
				case 0x39: 
				case 0x3A: 
				case 0x3B: numLengthBytes = 2; dataItemSize = 2; break;
				
				case 0x28:
				case 0x29: 
				case 0x2A:
				case 0x2B:
				case 0x2C: numLengthBytes = 2; dataItemSize = 1; break;
				
				case -4: autouploadDataBytesRemaining = 2; autouploadProcessState = PROCESS_CRC; break;
					
				default: 
					Utils.logger.warning(Utils.fmt("Unknown record type: %2x", b));
					autouploadState = AUTOUPLOAD_ERROR;
					return;
				}
				
				// The length countdown is set only when a length field follows; for the end record
				// the CRC count of 2 stays.
				if (autouploadProcessState == PROCESS_LENGTH) {
					autouploadDataBytesRemaining = numLengthBytes;
				}
				
				break;
			}
			
			// The last length byte triggers decoding, and the last received byte becomes the most
			// significant, so the field is little-endian. Bytes 0x10, 0x00 with item size 2 give
			// len 16 and 32 data bytes; a length of 0 goes straight to the next record type.
			case PROCESS_LENGTH: {
				autouploadDataBytesRemaining--;
				if (autouploadDataBytesRemaining != 0) break;
				
				// calculate length
				int pos = autouploadBuffer.position();
				int len = 0;
				for (int j = 0; j < numLengthBytes; j++) {
					len <<= 8;
					len |= autouploadBuffer.get(pos - j - 1) & 0xFF;
				}
				autouploadDataBytesRemaining = len * dataItemSize;
				verboseLog("PROCESS_LENGTH (len, dataItemSize): (%d, %d)", len, dataItemSize);
				autouploadProcessState = len == 0 ? PROCESS_RECORD_TYPE : PROCESS_DATA;
				break;
			}
			
			case PROCESS_DATA: {
				autouploadDataBytesRemaining--;
				if (autouploadDataBytesRemaining == 0) {
					verboseLog("PROCESS_DATA complete");
					autouploadProcessState = PROCESS_RECORD_TYPE;
				}
				break;
			}
			
			// After both CRC bytes, crc_buf runs over everything before them with 0xFFFF as the
			// start value and is compared with the received value, high byte first. On a match,
			// position pos - 3 and a flip exclude the end byte and the CRC: pos 100 gives limit 97
			// and position 0.
			case PROCESS_CRC: {
				autouploadDataBytesRemaining--;
				if (autouploadDataBytesRemaining == 0) {
					verboseLog("PROCESS_CRC beginning");
					byte[] bytes = autouploadBuffer.array();
					int pos = autouploadBuffer.position();
					int len = pos - 2;
					short crc = SerialUtils.crc_buf(bytes, 0, len, (short) 0xFFFF);
					byte crcMSB = autouploadBuffer.get(pos - 2);
					byte crcLSB = autouploadBuffer.get(pos - 1);
					short t4crc = (short) (((crcMSB & 0xFF) << 8) | (crcLSB & 0xFF));
					if (crc == t4crc) {
						autouploadState = AUTOUPLOAD_COLLECTED;
						autouploadBuffer.position(pos - 3);
						autouploadBuffer.flip();
						Utils.logger.info(Utils.fmt("Autoupload successful! (CRC %4X)", crc));
						return;
					}
					else {
						Utils.logger.warning(Utils.fmt("CRC error (received %4X, calculated %4X)", t4crc, crc));
						autouploadState = AUTOUPLOAD_ERROR;
						return;
					}
				}
				break;
			}
			
			} // end switch
		}
	}
	
	/**
	 * The same array goes to the listener every time and is overwritten by the next calibration
	 * run.
	 */
	private float[] receivedCoefs = new float[4];
	
	/**
	 * Needs exactly 32 staged bytes, marker pair included. Each byte gives its low nibble, eight
	 * per float, most significant first: nibbles 3,F,8,0,0,0,0,0 give bits 0x3F800000, which is
	 * 1.0f.
	 */
	private void calCoefsReceived() {
		stagingBuffer.flip();
		
		if (stagingBuffer.remaining() != 32) {
			Utils.logger.warning("Short read of calibration coefficient markers: size " + 
					stagingBuffer.remaining());
			return;
		}
		
		if (dataSourceListener != null) {
			for (int j = 0; j < 4; j++) {
				int floatBits = 0;
				for (int i = 0; i < 8; i++) {
					floatBits <<= 4;
					floatBits |= lowNibble(stagingBuffer.get());
				}
				receivedCoefs[j] = Float.intBitsToFloat(floatBits);
			}
			dataSourceListener.calibrationCoefsReceived(receivedCoefs);
		}
	}
	
	/**
	 * Flips the staged bytes and hands the decoded text to the listener, if one is set.
	 */
	private void programNameReceived() {
		stagingBuffer.flip();
		if (dataSourceListener != null) {
			dataSourceListener.programNameReceived(getStringFromStagingBuffer());
		}
	}
	
	private void sourceNameReceived() {
		stagingBuffer.flip();
		if (dataSourceListener != null) {
			dataSourceListener.sourceNameReceived(getStringFromStagingBuffer());
		}
	}
	
	/**
	 * Reports the baseline status with the channel type chosen when the marker began.
	 */
	private void baselineStartReceived() {
		if (dataSourceListener != null) {
			dataSourceListener.monitoringStatusChange(DataSourceListener.STATUS_BASELINE, channel34Types);
		}
	}
	
	private void posttreatStartReceived() {
		if (dataSourceListener != null) {
			dataSourceListener.monitoringStatusChange(DataSourceListener.STATUS_POSTTREATMENT, channel34Types);
		}
	}
	
	/**
	 * Each character comes from two bytes: the first byte's low nibble is its low nibble and the
	 * second byte's low nibble is its high nibble, so 0xA1, 0xA4 gives 0x41, "A" in windows-1252.
	 * Zero characters are skipped and a trailing odd byte is ignored.
	 */
	private String getStringFromStagingBuffer() {
		int n = stagingBuffer.remaining() / 2;
		byte[] bytes = new byte[n];
		int p = 0;
		for (int i = 0; i < n; i++) {
			byte b = (byte)(lowNibble(stagingBuffer.get()) | 
					lowNibble(stagingBuffer.get()) << 4);
			if (b != 0) bytes[p++] = b;
		}
		return new String(bytes, 0, p, Charset.forName("Cp1252"));
	}
	
	/**
	 * Logs only when the verboseLogging parameter parsed as true.
	 */
	private void verboseLog(String msg, Object... args) {
		if (verboseLogging) Utils.logger.info(String.format(msg,  args));
	}
	
	
	
	/* test code */
	
	private void testConnection(byte[] bytes) {
		
		// Sets up the same buffers and flags as init, but with no port and no thread, and starts
		// in collecting mode so the caller can drive processByteStream directly.
		pollDelay = DEFAULT_POLL_DELAY;
		sampleBuffer = ShortBuffer.allocate(DEFAULT_BUFSIZE);
		byteBuffer = ByteBuffer.allocate(8192);
		byteArray = byteBuffer.array();
		stagingBuffer = ByteBuffer.allocate(1024);
		autouploadState = AUTOUPLOAD_NONE;
		collectionError = false;
		threadQuitFlag = false;
		initialized = true;
		
		collecting = true;
		processState = STATE_EXAMINE_STREAM;
		
		int n, k, byteCntr = 0, prevState = processState, prevUploadState = autouploadState;
		short[] samples = new short[1024];
		int sampleCntr = 0;
		// Piece sizes come from Utils.randInt(1, 42), capped at what remains, so chunks, markers
		// and upload records get split across calls; samples are drained after each piece so
		// sampleBuffer never fills.
		while (byteCntr < bytes.length) {
			n = Math.min(Utils.randInt(1, 42), bytes.length - byteCntr);
			
			byteBuffer.put(bytes, byteCntr, n);
			
			processByteStream();
			
			if (prevState != processState) {
				Utils.logger.fine(Utils.fmt("%d-%d: processState changed to %d", byteCntr, byteCntr + n, processState));
				prevState = processState;
			}
			if (prevUploadState != autouploadState) {
				Utils.logger.fine(Utils.fmt("%d-%d: autouploadState changed to %d", byteCntr, byteCntr + n, autouploadState));
				if (autouploadState == AUTOUPLOAD_COLLECTED) {
					Utils.logger.fine(Utils.fmt("AUTOUPLOAD_COLLECTED: %d bytes", getAutouploadSize()));
				}
				prevUploadState = autouploadState;
			}
			
			while ((k = getSamples(samples)) != 0) {
				sampleCntr += k;
			}
			
			byteCntr += n;
			
			// Collecting is cleared when an upload completes or fails, which ends the run just as
			// it ends the real read loop.
			if (!collecting) {
				Utils.logger.fine(Utils.fmt("Collection stopped after %d bytes", byteCntr));
				break;
			}
		}
		Utils.logger.fine(Utils.fmt("%d samples retrieved from byte stream", sampleCntr));
		
		// Releases the buffers and clears initialized, leaving the instance as it was before the
		// test.
		byteBuffer = null;
		byteArray = null;
		stagingBuffer = null;
		sampleBuffer = null;
		autouploadBuffer = null;
		initialized = false;
	}
	
	/**
	 * Sets up logging for this class's logger name, attaches a listener that logs each callback,
	 * and feeds the given bytes through testConnection.
	 */
	public static void testSerialConnection2(byte[] bytes) throws IOException {
		Utils.initSimpleLogging("com.calmevo.thymatron.SerialConnection2");
		
		SerialConnection2 sc2 = new SerialConnection2();
		sc2.setDataSourceListener(new TestSourceListener());
		sc2.testConnection(bytes);
	}
	
	/**
	 * Logs each callback at FINE level; names are wrapped in bars so leading and trailing spaces
	 * show.
	 */
	private static class TestSourceListener implements DataSourceListener {
		@Override
		public void calibrationCoefsReceived(float[] coefs) {
			Utils.logger.fine(Utils.fmt("Calibration coefficients received: %1.2f %1.2f %1.2f %1.2f", 
					coefs[0], coefs[1], coefs[2], coefs[3]));
		}
		@Override
		public void sourceNameReceived(String name) {
			Utils.logger.fine("Source name received: |" + name + "|");
		}
		@Override
		public void programNameReceived(String name) {
			Utils.logger.fine("Program name received: |" + name + "|");
		}
		@Override
		public void monitoringStatusChange(int status, int channelTypes) { 
			Utils.logger.fine("Monitoring status change: " + status + ", " + channelTypes);
		}
	}
}
