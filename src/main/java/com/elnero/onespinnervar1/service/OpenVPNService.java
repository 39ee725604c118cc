/*
 * Runs an external OpenVPN engine as a child process for callers that start or bind the service.
 * onStartCommand dispatches on the intent action: ADD_PROFILE rebuilds the profile set from the
 * app's .ovpn files, CONNECT builds a run config and launches the engine, and DISCONNECT kills it.
 * A CONNECT only works after an ADD_PROFILE has put the named profile into mProfiles. The engine's
 * merged output goes through StreamGobbler to onEngineLine, which updates hLogStatus state and the
 * counters that get_connection_stats returns. At most one engine is kept, because every connect
 * first stops the previous one.
 */
package com.elnero.onespinnervar1.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.elnero.onespinnervar1.R;
import com.elnero.onespinnervar1.config.ConfigUtil;
import com.elnero.onespinnervar1.core.vpnutils.StreamGobbler;
import com.elnero.onespinnervar1.logger.hLogStatus;
import com.elnero.onespinnervar1.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class OpenVPNService extends Service {
    public static final String PREFIX = "net.openvpn.openvpn.";
    public static final String CONNECT = PREFIX + "CONNECT";
    public static final String DISCONNECT = PREFIX + "DISCONNECT";

    /**
     * Traffic counters, overwritten from >BYTECOUNT lines and reset to zero at each connect;
     * get_connection_stats returns this same instance, so callers see the values as they change.
     */
    public static class ConnectionStats {
        public long bytes_in;
        public long bytes_out;
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    /**
     * Profile names without the .ovpn suffix; ADD_PROFILE only adds to this set and nothing here
     * removes from it.
     */
    private final Set<String> mProfiles = new HashSet<>();
    private final ConnectionStats mStats = new ConnectionStats();
    /**
     * The running engine process, or null when none runs; connect sets it and stopEngine clears
     * it.
     */
    private Process mEngine;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder returns this same service instance.
        return new LocalBinder();
    }

    public ConnectionStats get_connection_stats() {
        return mStats;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent maps to the empty action, which matches no branch; String.valueOf turns a
        // missing action into the text "null", which also matches none.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (action.equals(PREFIX + "ADD_PROFILE")) {
            for (String name : fileList()) {
                // Cuts the five-character suffix, so "de1.ovpn" becomes "de1".
                if (name.endsWith(".ovpn")) mProfiles.add(name.substring(0, name.length() - 5));
            }
        } else if (action.equals(CONNECT)) {
            connect(intent);
        } else if (action.equals(DISCONNECT)) {
            stopEngine();
        }
        // Not sticky: if the process is killed, the service is not recreated to redeliver a
        // command.
        return START_NOT_STICKY;
    }

    // runs the OpenVPN engine on the saved profile, with the chosen server as remote, the config's cert and the account
    private void connect(Intent intent) {
        String profile = intent.getStringExtra(PREFIX + "PROFILE");
        // The old engine is stopped before the profile check, so even a failed connect leaves no
        // engine running.
        stopEngine();
        try {
            // An unknown or absent profile (a null extra) throws here and lands in the catch
            // below, which reports DISCONNECTED with the exception message.
            if (!mProfiles.contains(profile)) throw new IllegalStateException("Unknown profile " + profile);
            ConfigUtil config = ConfigUtil.getInstance(this);
            File auth = new File(getFilesDir(), "auth.txt");
            // Rewritten on every connect; a missing extra is written as the text "null" because of
            // string concatenation.
            write(auth, intent.getStringExtra(PREFIX + "USERNAME") + "\n" + intent.getStringExtra(PREFIX + "PASSWORD") + "\n");
            StringBuilder conf = new StringBuilder();
            for (String line : FileUtils.read(new FileInputStream(new File(getFilesDir(), profile + ".ovpn"))).split("\n")) {
                if (line.startsWith("remote ")) {
                    // Every remote line is replaced with the same configured server and port,
                    // however many the profile has.
                    line = "remote " + config.getSecureString("7sshServer") + " " + config.getSecureString("7sshPort");
                } else if (line.equals("auth-user-pass")) {
                    // Points auth-user-pass at the file written above, so the engine reads the
                    // username and password from its two lines.
                    line += " " + auth.getAbsolutePath();
                }
                conf.append(line).append('\n');
            }
            // The cert text is appended after the whole profile, as the last part of run.ovpn.
            conf.append(config.getSecureString("7t_SINGLE_CERT")).append('\n');
            File run = new File(getFilesDir(), "run.ovpn");
            write(run, conf.toString());
            // The counters are zeroed before the new engine starts, so totals from an old session
            // never mix with the new one's BYTECOUNT values.
            mStats.bytes_in = mStats.bytes_out = 0;
            // The engine is libovpn.so in the app's native library directory, run as an executable
            // on the generated config. stderr is merged into stdout so one reader sees both.
            mEngine = new ProcessBuilder(new File(getApplicationInfo().nativeLibraryDir, "libovpn.so").getAbsolutePath(),
                "--config", run.getAbsolutePath()).redirectErrorStream(true).start();
            new StreamGobbler(mEngine.getInputStream(), this::onEngineLine).start();
        } catch (Exception e) {
            hLogStatus.logInfo("<b>OpenVPN: </b>" + e.getMessage());
            hLogStatus.updateStateString(hLogStatus.DISCONNECTED, String.valueOf(e.getMessage()));
        }
    }

    private void onEngineLine(String line) {
        hLogStatus.logInfo("<b>OpenVPN: </b>" + line);
        if (line.contains("Initialization Sequence Completed")) {
            hLogStatus.updateStateString(getString(R.string.state_connected), line);
        } else if (line.contains("AUTH_FAILED")) {
            hLogStatus.updateStateString("Authentication failed", getString(R.string.state_auth_failed));
            // On auth failure the engine is killed at once rather than left running.
            stopEngine();
        } else if (line.startsWith(">BYTECOUNT:")) {
            // For ">BYTECOUNT:1200,340" the eleven-character prefix is cut, leaving "1200,340", so
            // bytes_in becomes 1200 and bytes_out 340. A line without a comma or with non-numbers
            // throws out of this method.
            String[] counts = line.substring(11).split(",");
            mStats.bytes_in = Long.parseLong(counts[0].trim());
            mStats.bytes_out = Long.parseLong(counts[1].trim());
        }
    }

    /**
     * Does nothing when no engine runs. destroy asks the process to end and does not wait for it.
     */
    private void stopEngine() {
        if (mEngine != null) {
            mEngine.destroy();
            mEngine = null;
        }
    }

    /**
     * Overwrites the file as UTF-8; try-with-resources closes the stream even when the write
     * fails.
     */
    private static void write(File file, String text) throws java.io.IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
