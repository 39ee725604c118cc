/*
 * End-to-end Robolectric tests of the four tunnel types against real local sockets. These are an
 * embedded SSH server that checks only the password, a socket that sends 100 zero bytes to each
 * client, and a per-connect HTTP proxy that records the payload and relays to SSH. connect()
 * imports a config pointing every server at these sockets, fills the account, clicks connect and
 * grants the VPN consent.
 */
package com.elnero.onespinnervar1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.elnero.onespinnervar1.logger.hLogStatus;
import com.elnero.onespinnervar1.service.HarlieService;
import com.elnero.onespinnervar1.thread.ZiThread;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest extends AppTest {
    private SshServer sshd;
    private ServerSocket remote;
    /**
     * Request head the proxy read, filled on its handler thread and checked after waitConnected.
     */
    private final StringBuilder payload = new StringBuilder();
    private String udpHost = "127.0.0.1";

    @Before
    public void servers() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Any user name passes with the right password, so tests choose failure by the password
        // alone.
        sshd.setPasswordAuthenticator((user, password, session) -> "pass".equals(password));
        // Lets the session open forwarded channels, which the SOCKS test's connection to the
        // remote socket needs.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        // the OpenVPN remote and the SSH tunnel's target: sends 100 bytes to whoever connects
        remote = new ServerSocket(0);
        // These 100 zero bytes are what the byte-count checks expect to see as 100 B.
        serve(remote, c -> c.getOutputStream().write(new byte[100]));
    }

    @After
    public void stopServers() throws Exception {
        sshd.stop(true);
        // Closing the listener makes accept in serve() throw, which ends that accept thread.
        remote.close();
    }

    interface Handler {
        void handle(Socket c) throws Exception;
    }

    /**
     * Accepts forever on a background thread, with one thread per client; closing the socket makes
     * accept throw and ends the loop, and a handler's exception ends only its own client.
     */
    private static void serve(ServerSocket server, Handler handler) {
        new Thread(() -> {
            try {
                while (true) {
                    Socket c = server.accept();
                    new Thread(() -> {
                        try {
                            handler.handle(c);
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    // an HTTP proxy that takes the payload, answers 200 and then carries the bytes to the SSH server
    private int proxy() throws Exception {
        ServerSocket proxy = new ServerSocket(0);
        serve(proxy, c -> {
            // Reads one byte at a time so nothing after the blank line is consumed here; those
            // bytes stay in the stream for the relay to SSH below.
            InputStream in = c.getInputStream();
            while (payload.indexOf("\r\n\r\n") < 0) payload.append((char) in.read());
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // Opened only after the 200 reply, always to the embedded server, whatever host the
            // request names.
            Socket ssh = new Socket("127.0.0.1", sshd.getPort());
            // SSH-to-client runs on this new thread while the handler thread copies client-to-SSH
            // below, so both directions flow at once.
            new Thread(() -> {
                try {
                    ssh.getInputStream().transferTo(c.getOutputStream());
                } catch (Exception ignored) {
                }
            }).start();
            in.transferTo(ssh.getOutputStream());
        });
        return proxy.getLocalPort();
    }

    /**
     * type follows the radio order ovpn, udp, ssh, dns. The config sends OpenVPN to the remote
     * socket and SSH to the embedded server, and points the DNS entry's Ns at that server's port.
     * Its only HTTP network goes through a fresh proxy() with a CONNECT payload written in [host],
     * [port] and [crlf] placeholders.
     */
    private void connect(int type, String password) throws Exception {
        start();
        importConfig(String.format("{\"Version\":\"2\",\"ReleaseNotes\":\"n\",\"contactSupport\":\"c\",\"Ovpn_Cert\":\"<ca>\\nTESTCA\\n</ca>\",\"Servers\":["
            + "{\"Name\":\"o\",\"Type\":\"ovpn\",\"Host\":\"127.0.0.1\",\"Port\":\"%d\"},{\"Name\":\"u\",\"Type\":\"udp\",\"Host\":\"%s\"},"
            + "{\"Name\":\"s\",\"Type\":\"ssh\",\"Host\":\"127.0.0.1\",\"Port\":\"%d\"},"
            + "{\"Name\":\"d\",\"Type\":\"dns\",\"Host\":\"t\",\"Port\":\"22\",\"Ns\":\"127.0.0.1:%d\",\"PubKey\":\"k\",\"Domain\":\"t.example\"}],"
            + "\"HTTPNetworks\":[{\"Name\":\"p\",\"Proxy\":\"127.0.0.1\",\"Port\":\"%d\",\"Payload\":\"CONNECT [host]:[port] HTTP/1.1[crlf][crlf]\"}],\"SSLNetworks\":[]}",
            remote.getLocalPort(), udpHost, sshd.getPort(), sshd.getPort(), proxy()));
        ((RadioGroup) activity.findViewById(R.id.tunnel_radio)).check(new int[]{R.id.type_ovpn, R.id.type_udp, R.id.type_ssh, R.id.type_dns}[type]);
        ((EditText) activity.findViewById(R.id.x_username)).setText("user");
        ((EditText) activity.findViewById(R.id.x_password)).setText(password);
        idle();
        activity.findViewById(R.id.btn_connect).performClick();
        // the user accepts the VPN consent the app asks for
        for (ShadowActivity.IntentForResult asked; (asked = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            // Request 1 is taken as the VPN consent: prepare is set to give null, meaning granted,
            // and the OK result is fed back by hand, since no system dialog appears. Other
            // requests are drained unanswered.
            if (asked.requestCode == 1) {
                ShadowVpnService.setPrepareResult(null);
                activity.onActivityResult(1, Activity.RESULT_OK, null);
            }
        }
        idle();
    }

    /**
     * Connected must show in the status, hide the account form and swap the button to the
     * connected drawable.
     */
    private void waitConnected() {
        waitFor(() -> text(R.id.status).equals("Connected"));
        assertEquals(View.GONE, activity.findViewById(R.id.ac_ly).getVisibility());
        assertEquals(R.drawable.rdz_btn_cn, shadowOf(activity.findViewById(R.id.btn_connect).getBackground()).getCreatedFromResId());
    }

    private void disconnect() {
        activity.findViewById(R.id.btn_connect).performClick();
        waitFor(() -> text(R.id.status).equals("Disconnected"));
        assertEquals(R.drawable.rdz_btn, shadowOf(activity.findViewById(R.id.btn_connect).getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ac_ly).getVisibility());
    }

    /**
     * Substring match over every entry, so a fragment of a longer, marked-up line is enough.
     */
    private static boolean logged(String text) {
        return hLogStatus.getLogs().stream().anyMatch(l -> l.contains(text));
    }

    @Test
    public void sshThroughHttpProxyCarriesSocksTrafficAndCountsIt() throws Exception {
        connect(2, "pass");
        waitConnected();
        assertTrue(payload.toString().startsWith("CONNECT 127.0.0.1:" + sshd.getPort() + " HTTP/1.1\r\n"));
        try (Socket socks = new Socket("127.0.0.1", 1080)) {
            DataInputStream in = new DataInputStream(socks.getInputStream());
            OutputStream out = socks.getOutputStream();
            int port = remote.getLocalPort();
            // Greeting and request go in one write. 5,1,0 offers no-auth, and 5,1,0,1 asks CONNECT
            // to an IPv4 address, followed by the port big-endian, e.g. 40000 as 156,64.
            out.write(new byte[]{5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
            // 12 bytes: the 2-byte method reply and a 10-byte CONNECT reply carrying an IPv4 bound
            // address.
            in.readFully(new byte[12]);
            in.readFully(new byte[100]);
        }
        waitFor(() -> text(R.id.bytes_in).equals("100 B"));
        waitFor(() -> !text(R.id.duration).equals("00h:00m:00s"));
        disconnect();
    }

    @Test
    public void sshWithWrongPasswordFailsAndStops() throws Exception {
        connect(2, "wrong");
        waitFor(() -> text(R.id.status).equals("Disconnected") && !hLogStatus.isTunnelActive());
        assertTrue(logged("Authentication failed"));
    }

    @Test
    public void dnsTunnelCarriesTheSshSession() throws Exception {
        connect(3, "pass");
        waitConnected();
        assertTrue(logged("libdnstt.so"));
        disconnect();
    }

    @Test
    public void openVpnRunsTheProfileOnTheChosenServer() throws Exception {
        connect(0, "pass");
        waitConnected();
        // run.ovpn is the profile the app wrote for this connect; it must name the chosen server
        // and hold the Ovpn_Cert body.
        String run = new String(Files.readAllBytes(new File(activity.getFilesDir(), "run.ovpn").toPath()), StandardCharsets.UTF_8);
        assertTrue(run.contains("remote 127.0.0.1 " + remote.getLocalPort()));
        assertTrue(run.contains("TESTCA"));
        waitFor(() -> text(R.id.bytes_in).equals("100 B"));
        disconnect();
    }

    @Test
    public void udpEngineLinesLeadToReconnectsAndAuthFailure() throws Exception {
        connect(1, "pass");
        waitConnected();
        String[] lines = {"[ERRO] lost", "out of retries"};
        for (String line : lines) {
            // Only entries after this mark count, so an earlier Tunnel up line cannot satisfy the
            // wait.
            int seen = hLogStatus.getLogs().size();
            // Feeds engine output straight into the running ZiThread instead of waiting for the
            // engine to print it, and each of the two lines must lead to a fresh Tunnel up, that
            // is, a reconnect.
            ZiThread.handleOutputLine(ziThread(), line);
            waitFor(() -> hLogStatus.getLogs().subList(seen, hLogStatus.getLogs().size()).contains("<b>Connected:</b> Tunnel up"));
        }
        ZiThread.handleOutputLine(ziThread(), "auth error");
        waitFor(() -> text(R.id.status).equals("Disconnected"));
        assertTrue(logged("Failed to authenticate"));
    }

    @Test
    public void udpServerThatDoesNotResolveStops() throws Exception {
        // A name under .invalid never resolves, so the UDP server lookup must fail.
        udpHost = "no-such-server.invalid";
        connect(1, "pass");
        waitFor(() -> logged("Invalid UDP Server"));
        waitFor(() -> text(R.id.status).equals("Disconnected") && !hLogStatus.isTunnelActive());
    }

    private ZiThread ziThread() throws Exception {
        // Reflection on the private field, so renaming it makes getDeclaredField throw
        // NoSuchFieldException.
        Field f = HarlieService.class.getDeclaredField("mZiThread");
        f.setAccessible(true);
        return (ZiThread) f.get(services.get(HarlieService.class.getName()).get());
    }

    @Test
    public void noNetworkOrAnotherVpnStartsNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        connect(2, "pass");
        idle();
        assertEquals("Another running VPN application has been detected, stop it before", ShadowToast.getTextOfLatestToast());
        assertFalse(hLogStatus.isTunnelActive());
        // The VPN capabilities set above are not undone, yet with no active network info the toast
        // must be the no-internet one.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_connect).performClick();
        idle();
        assertEquals("Please connect to the internet", ShadowToast.getTextOfLatestToast());
        assertFalse(hLogStatus.isTunnelActive());
    }
}
