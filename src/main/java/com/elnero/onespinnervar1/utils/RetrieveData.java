/*
 * Reports how many bytes the device received and sent since the previous call, using process-wide
 * static baselines taken from TrafficStats.
 */
package com.elnero.onespinnervar1.utils;

import android.net.TrafficStats;

import java.util.ArrayList;
import java.util.List;

public class RetrieveData {
    static long totalDownload = 0;
    static long totalUpload = 0;

    public static List<Long> findData() {
        List<Long> speed = new ArrayList<>();
        // A zero baseline is seeded from the current total, so the first call returns 0 for both
        // directions. After that, the baseline advances to the total just read.
        if (totalDownload == 0) {
            totalDownload = TrafficStats.getTotalRxBytes();
        }
        if (totalUpload == 0) {
            totalUpload = TrafficStats.getTotalTxBytes();
        }
        long download = TrafficStats.getTotalRxBytes() - totalDownload;
        long upload = TrafficStats.getTotalTxBytes() - totalUpload;
        totalDownload += download;
        totalUpload += upload;
        speed.add(download);
        speed.add(upload);
        return speed;
    }
}
