package com.elnero.onespinnervar1.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnero.onespinnervar1.HarliesApplication;

import java.util.Locale;

public class ConfigUtil {
    private static final ConfigUtil INSTANCE = new ConfigUtil();
    private static final String[] SERVER_TYPES = {"MTK_TYPE_OVPN", "SERVER_TYPE_UDP_HYSTERIA_V1", "MTK_TYPE_SSH", "MTK_TYPE_DNS"};

    public static ConfigUtil getInstance(Context context) {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return HarliesApplication.getPrivateSharedPreferences();
    }

    public String getSecureString(String key) {
        return prefs().getString(key, "");
    }

    public String getServerType() {
        return SERVER_TYPES[prefs().getInt("manual_tunnel_radio", 0)];
    }

    public String getContactUrl() {
        return prefs().getString("7_CONTACT_SUPPORT", "");
    }

    // forgets the server chosen at random from a split (old) list once a new config is in
    public void clearSplit() {
        prefs().edit().remove("7t_RANDOM_SERVER").apply();
    }

    public static String render_bandwidth(long bytes, boolean rate) {
        String unit = rate ? "/s" : "";
        if (bytes < 1024) {
            return bytes + " B" + unit;
        }
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB%s", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1), unit);
    }
}
