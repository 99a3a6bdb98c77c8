package com.calmevo.thymatron;

import java.util.Map;

/**
 * Represents either a Thymatron, or a simulated Thymatron connection using a playback source (e.g. a .dat file).
 */
public interface ThymatronDataSource {


/** Allow an implementation of this listener to receive notifications from connection events */
public static interface DataSourceListener {

/* Monitoring status */
public static final int STATUS_BASELINE=0x0, STATUS_BASELINE_READY=0x1, STATUS_POSTTREATMENT=0x2;
/* Channels 3/4 display */
public static final int CHANNELS34_EMG_ECG=0x0, CHANNELS34_EEG=0x1;

/**
 * Notification that calibration coefficients are available now.
 */
public void calibrationCoefsReceived(final float[] coefs);
public void sourceNameReceived(String name);
public void programNameReceived(String name);

/**
 * status is one of the STATUS_ values and channels34View one of the CHANNELS34_ values.
 */
public void monitoringStatusChange(int status, int channels34View);

}

/* Sampling parameters for data source. */

/** range of sample values */
public static final int MIN_SAMPLE_VALUE=-0x1000, MAX_SAMPLE_VALUE=0x0FFF;
public static final int AD_UNITS_PER_VOLT=2000;

/**
 * COEF_EMG / COEF_EEG = 2500 / 250 = 10, which equals EMG_EKG_SCALE_FACTOR.
 */
public static final int COEF_EEG = 250, COEF_EMG = 2500, COEF_EKG = 2500, EMG_EKG_SCALE_FACTOR=10;
/** how many ADC units per EEG microvolt */
public static final int AD_UNITS_PER_EEG_uVOLT = 8;
/** Number of channels which returns valid data */
public static final int NUM_CHANNELS = 4;
/**
 * Sample numbers per second. Replay timing derives 5 ms per sample number from this.
 */
public static final short SAMPLE_FREQUENCY=200;

/** Duration of an analysis segment */
public static final float SECONDS_PER_SEGMENT = 1.28f;
/**
 * 256 samples at 200 per second = 1.28 s, matching SECONDS_PER_SEGMENT, so change the two
 * together.
 */
public static final int   SAMPLES_PER_SEGMENT = 256;
public static final int   DEFAULT_BUFSIZE = 16384;

public static final int DEFAULT_POLL_DELAY = 30; //ms

/**
 * Values returned by getAutouploadState.
 */
public static final int AUTOUPLOAD_NONE=0, AUTOUPLOAD_DATA=1, AUTOUPLOAD_COLLECTED=2, AUTOUPLOAD_ERROR=3;

/* mutators */

/**
 * Initialize a connection with specific parameters.
 *
 * @param arguments parameters e.x. port name/playback file
 * @return true on success
 */
public boolean init(Map<String, String> arguments);

/**
 * Initialize a connection with specific parameters.
 *
 * @param bufsize The amount of samples to receive at one time in this connection. Pass 0 to use the default value
 * determined by the particular implementation.
 * @param arguments parameters e.x. port name/playback file
 * @return true on success
 */
public boolean init(int bufsize, Map<String, String> arguments);

/** @return true if the connection has been initialized */
public boolean isInitialized();

/** Close the connection. */
public void dispose();


/* Sampling metrics */

public int getNumChannels();


/* Sampling collection (IO) */

/** Begin data collection. availableSamples() will be updated regularly. */
public void startCollection();

public void stopCollection();

/** @return true if collecting */
public boolean isCollecting();

public boolean collectionError();

/**
 * Get the number of collected, but untransferred samples.
 */
public int availableSamples();

/**
 * Transfer samples to the application.
 *
 * @param buffer an array of 16-bit (signed) values to be filled with samples
 * @return the total amount of samples transferred
 */
public int getSamples(short[] buffer);

/**
 * Discard pending samples.
 */
public void clearBuffer();

/**
 * @return the type of auto-upload active
 */
public int getAutouploadState();

/** @return the size of the auto-upload data */
public int getAutouploadSize();

public int getAutouploadData(byte[] arr);

public void setDataSourceListener(DataSourceListener dsl);

}
