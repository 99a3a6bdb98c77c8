/*
 * Saves and loads recordings of 16-bit samples, with a type byte and a calibration float per
 * channel plus labelled, coloured markers, as a big-endian binary stream that begins with a magic
 * int and a version short. In memory the samples are interleaved by sample number, but on disk
 * each channel's samples are stored together, so the writer and reader transpose with matching
 * index loops. A file with a wrong magic or an unhandled version is returned with its empty
 * defaults. Conversion reads a file and passes the interleaved samples and coefficients to
 * DATFile.writeMONFile.
 */
package com.calmevo.thymatron;

import com.calmevo.gpd.GraphPanelCommon;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class GPDTFile {
    public static final int MAGIC = 1615212689;
    public static final short VERSION = 1;
    public static final byte CHANNEL_EEG = 0x0;
    public static final byte CHANNEL_EMG_EKG = 0x1;

    /**
     * Writing requires channelTypes and calCoefs to hold at least numChannels entries and samples
     * to hold numChannels * numSamples.
     */
    public int numChannels = 0, numSamples = 0;
    public List<GraphPanelCommon.Marker> markers = Collections.emptyList();
    public byte[] channelTypes = new byte[0];
    public float[] calCoefs = new float[0];
    /**
     * The samples are interleaved: with two channels A and B, the order is {A0, B0, A1, B1, ...}.
     */
    public short[] samples = new short[0];

    public static void writeGPDTFile(Path file, GPDTFile gFile) throws IOException {
        try (DataOutputStream oStr = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            oStr.writeInt(MAGIC);
            oStr.writeShort(VERSION);
            oStr.writeInt(gFile.numChannels);
            oStr.writeInt(gFile.numSamples);
            for (int j = 0; j < gFile.numChannels; j++)
                oStr.writeByte(gFile.channelTypes[j]);
            for (int j = 0; j < gFile.numChannels; j++)
                oStr.writeFloat(gFile.calCoefs[j]);
            // Here, samples for each channel are written together (ABCD with 3 samples per channel will be recorded as
            // AAABBBCCCDDD)
            for (int j = 0; j < gFile.numChannels; j++)
                for (int i = 0; i < gFile.numSamples; i++)
                    oStr.writeShort(gFile.samples[i * gFile.numChannels + j]);

            // The count comes first so the reader knows how many position, label and colour
            // records follow.
            oStr.writeInt(gFile.markers.size());
            for (GraphPanelCommon.Marker m : gFile.markers) {
                oStr.writeInt(m.position);
                oStr.writeUTF(m.label);
                oStr.writeInt(m.color.getRGB());
            }
        }
    }

    /**
     * Read a GPDTFile saved in .gpdt format.
     * If the file does not start with the expected magic number, an empty GPDTFile is returned.
     */
    public static GPDTFile readGPDTFile(Path file) throws IOException {
        GPDTFile gFile = new GPDTFile();
        try (DataInputStream iStr = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            int magic = iStr.readInt();
            if (magic != MAGIC)
                return gFile;

            short version = iStr.readShort();
            // Any version other than 1 matches no case, so the fields keep their empty defaults.
            switch (version) {
                case 1:
                    gFile.numChannels = iStr.readInt();
                    gFile.numSamples = iStr.readInt();
                    gFile.channelTypes = new byte[gFile.numChannels];
                    for (int j = 0; j < gFile.numChannels; j++)
                        gFile.channelTypes[j] = iStr.readByte();
                    gFile.calCoefs = new float[gFile.numChannels];
                    for (int j = 0; j < gFile.numChannels; j++)
                        gFile.calCoefs[j] = iStr.readFloat();
                    gFile.samples = new short[gFile.numChannels * gFile.numSamples];
                    for (int j = 0; j < gFile.numChannels; j++)
                        for (int i = 0; i < gFile.numSamples; i++)
                            gFile.samples[i * gFile.numChannels + j] = iStr.readShort();

                    int n = iStr.readInt();
                    gFile.markers = new LinkedList<>();
                    GraphPanelCommon.Marker m;
                    for (int i = 0; i < n; i++) {
                        m = new GraphPanelCommon.Marker();
                        m.position = iStr.readInt();
                        m.label = iStr.readUTF();
                        // Color(int) treats the value as opaque RGB, so any alpha saved by getRGB
                        // is dropped.
                        m.color = new Color(iStr.readInt());
                        gFile.markers.add(m);
                    }

                    break;
            }
        }

        return gFile;
    }

    public static void convertGPDTtoMon(Path gpdtPath, Path monPath) throws IOException {
        GPDTFile gFile = GPDTFile.readGPDTFile(gpdtPath);
        // The count is the total number of shorts, numSamples * numChannels, starting from offset
        // 0.
        DATFile.writeMONFile(monPath, gFile.samples, 0, gFile.numSamples * gFile.numChannels, gFile.calCoefs);
    }
}
