package dyrzserver;

import com.garlator.dyrz.config.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Replacement for the DYRZ identity server behind Config, on the JDK's HTTP server, listening at
 * Config's loopback address. It reads the signed, encrypted envelope of the SDK, checks the
 * request against records.txt, and answers in the same envelope; auth_id answers plain JSON.
 * Its private key is server_key.txt (the pair of Constants.server_cert), its callers are apps.txt.
 */
public class DyrzServer {
    private static final Path DIR = Paths.get("stubs", "dyrzserver");

    private final PrivateKey serverKey;
    private final Map<String, PublicKey> apps = new HashMap<>();
    private final List<String[]> records = new ArrayList<>();
    private final Set<String> issuedCodes = new HashSet<>();
    private HttpServer server;

    public DyrzServer() throws Exception {
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        serverKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(lines("server_key.txt").get(0))));
        for (String line : lines("apps.txt")) {
            String[] app = line.split(" ");
            apps.put(app[0], rsa.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(app[1]))));
        }
        for (String line : lines("records.txt")) {
            records.add(line.split(","));
        }
    }

    private static List<String> lines(String file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(DIR.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    public void start() throws IOException {
        URI base = URI.create(Config.BASE_URL);
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        for (String url : new String[]{Config.auth_mobile, Config.auth_bank, Config.auth_face, Config.auth_alipay, Config.auth_token}) {
            String endpoint = url.substring(url.lastIndexOf('/') + 1);
            server.createContext(URI.create(url).getPath(), exchange -> answer(exchange, envelope(endpoint, form(exchange))));
        }
        server.createContext(URI.create(Config.auth_id).getPath(), exchange -> {
            Map<String, String> fields = form(exchange);
            boolean known = find(fields.get("name"), fields.get("id_card")) != null;
            answer(exchange, "{\"ret\":" + (known ? 0 : 1) + ",\"message\":\"" + (known ? "认证成功" : "认证失败") + "\"}");
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return pairs(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
    }

    /** Splits at '&' and each pair at its first '='; decode says whether values are URL-decoded. */
    private static Map<String, String> pairs(String text, boolean decode) {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                pairs.put(pair.substring(0, eq), decode ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
            }
        }
        return pairs;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String envelope(String endpoint, Map<String, String> form) {
        PublicKey caller = apps.get(form.get("app_id"));
        if (caller == null) {
            return error("40001", "unknown app_id");
        }
        byte[] plain;
        try {
            plain = rsa(Cipher.DECRYPT_MODE, serverKey, base64(form.get("params")));
        } catch (Exception e) {
            return error("40002", "params do not decrypt");
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(caller);
            signature.update(plain);
            if (!signature.verify(base64(form.get("sign")))) {
                return error("40003", "bad signature");
            }
            Map<String, String> params = pairs(URLDecoder.decode(new String(plain, StandardCharsets.UTF_8), StandardCharsets.UTF_8), false);
            byte[] inner = URLEncoder.encode(check(endpoint, params), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
            signature.initSign(serverKey);
            signature.update(inner);
            String outer = "{\"encrypted\":true,\"biz_response\":\"" + Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, caller, inner))
                    + "\",\"biz_response_sign\":\"" + Base64.getEncoder().encodeToString(signature.sign()) + "\"}";
            return URLEncoder.encode(outer, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return error("40003", "bad signature");
        }
    }

    /** The form value was URL-encoded before the form encoded it again; it is MIME Base64. */
    private static byte[] base64(String value) {
        return Base64.getMimeDecoder().decode(URLDecoder.decode(value, StandardCharsets.UTF_8));
    }

    private static String error(String code, String message) {
        String biz = "{\\\"error_code\\\":\\\"" + code + "\\\",\\\"error_message\\\":\\\"" + message + "\\\"}";
        return URLEncoder.encode("{\"encrypted\":false,\"biz_response\":\"" + biz + "\"}", StandardCharsets.UTF_8);
    }

    private String check(String endpoint, Map<String, String> p) {
        if (endpoint.equals("auth_token")) {
            synchronized (issuedCodes) {
                if (!issuedCodes.remove(p.get("code"))) {
                    return "{\"success\":false}";
                }
            }
            return "{\"success\":true,\"access_token\":\"" + UUID.randomUUID() + "\"}";
        }
        String[] record = find(p.get("name"), p.get("id_card"));
        boolean match;
        switch (endpoint) {
            case "auth_mobile":
                match = record != null && record[2].equals(p.get("mobile_num"));
                break;
            case "auth_bank":
                match = record != null && record[2].equals(p.get("mobile_num")) && record[3].equals(p.get("bank_card"));
                break;
            case "auth_face":
                match = record != null && p.get("face_photo") != null && !p.get("face_photo").isEmpty();
                break;
            default:
                match = p.get("code") != null && !p.get("code").isEmpty();
        }
        if (!match) {
            return "{\"success\":true,\"verify\":0}";
        }
        String code = UUID.randomUUID().toString();
        synchronized (issuedCodes) {
            issuedCodes.add(code);
        }
        return "{\"success\":true,\"verify\":1,\"code\":\"" + code + "\"}";
    }

    private String[] find(String name, String idCard) {
        for (String[] record : records) {
            if (record[0].equals(name) && record[1].equals(idCard)) {
                return record;
            }
        }
        return null;
    }

    /** RSA/ECB/PKCS1Padding in blocks of the key's size (less 11 bytes of padding to encrypt). */
    private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
        int block = ((RSAKey) key).getModulus().bitLength() / 8 - (mode == Cipher.ENCRYPT_MODE ? 11 : 0);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        new DyrzServer().start();
        System.out.println("DYRZ server replacement listening at " + Config.BASE_URL);
    }
}
