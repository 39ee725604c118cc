package com.elnero.onespinnervar1.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elnero.onespinnervar1.HarliesApplication;
import com.elnero.onespinnervar1.R;
import com.elnero.onespinnervar1.adapter.NetworksSpinnerAdapter;
import com.elnero.onespinnervar1.adapter.ServerSpinnerAdapter;
import com.elnero.onespinnervar1.config.AESCrypt;
import com.elnero.onespinnervar1.config.ConfigDataBase;
import com.elnero.onespinnervar1.config.ConfigUtil;
import com.elnero.onespinnervar1.config.JsonRequestConfig;
import com.elnero.onespinnervar1.config.Remotes;
import com.elnero.onespinnervar1.core.ConfigParser;
import com.elnero.onespinnervar1.core.VpnProfile;
import com.elnero.onespinnervar1.core.vpnutils.TunnelUtils;
import com.elnero.onespinnervar1.logger.ConnectionStatus;
import com.elnero.onespinnervar1.logger.HarlieLogs;
import com.elnero.onespinnervar1.logger.hLogStatus;
import com.elnero.onespinnervar1.service.HarlieService;
import com.elnero.onespinnervar1.service.OpenVPNService;
import com.elnero.onespinnervar1.thread.checkUpdate;
import com.elnero.onespinnervar1.utils.FileUtils;
import com.elnero.onespinnervar1.utils.RetrieveData;
import com.elnero.onespinnervar1.utils.util;
import com.elnero.onespinnervar1.view.CircleProgressBar;
import com.elnero.onespinnervar1.view.StatisticGraphData;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.openvpn.openvpn.PasswordUtil;
import net.openvpn.openvpn.PrefUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenVPNClient extends OpenVPNClientBase implements hLogStatus.StateListener, hLogStatus.ByteCountListener, View.OnClickListener {

    public enum FinishOnConnect {
        DISABLED,
        ENABLED,
        ENABLED_ACROSS_ONSTART,
        PENDING
    }

    private FinishOnConnect delayed_finish_on_connect = FinishOnConnect.DISABLED;

    private Spinner ServerSpin, NetworkSpin;
    private TextView Config_vers;

    /*AdMob*/
    private InterstitialAd mInterstitialAd = null;

    private static boolean isConnected = false;


    private util mUtils;
    private FileUtils mFileUtils;

    private EditText xUser, xPass;
    private TextView ac_xp;
    private static final int START_BIND_CALLED = 1;
    private AlertDialog cBuiler;
    public static Remotes mRemotes;
    private TextView byteIn_view;
    private TextView byteOut_view;
    private TextView duration_view;
    private CircleProgressBar circleProgressBar;
    private Button btn_connector;
    private TextView status_view;
    private String TAG = "OpenVPNClient";
    private AdView mAdView;
    private PrefUtil prefs;
    private PasswordUtil pwds;
    private FinishOnConnect finish_on_connect = delayed_finish_on_connect;
    private static long m_SentBytes = 0L;
    private static long m_ReceivedBytes = 0L;
    private Handler mHandler;
    private static final int REQUEST_IMPORT_FILE = 2;
    private static final int RC_APP_UPDATE = 100;
    private Handler stats_timer_handler = new Handler();
    private Runnable stats_timer_task = new Runnable()
    {
        public void run()
        {
            if (hLogStatus.isTunnelActive()){
                duration_view.setText(upDateBytes.isConnected() ? upDateBytes.elapsedTimeToDisplay(upDateBytes.getElapsedTime()) : "00h:00m:00s");
            }
            show_stats();
            schedule_stats();
        }
    };
    private boolean isCheckUpdateIsRunning = false;

    private AppUpdateManager mAppUpdateManager;
    private ScheduledExecutorService mScheduler;
    private RequestQueue mQueue;
    private InstallStateUpdatedListener installUpdatelistener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(@NonNull InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                showCompleterUpdate();
            }
        }
    };

    private void cancel_stats() {
        stats_timer_handler.removeCallbacks(stats_timer_task);
    }

    private void doUpdateLayout() {
        boolean areButtonsEnabled = !hLogStatus.isTunnelActive();
        ServerSpin.setEnabled(areButtonsEnabled);
        NetworkSpin.setEnabled(areButtonsEnabled);
        xUser.setEnabled(areButtonsEnabled);
        xPass.setEnabled(areButtonsEnabled);
        if (!isConnected){
            btn_connector.setBackgroundResource(R.drawable.rdz_btn);
            circleProgressBar.setColor(Color.RED);
            status_view.setTextColor(Color.RED);
        }
    }


    private void do_connect(String password_override) {
        init_default_preferences(prefs);
        prefs.set_string("n_username", mConfig.getSecureString("7sshUser"));
        String username = mConfig.getSecureString("7sshUser");
        String password = mConfig.getSecureString("7sshPass");
        String ipv6 = prefs.get_string("ipv6");
        String conn_timeout = prefs.get_string("conn_timeout");
        String compression_mode = prefs.get_string("compression_mode");
        String gui_version = get_gui_version("net.openvpn.connect.android");
        // connect to OpenVPNService
        submitConnectIntent("SampleVpnX", null, prefs.get_string("vpn_proto"), ipv6, conn_timeout, username, password, false, null, null, password_override, compression_mode, null, null, null, true, gui_version);
    }



    private void loadDefaultProfiles() {
        boolean profileLoaded = false;
        try {
            String filename = String.format("%s.ovpn", URLEncoder.encode("SampleVpnX", "UTF-8"));
            String fileData = FileUtils.readFromRaw(this, R.raw.ovpn_cert);
            ConfigParser config_parser = new ConfigParser();
            config_parser.parseConfig(new StringReader(fileData));
            VpnProfile profile = config_parser.convertProfile();
            profile.mName = "SampleVpnX";
            if (profile.checkProfile(this) != R.string.no_error_found) {
                throw new RemoteException(getString(profile.checkProfile(this)));
            }
            profile.mProfileCreator = getPackageName();
            profile.mUsername = "SampleVpnX";
            profile.mPassword = "SampleVpnX";
            profile.mUseCustomConfig = true;
            fileData = profile.getConfigFile(this, true);
            File file = new File(getFilesDir(), filename);
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(fileData.getBytes());
            outputStream.flush();
            outputStream.close();
            profileLoaded = true;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            profileLoaded = false;
        }
        if (profileLoaded) {
            startService(new Intent(OpenVPNClient.this, OpenVPNService.class).setAction("net.openvpn.openvpn.ADD_PROFILE"));
        }
    }

    private ServerSpinnerAdapter adapter(){
        ArrayList<JSONObject> array_server = new ArrayList<>();
        ServerSpinnerAdapter adapter = new ServerSpinnerAdapter(OpenVPNClient.this, array_server);
        adapter.setPath("servers");
        try {
            JSONArray jsonArray = ServerArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject ips = jsonArray.getJSONObject(i);
                array_server.add(ips);
            }
        }catch (Exception exception){
            util.showSnackInfo(R.drawable.ic_error, "ServerSpinnerAdapter Error!", exception.getMessage(), OpenVPNClient.this);
            adapter = null;
        }
        return adapter;
    }

    private NetworksSpinnerAdapter networksAdapter(){
        ArrayList<JSONObject> array_networks = new ArrayList<>();
        NetworksSpinnerAdapter adapter = new NetworksSpinnerAdapter(OpenVPNClient.this, array_networks);
        adapter.setPath("Networks");
        try {
            JSONArray jsonArray = NetworkArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject ips = jsonArray.getJSONObject(i);
                array_networks.add(ips);
            }
        }catch (Exception exception){
            util.showSnackInfo(R.drawable.ic_error, "NetworksSpinnerAdapter Error!", exception.getMessage(), OpenVPNClient.this);
            adapter = null;
        }
        return adapter;
    }

    private void loadIds() {
        btn_connector = findViewById(R.id.btn_connect);
        circleProgressBar = findViewById(R.id.circle_progress);
        duration_view = findViewById(R.id.duration);
        byteIn_view = findViewById(R.id.bytes_in);
        byteOut_view = findViewById(R.id.bytes_out);
        status_view = findViewById(R.id.status);

        Config_vers=findViewById(R.id.config_version);
        ServerSpin=findViewById(R.id.profile);
        NetworkSpin=findViewById(R.id.networks);
        cBuiler = new AlertDialog.Builder(this).create();

        xUser = findViewById(R.id.x_username);
        xPass = findViewById(R.id.x_password);

        ac_xp = findViewById(R.id.ac_xp);
        ac_xp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9f);
        xUser.setText(mPref.getString("_screenUsername_key", ""));
        xUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String username = xUser.getText().toString().trim();
                mEditor.putString("_screenUsername_key", username).apply();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        xPass.setText(mPref.getString("_screenPassword_key", ""));
        xPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String password = xPass.getText().toString().trim();
                mEditor.putString("_screenPassword_key", password).apply();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }



    private void onDestroyBanner() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    private void onPauseBanner() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    private void onResumeBanner() {
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    private void resolve_epki_alias_then_connect() {
        resolveExternalPkiAlias(alias -> do_connect(alias));
    }


    private void schedule_stats() {
        cancel_stats();
        stats_timer_handler.postDelayed(stats_timer_task, 1000L);
    }

    private void setupInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,mRemotes.InterstitialID(), adRequest,
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    // The mInterstitialAd reference will be null until
                    // an ad is loaded.
                    mInterstitialAd = interstitialAd;
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            mInterstitialAd = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            mInterstitialAd = null;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                        }
                    });
                }
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    mInterstitialAd = null;
                }
            });
    }

    private void showCompleterUpdate() {

        Snackbar snackbar = Snackbar.make(
            findViewById(android.R.id.content),
            "New app is ready!",
            Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Install", view -> {
            mAppUpdateManager.completeUpdate();
        });
        snackbar.setActionTextColor(Color.parseColor("#ffffff"));
        snackbar.show();
    }

    private void showExpireDate() {
        if (!util.isNetworkAvailable(this)){
            return;
        }
        try {
            //api
            String apiKey = mRemotes.WebPanelURL()+"/api/auth.php?username=%s&password=%s&device_id=%s&device_model=%s";

            String username = mPref.getString("_screenUsername_key", "");
            String password = mPref.getString("_screenPassword_key", "");
            if (!username.isEmpty() && !password.isEmpty()) {
                String deviceModel = android.os.Build.MODEL;
                String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                // query values are URL-encoded so that special characters cannot alter the request
                StringRequest eRequest = new StringRequest(String.format(apiKey, URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"), deviceID, URLEncoder.encode(deviceModel, "UTF-8")), response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("device_match").equals("none")) {
                            onAuthFailed("Authentication Failed!");
                            return;
                        }
                        if (jsonObject.getString("device_match").equals("false")) {
                            onDeviceNotMatch("Multi Login Detected!");
                            return;
                        }
                        onExpireDate(jsonObject.getString("expiry"));
                    } catch (Exception e) {
                        mEditor.putString("_AccountXp", "Expiry date failed to load!").apply();
                        ac_xp.setText("Expiry date failed to load!");
                        ac_xp.setTextColor(Color.RED);
                    }
                }, error -> {
                    ac_xp.setText("Checking account...");
                    ac_xp.setTextColor(Color.WHITE);
                    // retry the account check after 5 seconds
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showExpireDate();
                        }
                    }, 5000L);
                });
                mQueue.add(eRequest);
            } else {

                ac_xp.setText("Username and Password is empty!");
                ac_xp.setTextColor(Color.WHITE);
                showSnackbar("Username and Password is empty!");
                stopTunnelService();
            }
         }catch (Exception e){
                mEditor.putString("_AccountXp", "Expiry date failed to load!").apply();
                ac_xp.setText("Expiry date failed to load!");
                ac_xp.setTextColor(Color.RED);         
        }
    }

    private void showInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(OpenVPNClient.this);
        }
    }

    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),message, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    private void startOrStopTunnel() {
        if (hLogStatus.isTunnelActive()) {
            stopTunnelService();
            cancel_stats();
        } else {
            mEditor.putInt("loadOnce", 0).apply();
            if (checkConfiguration()) {
                start_connect();
            } 
        }
    }

    private void start_connect() {
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            try {
                startActivityForResult(intent, START_BIND_CALLED);
            } catch (ActivityNotFoundException ignored) {
            }
        } else {
            TunnelUtils.restartRotateAndRandom();
            schedule_stats();
            //strart new connect schedule
            StatisticGraphData.getStatisticData().getDataTransferStats().startConnected();
            startService(new Intent(OpenVPNClient.this, HarlieService.class).setAction("mtk.all.net.com:startTunnel"));
        }
    }

    private void stop() {
        stop_service();
        doUnbindService();
    }

    private void stop_service() {
        hLogStatus.removeStateListener(this);
        hLogStatus.removeByteCountListener(this);
    }

    private boolean checkConfiguration() {

        if (!reLoad_Configs()) {
            Toast.makeText(getApplicationContext(), "error: Config load error!", Toast.LENGTH_LONG).show();
            return false;
        }else if (!util.isNetworkAvailable(this)) {
            Toast.makeText(getApplicationContext(), "Please connect to the internet", Toast.LENGTH_LONG).show();
            return false;
        } else if (util.isSniffer(this)) {
            addlogInfo("<b>Another running VPN application has been detected, stop it before</b>");
            Toast.makeText(getApplicationContext(), "Another running VPN application has been detected, stop it before", Toast.LENGTH_LONG).show();
            circleProgressBar.setProgressWithAnimation(0.0F);
            submitDisconnectIntent();
            return false;
        } else if (mPref.getBoolean("_isAutoLogIn", false)) {
            if (mConfig.getSecureString("7sshUser").isEmpty() || mConfig.getSecureString("7sshPass").isEmpty()) {
                Toast.makeText(getApplicationContext(), "Server Account is empty!", Toast.LENGTH_LONG).show();
                return false;
            }
        }else if (mConfig.getSecureString("7sshUser").isEmpty() || mConfig.getSecureString("7sshPass").isEmpty()) {
            Toast.makeText(getApplicationContext(), "Server Account is empty!", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void showDialog(String title, String message) {
        if (cBuiler.isShowing())
            cBuiler.dismiss();
        cBuiler = new AlertDialog.Builder(this).create();
        cBuiler.setTitle(title);
        cBuiler.setMessage(message);
        cBuiler.setIcon(R.drawable.ic_launcher);
        cBuiler.setButton(DialogInterface.BUTTON_POSITIVE, "Close", (dialog, which) -> dialog.dismiss());
        cBuiler.show();
    }

    public void onAuthFailed(String reason) {
        stopTunnelService();
        ac_xp.setText(resString(R.string.state_auth_failed));
        ac_xp.setTextColor(Color.RED);
        showSnackbar(resString(R.string.state_auth_failed));
    }
    @Override
    public void onBackPressed() {
        Intent a = new Intent(Intent.ACTION_MAIN);
        a.addCategory(Intent.CATEGORY_HOME);
        a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(a);
    }

    public void onClick(View view) {
        int viewId = view.getId();
        finish_on_connect = FinishOnConnect.DISABLED;
        if (viewId == R.id.btn_connect) {
            String username = mPref.getString("_screenUsername_key", "");
            String password = mPref.getString("_screenPassword_key", "");
            if (!username.isEmpty() && !password.isEmpty()) {
                startOrStopTunnel();
            }else {
                ac_xp.setText("Username and Password is empty!");
                ac_xp.setTextColor(Color.WHITE);
                showSnackbar("Input your Username and Password...");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

       Ax.xs();

        mRemotes = new Remotes(this);
        mUtils = new util(this);
        mFileUtils = new FileUtils();
        mHandler = new Handler();
        prefs = new PrefUtil(PreferenceManager.getDefaultSharedPreferences(this));
        pwds = new PasswordUtil(PreferenceManager.getDefaultSharedPreferences(this));
        mPref = HarliesApplication.getPrivateSharedPreferences();
        mEditor = mPref.edit();
        serverData = new ConfigDataBase(this, "mServerData");
        networkData = new ConfigDataBase(this, "mNetwrokData");


        init_default_preferences(prefs);
        LoadDefaultConfig();
        loadDefaultProfiles();
        loadIds();
        doBindService();

        RadioGroup tunnelX = findViewById(R.id.tunnel_radio);

        final int[] radioIds = {R.id.type_ovpn, R.id.type_udp, R.id.type_ssh, R.id.type_dns};

        if (adapter() != null) {
            ServerSpin.setAdapter(adapter());
        }
        if (networksAdapter() != null) {
            NetworkSpin.setAdapter(networksAdapter());
        }
        tunnelX.check(radioIds[mPref.getInt("manual_tunnel_radio", 0)]);
        tunnelX.setOnCheckedChangeListener((group, checkedId) -> {
            mEditor.putInt("manual_tunnel_radio", getCheckedPosition(checkedId)).apply();
            if (adapter() != null) {
                ServerSpin.setAdapter(adapter());
            }
            if (networksAdapter() != null) {
                NetworkSpin.setAdapter(networksAdapter());
            }
        });

        ServerSpin.setSelection(mPref.getInt("7t_SERVER_POSITION", 0));
        ServerSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mEditor.putInt("7t_SERVER_POSITION", position).apply();
                reLoad_Configs();

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        NetworkSpin.setSelection(mPref.getInt("7t_NETWORK_POSITION", 0));
        NetworkSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mEditor.putInt("7t_NETWORK_POSITION", position).apply();
                reLoad_Configs();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (util.isNetworkAvailable(this)) {
            setBanner();
        }

        // Hide Server Type Lists
        String SHOW_OVPN = mRemotes.hasOVPN();
        String SHOW_UDP = mRemotes.hasUDP();
        String SHOW_SSH = mRemotes.hasSSH();
        String SHOW_DNS = mRemotes.hasDNS();

        RadioButton mOvpn = findViewById(R.id.type_ovpn);
        if (SHOW_OVPN.contains("true")) {
            mOvpn.setVisibility(View.VISIBLE);
        } else {
            mOvpn.setVisibility(View.GONE);
        }
        RadioButton mUDP = findViewById(R.id.type_udp);
        if (SHOW_UDP.contains("true")) {
            mUDP.setVisibility(View.VISIBLE);
        } else {
            mUDP.setVisibility(View.GONE);
        }
        RadioButton mSSH = findViewById(R.id.type_ssh);
        if (SHOW_SSH.contains("true")) {
            mSSH.setVisibility(View.VISIBLE);
        } else {
            mSSH.setVisibility(View.GONE);
        }
        RadioButton mDNS = findViewById(R.id.type_dns);
        if (SHOW_DNS.contains("true")) {
            mDNS.setVisibility(View.VISIBLE);
        } else {
            mDNS.setVisibility(View.GONE);
        }

        btn_connector.setOnClickListener(this);
        mQueue = Volley.newRequestQueue(this);
        mScheduler = Executors.newSingleThreadScheduledExecutor();
        mScheduler.scheduleAtFixedRate(new Runnable() {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (util.isNetworkAvailable(OpenVPNClient.this) && !isCheckUpdateIsRunning) {
                        autoUpdate();
                        autoUpdate2();
                        updateSettings(true);
                    }
                } catch (Exception e) {
                    hLogStatus.logDebug(e.getMessage());
                }
            }
            });
        }
        }, 0, 120, TimeUnit.SECONDS);

        mAppUpdateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfo = mAppUpdateManager.getAppUpdateInfo();
        appUpdateInfo.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
        @Override
        public void onSuccess(AppUpdateInfo info) {
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                try {
                    mAppUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, OpenVPNClient.this, RC_APP_UPDATE);
                } catch (IntentSender.SendIntentException ignored) {
                }
            }
        }
        });
        mAppUpdateManager.registerListener(installUpdatelistener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case START_BIND_CALLED:
                if (resultCode == Activity.RESULT_OK) {
                    start_connect();
                }
                break;
            case REQUEST_IMPORT_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    JSONObject jsonOffline;
                    String configText = FileUtils.readTextUri(OpenVPNClient.this, data.getData());
                    String configJson = FileUtils.showJson(configText);
                    try {
                        JSONArray jsonArray = new JSONArray();
                        jsonOffline = new JSONObject(configJson);
                        double jVersion = jsonOffline.getDouble("Version");
                        String mVersion = mPref.getString("7t_CONFIG_VERSION", "0");
                        if (jVersion <= Double.valueOf(mVersion)) {
                            Toast.makeText(getApplicationContext(), "Your config is up to date", Toast.LENGTH_LONG).show();
                        } else {           
                           
                            if (jsonOffline.getJSONArray("HTTPNetworks").length() != 0) {
                                for (int j = 0; j < jsonOffline.getJSONArray("HTTPNetworks").length(); ++j) {
                                    jsonArray.put(jsonOffline.getJSONArray("HTTPNetworks").getJSONObject(j));
                                }
                            }
                            if (jsonOffline.getJSONArray("SSLNetworks").length() != 0) {
                                for (int j = 0; j < jsonOffline.getJSONArray("SSLNetworks").length(); ++j) {
                                    jsonArray.put(jsonOffline.getJSONArray("SSLNetworks").getJSONObject(j));
                                }
                            }

                            serverData.updateData("1", jsonOffline.getJSONArray("Servers").toString());
                            networkData.updateData("1",  jsonArray+"");

                            ServerSpin.setSelection(0);
                            NetworkSpin.setSelection(0);
                            mEditor.putInt("7t_SERVER_POSITION", 0).apply();
                            mEditor.putInt("7t_NETWORK_POSITION", 0).apply();

                            mEditor.putString("7t_CONFIG_VERSION", jsonOffline.getString("Version")).apply();
                            mEditor.putString("7t_RELEASE_NOTE_KEY", jsonOffline.getString("ReleaseNotes")).apply();
                            mEditor.putString("7_CONTACT_SUPPORT", jsonOffline.getString("contactSupport")).apply();
                            mEditor.putString("7t_SINGLE_CERT", jsonOffline.getString("Ovpn_Cert")).apply();
                            mConfig.clearSplit();
                            mEditor.putBoolean("isRandom", false).apply();
                            reLoad_Configs();

                            if (adapter() != null) {
                                ServerSpin.setAdapter(adapter());
                            }
                            if (networksAdapter() != null) {
                                NetworkSpin.setAdapter(networksAdapter());
                            }
                            
                            stopTunnelService();
                            Config_vers.setText(mPref.getString("7t_CONFIG_VERSION", "1.1"));
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    stopTunnelService();
                }else{
                    recreate();
                }
                break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mScheduler.shutdownNow();
        mQueue.stop();
        onDestroyBanner();
        cancel_stats();
        stop();
    }

    @SuppressLint("WrongConstant")

    public void onDeviceNotMatch(String reason) {
        ac_xp.setText(getString(R.string.multi_login));
        ac_xp.setTextColor(Color.RED);
        showSnackbar(resString(R.string.multi_login));
        stopTunnelService();
    }

    public void onExpireDate(String expiry) {
        if (ac_xp == null)
            return;
        if (expiry.equals("none")) {
            ac_xp.setText(expiry);
        } else {
            ac_xp.setText(getDaysLeft(expiry));
            mEditor.putString("ExpireDate", getDaysLeft(expiry)).apply();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        onPauseBanner();
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeBanner();
        hLogStatus.addStateListener(this);
        hLogStatus.addByteCountListener(this);

        if (hLogStatus.isTunnelActive()){
             schedule_stats();
        }

        Config_vers.setText(mPref.getString("7t_CONFIG_VERSION", "1.1"));
        showExpireDate();
        setupInterstitial();
        doUpdateLayout();
        autoUpdate();
        autoUpdate2();
        updateSettings(true);
        mAppUpdateManager
            .getAppUpdateInfo()
            .addOnSuccessListener(
                new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability()
                    == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    try {
                        mAppUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            OpenVPNClient.this,
                            RC_APP_UPDATE);
                    } catch (IntentSender.SendIntentException ignored) {
                    }
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAppUpdateManager != null) {
            mAppUpdateManager.unregisterListener(installUpdatelistener);
        }
    }

    public void setBanner() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        FrameLayout bannerContain = findViewById(R.id.dashboard_banner);
        mAdView = new AdView(this);
        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);
        mAdView.setAdUnitId(mRemotes.DashboardBannerID());
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerContain.addView(mAdView);
        mAdView.loadAd(adRequest);
    }

    public AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public void show_stats() {
        if (hLogStatus.isTunnelActive()) {
            if (mConfig.getServerType().equals("MTK_TYPE_OVPN")) {
                try {
                    OpenVPNService.ConnectionStats stats = get_connection_stats();
                    hLogStatus.updateByteCount(stats.bytes_in, stats.bytes_out);
                } catch (Exception exception) {
                }
            } else if (mConfig.getServerType().equals("MTK_TYPE_SSH") || mConfig.getServerType().equals("MTK_TYPE_DNS")) {
                hLogStatus.updateByteCount(upDateBytes.getTotalBytesReceived(), upDateBytes.getTotalBytesSent());
            } else if (mConfig.getServerType().equals("SERVER_TYPE_UDP_HYSTERIA_V1")) {
                List<Long> mDataSpeed = RetrieveData.findData();
                long mSentData = mDataSpeed.get(1);
                long mReceivedData = mDataSpeed.get(0);
                m_SentBytes += mSentData;
                m_ReceivedBytes += mReceivedData;
                hLogStatus.updateByteCount(m_ReceivedBytes, m_SentBytes);
            }
        }
    }

    @Override
    public void startOpenVPN() {
        resolve_epki_alias_then_connect();
        super.startOpenVPN();
    }

    public void stopTunnelService() {
        m_SentBytes = 0L;
        m_ReceivedBytes = 0L;
        circleProgressBar.setProgressWithAnimation(0.0F);
        circleProgressBar.setColor(Color.RED);
        btn_connector.setBackgroundResource(R.drawable.rdz_btn);
        status_view.setTextColor(Color.RED);
        submitDisconnectIntent();
        findViewById(R.id.ac_ly).setVisibility(View.VISIBLE);
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        byteIn_view.setText(ConfigUtil.render_bandwidth(in, false));
        byteOut_view.setText(ConfigUtil.render_bandwidth(out, false));
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, int progressCent) {
        //setting up progress bar
        mHandler.post(() -> {
            isConnected = state.equals(resString(R.string.state_connected));
            status_view.setText(state);
            if (hLogStatus.isTunnelActive() && !isConnected) {
                btn_connector.setBackgroundResource(R.drawable.rdz_btn);
                circleProgressBar.setColor(Color.RED);
                status_view.setTextColor(Color.RED);
            }
            circleProgressBar.setProgressWithAnimation(hLogStatus.isTunnelActive() ? progressCent : 0.0F);
            doUpdateLayout();
        });
        //status texts
        switch (state) {
            case "Connected":
                isConnected = true;
                btn_connector.setBackgroundResource(R.drawable.rdz_btn_cn);
                circleProgressBar.setColor(Color.GREEN);
                status_view.setTextColor(Color.GREEN);
                setupInterstitial();
                showInterstitial();
                findViewById(R.id.ac_ly).setVisibility(View.GONE);
                ac_xp.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showExpireDate();
                    }
                }, 5000L);
                break;
            case "Reconnecting":
                break;
            default:
                break;
        }
    }

    public boolean LoadDefaultConfig() {
        boolean connect_first_time = mPref.getBoolean("connect_first_time", true);
        if (connect_first_time) {
            String  configText = FileUtils.readFromAsset(OpenVPNClient.this);
            try {
                JSONObject defaultConfig = new JSONObject(configText);
                JSONArray jsonArray = new JSONArray();
                if (defaultConfig.getJSONArray("HTTPNetworks").length()!=0){
                    for (int i=0; i<defaultConfig.getJSONArray("HTTPNetworks").length(); i++){
                        jsonArray.put(defaultConfig.getJSONArray("HTTPNetworks").getJSONObject(i));
                    }
                }

                if (defaultConfig.getJSONArray("SSLNetworks").length()!=0){
                    for (int b=0; b<defaultConfig.getJSONArray("SSLNetworks").length(); b++){
                        jsonArray.put(defaultConfig.getJSONArray("SSLNetworks").getJSONObject(b));
                    }
                }

                if (jsonArray.length()==0){
                    networkData.insertData("[]");
                }else if (jsonArray.length()!=0){
                    networkData.insertData(jsonArray+"");
                }
                serverData.insertData(defaultConfig.getJSONArray("Servers").toString());

                mEditor.putString("7t_CONFIG_VERSION", defaultConfig.getString("Version")).apply();
                mEditor.putString("7t_RELEASE_NOTE_KEY", defaultConfig.getString("ReleaseNotes")).apply();
                mEditor.putString("7_CONTACT_SUPPORT", defaultConfig.getString("contactSupport")).apply();
                mEditor.putString("7t_SINGLE_CERT", defaultConfig.getString("Ovpn_Cert")).apply();
                reLoad_Configs();

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
                        requestPermissions(permissions, 1234);
                    }
                }
                mEditor.putBoolean("connect_first_time", false).apply();
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            return false;
        }
    }

    public void mImport(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_IMPORT_FILE);
    }

    public void mIphunt(View view) {
        LayoutInflater inflater = LayoutInflater.from(OpenVPNClient.this);
        View dialogView = inflater.inflate(R.layout.notif2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(OpenVPNClient.this);
        builder.setView(dialogView);
        TextView titleView = dialogView.findViewById(R.id.notiftext1);
        TextView messageView = dialogView.findViewById(R.id.confimsg);
        TextView checkButton = dialogView.findViewById(R.id.appButton1);
        TextView closeButton = dialogView.findViewById(R.id.appButton2);
        titleView.setText("GTM IP Hunter");
        messageView.setText("To connect to GTM No Load No Blocking, Make sure that you are now in the Magic IP. Click the button to check your IP!");
        checkButton.setText("Check Now");
        closeButton.setText("Close");
        AlertDialog alertDialog = builder.create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setGravity(Gravity.CENTER);
        alertDialog.show();

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Handler handler = new Handler();
                final int delay = 1000; //milliseconds
                messageView.setText("Please wait while we are checking your IP...");
                checkButton.setEnabled(false);
                checkButton.setText("Checking...");

                handler.postDelayed(() -> new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL("http://noloadbalance.globe.com.ph");
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(mPref.getString("iphunt_proxy", "104.16.213.74"), 80)));
                            conn.setRequestMethod("GET");
                            conn.connect();
                            int contentlength = conn.getContentLength();
                            conn.setConnectTimeout(3000);
                            InputStream input = conn.getInputStream();
                            byte[] buffer = new byte[4096];
                            int n = - 1;
                            int total = 0;
                            while ((n = input.read(buffer)) != -1) {
                                total = total + n;
                            }
                            input.close();
                            if (total == 333) {
                                runOnUiThread(() -> {
                                messageView.setText("\u2705 Congrats!! You are now connected to MAGIC IP.");
                                checkButton.setText("Check Again");
                                checkButton.setEnabled(true);
                                });
                            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                runOnUiThread(() -> {
                                messageView.setText("\u2705 Congrats!! You are now connected to MAGIC IP.");
                                checkButton.setText("Check Again");
                                checkButton.setEnabled(true);
                                });
                            } else {
                                runOnUiThread(() -> {
                                messageView.setText("\uD83D\uDEAB Disconnected. Please Airplane Mode On/Off and Try Again.");
                                checkButton.setText("Check Again");
                                checkButton.setEnabled(true);
                                });
                            }
                        } catch (IOException err) {
                            runOnUiThread(() -> {
                            checkButton.setText("Check Again");
                            checkButton.setEnabled(true);
                            messageView.setText("\uD83D\uDEAB Disconnected. Please Airplane Mode On/Off and Try Again.");
                            });
                        }
                    }
                }).start(), delay);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void mLogs(View view) {
        startActivityForResult(new Intent(this, HarlieLogs.class), 0);
    }

    public void mPanel(View view) {
        try {
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(mRemotes.WebPanelURL()+"/login")), "launch Panel"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void mTelegram(View view) {
        try {
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(mConfig.getContactUrl())), "launch Telegram"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void mUpdate(View view) {
        updateSettings(false);
        this.isCheckUpdateIsRunning = true;
        new checkUpdate(this, mRemotes.OnlineUpdateLink3(), new checkUpdate.Listener() {
        @Override
        public void onCompleted(String result) {
            isCheckUpdateIsRunning = false;
            JSONObject jsonOffline;
            String configJson = FileUtils.showJson(result);
            try {
                JSONArray jsonArray = new JSONArray();
                jsonOffline = new JSONObject(configJson);
                double jVersion = jsonOffline.getDouble("Version");
                String mVersion = mPref.getString("7t_CONFIG_VERSION", "0");
                if (jVersion <= Double.valueOf(mVersion)) {
                    showDialog("Your config is up to date", jsonOffline.getString("ReleaseNotes"));
                } else {        

                   if (jsonOffline.getJSONArray("HTTPNetworks").length()!=0){
                       for (int i=0; i<jsonOffline.getJSONArray("HTTPNetworks").length(); i++){
                            jsonArray.put(jsonOffline.getJSONArray("HTTPNetworks").getJSONObject(i));
                        }
                    }
                    if (jsonOffline.getJSONArray("SSLNetworks").length()!=0){
                        for (int b=0; b<jsonOffline.getJSONArray("SSLNetworks").length(); b++){
                            jsonArray.put(jsonOffline.getJSONArray("SSLNetworks").getJSONObject(b));
                        }
                    }

                    serverData.updateData("1", jsonOffline.getJSONArray("Servers").toString());
                    networkData.updateData("1",  jsonArray+"");

                    Config_vers.setText(jsonOffline.getString("Version"));

                    mEditor.putInt("7t_SERVER_POSITION", 0).apply();
                    mEditor.putInt("7t_NETWORK_POSITION", 0).apply();

                    if (adapter() != null) {
                        ServerSpin.setAdapter(adapter());
                    }
                    if (networksAdapter() != null) {
                        NetworkSpin.setAdapter(networksAdapter());
                    }
                    ServerSpin.setSelection(0);
                    NetworkSpin.setSelection(0);

                    mEditor.putString("7t_CONFIG_VERSION", jsonOffline.getString("Version")).apply();
                    mEditor.putString("7t_RELEASE_NOTE_KEY", jsonOffline.getString("ReleaseNotes")).apply();
                    mEditor.putString("7_CONTACT_SUPPORT", jsonOffline.getString("contactSupport")).apply();
                    mEditor.putString("7t_SINGLE_CERT", jsonOffline.getString("Ovpn_Cert")).apply();
                    reLoad_Configs();
                    mConfig.clearSplit();
                    mEditor.putBoolean("isRandom", false).apply();
                    showDialog("Release Note", jsonOffline.getString("ReleaseNotes"));
                    doUpdateLayout();
                }
            } catch (Exception e) {
                isCheckUpdateIsRunning = false;
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(String message) {
            isCheckUpdateIsRunning = false;
            Toast.makeText(OpenVPNClient.this, message, Toast.LENGTH_LONG).show();
        }
        }).start(true);
    }

    private int getCheckedPosition(int checkedId) {
        if (checkedId == R.id.type_ovpn)
            return 0;
        else if (checkedId == R.id.type_udp)
            return 1;
        else if (checkedId == R.id.type_ssh)
            return 2;
        else if (checkedId == R.id.type_dns)
            return 3;
        return 0;
    }

    private String getDaysLeft(String expiry) {
        if (expiry.contains(" ")) {
            expiry = expiry.split(" ")[0];
        }
        String[] mExtract = expiry.split("-");
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.set(Integer.valueOf(mExtract[0]), Integer.valueOf(mExtract[1]) - 1, Integer.valueOf(mExtract[2]));
        long mTimeNow = Calendar.getInstance().getTimeInMillis();
        long mTimeLater = mCalendar.getTimeInMillis();
        long mDiff = mTimeLater - mTimeNow;
        return String.format("Expires in %s Days", mDiff / (1000L * 60 * 60 * 24));
    }

    private void autoUpdate() {
        this.isCheckUpdateIsRunning = true;
        new checkUpdate(this, mRemotes.OnlineUpdateLink3(), new checkUpdate.Listener() {
        
        @Override
        public void onCompleted(String result) {
            isCheckUpdateIsRunning = false;
            JSONObject jsonOffline;
            String configJson = FileUtils.showJson(result);
            try {
                JSONArray jsonArray = new JSONArray();
                jsonOffline = new JSONObject(configJson);
                double jVersion = jsonOffline.getDouble("Version");
                String mVersion = mPref.getString("7t_CONFIG_VERSION", "0");
                if (jVersion <= Double.valueOf(mVersion)) {
                    Config_vers.setText(jsonOffline.getString("Version"));
                } else { 
                    if (jsonOffline.getJSONArray("HTTPNetworks").length()!=0){
                       for (int i=0; i<jsonOffline.getJSONArray("HTTPNetworks").length(); i++){
                           jsonArray.put(jsonOffline.getJSONArray("HTTPNetworks").getJSONObject(i));
                        }
                    }
                    if (jsonOffline.getJSONArray("SSLNetworks").length()!=0){
                        for (int b=0; b<jsonOffline.getJSONArray("SSLNetworks").length(); b++){
                            jsonArray.put(jsonOffline.getJSONArray("SSLNetworks").getJSONObject(b));
                        }
                    }

                    serverData.updateData("1", jsonOffline.getJSONArray("Servers").toString());
                    networkData.updateData("1",  jsonArray+"");

                    Config_vers.setText(jsonOffline.getString("Version"));
                    
                    mEditor.putInt("7t_SERVER_POSITION", 0).apply();
                    mEditor.putInt("7t_NETWORK_POSITION", 0).apply();

                    if (adapter() != null) {
                        ServerSpin.setAdapter(adapter());
                    }
                    if (networksAdapter() != null) {
                        NetworkSpin.setAdapter(networksAdapter());
                    }

                    ServerSpin.setSelection(0);
                    NetworkSpin.setSelection(0);

                    mEditor.putString("7t_CONFIG_VERSION", jsonOffline.getString("Version")).apply();
                    mEditor.putString("7t_RELEASE_NOTE_KEY", jsonOffline.getString("ReleaseNotes")).apply();
                    mEditor.putString("7_CONTACT_SUPPORT", jsonOffline.getString("contactSupport")).apply();
                    mEditor.putString("7t_SINGLE_CERT", jsonOffline.getString("Ovpn_Cert")).apply();
                    reLoad_Configs();
                    mConfig.clearSplit();
                    mEditor.putBoolean("isRandom", false).apply();
                    doUpdateLayout();
                    showDialog("Release Note", jsonOffline.getString("ReleaseNotes"));
                }
            } catch (Exception e) {
                isCheckUpdateIsRunning = false;
            }
        }

        @Override
        public void onError(String message) {
            isCheckUpdateIsRunning = false;
        }
        }).start(false);
    }

    private void autoUpdate2() {
        this.isCheckUpdateIsRunning = true;
        new checkUpdate(this, mRemotes.AccountCheckerBannerID(), new checkUpdate.Listener() {            
            @Override
            public void onCompleted(String result) {
                isCheckUpdateIsRunning = false;
                JSONObject jsonOffline;
                String configJson = FileUtils.showJson(result);
                try {
                    JSONArray jsonArray = new JSONArray();
                    jsonOffline = new JSONObject(configJson);
                    double jVersion = jsonOffline.getDouble("Version");
                    String mVersion = mPref.getString("7t_CONFIG_VERSION", "0");
                    if (jVersion <= Double.valueOf(mVersion)) {
                        Config_vers.setText(jsonOffline.getString("Version"));
                    } else { 

                        if (jsonOffline.getJSONArray("HTTPNetworks").length()!=0){
                            for (int i=0; i<jsonOffline.getJSONArray("HTTPNetworks").length(); i++){
                                jsonArray.put(jsonOffline.getJSONArray("HTTPNetworks").getJSONObject(i));
                            }
                        }
                        if (jsonOffline.getJSONArray("SSLNetworks").length()!=0){
                            for (int b=0; b<jsonOffline.getJSONArray("SSLNetworks").length(); b++){
                                jsonArray.put(jsonOffline.getJSONArray("SSLNetworks").getJSONObject(b));
                            }
                        }

                        serverData.updateData("1", jsonOffline.getJSONArray("Servers").toString());
                        networkData.updateData("1",  jsonArray+"");

                        Config_vers.setText(jsonOffline.getString("Version"));

                        mEditor.putInt("7t_SERVER_POSITION", 0).apply();
                        mEditor.putInt("7t_NETWORK_POSITION", 0).apply();

                        if (adapter() != null) {
                            ServerSpin.setAdapter(adapter());
                        }
                        if (networksAdapter() != null) {
                            NetworkSpin.setAdapter(networksAdapter());
                        }     
                    
                        ServerSpin.setSelection(0);
                        NetworkSpin.setSelection(0);

                        mEditor.putString("7t_CONFIG_VERSION", jsonOffline.getString("Version")).apply();
                        mEditor.putString("7t_RELEASE_NOTE_KEY", jsonOffline.getString("ReleaseNotes")).apply();
                        mEditor.putString("7_CONTACT_SUPPORT", jsonOffline.getString("contactSupport")).apply();
                        mEditor.putString("7t_SINGLE_CERT", jsonOffline.getString("Ovpn_Cert")).apply();
                        reLoad_Configs();
                        mConfig.clearSplit();
                        mEditor.putBoolean("isRandom", false).apply();
                        doUpdateLayout();
                        showDialog("Release Note", jsonOffline.getString("ReleaseNotes"));
                    }
                 }catch(Exception e){
                    isCheckUpdateIsRunning = false;
                }
            }

            @Override
            public void onError(String message) {
                isCheckUpdateIsRunning = false;
            }
        }).start(false);
    }

    private void newUpdateDialog(String result) throws GeneralSecurityException, JSONException {
        String decrypt = AESCrypt.decrypt(Remotes.i, result);
        JSONObject jsonOffline = new JSONObject(decrypt);
        String note = jsonOffline.getString("ReleaseNotes");

        MaterialAlertDialogBuilder alb = new MaterialAlertDialogBuilder(OpenVPNClient.this).setTitle("New Update Available!").setMessage(note).setCancelable(false).setPositiveButton("Apply Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {    

                    File file = new File(getFilesDir(), "enseiadsconf1.db");
                    FileOutputStream outputStream = new FileOutputStream(file);
                    outputStream.write(result.getBytes());
                    outputStream.flush();
                    outputStream.close();
                    restart_app(OpenVPNClient.this);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        alb.create().show();
    }
            
    private static void restart_app(Activity activity) {
        Context context = activity.getApplicationContext();
        String package_name = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        ComponentName cn = pm.getLaunchIntentForPackage(package_name).getComponent();
        Intent intent = Intent.makeRestartActivityTask(cn);
        activity.startActivity(intent);
        System.exit(0);
    }


    private void updateSettings(boolean isSilent) {
        new JsonRequestConfig(this, isSilent, new JsonRequestConfig.Listener() {  
            @Override
            public void onResponse(String response) {
                try {
                    if (response.contains("Error on getting data")) {
                        if (!isSilent) {
                            Toast.makeText(OpenVPNClient.this, "Update Error!", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    String decrypt = AESCrypt.decrypt(Remotes.i, response);     

                    if (isNewVersion(decrypt)) {
                        newUpdateDialog(response);
                        return;
                    }
                    if (isSilent) {
                        return;
                    }
                    Toast.makeText(OpenVPNClient.this, "You have the latest version!", Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(String error) {           
            }

            @Override
            public void onRequestFinished() {
            }
        });
    }

    private boolean isNewVersion(String decrypt) {
        try {
            String currentVersion = mRemotes.getVersion();
            JSONObject jsonObject = new JSONObject(decrypt);
            String onlineVersion = jsonObject.getString("Version");

            return mRemotes.versionCompare(onlineVersion, currentVersion);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
