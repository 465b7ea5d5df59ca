/*
 * Stand-in for the servers the app calls that can't be had here, run by Maven in its own process
 * with `java StandInServer.java`: HTTPS on 127.0.0.1:443 with the keystore target/stub.jks that
 * tools/prepare.sh makes. The app's JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and
 * -Djavax.net.ssl.trustStore=target/trust.jks.
 * - way.jd.com /jisuapi/byclass: the recipes of recipes.json of one classid, paged by start and num;
 *   a class with none gets the inner error "没有信息".
 * - api.weixin.qq.com /sns/oauth2/access_token and /sns/userinfo: a plain WeChat sign-in.
 * - any other path (mmbiz.qpic.cn pictures): a small picture, refused when a Referer is sent.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** The app's placeholder WeChat credentials (MyApplication.appId and appSecret). */
    static final String APP_ID = "YOUR_WECHAT_APP_ID";
    static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    static JsonArray recipes;
    /** Access tokens given out, with the openid of each. */
    static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        recipes = JsonParser.parseReader(new FileReader("stubs/server/recipes.json", StandardCharsets.UTF_8)).getAsJsonArray();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(new FileInputStream("target/stub.jks"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/jisuapi/byclass", exchange -> json(exchange, byClass(query(exchange))));
        server.createContext("/sns/oauth2/access_token", exchange -> json(exchange, accessToken(query(exchange))));
        server.createContext("/sns/userinfo", exchange -> json(exchange, userInfo(query(exchange))));
        server.createContext("/", StandInServer::picture);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static JsonObject byClass(Map<String, String> query) {
        String classid = query.get("classid");
        if (isEmpty(query.get("appkey"))) {
            return status("10001", "appkey不能为空");
        }
        if (classid == null || !classid.matches("\\d+")) {
            return status("10002", "classid不正确");
        }
        int start = number(query.get("start"), 0);
        int num = number(query.get("num"), 10);
        JsonArray list = new JsonArray();
        int total = 0;
        for (JsonElement recipe : recipes) {
            if (recipe.getAsJsonObject().get("classid").getAsString().equals(classid)) {
                if (total >= start && list.size() < num) {
                    list.add(recipe);
                }
                total++;
            }
        }
        JsonObject page = new JsonObject();
        page.addProperty("total", total);
        page.addProperty("num", list.size());
        page.add("list", list);
        JsonObject result = new JsonObject();
        if (total == 0) {
            // A class with no recipes: the inner error's result is an empty string.
            result.addProperty("status", 205);
            result.addProperty("msg", "没有信息");
            result.addProperty("result", "");
        } else {
            result.addProperty("status", 0);
            result.addProperty("msg", "ok");
            result.add("result", page);
        }
        JsonObject reply = status("10000", "查询成功");
        reply.add("result", result);
        return reply;
    }

    static JsonObject accessToken(Map<String, String> query) {
        if (!APP_ID.equals(query.get("appid")) || !APP_SECRET.equals(query.get("secret"))) {
            return wxError(40013, "invalid appid or secret");
        }
        if (!"authorization_code".equals(query.get("grant_type"))) {
            return wxError(40002, "invalid grant_type");
        }
        String code = query.get("code");
        if (isEmpty(code)) {
            return wxError(40029, "invalid code");
        }
        String token = UUID.randomUUID().toString();
        // Any non-empty code is taken, as often as it is sent, and the openid is built from the
        // code; WeChat takes each code once and gives the user's own openid.
        String openid = "openid-" + code;
        // Tokens stay valid for the life of the process, though the reply says expires_in 7200; a
        // WeChat access token lapses after that many seconds.
        tokens.put(token, openid);
        // The reply carries no refresh_token, which the WeChat reply includes.
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("expires_in", 7200);
        reply.addProperty("openid", openid);
        reply.addProperty("scope", "snsapi_userinfo");
        return reply;
    }

    static JsonObject userInfo(Map<String, String> query) {
        String openid = tokens.get(String.valueOf(query.get("access_token")));
        if (openid == null || !openid.equals(query.get("openid"))) {
            return wxError(40001, "invalid credential, access_token is invalid");
        }
        // Only openid, nickname and headimgurl are sent; WeChat's user info also has sex,
        // province, city, country and privilege.
        JsonObject reply = new JsonObject();
        reply.addProperty("openid", openid);
        reply.addProperty("nickname", "用户" + openid.substring(openid.length() - 4));
        reply.addProperty("headimgurl", "https://mmbiz.qpic.cn/head.png");
        return reply;
    }

    static void picture(HttpExchange exchange) throws IOException {
        if (!isEmpty(exchange.getRequestHeaders().getFirst("Referer"))) {
            reply(exchange, 403, "text/plain", "referer refused".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, 0xE57373);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        reply(exchange, 200, "image/png", png.toByteArray());
    }

    static JsonObject status(String code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("charge", false);
        reply.addProperty("msg", msg);
        return reply;
    }

    static JsonObject wxError(int errcode, String errmsg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errcode", errcode);
        reply.addProperty("errmsg", errmsg);
        return reply;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    static void json(HttpExchange exchange, JsonObject reply) throws IOException {
        reply(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static int number(String text, int otherwise) {
        return text != null && text.matches("\\d+") ? Integer.parseInt(text) : otherwise;
    }

    static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
