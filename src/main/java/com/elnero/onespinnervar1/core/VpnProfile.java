package com.elnero.onespinnervar1.core;

import android.content.Context;
import android.text.TextUtils;

import com.elnero.onespinnervar1.R;

import java.util.List;

public class VpnProfile {
    public String mName;
    public String mProfileCreator;
    public String mUsername;
    public String mPassword;
    public boolean mUseCustomConfig;
    private final List<String> mLines;

    VpnProfile(List<String> lines) {
        mLines = lines;
    }

    public int checkProfile(Context context) {
        for (String line : mLines) {
            if (line.startsWith("remote ")) {
                return R.string.no_error_found;
            }
        }
        return R.string.no_remote_defined;
    }

    public String getConfigFile(Context context, boolean forConnect) {
        return "# " + mName + "\n" + TextUtils.join("\n", mLines) + "\n";
    }
}
