package com.elnero.onespinnervar1.logger;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class hLogStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, int progressCent);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public static final String DISCONNECTED = "Disconnected";
    private static final List<String> logs = new ArrayList<>();
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteListeners = new CopyOnWriteArrayList<>();
    private static volatile String mState = DISCONNECTED;
    private static long mLastIn, mLastOut;

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void logInfo(String message) {
        synchronized (logs) {
            logs.add(message);
        }
    }

    public static void logDebug(String message) {
        logInfo("<i>" + message + "</i>");
    }

    public static List<String> getLogs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    // a tunnel is active from its first state until it is back to Disconnected
    public static boolean isTunnelActive() {
        return !DISCONNECTED.equals(mState);
    }

    public static void updateStateString(String state, String message) {
        mState = state;
        logInfo("<b>" + state + ":</b> " + message);
        ConnectionStatus level = state.equals("Connected") ? ConnectionStatus.LEVEL_CONNECTED
            : state.equals(DISCONNECTED) ? ConnectionStatus.LEVEL_NOTCONNECTED
            : state.equals("Authentication failed") ? ConnectionStatus.LEVEL_AUTH_FAILED : ConnectionStatus.LEVEL_CONNECTING;
        int progress = level == ConnectionStatus.LEVEL_CONNECTED ? 100 : level == ConnectionStatus.LEVEL_CONNECTING ? 50 : 0;
        onMain(() -> {
            for (StateListener l : stateListeners) {
                l.updateState(state, message, 0, level, progress);
            }
        });
    }

    public static void updateByteCount(long in, long out) {
        long diffIn = in - mLastIn, diffOut = out - mLastOut;
        mLastIn = in;
        mLastOut = out;
        onMain(() -> {
            for (ByteCountListener l : byteListeners) {
                l.updateByteCount(in, out, diffIn, diffOut);
            }
        });
    }

    public static void addStateListener(StateListener l) {
        if (!stateListeners.contains(l)) stateListeners.add(l);
    }

    public static void removeStateListener(StateListener l) {
        stateListeners.remove(l);
    }

    public static void addByteCountListener(ByteCountListener l) {
        if (!byteListeners.contains(l)) byteListeners.add(l);
    }

    public static void removeByteCountListener(ByteCountListener l) {
        byteListeners.remove(l);
    }
}
