package com.elnero.onespinnervar1;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elnero.onespinnervar1.config.Remotes;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class PanelTest extends AppTest {
    private HttpServer server;
    /**
     * A new folder per test, since JUnit builds one PanelTest instance for each test method.
     */
    private final Path folder = Files.createTempDirectory("panel");

    public PanelTest() throws Exception {
        Files.copy(new File("src/main/assets/settings.json").toPath(), folder.resolve("settings.json"));
        // Every test starts with the served config at version 1.0.
        config("1.0");
    }

    private void config(String version) throws Exception {
        String text = new String(Files.readAllBytes(new File("src/main/assets/config.json").toPath()), StandardCharsets.UTF_8);
        // Rewrites the asset's version and renames the "SG SSH 1" server. For example, config("3")
        // gives Version 3 and a server named "SSH 3", so a test can tell which config was applied.
        Files.write(folder.resolve("config.json"), text.replace("\"Version\": \"1.0\"", "\"Version\": \"" + version + "\"")
            .replace("SG SSH 1", "SSH " + version).getBytes(StandardCharsets.UTF_8));
    }

    private void serve(int port, String path, String answer) throws Exception {
        // Binds to loopback only; any server already on the port must be stopped first or the bind
        // fails.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, ex -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The body length is sent up front, so the response carries a Content-Length header.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private void account() {
        // Stores credentials under the keys the account check reads.
        HarliesApplication.getPrivateSharedPreferences().edit().putString("_screenUsername_key", "user").putString("_screenPassword_key", "pass").apply();
    }

    @Test
    public void accountCheckShowsThePanelsAnswer() throws Exception {
        start();
        // With no credentials, the screen shows this text.
        assertEquals("Username and Password is empty!", text(R.id.ac_xp));
        account();
        // panel down: the check retries every 5 s through the screen's one request queue
        controller.pause().resume();
        waitFor(() -> text(R.id.ac_xp).equals("Checking account..."));
        // Counts dispatcher threads before five seconds of retries; the assertion fails if
        // retrying adds dispatchers.
        long dispatchers = threads("NetworkDispatcher");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(threads("NetworkDispatcher") <= dispatchers);
        server = PanelServer.start(folder, 8989);
        // Each pause and resume triggers a new account check.
        controller.pause().resume();
        waitFor(() -> text(R.id.ac_xp).equals("Authentication failed"));
        server.stop(0);
        // A device_match of "false" must produce the multi-login text.
        serve(8989, "/api/auth.php", "{\"device_match\":\"false\",\"expiry\":\"none\"}");
        controller.pause().resume();
        waitFor(() -> text(R.id.ac_xp).equals(activity.getString(R.string.multi_login)));
        server.stop(0);
        // The expiry is midnight eleven days from today; depending on how the app rounds the time
        // left, it can show 10 or 11 days, hence the pattern.
        serve(8989, "/api/auth.php", "{\"device_match\":\"true\",\"expiry\":\"" + LocalDate.now().plusDays(11) + " 00:00:00\"}");
        controller.pause().resume();
        waitFor(() -> text(R.id.ac_xp).matches("Expires in 1[01] Days"));
    }

    @Test
    public void importReplacesListsOnlyWhenNewer() throws Exception {
        start();
        // The same version as the installed config, so nothing is replaced.
        importConfig("{\"Version\":\"1.0\",\"Servers\":[]}");
        assertEquals("Your config is up to date", ShadowToast.getTextOfLatestToast());
        importConfig("not a config");
        // Text that is neither JSON nor decryptable gives a toast containing "not".
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not"));
        config("3");
        // The version 3 config is encrypted with the app key, as a served config would be, and
        // must be decrypted and applied.
        importConfig(PanelServer.encrypt(Remotes.i, new String(Files.readAllBytes(folder.resolve("config.json")), StandardCharsets.UTF_8)));
        assertEquals("3", text(R.id.config_version));
        // The profile spinner then lists the new config's two entries.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.profile)).getCount());
    }

    @Test
    public void onlineUpdateOnResumeAndByHand() throws Exception {
        start();
        server = PanelServer.start(folder, 8989);
        config("2");
        // Resuming runs the online check, which finds version 2 and shows its release note.
        controller.pause().resume();
        waitFor(() -> text(R.id.config_version).equals("2") && dialogShows("Release Note"));
        config("3");
        // Calls the update button's handler directly with a null view.
        activity.mUpdate(null);
        waitFor(() -> text(R.id.config_version).equals("3") && dialogShows("Release Note"));
        activity.findViewById(R.id.type_ssh).performClick();
        // The spinner item is JSON text; the regex extracts its Name, which config("3") set to
        // "SSH 3".
        assertEquals("SSH 3", ((Spinner) activity.findViewById(R.id.profile)).getSelectedItem().toString().replaceAll(".*\"Name\":\"([^\"]+)\".*", "$1"));
        activity.mUpdate(null);
        // Asking again with no newer version gives the up-to-date dialog.
        waitFor(() -> dialogShows("Your config is up to date"));
        server.stop(0);
        activity.mUpdate(null);
        // With the server stopped, checkUpdate's onError message appears as a toast.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Update check failed"));
    }

    @Test
    public void settingsUpdateAppliesAndRestarts() throws Exception {
        // Bumping settings to 2.0 makes the panel offer an app update at launch.
        Files.write(folder.resolve("settings.json"), new String(Files.readAllBytes(folder.resolve("settings.json")), StandardCharsets.UTF_8)
            .replace("\"Version\": \"1.0\"", "\"Version\": \"2.0\"").getBytes(StandardCharsets.UTF_8));
        server = PanelServer.start(folder, 8989);
        start();
        waitFor(() -> dialogShows("New Update Available!"));
        // Turns System.exit into a SecurityException so the app's restart does not end the test
        // JVM; every other permission is allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("restart");
            }
        });
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        } catch (SecurityException restarted) {
            assertEquals("restart", restarted.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The new version is stored, and after relaunch the manual check finds nothing newer.
        assertEquals("2.0", new Remotes(app).getVersion());
        controller.pause().stop().destroy();
        start();
        activity.mUpdate(null);
        waitFor(() -> "You have the latest version!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ipHunterChecksThroughTheProxy() throws Exception {
        // The IP hunter connects through this host, on port 80 where the socket below listens.
        HarliesApplication.getPrivateSharedPreferences().edit().putString("iphunt_proxy", "127.0.0.1").apply();
        start();
        // an HTTP proxy on this machine that answers 200
        ServerSocket proxy = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
        CountDownLatch go = new CountDownLatch(1);
        new Thread(() -> {
            try (Socket c = proxy.accept()) {
                c.getInputStream().read(new byte[4096]);
                // answers when the test lets it, which a check blocking the main thread never does
                String status = go.await(3, TimeUnit.SECONDS) ? "200 OK" : "503 Busy";
                c.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok").getBytes(StandardCharsets.US_ASCII));
            } catch (Exception ignored) {
            }
        }).start();
        activity.mIphunt(null);
        TextView check = ShadowDialog.getLatestDialog().findViewById(R.id.appButton1);
        check.performClick();
        // The click has already returned; two seconds of looper time pass before the proxy is
        // released, inside its three-second wait.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        go.countDown();
        waitFor(() -> dialogShows("Congrats"));
        proxy.close();
        // With the proxy closed, the same check fails and shows the disconnected advice.
        check.performClick();
        waitFor(() -> dialogShows("Disconnected. Please Airplane Mode"));
    }
}
