package com.calmevo.thymatron.analysis;

import java.util.Arrays;

// Streaming QRS (R-wave) detection on an ECG sampled at 200 Hz, after the design Hamilton and Tompkins
// published (IEEE Trans. Biomed. Eng. BME-33, 1986): band-pass filter, derivative, absolute value and an
// 80 ms moving-window integral; peaks of that signal are beats when above a threshold set between the
// average beat and noise peak heights, none within 200 ms of a beat, nor within 360 ms with less than half
// its steepest slope (a T wave); after 1.5 average R-R intervals without a beat, the largest peak above
// half the threshold since the last beat is taken as one.
public class QRSDetector2 {
    /**
     * At 200 Hz one sample is 5 ms, so 16 samples are 80 ms.
     */
    private static final int MS80 = 16;
    private static final int MS95 = 19;
    private static final int MS200 = 40;
    private static final int MS360 = 72;
    private static final int LEARNING_SAMPLES = 400; // 2 s before the first beat is reported

    // samples from an R peak to the peak of the integrated signal (low-pass 5, high-pass 16, derivative 2, window 7)
    private static final int FILTER_DELAY = 30;

    /**
     * Rings of 32 indexed with & 31. They cover the longest lag, the 32-sample high-pass mean.
     */
    private final int[] x = new int[32];      // input, for the low-pass filter
    private final int[] lp = new int[32];     // low-pass output, for the high-pass filter
    private final int[] hp = new int[32];     // high-pass output, for the derivative
    private final int[] absD = new int[32];   // |derivative|, for the moving window
    private int lpY1, lpY2, hpSum, windowSum;
    private int n;                            // samples processed

    private int lastValue, peakMax, peakAt, peakSlope, beatSlope;

    private final int[] beatPeaks = new int[8];
    private final int[] noisePeaks = new int[8];
    private final int[] intervals = new int[8];
    private int intervalCount;
    private int learningMax;
    private int lastBeat;                     // position of the last beat in the integrated signal, -1 if none
    private int searchBackPeak, searchBackAt;

    public QRSDetector2() {
        reset();
    }

    public void reset() {
        Arrays.fill(x, 0);
        Arrays.fill(lp, 0);
        Arrays.fill(hp, 0);
        Arrays.fill(absD, 0);
        Arrays.fill(beatPeaks, 0);
        Arrays.fill(noisePeaks, 0);
        Arrays.fill(intervals, 0);
        lpY1 = lpY2 = hpSum = windowSum = n = 0;
        lastValue = peakMax = peakAt = peakSlope = beatSlope = 0;
        intervalCount = learningMax = 0;
        lastBeat = -1;
        searchBackPeak = searchBackAt = 0;
    }

    // Reads samples[offset + i * stride] for i < count; returns the R-R interval in samples ending at the
    // newest beat found in them, or 0 if none was found or it is the first beat.
    public int detectQRS(short[] samples, int offset, int stride, int count) {
        int interval = 0;
        for (int i = 0; i < count; i++) {
            // Only the last nonzero interval in the block is returned.
            int rr = next(samples[offset + i * stride]);
            if (rr != 0)
                interval = rr;
        }
        return interval;
    }

    // Samples from the last beat's R peak to the last sample processed.
    public int getLastQRSDelay() {
        // lastBeat is a position in the integrated signal. E.g. n = 1000 and lastBeat = 900 give
        // 1000 - 870 = 130 samples.
        return lastBeat < 0 ? 0 : n - (lastBeat - FILTER_DELAY);
    }

