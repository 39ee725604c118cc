package com.elnero.onespinnervar1.activities;

public class Ax {
    // Nothing in the project tells what this start-up hook does: it is left doing nothing.
    public static void xs() {
    }
}
