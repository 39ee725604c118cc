/*
 * Runs a native UDP tunnel client as a child process on its own thread and turns the client's log
 * lines into connect, stop and reconnect callbacks. run() resolves the saved server host, builds a
 * JSON client config with the saved password and a local SOCKS5 listener, launches the bundled
 * binary, and blocks until the process exits. Two StreamGobbler threads feed each output line to
 * processOutputLine, which picks a callback by matching fixed substrings. interrupt() is the
 * single teardown path: it stops the gobblers, destroys the process and clears the fields, so
 * calling it twice is harmless.
 */
package com.elnero.onespinnervar1.thread;

import android.content.Context;

import com.elnero.onespinnervar1.R;
import com.elnero.onespinnervar1.config.ConfigUtil;
import com.elnero.onespinnervar1.config.SettingsConstants;
import com.elnero.onespinnervar1.core.vpnutils.StreamGobbler;
import com.elnero.onespinnervar1.logger.hLogStatus;
import com.elnero.onespinnervar1.service.HarlieService;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class ZiThread extends Thread implements SettingsConstants {
    private Context mContext;
    private ConfigUtil mConfig;
    /**
     * Set by run() once the process starts and reset to null by interrupt(), which is synchronized
     * so teardown from another thread does not race with itself.
     */
    private Process mUDPProcess;
    private StreamGobbler mStreamGobblerOutput;
    private StreamGobbler mStreamGobblerInput;
    private final OnTun2SocksListener mListener;

    public ZiThread(Context context, OnTun2SocksListener listener) {
        mContext = context;
        mListener = listener;
        mConfig = ConfigUtil.getInstance(context);
    }

    /**
     * Resolves the host with a DNS lookup and returns its textual address. On failure it tears the
     * thread down and returns null, and run() turns that null into an UnknownHostException.
     */
    private String getServerIp() {
        try {
            return InetAddress.getByName(mConfig.getSecureString("7sshServer")).getHostAddress();
        } catch (UnknownHostException ignored) { }
        interrupt();
        return null;
    }
 
    /**
     * Builds the client config. The server entry is the resolved IP followed by a port range, the
     * password goes in "auth", TLS checks are turned off with "insecure", and the receive-window
     * values are written exactly as given.
     */
    private JSONObject getJsonObject(String host, String password) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("server", host + ":6000-9500");
        json.put("obfs", "hu``hqb`c");
        json.put("auth", password);
        json.put("up", "");
        json.put("down", "");

        JSONObject socks = new JSONObject();

        // The client serves SOCKS5 on loopback at the service's port.
        socks.put("listen", "127.0.0.1:" + HarlieService.SOCKS_PORT);

        json.put("socks5", socks);
        json.put("insecure", true);
        json.put("recvwindowconn", 131072);
        json.put("recvwindow", 327680);
        return json;
    }

    /**
     * Returns false rather than throwing, so run() can skip launching the binary when the config
     * file cannot be written.
     */
    private boolean printToFile(File path, String data) {
        try {
            PrintWriter out = new PrintWriter(path);
            out.println(data);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Blocks the caller for about two seconds after teardown.
     */
    public static void interruptThread(ZiThread thread) {
        thread.interruptAndWait();
    }

    public static void handleOutputLine(ZiThread thread, String line) {
        thread.processOutputLine(line);
    }

    /**
     * Branches are tried in order and only the first match acts. For example, a line containing
     * both "auth error" and "[ERRO]" is handled only as an authentication failure.
     */
    private void processOutputLine(String line) {
        if (line.contains("ZIVPN UDP running")) {
            hLogStatus.logInfo("<b>UDP Client: </b>" + line);
            hLogStatus.logInfo("<font color='green'><strong>UDP Client: Connected</b>");
            mListener.onConnected();
        } else if (line.contains("auth error")) {
            hLogStatus.logInfo("<font color = #d50000>Failed to authenticate, username or password expired");
            hLogStatus.updateStateString("Authentication failed", mContext.getString(R.string.state_auth_failed));
            mListener.onStop();
            stopUDP();
        } else if (line.contains("out of retries")) {
            hLogStatus.logInfo("<b>UDP Client: </b>out of retries");
            stopUDP();
            mListener.onReconnect();
        } else if (line.contains("[ERRO]")) {
            hLogStatus.logInfo("<b>UDP Client: </b>" + line);
            interrupt();
            mListener.onReconnect();
        }
    }

    /**
     * Runs the teardown on a separate thread. processOutputLine is called from a gobbler thread,
     * so it does not block on interrupt(), which stops that same gobbler.
     */
    private void stopUDP() {
        new Thread(() -> {
            interrupt();
            while (true) {
                try {
                    Thread.sleep(2000);
                    break;
                } catch (InterruptedException ignored) { }
            }
        }).start();
    }

    /**
     * If the sleep is interrupted, the loop sleeps again, so the caller always waits at least one
     * full two-second sleep after teardown.
     */
    private void interruptAndWait() {
        interrupt();
        while (true) {
            try {
                Thread.sleep(2000);
                break;
            } catch (InterruptedException ignored) { }
        }
    }

    @Override
    public synchronized void interrupt() {
        if (mStreamGobblerInput != null) {
            mStreamGobblerInput.interrupt();
            mStreamGobblerInput = null;
        }
        if (mStreamGobblerOutput != null) {
            mStreamGobblerOutput.interrupt();
            mStreamGobblerOutput = null;
        }
        if (mUDPProcess != null) {
            mUDPProcess.destroy();
            mUDPProcess = null;
        }
        super.interrupt();
    }

    @Override
    public void run() {
        hLogStatus.logInfo("UDP Type: UDP ZiVPN");
        try {
            hLogStatus.updateStateString("Connecting", mContext.getString(R.string.state_connecting));
            hLogStatus.logInfo("<b>UDP Tunnel: </b>" + mContext.getString(R.string.state_connecting));
            String IP = getServerIp();
            if (IP == null) throw new UnknownHostException(mConfig.getSecureString("7sshServer"));
            String SSH_PASSWORD = mConfig.getSecureString("7sshPass");
            JSONObject jsonObject = getJsonObject(IP, SSH_PASSWORD);
            // The JSON is written to config.json, but the command below passes the same JSON text
            // inline after --config. A failed write stops the launch.
            if (printToFile(new File(mContext.getFilesDir().getPath(), "config.json"), jsonObject.toString())) {
                String[] mCmdUDP = {new File(mContext.getApplicationInfo().nativeLibraryDir, "libuz.so").getAbsolutePath(), "client", "-s", "hu``hqb`c", "--config", jsonObject.toString()};
                final OnLineResult callback = line -> {
                    if (line != null) {
                        processOutputLine(line);
                    }
                };
                // With redirectErrorStream(true), the child's stderr is merged into
                // getInputStream(), so every line reaches the shared callback.
                mUDPProcess = new ProcessBuilder().command(mCmdUDP).redirectErrorStream(true).start();
                mStreamGobblerOutput = new StreamGobbler(mUDPProcess.getInputStream(), callback);
                mStreamGobblerInput = new StreamGobbler(mUDPProcess.getErrorStream(), callback);
                mStreamGobblerOutput.start();
                mStreamGobblerInput.start();
                // Blocks this thread until the process exits or interrupt() breaks the wait.
                mUDPProcess.waitFor();
            } else {
                interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Catches a null-object NullPointerException message or a failed lookup, reports the
            // server as invalid, and tears down.
            if (String.valueOf(e).contains("on a null object reference") || e instanceof UnknownHostException) {
                hLogStatus.logInfo("<b>UDP Client: </b>Invalid UDP Server");
                stopUDP();
            }
            // Interruption is the normal stop path, so it does not notify the listener. Every
            // other failure reports onStop().
            if (!(e instanceof InterruptedException)) mListener.onStop();
        }
    }

    public interface OnTun2SocksListener {
        void onStop();
        void onConnected();
        void onReconnect();
    }
}
