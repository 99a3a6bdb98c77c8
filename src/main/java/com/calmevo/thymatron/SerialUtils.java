package com.calmevo.thymatron;

import com.calmevo.gpd.Utils;
import com.fazecast.jSerialComm.SerialPort;

import java.util.logging.Level;

/**
 * Utility class for serial communication functions.
 */
public final class SerialUtils {
    /**
     * Listing the serial ports may throw, so it's wrapped in a catch-all block.
     *
     * @param useDescriptiveNames use user-friendly descriptive name or programmatic name
     * @return array of string representing available serial ports; 0-length array if unable to list serial ports
     */
    public static String[] getAvailableSerialPorts(boolean useDescriptiveNames) {
        // Catching Throwable also covers Errors, not only exceptions, so callers always get an
        // array.
        try {
            SerialPort[] ports = SerialPort.getCommPorts();
            String[] names = new String[ports.length];
            for (int i = 0; i < ports.length; i++)
                names[i] = useDescriptiveNames ? ports[i].getDescriptivePortName() : ports[i].getSystemPortName();
            return names;
        }
        catch (Throwable t) {
            Utils.logger.log(Level.SEVERE, "Utils#getAvailableSerialPorts", t);
            return new String[0];
        }
    }

    /** Update a 16-bit CRC with one byte */
    private static short crc(byte value, short crcValue) {
        // Puts the data byte in the top 8 bits. The short cast drops any sign-extension bits above
        // bit 15.
        short shiftedValue = (short) (value << 8);

        for (int i = 0; i < 8; i++) {
            short feedback = (short) (shiftedValue ^ crcValue);
            // 0x810, shifted left with bit 0 then set, applies the polynomial 0x1021 whenever the
            // top bit of data XOR CRC is set.
            if ((feedback & 0x8000) != 0)
                feedback = 0x810;
            else
                feedback = 0;

            crcValue ^= feedback;
            crcValue = (short) (crcValue << 1);
            shiftedValue = (short) (shiftedValue << 1);

            if (feedback != 0)
                crcValue |= 0x01;
        }

        return crcValue;
    }

    /** Calculate and return the CRC of a byte array */
    static short crc_buf(byte[] buffer, int offset, int length, short crc) {
        short k = crc;
        for (int i = 0; i < length; i++)
            k = crc(buffer[i + offset], k);
        return k;
    }
}