    private int next(int sample) {
        // For n < 32, negative lags wrap to slots still zero from reset: (2 - 6) & 31 = 28.
        int i = n & 31;
        x[i] = sample;
        // low-pass: y(n) = 2y(n-1) - y(n-2) + x(n) - 2x(n-6) + x(n-12)
        int y = 2 * lpY1 - lpY2 + sample - 2 * x[(n - 6) & 31] + x[(n - 12) & 31];
        lpY2 = lpY1;
        lpY1 = y;
        // high-pass: the low-pass output 16 samples back less the mean of the last 32
        hpSum += y - lp[i]; // lp[i] still holds the output 32 samples back
        lp[i] = y;
        // Integer division truncates the mean.
        hp[i] = lp[(n - 16) & 31] - hpSum / 32;
        // derivative, its absolute value, and its sum over 80 ms
        int d = Math.abs(2 * hp[i] + hp[(n - 1) & 31] - hp[(n - 3) & 31] - 2 * hp[(n - 4) & 31]);
        // absD still holds the value 16 samples back, which leaves the window sum.
        windowSum += d - absD[(n - MS80) & 31];
        absD[i] = d;
        int value = windowSum / MS80;
        // Steepest slope since the last peak was classified.
        peakSlope = Math.max(peakSlope, d);

        int rr = 0;
        if (value > lastValue && value > peakMax) {
            peakMax = value;
            peakAt = n;
        } else if (peakMax > 0 && (value <= peakMax / 2 || n - peakAt > MS95)) {
            rr = classifyPeak(peakMax, peakAt, peakSlope);
            peakMax = peakSlope = 0;
        }
        lastValue = value;

        if (rr == 0 && intervalCount > 0 && searchBackPeak > 0
                && n - lastBeat > average(intervals, intervalCount) * 3 / 2) {
            rr = beat(searchBackPeak, searchBackAt);
        }
        n++;
        return rr;
    }

    private int classifyPeak(int height, int at, int slope) {
        // Peaks in the first 2 s only set the starting beat height.
        if (at < LEARNING_SAMPLES) {
            learningMax = Math.max(learningMax, height);
            return 0;
        }
        if (learningMax > 0) { // end of learning: start from the largest peak seen as the beat height
            Arrays.fill(beatPeaks, learningMax);
            learningMax = 0;
        }
        // No beat within 200 ms (40 samples) of the last.
        if (lastBeat >= 0 && at - lastBeat < MS200)
            return 0;
        int threshold = threshold();
        // Between 200 and 360 ms a peak is a beat only with at least half the last beat's slope.
        // Otherwise it counts as a T wave.
        if (height > threshold && (lastBeat < 0 || at - lastBeat > MS360 || slope >= beatSlope / 2)) {
            beatSlope = slope;
            return beat(height, at);
        }
        push(noisePeaks, height);
        // The largest noise peak above half the threshold, more than 360 ms after the last beat,
        // is kept for the search-back.
        if (height > threshold / 2 && height > searchBackPeak && (lastBeat < 0 || at - lastBeat > MS360)) {
            searchBackPeak = height;
            searchBackAt = at;
        }
        return 0;
    }

    private int beat(int height, int at) {
        push(beatPeaks, height);
        int rr = 0;
        if (lastBeat >= 0) {
            rr = at - lastBeat;
            push(intervals, rr);
            // Capped at 8, so average uses only filled entries.
            intervalCount = Math.min(intervalCount + 1, intervals.length);
        }
        lastBeat = at;
        searchBackPeak = 0;
        return rr;
    }

    private int threshold() {
        int noise = average(noisePeaks, noisePeaks.length);
        // 5/16 of the way from noise to beat height: noise 100 and beats 420 give 100 + 320 * 5 /
        // 16 = 200.
        return noise + (average(beatPeaks, beatPeaks.length) - noise) * 5 / 16;
    }

    private static void push(int[] values, int value) {
        // The oldest value falls off the end.
        System.arraycopy(values, 0, values, 1, values.length - 1);
        values[0] = value;
    }

    private static int average(int[] values, int count) {
        long sum = 0;
        for (int i = 0; i < count; i++)
            sum += values[i];
        // count must be above 0. Callers pass the array length or a checked intervalCount.
        return (int) (sum / count);
    }
}
