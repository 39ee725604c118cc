package com.elnero.onespinnervar1.core.vpnutils;

import com.elnero.onespinnervar1.config.SettingsConstants.OnLineResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// hands each line a process prints to the callback until the stream ends
public class StreamGobbler extends Thread {
    private final InputStream mInput;
    private final OnLineResult mCallback;

    public StreamGobbler(InputStream input, OnLineResult callback) {
        mInput = input;
        mCallback = callback;
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(mInput))) {
            for (String line; !isInterrupted() && (line = reader.readLine()) != null; ) {
                mCallback.onLineResult(line);
            }
        } catch (IOException ignored) {
        }
    }
}
