package com.elnero.onespinnervar1.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.elnero.onespinnervar1.R;
import com.elnero.onespinnervar1.activities.OpenVPNClientBase;
import com.elnero.onespinnervar1.config.ConfigUtil;
import com.elnero.onespinnervar1.core.vpnutils.StreamGobbler;
import com.elnero.onespinnervar1.core.vpnutils.TunnelUtils;
import com.elnero.onespinnervar1.logger.hLogStatus;
import com.elnero.onespinnervar1.thread.ZiThread;
import com.elnero.onespinnervar1.view.StatisticGraphData;
import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

// The VPN service: starts the engine of the chosen tunnel type, then the VPN interface with tun2socks on the local SOCKS port
public class HarlieService extends VpnService implements ZiThread.OnTun2SocksListener {
    public static final String START = "mtk.all.net.com:startTunnel";
    public static final String STOP = "mtk.all.net.com:stopTunnel";
    public static final int SOCKS_PORT = 1080;
    private static final int DNS_PORT = 2222;

    private ConfigUtil mConfig;
    private ZiThread mZiThread;
    private Session mSession;
    private ServerSocket mSocks;
    private Process mDnsEngine;
    private Process mTun2socks;
    private ParcelFileDescriptor mTun;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mConfig = ConfigUtil.getInstance(this);
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (action.equals(START)) {
            startTunnel();
        } else if (action.equals(STOP)) {
            stopTunnel();
        }
        return START_NOT_STICKY;
    }

    private void startTunnel() {
        hLogStatus.updateStateString("Connecting", getString(R.string.state_connecting));
        switch (mConfig.getServerType()) {
            case "SERVER_TYPE_UDP_HYSTERIA_V1":
                mZiThread = new ZiThread(this, this);
                mZiThread.start();
                break;
            case "MTK_TYPE_OVPN":
                OpenVPNClientBase.sActivity.startOpenVPN();
                break;
            default:
                new Thread(this::startSsh).start();
        }
    }

    private Process startEngine(String name, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(getApplicationInfo().nativeLibraryDir, name).getAbsolutePath());
        cmd.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        new StreamGobbler(process.getInputStream(), line -> hLogStatus.logInfo("<b>" + name + ": </b>" + line)).start();
        return process;
    }

    private void startSsh() {
        try {
            String host = mConfig.getSecureString("7sshServer");
            int port = Integer.parseInt(mConfig.getSecureString("7sshPort"));
            Session session;
            if (mConfig.getServerType().equals("MTK_TYPE_DNS")) {
                mDnsEngine = startEngine("libdnstt.so", "-udp", mConfig.getSecureString("7dnsNs"), "-pubkey",
                    mConfig.getSecureString("7dnsKey"), mConfig.getSecureString("7dnsDomain"), "127.0.0.1:" + DNS_PORT);
                waitForPort(DNS_PORT);
                session = new JSch().getSession(mConfig.getSecureString("7sshUser"), "127.0.0.1", DNS_PORT);
            } else {
                session = new JSch().getSession(mConfig.getSecureString("7sshUser"), host, port);
                if (!mConfig.getSecureString("7sni").isEmpty()) {
                    session.setSocketFactory(new NetworkSocketFactory(mConfig.getSecureString("7sni"), null));
                } else if (!mConfig.getSecureString("7proxyHost").isEmpty()) {
                    session.setSocketFactory(new NetworkSocketFactory(null, mConfig.getSecureString("7payload")));
                }
            }
            session.setPassword(mConfig.getSecureString("7sshPass"));
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(15000);
            mSession = session;
            mSocks = new ServerSocket();
            mSocks.setReuseAddress(true);
            mSocks.bind(new InetSocketAddress("127.0.0.1", SOCKS_PORT));
            new Thread(this::acceptSocks).start();
            hLogStatus.logInfo("<b>SSH: </b>session up, SOCKS on 127.0.0.1:" + SOCKS_PORT);
            onConnected();
        } catch (Exception e) {
            hLogStatus.logInfo("<b>SSH: </b>" + e.getMessage());
            if (e instanceof JSchException && String.valueOf(e.getMessage()).contains("Auth")) {
                hLogStatus.updateStateString("Authentication failed", getString(R.string.state_auth_failed));
            }
            stopTunnel();
        }
    }

    private static void waitForPort(int port) throws InterruptedException, IOException {
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (i == 50) throw e;
                Thread.sleep(200);
            }
        }
    }

    // HTTP network: its payload goes to its proxy before SSH; SSL network: TLS with its SNI
    private class NetworkSocketFactory implements SocketFactory {
        private final String mSni;
        private final String mPayload;

        NetworkSocketFactory(String sni, String payload) {
            mSni = sni;
            mPayload = payload;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            if (mSni != null) {
                try {
                    SSLContext tls = SSLContext.getInstance("TLS");
                    tls.init(null, new TrustManager[]{new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] chain, String type) {}
                        public void checkServerTrusted(X509Certificate[] chain, String type) {}
                        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                    }}, null);
                    SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(new Socket(host, port), mSni, port, true);
                    SSLParameters params = socket.getSSLParameters();
                    params.setServerNames(Collections.singletonList(new SNIHostName(mSni)));
                    socket.setSSLParameters(params);
                    socket.startHandshake();
                    return socket;
                } catch (java.security.GeneralSecurityException e) {
                    throw new IOException(e);
                }
            }
            Socket socket = new Socket(mConfig.getSecureString("7proxyHost"), Integer.parseInt(mConfig.getSecureString("7proxyPort")));
            String payload = mPayload.replace("[host]", host).replace("[port]", String.valueOf(port))
                .replace("[crlf]", "\r\n").replace("[cr]", "\r").replace("[lf]", "\n");
            socket.getOutputStream().write(payload.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder reply = new StringBuilder();
            InputStream in = socket.getInputStream();
            while (!reply.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) throw new IOException("Proxy closed the connection");
                reply.append((char) b);
            }
            hLogStatus.logInfo("<b>Proxy: </b>" + reply.toString().split("\r\n")[0]);
            return socket;
        }

        @Override
        public InputStream getInputStream(Socket socket) throws IOException {
            return socket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream(Socket socket) throws IOException {
            return socket.getOutputStream();
        }
    }

    private void acceptSocks() {
        try {
            while (true) {
                Socket client = mSocks.accept();
                new Thread(() -> socks(client)).start();
            }
        } catch (IOException ignored) {
        }
    }

    // SOCKS5 CONNECT, carried by an SSH direct-tcpip channel; the bytes count into the traffic stats
    private void socks(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            in.readByte();
            in.skipBytes(in.readUnsignedByte());
            out.write(new byte[]{5, 0});
            byte[] head = new byte[4];
            in.readFully(head);
            byte[] address = new byte[head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte()];
            in.readFully(address);
            String host = head[3] == 3 ? new String(address, StandardCharsets.US_ASCII) : InetAddress.getByAddress(address).getHostAddress();
            int port = in.readUnsignedShort();
            ChannelDirectTCPIP channel = (ChannelDirectTCPIP) mSession.openChannel("direct-tcpip");
            channel.setHost(host);
            channel.setPort(port);
            InputStream remoteIn = channel.getInputStream();
            OutputStream remoteOut = channel.getOutputStream();
            channel.connect(10000);
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            new Thread(() -> copy(in, remoteOut, false)).start();
            copy(remoteIn, out, true);
            channel.disconnect();
        } catch (Exception e) {
            hLogStatus.logDebug("SOCKS: " + e.getMessage());
        }
    }

    private static void copy(InputStream in, OutputStream out, boolean received) {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
                StatisticGraphData.getStatisticData().getDataTransferStats().addBytes(received ? n : 0, received ? 0 : n);
            }
            out.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void onConnected() {
        try {
            mTun = new Builder().setSession(getString(R.string.app_name)).addAddress(InetAddress.getByName("10.10.10.1"), 24)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0).addDnsServer(InetAddress.getByName("1.1.1.1")).establish();
            if (mTun2socks != null) mTun2socks.destroy();
            mTun2socks = startEngine("libtun2socks.so", "--tunfd", String.valueOf(mTun == null ? -1 : mTun.getFd()),
                "--socks-server-addr", "127.0.0.1:" + SOCKS_PORT);
            hLogStatus.updateStateString(getString(R.string.state_connected), "Tunnel up");
        } catch (Exception e) {
            hLogStatus.logInfo("<b>VPN: </b>" + e.getMessage());
            stopTunnel();
        }
    }

    @Override
    public void onStop() {
        stopTunnel();
    }

    @Override
    public void onReconnect() {
        if (hLogStatus.isTunnelActive()) {
            hLogStatus.updateStateString("Reconnecting", "attempt " + TunnelUtils.nextReconnect());
            mZiThread = new ZiThread(this, this);
            mZiThread.start();
        }
    }

    private synchronized void stopTunnel() {
        if (mZiThread != null) {
            mZiThread.interrupt();
            mZiThread = null;
        }
        if (mSession != null) {
            mSession.disconnect();
            mSession = null;
        }
        try {
            if (mSocks != null) mSocks.close();
            if (mTun != null) mTun.close();
        } catch (IOException ignored) {
        }
        mSocks = null;
        mTun = null;
        for (Process p : new Process[]{mDnsEngine, mTun2socks}) {
            if (p != null) p.destroy();
        }
        mDnsEngine = mTun2socks = null;
        StatisticGraphData.getStatisticData().getDataTransferStats().stopConnected();
        hLogStatus.updateStateString(hLogStatus.DISCONNECTED, getString(R.string.state_disconnected));
    }
}
