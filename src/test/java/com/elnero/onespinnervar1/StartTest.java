/*
 * Robolectric tests of the main screen that need no live tunnel. They cover the default config on
 * first start, the tunnel-type radios relisting servers, and choices kept in ConfigUtil across a
 * destroy and restart. They also cover the empty-account guard, the log, panel and contact
 * intents, the back key and JsonUtils sorting. Each test opens the screen with start(), and
 * restart tests destroy through controller before calling it again.
 */
package com.elnero.onespinnervar1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.elnero.onespinnervar1.config.ConfigUtil;
import com.elnero.onespinnervar1.logger.HarlieLogs;
import com.elnero.onespinnervar1.logger.hLogStatus;
import com.elnero.onespinnervar1.utils.JsonUtils;
import com.google.android.gms.ads.AdView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    @Test
    public void firstStartLoadsDefaultConfigAndProfile() {
        // Baseline taken before start(), so the end of the test can check that the screen's
        // threads of this name are gone.
        long checks = threads("ScheduledThreadPoolExecutor");
        start();
        assertEquals("1.0", text(R.id.config_version));
        assertEquals(2, ((Spinner) activity.findViewById(R.id.profile)).getCount());
        assertEquals(4, ((Spinner) activity.findViewById(R.id.networks)).getCount());
        // The default profile must be on disk right after start, before any connect.
        assertTrue(new File(activity.getFilesDir(), "SampleVpnX.ovpn").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.type_dns).getVisibility());
        // This AdView never loads an ad, so the check only shows that the banner view was
        // attached.
        assertTrue(((FrameLayout) activity.findViewById(R.id.dashboard_banner)).getChildAt(0) instanceof AdView);
        // the screen's update checks end with it
        controller.pause().stop().destroy();
        controller = null;
        // Scheduled work that outlives destroy keeps the count above the baseline and fails the
        // test.
        waitFor(() -> threads("ScheduledThreadPoolExecutor") <= checks);
    }

    @Test
    public void tunnelTypeRelistsServersAndIsKept() {
        start();
        String[] types = {"MTK_TYPE_OVPN", "SERVER_TYPE_UDP_HYSTERIA_V1", "MTK_TYPE_SSH", "MTK_TYPE_DNS"};
        int[] ids = {R.id.type_ovpn, R.id.type_udp, R.id.type_ssh, R.id.type_dns};
        Spinner servers = activity.findViewById(R.id.profile);
        // Walks from DNS at index 3 down to OpenVPN at 0, and after each check the stored type and
        // first server must follow at once, without idle().
        for (int i = 3; i >= 0; i--) {
            ((RadioGroup) activity.findViewById(R.id.tunnel_radio)).check(ids[i]);
            assertEquals(types[i], ConfigUtil.getInstance(activity).getServerType());
            // The name is the part after the 9-character MTK_TYPE_ prefix, so MTK_TYPE_SSH expects
            // SG SSH 1; the UDP type lacks that prefix and expects SG UDP 1.
            assertEquals(types[i].contains("UDP") ? "SG UDP 1" : "SG " + types[i].substring(9) + " 1",
                ((JSONObject) servers.getItemAtPosition(0)).optString("Name"));
        }
        ((RadioGroup) activity.findViewById(R.id.tunnel_radio)).check(R.id.type_ssh);
        // The SSH radio must then come back from what was stored, in a new activity.
        controller.pause().stop().destroy();
        start();
        assertTrue(((RadioGroup) activity.findViewById(R.id.tunnel_radio)).getCheckedRadioButtonId() == R.id.type_ssh);
    }

    @Test
    public void chosenServerNetworkAndAccountReachConfigUtil() {
        start();
        ((RadioGroup) activity.findViewById(R.id.tunnel_radio)).check(R.id.type_ssh);
        ((EditText) activity.findViewById(R.id.x_username)).setText("alice");
        ((EditText) activity.findViewById(R.id.x_password)).setText("secret");
        ((Spinner) activity.findViewById(R.id.profile)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.networks)).setSelection(3);
        // Runs queued work so the selection callbacks have fired before ConfigUtil is read.
        idle();
        ConfigUtil config = ConfigUtil.getInstance(activity);
        assertEquals("us3.example.net", config.getSecureString("7sshServer"));
        assertEquals("m.example.com", config.getSecureString("7sni"));
        assertEquals("alice", config.getSecureString("7sshUser"));
        assertEquals("secret", config.getSecureString("7sshPass"));
        controller.pause().stop().destroy();
        start();
        // The typed user name and the chosen profile position must survive the restart.
        assertEquals("alice", text(R.id.x_username));
        assertEquals(1, ((Spinner) activity.findViewById(R.id.profile)).getSelectedItemPosition());
    }

    @Test
    public void connectWithEmptyAccountAsksForIt() {
        start();
        // Forgets services started by start(), so the null check below sees only what the click
        // starts.
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.btn_connect).performClick();
        idle();
        assertTrue(shows(activity.getWindow().getDecorView(), "Input your Username and Password..."));
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertFalse(hLogStatus.isTunnelActive());
    }

    @Test
    public void logsPanelContactAndBack() {
        start();
        // Logged before the log screen exists, so that screen must show entries written earlier.
        hLogStatus.logInfo("hello from the log");
        activity.mLogs(null);
        Intent logs = shadowOf(activity).getNextStartedActivity();
        assertEquals(HarlieLogs.class.getName(), logs.getComponent().getClassName());
        // Robolectric records started activities rather than launching them, so this one is built
        // by hand from the captured intent.
        HarlieLogs screen = Robolectric.buildActivity(HarlieLogs.class, logs).setup().get();
        assertTrue(shows(screen.findViewById(R.id.logs_view), "hello from the log"));

        activity.mPanel(null);
        // Links leave wrapped: the EXTRA_INTENT of the started intent holds the intent with the
        // address.
        Intent panel = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1:8989/login", panel.getDataString());
        activity.mTelegram(null);
        Intent contact = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://t.me/onespinner_support", contact.getDataString());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void jsonUtilsSortsAsTextIntegerAndDecimal() throws Exception {
        JSONArray a = new JSONArray("[{\"n\":\"b\",\"i\":10,\"d\":\"2,5\"},{\"n\":\"A\",\"i\":9,\"d\":\"10.1\"},{\"n\":\"c\",\"i\":9,\"d\":\"2.25\"}]");
        assertEquals("A", JsonUtils.sort(a, JsonUtils.getComparator(app, "n", 1)).getJSONObject(0).getString("n"));
        // A and c tie at 9, so A stays first only if the sort keeps equal keys in input order.
        JSONArray byInt = JsonUtils.sort(a, JsonUtils.getComparator(app, "i", 2));
        assertEquals("A", byInt.getJSONObject(0).getString("n"));
        assertEquals("b", byInt.getJSONObject(2).getString("n"));
        // As text, 10.1 would lead; with c at 2.25 first and A at 10.1 last, b's 2,5 must sit
        // between them, as it does when read as 2.5.
        JSONArray byDecimal = JsonUtils.sort(a, JsonUtils.getComparator(app, "d", 3));
        assertEquals("c", byDecimal.getJSONObject(0).getString("n"));
        assertEquals("A", byDecimal.getJSONObject(2).getString("n"));
    }
}
