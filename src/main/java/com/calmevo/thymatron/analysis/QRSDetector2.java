package com.calmevo.thymatron.analysis;

// Streaming QRS detection on the ECG channel. Placeholder until "The device: monitoring collection, review and markers".
public class QRSDetector2 {
    private static final String TODO = "QRSDetector2: see issue \"The device: monitoring collection, review and markers\"";

    public QRSDetector2() {
        throw new UnsupportedOperationException(TODO);
    }

    public void reset() {
        throw new UnsupportedOperationException(TODO);
    }

    public int detectQRS(short[] samples, int offset, int stride, int count) {
        throw new UnsupportedOperationException(TODO);
    }

    public int getLastQRSDelay() {
        throw new UnsupportedOperationException(TODO);
    }
}
