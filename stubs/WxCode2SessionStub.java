// Stand-in for WeChat's code2session endpoint (the real service cannot be reached here).
// Run as: java stubs/WxCode2SessionStub.java [port]   (default port 9100, loopback only)
// GET /sns/jscode2session?appid=..&secret=..&js_code=..&grant_type=authorization_code
// answers {"openid": ..., "session_key": ...}, the openid made from the code it is given, or WeChat's
// error shape {"errcode": ..., "errmsg": ...} for a request it refuses.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers each loopback request with status 200 and JSON, checking query parameters in a fixed
 * order before deriving openid and session_key by hash.
 */
public class WxCode2SessionStub {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sns/jscode2session", WxCode2SessionStub::handle);
        server.start();
        System.out.println("code2session stand-in on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body;
        String code = query.get("js_code");
        if (isBlank(query.get("appid"))) {
            body = error(41002, "appid missing");
        } else if (isBlank(query.get("secret"))) {
            body = error(41004, "appsecret missing");
        } else if (isBlank(code)) {
            body = error(41008, "missing code");
        } else if (!code.matches("[A-Za-z0-9_-]{1,64}")) {
            body = error(40029, "invalid code");
        } else {
            // Accepts any appid and secret and repeats the pair for a repeated code, unlike
            // WeChat, which rejects a wrong appid or secret and each code used twice.
            body = "{\"openid\":\"" + digest("openid:" + query.get("appid") + ":" + code)
                    + "\",\"session_key\":\"" + digest("session:" + code) + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            result.put(name, value);
        }
        return result;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private static String error(int code, String message) {
        return "{\"errcode\":" + code + ",\"errmsg\":\"" + message + "\"}";
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash).substring(0, 28);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
