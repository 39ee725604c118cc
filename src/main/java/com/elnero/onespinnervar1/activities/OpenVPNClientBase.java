package com.elnero.onespinnervar1.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.elnero.onespinnervar1.config.ConfigDataBase;
import com.elnero.onespinnervar1.config.ConfigUtil;
import com.elnero.onespinnervar1.logger.hLogStatus;
import com.elnero.onespinnervar1.service.HarlieService;
import com.elnero.onespinnervar1.service.OpenVPNService;
import com.elnero.onespinnervar1.view.StatisticGraphData;

import net.openvpn.openvpn.PrefUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OpenVPNClientBase extends AppCompatActivity {
    private static final String[] SERVER_TYPES = {"ovpn", "udp", "ssh", "dns"};
    // the screen HarlieService hands an OpenVPN start to
    public static OpenVPNClientBase sActivity;

    protected ConfigUtil mConfig = ConfigUtil.getInstance(this);
    protected SharedPreferences mPref;
    protected SharedPreferences.Editor mEditor;
    protected ConfigDataBase serverData;
    protected ConfigDataBase networkData;
    protected StatisticGraphData.DataTransferStats upDateBytes = StatisticGraphData.getStatisticData().getDataTransferStats();
    private OpenVPNService mService;

    protected interface EpkiAliasCallback {
        void onAlias(String alias);
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((OpenVPNService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
    }

    public String resString(int resId) {
        return getString(resId);
    }

    public JSONArray ServerArray() throws JSONException {
        JSONArray all = new JSONArray(serverData.getData());
        JSONArray servers = new JSONArray();
        String type = SERVER_TYPES[mPref.getInt("manual_tunnel_radio", 0)];
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("Type").equals(type)) servers.put(all.getJSONObject(i));
        }
        return servers;
    }

    public JSONArray NetworkArray() throws JSONException {
        return new JSONArray(networkData.getData());
    }

    // puts the chosen server, network and the account typed on screen where the tunnels read them
    public boolean reLoad_Configs() {
        try {
            JSONObject server = ServerArray().getJSONObject(mPref.getInt("7t_SERVER_POSITION", 0));
            JSONArray networks = NetworkArray();
            JSONObject network = networks.length() == 0 ? new JSONObject() : networks.getJSONObject(mPref.getInt("7t_NETWORK_POSITION", 0));
            mEditor.putString("7sshServer", server.getString("Host"))
                .putString("7sshPort", server.optString("Port"))
                .putString("7sshUser", mPref.getString("_screenUsername_key", ""))
                .putString("7sshPass", mPref.getString("_screenPassword_key", ""))
                .putString("7dnsNs", server.optString("Ns"))
                .putString("7dnsKey", server.optString("PubKey"))
                .putString("7dnsDomain", server.optString("Domain"))
                .putString("7proxyHost", network.optString("Proxy"))
                .putString("7proxyPort", network.optString("Port"))
                .putString("7payload", network.optString("Payload"))
                .putString("7sni", network.optString("SNI"))
                .apply();
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public void addlogInfo(String message) {
        hLogStatus.logInfo(message);
    }

    public void init_default_preferences(PrefUtil prefs) {
        String[][] defaults = {{"vpn_proto", "adaptive"}, {"ipv6", "default"}, {"conn_timeout", "30"}, {"compression_mode", "yes"}};
        for (String[] d : defaults) {
            if (prefs.get_string(d[0]) == null) prefs.set_string(d[0], d[1]);
        }
    }

    public String get_gui_version(String name) {
        try {
            return name + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return name;
        }
    }

    // no external PKI keys here: connect without an alias
    public void resolveExternalPkiAlias(EpkiAliasCallback callback) {
        callback.onAlias(null);
    }

    public void submitConnectIntent(String profile, String server, String proto, String ipv6, String conn_timeout,
                                    String username, String password, boolean cache_password, String pk_password,
                                    String response, String epki_alias, String compression_mode, String proxy_name,
                                    String proxy_username, String proxy_password, boolean proxy_allow_creds_dialog,
                                    String gui_version) {
        String p = OpenVPNService.PREFIX;
        startService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.CONNECT)
            .putExtra(p + "PROFILE", profile).putExtra(p + "USERNAME", username).putExtra(p + "PASSWORD", password)
            .putExtra(p + "GUI_VERSION", gui_version));
    }

    public void submitDisconnectIntent() {
        startService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.DISCONNECT));
        startService(new Intent(this, HarlieService.class).setAction(HarlieService.STOP));
    }

    public void doBindService() {
        bindService(new Intent(this, OpenVPNService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public void doUnbindService() {
        unbindService(mConnection);
        mService = null;
    }

    public OpenVPNService.ConnectionStats get_connection_stats() {
        return mService.get_connection_stats();
    }

    public void startOpenVPN() {
        addlogInfo("<b>OpenVPN: </b>connect requested");
    }
}
