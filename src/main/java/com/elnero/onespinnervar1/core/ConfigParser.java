package com.elnero.onespinnervar1.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class ConfigParser {
    private final List<String> mLines = new ArrayList<>();

    // keeps the directives (and inline blocks) of an OpenVPN profile, dropping comments and blank lines
    public void parseConfig(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                mLines.add(line);
            }
        }
    }

    public VpnProfile convertProfile() {
        return new VpnProfile(mLines);
    }
}
