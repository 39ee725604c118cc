/*
 * Robolectric tests built on this class have OpenVPNService created and bound, launch
 * OpenVPNClient, and turn every startService call into a startCommand on a built service. idle
 * runs the started services and then the main looper for 100 ms. waitFor repeats idle until a
 * condition holds or 30 s pass, and on timeout it reports the last log lines and toast. stopHost
 * brings any active tunnel down before the activity is destroyed, so later tests begin without
 * one.
 */
package com.elnero.onespinnervar1;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnero.onespinnervar1.activities.OpenVPNClient;
import com.elnero.onespinnervar1.logger.hLogStatus;
import com.elnero.onespinnervar1.service.OpenVPNService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The host's part, as Android would do it: start the launcher activity, run the services it starts, let the looper run.
public abstract class AppTest {
    protected Application app;
    protected ActivityController<OpenVPNClient> controller;
    protected OpenVPNClient activity;
    protected final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // OpenVPNService looks up its libovpn.so engine in this directory, so the engine is taken
        // from stubs/engines.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/engines").getAbsolutePath();
        ServiceController<OpenVPNService> ovpn = Robolectric.buildService(OpenVPNService.class).create();
        services.put(OpenVPNService.class.getName(), ovpn);
        // Registers the binder of the service already created, so the app's bindService connects
        // to that same instance instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), ovpn.get().onBind(null));
    }

    protected OpenVPNClient start() {
        // setup runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(OpenVPNClient.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    @After
    public void stopHost() {
        // Only an active tunnel is stopped, and the wait makes sure it is down before the activity
        // is destroyed.
        if (activity != null && hLogStatus.isTunnelActive()) {
            activity.stopTunnelService();
            waitFor(() -> !hLogStatus.isTunnelActive());
        }
        if (controller != null) controller.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    protected void runServices() {
        // Loops until no started intent is left, so a service started by another service's command
        // also runs in the same pass.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    // A service seen here for the first time is built and created once, then
                    // reused for later intents, as a running Android service would be.
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            services.get(name).withIntent(i).startCommand(0, 0);
        }
    }

    protected void idle() {
        runServices();
        // Runs main-looper tasks due within 100 ms of simulated time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected void waitFor(BooleanSupplier condition) {
        // Uses a wall-clock deadline because the awaited work runs on real background threads.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                List<String> logs = hLogStatus.getLogs();
                // Shows only the last twelve log lines; Math.max(0, ...) handles logs shorter than
                // that.
                throw new AssertionError("timed out; log: " + String.join("\n", logs.subList(Math.max(0, logs.size() - 12), logs.size()))
                    + " toast: " + ShadowToast.getTextOfLatestToast());
            }
            idle();
            try {
                // The pause gives background threads time to progress between idle passes.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // live threads running the named class, as a queue or executor keeps them
    protected static long threads(String name) {
        // Matches by substring on each frame's class name; a thread counts once however many of
        // its frames match.
        return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().contains(name))).count();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // the import a user makes through the file chooser
    protected void importConfig(String content) throws Exception {
        File file = File.createTempFile("config", ".json");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // Delivers request code 2 with RESULT_OK as a chooser result would, with the temp file's
        // file URI as data.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    protected static boolean shows(View view, String text) {
        // Depth-first search of the view tree for a TextView whose text contains the text; buttons
        // match too, since they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    protected static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Checks only the latest dialog, and only while it is still showing.
        return d != null && d.isShowing() && shows(d.getWindow().getDecorView(), text);
    }
}
