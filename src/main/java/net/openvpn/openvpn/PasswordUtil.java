/*
 * Keeps the given SharedPreferences; no method here reads or writes it.
 */
package net.openvpn.openvpn;

import android.content.SharedPreferences;

public class PasswordUtil {
    private final SharedPreferences mPrefs;

    public PasswordUtil(SharedPreferences prefs) {
        mPrefs = prefs;
    }
}
