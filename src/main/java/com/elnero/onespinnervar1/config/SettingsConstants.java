package com.elnero.onespinnervar1.config;

public interface SettingsConstants {
    interface OnLineResult {
        void onLineResult(String line);
    }
}
