// Stand-in for the app's native engines (not rebuilt here), started through the lib*.so scripts beside it:
//   uz        the UDP engine: listens on the config's socks5 address and says it runs
//   ovpn      the OpenVPN engine: connects to the config's remote over TCP and reports it, with byte counts
//   tun2socks the tun-to-SOCKS engine: says what it was given and waits
//   dnstt     the DNS tunnel engine: forwards its local port to the address given with -udp
// Each runs until killed.
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.regex.*;

public class Engine {
    public static void main(String[] a) throws Exception {
        // ends with the app: its pipe to us closes when it stops or dies
        Thread watch = new Thread(() -> {
            try {
                while (System.in.read() != -1) { }
            } catch (IOException ignored) {
            }
            System.exit(0);
        });
        watch.setDaemon(true);
        watch.start();
        switch (a[0]) {
            case "uz": {
                Matcher m = Pattern.compile("\"listen\":\"([^\"]+):(\\d+)\"").matcher(a[a.length - 1]);
                m.find();
                ServerSocket socks = new ServerSocket(Integer.parseInt(m.group(2)), 50, InetAddress.getByName(m.group(1)));
                System.out.println("ZIVPN UDP running, socks5 on " + m.group(1) + ":" + m.group(2));
                while (true) socks.accept().close();
            }
            case "ovpn": {
                String[] remote = null;
                for (String line : Files.readAllLines(Paths.get(a[2]))) {
                    if (line.startsWith("remote ")) remote = line.split("\\s+");
                }
                String peer = "[AF_INET]" + remote[1] + ":" + remote[2];
                while (true) {
                    try (Socket s = new Socket(remote[1], Integer.parseInt(remote[2]))) {
                        System.out.println("TCP connection established with " + peer);
                        System.out.println("Peer Connection Initiated with " + peer);
                        System.out.println("Initialization Sequence Completed");
                        // Only counts raw bytes on a bare TCP socket, with no TLS handshake or
                        // tunnel, unlike OpenVPN.
                        s.setSoTimeout(1000);
                        long in = 0;
                        byte[] buf = new byte[8192];
                        for (int n = 0; n != -1; ) {
                            try {
                                n = s.getInputStream().read(buf);
                                if (n > 0) in += n;
                            } catch (SocketTimeoutException e) {
                                System.out.println(">BYTECOUNT:" + in + ",0");
                            }
                        }
                        System.out.println("Connection reset, restarting");
                    } catch (IOException e) {
                        System.out.println("TCP: connect to " + peer + " failed: " + e.getMessage());
                    }
                    Thread.sleep(2000);
                }
            }
            case "dnstt": {
                String[] target = a[2].split(":");
                String[] local = a[a.length - 1].split(":");
                ServerSocket server = new ServerSocket(Integer.parseInt(local[1]), 50, InetAddress.getByName(local[0]));
                System.out.println("begin session, listening on " + a[a.length - 1]);
                while (true) {
                    Socket c = server.accept();
                    // Opens a plain TCP connection to the -udp address, while dnstt-client sends
                    // its session as DNS queries to that resolver.
                    Socket t = new Socket(target[0], Integer.parseInt(target[1]));
                    pipe(c, t);
                    pipe(t, c);
                }
            }
            default:
                // Only prints and sleeps, while tun2socks moves packets between the tun device and
                // the SOCKS proxy.
                System.out.println("tun2socks " + String.join(" ", a));
                Thread.sleep(Long.MAX_VALUE);
        }
    }

    static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException ignored) {
            }
        }).start();
    }
}
