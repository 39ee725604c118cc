// Stand-in for the provider's web panel (not to be had here): serves from a folder the config links
// (/config -> config.json) and the settings update (/settings -> settings.json), both encrypted the way
// the app's AESCrypt decrypts, a /login page, and /api/auth.php, the account check of a sign-in service,
// which it never passes: every account is unknown (device_match "none").
// Run: java stubs/panel/PanelServer.java src/main/assets 8989 (the app's own config and settings)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PanelServer {
    public static final String KEY = "onespinnervar1.settings";

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("panel on http://127.0.0.1:" + args[1]);
    }

    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            try {
                if (path.equals("/api/auth.php")) {
                    send(ex, 200, "{\"device_match\":\"none\",\"expiry\":\"none\"}");
                } else if (path.equals("/login")) {
                    send(ex, 200, "<html><body><h1>Panel login</h1></body></html>");
                } else {
                    Path file = folder.resolve(path.substring(1) + ".json");
                    send(ex, 200, encrypt(KEY, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
                }
            } catch (Exception e) {
                send(ex, 404, "Error on getting data");
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    // Base64 of a random 16-byte IV followed by AES-256-CBC (PKCS5) of the text, the key being SHA-256 of the pass phrase
    public static String encrypt(String key, String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[16 + data.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(data, 0, out, 16, data.length);
        return Base64.getEncoder().encodeToString(out);
    }
}
