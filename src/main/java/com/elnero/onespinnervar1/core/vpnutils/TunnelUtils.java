package com.elnero.onespinnervar1.core.vpnutils;

public class TunnelUtils {
    private static int sReconnects;

    // a new connection starts counting its reconnect attempts afresh
    public static void restartRotateAndRandom() {
        sReconnects = 0;
    }

    public static int nextReconnect() {
        return ++sReconnects;
    }
}
