/*
 * Holds a treatment's sample data as one interleaved short array over NUM_CHANNELS channels, with
 * a name and a scale factor per channel. loadFrom picks a reader by file extension, then names
 * channels 3 and 4 and sets their scales from the channel-type flags read from the file. The
 * accessors turn a channel and sample-point number into a position in the interleaved array and
 * scale the raw A/D value to microvolts.
 */
package com.calmevo.gpd;

import com.calmevo.thymatron.DATFile;
import com.calmevo.thymatron.GPDTFile;
import com.calmevo.thymatron.ThymatronDataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

// Represents the raw sample-data components of a Treatment object
public final class TreatmentDataSamples {
    public String []    channelNames;
    public int []       channelScales;
    /**
     * Interleaved: all channels of sample point 0, then all channels of point 1, and so on.
     */
    public short []     samples;

    /**
     * An empty instance: no samples, blank channel names and a scale of 1 for every channel.
     */
    public TreatmentDataSamples() {
        channelNames = new String[ThymatronDataSource.NUM_CHANNELS];
        Arrays.fill(channelNames, "");
        channelScales = new int[ThymatronDataSource.NUM_CHANNELS];
        Arrays.fill(channelScales, 1);
        samples = new short[0];
    }

    /**
     * The given arrays are stored as they are, not copied, so later changes by the caller show
     * through.
     */
    public TreatmentDataSamples(String [] channelNames, int [] channelScales, short [] samples) {
        this.channelNames = channelNames;
        this.channelScales = channelScales;
        this.samples = samples;
    }

    // Static factory method; constructs and returns a TreatmentDataSamples instance by
    // loading the given sample-data file into memory. Supports .DAT, .MON, and .GPDT;
    // any other file yields no samples.
    public static TreatmentDataSamples loadFrom(Path dataPath) throws IOException {
        String [] channelNames = new String[ThymatronDataSource.NUM_CHANNELS];
        int [] channelScales = new int[ThymatronDataSource.NUM_CHANNELS];
        short samples[] = null;

        // The type of channels 3&4: for ch3, 0 = EMG, otherwise EEG;
        // for ch4, 0 = ECG, otherwise EEG.
        short[] channel34Types = new short[2];

        // The name is lower-cased first, so "RUN1.DAT" and "run1.dat" both match ".dat".
        String lcFilename = dataPath.getFileName().toString().toLowerCase();
        if (StringUtils.endsWithAny(lcFilename, new CharSequence[]{".mon",".dat"})) {
            byte [] datBytes = Files.readAllBytes(dataPath);
            samples = DATFile.retrieveDATSamples(datBytes).buf.array();
            DATFile.readChannel34Types(datBytes, channel34Types);
        }
        else if (lcFilename.endsWith(".gpdt")) {
            GPDTFile gf = GPDTFile.readGPDTFile(dataPath);
            samples = gf.samples;
            // A GPDT channel type of 1 becomes flag 0 (EMG or ECG); any other type becomes 1
            // (EEG).
            channel34Types[0] = (short)(gf.channelTypes[2] == 1 ? 0 : 1);
            channel34Types[1] = (short)(gf.channelTypes[3] == 1 ? 0 : 1);
        }
        else {
            // Unsupported files give no samples and both flags 1, so channels 3 and 4 become EEG3
            // and EEG4 with scale 1.
            samples = new short[0];
            channel34Types[1] = 1;
            channel34Types[0] = 1;
        }

        channelNames[0] = "EEG1";
        channelNames[1] = "EEG2";
        channelNames[2] = channel34Types[0] == 0 ? "EMG" : "EEG3";
        channelNames[3] = channel34Types[1] == 0 ? "ECG" : "EEG4";

        channelScales[0] = 1;
        channelScales[1] = 1;
        // Only an EMG or ECG channel gets EMG_EKG_SCALE_FACTOR; EEG channels keep scale 1.
        channelScales[2] = channel34Types[0] == 0 ? ThymatronDataSource.EMG_EKG_SCALE_FACTOR : 1;
        channelScales[3] = channel34Types[1] == 0 ? ThymatronDataSource.EMG_EKG_SCALE_FACTOR : 1;

        return new TreatmentDataSamples(channelNames, channelScales, samples);
    }


    public float getSampleValueMicrovolts(int channel, int sampleNo) {
        // Channel c of sample point n sits at n * NUM_CHANNELS + c; there is no range check, so a
        // bad channel or point number throws ArrayIndexOutOfBoundsException.
        float sampleVal = this.samples[sampleNo * ThymatronDataSource.NUM_CHANNELS + channel];
        return (sampleVal / ThymatronDataSource.AD_UNITS_PER_EEG_uVOLT) * this.channelScales[channel];
    }

    public int getNumSamplePoints() {
        // Integer division drops any incomplete trailing sample point.
        return this.samples.length / ThymatronDataSource.NUM_CHANNELS;
    }
}
