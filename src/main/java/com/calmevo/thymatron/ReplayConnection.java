package com.calmevo.thymatron;

import com.calmevo.gpd.Utils;

import java.io.IOException;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

/**
 * Simulated connection to a Thymatron system, based on a sample file.
 */
public class ReplayConnection implements ThymatronDataSource {
/**
 * 5 ms per sample number gives 200 per second, matching SAMPLE_FREQUENCY.
 */
private static final int MILLIS_PER_SAMPLE = 5;

private boolean initialized, collecting, loop;

/** 16-bit samples to deliver */
private ShortBuffer samples;
private int  currentSampleNo;
/** number of samples to be transferred to Application from internal buffer */
private int  samplesPending;
/** time up to which samples have been made available */
private long samplingStartTime;
/** channels loaded from file */
private int channelsLoaded;

private Path sourcePath;


/**
 * Initialize connection with specified parameters.
 * <p>
 * 'loop' is a parameter that indicates if the data source is to loop when it reaches the end (true), or
 * stop delivering samples (false) - see {@link #getSamples(short[])}.
 * 
 * @param arguments 'sourceFile': path to source file (.dat, .mon or .gpdt); 'loop': true or false
 * @return false if arguments are invalid, if already initialized, or if I/O error occurs accessing source file
 */
@Override
public boolean init(Map<String, String> arguments) {
    return init(0, arguments);
}

/** This implementation ignores the bufsize argument. See {@link #init(java.util.Map)} */
@Override
public boolean init(int bufsize, Map<String, String> arguments) {
    // A second init fails without reloading, so dispose must be called first.
    if (initialized)
        return false;

    String sourceFile = arguments.get("sourceFile");
    if (sourceFile != null) {
        try {
            sourcePath = Paths.get(sourceFile);
            if (Files.exists(sourcePath)) {
                // load dat or mon format
                if (StringUtils.endsWithAny(sourceFile.toLowerCase(), ".dat", ".mon")) {
                    DATFile.DATSamples dat = DATFile.retrieveDATSamples(Files.readAllBytes(sourcePath));
                    samples = dat.buf;
                    channelsLoaded = dat.channelsLoaded;
                    if (samples != null) {
                        loop = Utils.parseBoolean(arguments.get("loop"));
                        initialized = true;
                    }
                } // load gpdt format
                else if (StringUtils.endsWithIgnoreCase(sourceFile, ".gpdt")) {
                    GPDTFile gFile = GPDTFile.readGPDTFile(sourcePath);
                    // A file with the wrong magic number yields an empty array, but the source is
                    // still initialized, with a zero-capacity buffer.
                    samples = ShortBuffer.wrap(gFile.samples);
                    channelsLoaded = gFile.numChannels;
                    loop = Utils.parseBoolean(arguments.get("loop"));
                    initialized = true;
                }
            }
        }
        catch (IOException ex) {
            Utils.logger.log(Level.WARNING, "IO Error reading from " + sourceFile, ex);
        }
    }

    // Stays false when sourceFile is absent, the file does not exist, the extension is not
    // recognised, or reading fails.
    return initialized;
}

public Path getSourcePath() {
    return sourcePath;
}

@Override
public boolean isInitialized(){
    return initialized;
}

@Override
public void dispose(){
    if (!initialized)
        return;

    collecting = false;

    samples = null;
    initialized = false;

}

/* Debug utils */

public void printDebugInfo() {
    if (samples != null) {
        System.err.println("Channels loaded: " + channelsLoaded);
        // Capacity counts values across all channels, for example 8000 / 200 / 4 = 10 seconds.
        System.err.println("Samples per channel: " + samples.capacity() + " (" + ((float) samples.capacity() / SAMPLE_FREQUENCY) / NUM_CHANNELS + " seconds)");
    }
    else
        System.err.println("No samples loaded.");

}

/* Samples */

@Override
public int getNumChannels(){
    return NUM_CHANNELS;
}

/* Sampling collection */

@Override
public void startCollection() {
    // The buffer position is not rewound, so replay resumes where the last collection stopped.
    samplingStartTime = System.currentTimeMillis();
    samplesPending = 0;
    collecting = true;
}

@Override
public void stopCollection() {
    collecting = false;
}

@Override
public boolean isCollecting(){
    return collecting;
}

@Override
public boolean collectionError() {
    return false;
}

/**
 * Makes samples available according to the time elapsed since the last call, at most 200 sample numbers
 * (equivalent to 1 second) per call.
 */
@Override
public int availableSamples() {
    if (!collecting)
        return 0;
    // For example, 23 ms elapsed gives 4 sample numbers, and the base time advances by only 20 ms,
    // so the extra 3 ms carries into the next call. The clamp to 200 spreads a long gap over
    // several calls.
    int n = (int)(System.currentTimeMillis() - samplingStartTime) / MILLIS_PER_SAMPLE;
    n = Utils.clamp(n, 0, SAMPLE_FREQUENCY);
    // Pending counts individual values, that is sample numbers times channels.
    samplesPending += n * NUM_CHANNELS;

    // Capping at the remaining values keeps getSamples from reading past the end. For an empty
    // buffer it also stops the looping copy from spinning forever, since each pass would copy
    // nothing.
    if (!loop || samples.capacity() == 0)
        samplesPending = Math.min(samplesPending, samples.remaining());

    samplingStartTime += n * MILLIS_PER_SAMPLE;
    return samplesPending;
}

/**
 * Transfer available samples. Samples are grouped per sample number.
 */
@Override
public int getSamples(short[] buffer) {
    int n = availableSamples();
    int len = buffer.length;
    // For example, a buffer of length 10 takes 8 values. The rest stays pending for the next call.
    if (n > len) // only transfer whole samples
        n = (len / NUM_CHANNELS) * NUM_CHANNELS;

    // not looping, available samples have been limited to the remaining ones
    if (!loop) {
        samples.get(buffer, 0, n);
    }
    else {
        int samplesToCopy = n, offset = 0;
        // Wraps at the end. With 3 values remaining and 8 requested, it copies 3, rewinds, then
        // copies 5.
        while (samplesToCopy > 0) {
            // copy all available samples (must be <= samplesToCopy)
            int copied = Math.min(samples.remaining(), samplesToCopy);
            samples.get(buffer, offset, copied);
            offset += copied;
            samplesToCopy -= copied;

            // rewind when all samples have been read
            if (samples.remaining() == 0)
                samples.rewind();
        }
    }

    // samples were transferred, reduce count of pending samples by n
    samplesPending -= n;
    return n;
}

/**
 * Clears pending samples and sets a new 'base time' (used for read delays)
 */
@Override
public void clearBuffer() {
    // Resetting the base time means time spent before this call produces no samples.
    samplesPending = 0;
    samplingStartTime = System.currentTimeMillis();
}


/* Auto upload, not implemented */


/** Auto-uploading is not implemented in this class, always returns AUTOUPLOAD_NONE */
@Override
public int getAutouploadState() {
    return AUTOUPLOAD_NONE;
}

/** Auto-uploading is not implemented in this class, always returns 0 */
@Override
public int getAutouploadSize() {
    return 0;
}

/** Auto-uploading is not implemented in this class, always returns 0 */
@Override
public int getAutouploadData(byte[] data) {
    return 0;
}


/**
 * Notifications are never sent, so the listener is ignored.
 */
@Override
public void setDataSourceListener(DataSourceListener listener) {

}



}
