// Stands in for the account's web service that the app signs in to and uploads rides to: a small
// HTTPS server on this machine (port 443) that keeps the users of users.json beside this file and
// the tokens it issues, answers sign-in, token refresh and the athlete's signature, and stores the
// logs, telemetry and FIT files it is sent, per user, under target/standin-server/.
package standin.server;

import com.garmin.fit.Decode;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionMesgListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccountServer {

    public static final File HOME = new File("stubs/standin/server");
    public static final File DATA = new File("target/standin-server");
    public static final long TOKEN_LIFE = 3600;

    /** One route's work, given the exchange and the signed-in user (null on open routes). */
    public interface Route {
        void handle(HttpExchange exchange, String user) throws Exception;
    }

    public static JSONObject users;
    static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    static final Map<String, Long> accessExpiry = new ConcurrentHashMap<>();
    static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    static HttpsServer server;
    static ExecutorService executor;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        users = new JSONObject(new String(Files.readAllBytes(new File(HOME, "users.json").toPath()), StandardCharsets.UTF_8));
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        route("/oauth/token", true, AccountServer::token);
        route("/oauth/signature", false, AccountServer::signature);
        route("/oauth/logs", false, (ex, user) -> append(ex, user, "logs.json"));
        route("/oauth/telemetry", false, (ex, user) -> append(ex, user, "telemetry.json"));
        route("/oauth/upload", false, AccountServer::upload);
        route("/avatars/", true, (ex, user) -> reply(ex, 200, "image/png",
                Files.readAllBytes(new File(HOME, "avatars/" + new File(ex.getRequestURI().getPath()).getName()).toPath())));
        ActivityRoutes.register();
        WorkoutRoutes.register();
        StatisticsRoutes.register();
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Account server on https://localhost/");
    }

    /** Serves path with route; unless open, only with a valid bearer token (else 401). */
    public static void route(String path, final boolean open, final Route route) {
        server.createContext(path, exchange -> {
            try {
                String header = exchange.getRequestHeaders().getFirst("Authorization");
                String user = header == null ? null : user(header.replaceFirst("^Bearer ", ""));
                if (user == null && !open) reply(exchange, 401, error("invalid_token"));
                else route.handle(exchange, user);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, error(e.toString()));
            } finally {
                exchange.close();
            }
        });
    }

    /** The user an unexpired access token was issued to, or null. */
    public static String user(String accessToken) {
        Long expiry = accessExpiry.get(accessToken);
        return (expiry == null || expiry < System.currentTimeMillis()) ? null : accessTokens.get(accessToken);
    }

    /** grant_type password (username, password) or refresh_token (refresh_token). */
    static void token(HttpExchange ex, String ignored) throws Exception {
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = null;
        if ("password".equals(form.get("grant_type"))) {
            JSONObject entry = users.optJSONObject(String.valueOf(form.get("username")));
            if (entry != null && entry.getString("password").equals(form.get("password"))) user = form.get("username");
        } else if ("refresh_token".equals(form.get("grant_type")) && form.get("refresh_token") != null) {
            user = refreshTokens.remove(form.get("refresh_token"));
        }
        if (user == null) {
            reply(ex, 400, error("invalid_grant"));
            return;
        }
        String access = newToken(), refresh = newToken();
        accessTokens.put(access, user);
        accessExpiry.put(access, System.currentTimeMillis() + TOKEN_LIFE * 1000);
        refreshTokens.put(refresh, user);
        JSONObject answer = new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("token_type", "bearer").put("expires_in", TOKEN_LIFE)
                .put("groups", users.getJSONObject(user).optJSONArray("groups"));
        reply(ex, 200, answer);
    }

    /** The athlete's names, status and signature from the user's entry; no password, no subscription. */
    static void signature(HttpExchange ex, String user) throws Exception {
        JSONObject athlete = new JSONObject(users.getJSONObject(user).toString());
        athlete.remove("password");
        athlete.put("avatar", "https://" + ex.getRequestHeaders().getFirst("Host") + "/avatars/" + athlete.optString("avatar"));
        reply(ex, 200, athlete);
    }

    /** Adds the posted JSON to the user's file of that name, one post per line. */
    static void append(HttpExchange ex, String user, String name) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.startsWith("[")) new JSONArray(body);
        else body = new JSONObject(form(body)).toString();
        Files.write(new File(userDir(user), name).toPath(), (body + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        reply(ex, 200, new JSONObject().put("success", true));
    }

    /**
     * The FIT file is the body and its name the "name" query. Kept as activities/PATH.fit, PATH
     * from the content, with PATH.json holding the name and the values of the file's sessions.
     */
    static void upload(HttpExchange ex, String user) throws Exception {
        byte[] fit = ex.getRequestBody().readAllBytes();
        final JSONArray sessions = new JSONArray();
        Decode decode = new Decode();
        MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
        broadcaster.addListener((SessionMesgListener) s -> sessions.put(session(s)));
        try {
            decode.read(new ByteArrayInputStream(fit), broadcaster, broadcaster);
        } catch (FitRuntimeException e) {
            reply(ex, 400, error("not a FIT file: " + e.getMessage()));
            return;
        }
        String path = hex(MessageDigest.getInstance("SHA-1").digest(fit)).substring(0, 16);
        File dir = new File(userDir(user), "activities");
        dir.mkdirs();
        Files.write(new File(dir, path + ".fit").toPath(), fit);
        String name = query(ex).get("name");
        JSONObject activity = new JSONObject().put("path", path).put("name", name)
                .put("uploaded", System.currentTimeMillis() / 1000).put("sessions", sessions);
        Files.write(new File(dir, path + ".json").toPath(), activity.toString().getBytes(StandardCharsets.UTF_8));
        reply(ex, 200, new JSONObject().put("success", true).put("path", path));
    }

    static JSONObject session(SessionMesg s) {
        Map<String, Object> values = new HashMap<>();
        values.put("sport", s.getSport() == null ? null : s.getSport().name());
        values.put("start_time", s.getStartTime() == null ? null : s.getStartTime().getDate().getTime() / 1000);
        values.put("total_elapsed_time", s.getTotalElapsedTime());
        values.put("total_timer_time", s.getTotalTimerTime());
        values.put("total_distance", s.getTotalDistance());
        values.put("total_calories", s.getTotalCalories());
        values.put("total_ascent", s.getTotalAscent());
        values.put("avg_speed", s.getAvgSpeed());
        values.put("max_speed", s.getMaxSpeed());
        values.put("avg_power", s.getAvgPower());
        values.put("max_power", s.getMaxPower());
        values.put("avg_heart_rate", s.getAvgHeartRate());
        values.put("max_heart_rate", s.getMaxHeartRate());
        return new JSONObject(values);
    }

    public static File userDir(String user) {
        File dir = new File(DATA, user);
        dir.mkdirs();
        return dir;
    }

    /** Fields of a form body or query string. */
    public static Map<String, String> form(String text) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (text == null) return fields;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    public static Map<String, String> query(HttpExchange ex) throws IOException {
        return form(ex.getRequestURI().getRawQuery());
    }

    public static JSONObject error(String error) {
        return new JSONObject(Map.of("error", error));
    }

    public static void reply(HttpExchange ex, int code, Object json) throws IOException {
        reply(ex, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String newToken() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return hex(bytes);
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }
}
