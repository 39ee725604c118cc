/*
 * Reads and writes string values in the given SharedPreferences. get_string returns null for a
 * missing key, and set_string saves asynchronously with apply.
 */
package net.openvpn.openvpn;

import android.content.SharedPreferences;

public class PrefUtil {
    private final SharedPreferences mPrefs;

    public PrefUtil(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public String get_string(String key) {
        return mPrefs.getString(key, null);
    }

    public void set_string(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }
}
