package com.elnero.onespinnervar1.logger;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING,
    LEVEL_AUTH_FAILED,
    LEVEL_NOTCONNECTED
}
