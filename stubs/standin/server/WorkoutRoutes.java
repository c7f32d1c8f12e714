// Part of the stand-in for the account's web service: the user's workouts, read from workouts.json
// beside this file, where each workout is written plainly as sets of intervals (power and
// seconds). They are served in the app's encoded workout string, with the one the user selected.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class WorkoutRoutes {

    /** The character for each 6-bit value. */
    static final String ALPHABET = "YGxepvNUSr3zBkO2hKc!il0M1uyLdmD8~J5qRjPAbgwFE4V9fI6ZsQXHT7WnCtoa";
    /** Power units by their type code in the workout string. */
    static final List<String> UNITS = Arrays.asList("W", "%TP", "%FTP", "%PP");

    public static void register() {
        AccountServer.route("/oauth/workouts", false, WorkoutRoutes::workouts);
        AccountServer.route("/oauth/selected_workout", false, WorkoutRoutes::selected);
    }

    /** The user's entry of workouts.json: {"selected": id, "workouts": [...]}. */
    static JSONObject user(String user) throws Exception {
        JSONObject all = new JSONObject(new String(Files.readAllBytes(new File(AccountServer.HOME, "workouts.json").toPath()), StandardCharsets.UTF_8));
        return all.optJSONObject(user) == null ? new JSONObject().put("workouts", new JSONArray()) : all.getJSONObject(user);
    }

    static void workouts(HttpExchange ex, String user) throws Exception {
        JSONArray list = new JSONArray();
        JSONArray workouts = user(user).getJSONArray("workouts");
        for (int i = 0; i < workouts.length(); i++) list.put(entry(workouts.getJSONObject(i)));
        AccountServer.reply(ex, 200, new JSONObject().put("workouts", list));
    }

    /** The selected workout's entry, or {} with none selected. */
    static void selected(HttpExchange ex, String user) throws Exception {
        JSONObject data = user(user);
        JSONArray workouts = data.getJSONArray("workouts");
        JSONObject answer = new JSONObject();
        for (int i = 0; i < workouts.length(); i++) {
            if (workouts.getJSONObject(i).getString("workout_id").equals(data.optString("selected"))) answer = entry(workouts.getJSONObject(i));
        }
        AccountServer.reply(ex, 200, answer);
    }

    /** {workout_id, workout, start_date, chat_channel, group_id, info} from a plain workout. */
    static JSONObject entry(JSONObject w) throws Exception {
        long seconds = 0;
        JSONArray sets = w.getJSONArray("sets");
        for (int i = 0; i < sets.length(); i++) {
            JSONArray intervals = sets.getJSONObject(i).getJSONArray("intervals");
            for (int j = 0; j < intervals.length(); j++) seconds += sets.getJSONObject(i).optInt("repeat", 1) * intervals.getJSONObject(j).getLong("seconds");
        }
        JSONObject info = new JSONObject().put("name", w.getString("name")).put("focus", w.optString("focus"))
                .put("difficulty", w.optDouble("difficulty", 0)).put("xss", w.optDouble("xss", 0)).put("adu", seconds)
                .put("thumb", w.optString("thumb")).put("description", w.optString("description"));
        JSONObject entry = new JSONObject().put("workout_id", w.getString("workout_id")).put("workout", encode(w)).put("info", info);
        for (String key : new String[]{"start_date", "chat_channel", "group_id"}) entry.putOpt(key, w.opt(key));
        return entry;
    }

    /**
     * Bytes: name length and name; per set its name length and name, per interval the power's
     * unit code and value then 0 (seconds) and the seconds, values as little-endian floats, and
     * minus the repeat count. Each 3 bytes become 4 characters, lowest 6 bits first.
     */
    static String encode(JSONObject w) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        text(bytes, w.getString("name"));
        JSONArray sets = w.getJSONArray("sets");
        for (int i = 0; i < sets.length(); i++) {
            JSONObject set = sets.getJSONObject(i);
            text(bytes, set.getString("name"));
            JSONArray intervals = set.getJSONArray("intervals");
            for (int j = 0; j < intervals.length(); j++) {
                JSONObject interval = intervals.getJSONObject(j);
                value(bytes, UNITS.indexOf(interval.optString("unit", "W")), interval.getDouble("power"));
                value(bytes, 0, interval.getDouble("seconds"));
            }
            bytes.write(-set.optInt("repeat", 1));
        }
        while (bytes.size() % 3 != 0) bytes.write(0);
        byte[] b = bytes.toByteArray();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < b.length; i += 3) {
            int val = (b[i] & 0xFF) << 16 | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF);
            for (int k = 0; k < 4; k++) text.append(ALPHABET.charAt((val >> (6 * k)) & 63));
        }
        return text.toString();
    }

    static void text(ByteArrayOutputStream bytes, String text) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        bytes.write(b.length);
        bytes.write(b, 0, b.length);
    }

    static void value(ByteArrayOutputStream bytes, int type, double value) {
        bytes.write(type);
        bytes.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat((float) value).array(), 0, 4);
    }
}
