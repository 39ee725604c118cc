/*
 * Holds one process-wide DataTransferStats that tracks whether a session is connected, when it
 * began, and how many bytes it received and sent. startConnected begins a session and clears the
 * totals, addBytes adds per-update deltas, and stopConnected marks the end while the totals and
 * start time stay readable.
 */
package com.elnero.onespinnervar1.view;

import android.os.SystemClock;

import java.util.Locale;

public class StatisticGraphData {
    /**
     * Created eagerly and shared by every caller through getStatisticData.
     */
    private static final StatisticGraphData sData = new StatisticGraphData();
    private final DataTransferStats mStats = new DataTransferStats();

    public static StatisticGraphData getStatisticData() {
        return sData;
    }

    public DataTransferStats getDataTransferStats() {
        return mStats;
    }

    public static class DataTransferStats {
        private long mStart;
        private boolean mConnected;
        private long mReceived, mSent;

        public synchronized void startConnected() {
            mStart = SystemClock.elapsedRealtime();
            mConnected = true;
            mReceived = mSent = 0;
        }

        public synchronized void stopConnected() {
            mConnected = false;
        }

        public boolean isConnected() {
            return mConnected;
        }

        /**
         * Uses the elapsedRealtime clock, which keeps counting in deep sleep. Before any
         * startConnected the start is zero, so the result is the time since boot.
         */
        public long getElapsedTime() {
            return SystemClock.elapsedRealtime() - mStart;
        }

        public String elapsedTimeToDisplay(long millis) {
            long s = millis / 1000;
            // For 3,725,000 ms, s is 3725, giving 01h:02m:05s. Hours do not wrap at 24 and can
            // grow past two digits.
            return String.format(Locale.US, "%02dh:%02dm:%02ds", s / 3600, s / 60 % 60, s % 60);
        }

        public synchronized void addBytes(long received, long sent) {
            // Adds deltas, not totals; passing cumulative counts would count bytes twice.
            mReceived += received;
            mSent += sent;
        }

        public synchronized long getTotalBytesReceived() {
            return mReceived;
        }

        public synchronized long getTotalBytesSent() {
            return mSent;
        }
    }
}
