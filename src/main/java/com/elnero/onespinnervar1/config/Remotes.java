package com.elnero.onespinnervar1.config;

import android.content.Context;

import com.elnero.onespinnervar1.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class Remotes {
    public static final String i = "onespinnervar1.settings";
    private JSONObject mSettings;

    // the settings saved by "Apply Update" (encrypted), else the ones shipped in assets
    public Remotes(Context context) {
        try {
            File saved = new File(context.getFilesDir(), "enseiadsconf1.db");
            mSettings = new JSONObject(saved.exists()
                ? AESCrypt.decrypt(i, FileUtils.read(new FileInputStream(saved)))
                : FileUtils.read(context.getAssets().open("settings.json")));
        } catch (Exception e) {
            mSettings = new JSONObject();
        }
    }

    public String WebPanelURL() {
        return mSettings.optString("WebPanelURL");
    }

    public String OnlineUpdateLink3() {
        return mSettings.optString("OnlineUpdateLink3");
    }

    public String AccountCheckerBannerID() {
        return mSettings.optString("AccountCheckerBannerID");
    }

    public String SettingsUpdateLink() {
        return mSettings.optString("SettingsUpdateLink");
    }

    public String InterstitialID() {
        return mSettings.optString("InterstitialID");
    }

    public String DashboardBannerID() {
        return mSettings.optString("DashboardBannerID");
    }

    public String hasOVPN() {
        return mSettings.optString("hasOVPN", "true");
    }

    public String hasUDP() {
        return mSettings.optString("hasUDP", "true");
    }

    public String hasSSH() {
        return mSettings.optString("hasSSH", "true");
    }

    public String hasDNS() {
        return mSettings.optString("hasDNS", "true");
    }

    public String getVersion() {
        return mSettings.optString("Version", "0");
    }

    // true when online is a newer dotted version than current
    public boolean versionCompare(String online, String current) {
        String[] a = online.split("\\.");
        String[] b = current.split("\\.");
        for (int k = 0; k < Math.max(a.length, b.length); k++) {
            int x = k < a.length ? Integer.parseInt(a[k].trim()) : 0;
            int y = k < b.length ? Integer.parseInt(b[k].trim()) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
