// Stands in for the account's period statistics: sums the values (ActivityRoutes.values) of the
// activities the upload route stored for the user whose first session starts in the asked period;
// the athlete's signature and base training load come from users.json.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class StatisticsRoutes {

    static final String[] LOADS = {"ltl", "htl", "ptl"}, NAMES = {"low", "high", "peak"};
    static final double LOAD_DAYS = 42;

    public static void register() {
        AccountServer.route("/oauth/period_statistics", false, StatisticsRoutes::periodStatistics);
    }

    /** period and before: the first and last second of the period. */
    static void periodStatistics(HttpExchange ex, String user) throws Exception {
        Map<String, String> query = AccountServer.query(ex);
        long start = Long.parseLong(query.get("period")), end = Long.parseLong(query.get("before"));
        JSONObject athlete = AccountServer.users.getJSONObject(user);
        JSONObject signature = athlete.getJSONObject("signature"), base = athlete.getJSONObject("training_load");
        double tp = signature.getDouble("tp"), hie = signature.getDouble("hie"), pp = signature.getDouble("pp");

        List<JSONObject> all = new ArrayList<>();
        File[] files = new File(AccountServer.userDir(user), "activities").listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files)
            all.add(ActivityRoutes.values(file.getParentFile(), new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)), tp, hie, pp, new ArrayList<>(), new ArrayList<>()));
        all.sort(Comparator.comparingLong(a -> a.optLong("start_time")));

        JSONObject stats = new JSONObject();
        JSONArray history = new JSONArray();
        String[] sums = {"time", "distance", "xss", "xlss", "xpss", "work", "tgf", "tgc"};
        for (String sum : sums) stats.put("total_" + sum, 0.0).put("max_" + sum, 0.0);
        for (JSONObject a : all) {
            if (a.getLong("start_time") < start || a.getLong("start_time") > end) continue;
            history.put(a);
            for (String sum : sums) {
                stats.put("total_" + sum, stats.getDouble("total_" + sum) + a.getDouble(sum));
                stats.put("max_" + sum, Math.max(stats.getDouble("max_" + sum), a.getDouble(sum)));
            }
        }
        int count = history.length();
        stats.put("count", count);
        for (String sum : sums) stats.put("avg_" + sum, count == 0 ? 0 : stats.getDouble("total_" + sum) / count);

        // Training load: the base of users.json plus each earlier activity's strain, fading over 42 days.
        double weeks = (end - start + 1) / 604800.0, startTl = 0, endTl = 0;
        for (int k = 0; k < LOADS.length; k++) {
            String strain = "x" + LOADS[k].charAt(0) + "ss";
            double from = load(all, base.getDouble(NAMES[k]), strain, start), to = load(all, base.getDouble(NAMES[k]), strain, end);
            stats.put("start_" + LOADS[k], from).put("end_" + LOADS[k], to).put("ramp_rate_" + NAMES[k], (to - from) / weeks);
            startTl += from;
            endTl += to;
        }
        stats.put("start_tl", startTl).put("end_tl", endTl).put("ramp_rate", (endTl - startTl) / weeks);

        // The signature has no history here, so it stands for both ends of the period.
        double ltp = tp - hie / 400;
        stats.put("start_ftp", tp).put("end_ftp", tp).put("start_hie", hie).put("end_hie", hie)
                .put("start_pp", pp).put("end_pp", pp).put("start_ltp", ltp).put("end_ltp", ltp);
        AccountServer.reply(ex, 200, new JSONObject().put("activity_statistics", stats).put("history", history));
    }

    /** The load at time t: base plus strain / 42 of each activity before t, fading by e every 42 days. */
    static double load(List<JSONObject> activities, double base, String strain, long t) throws Exception {
        for (JSONObject a : activities)
            if (a.getLong("start_time") < t)
                base += a.getDouble(strain) / LOAD_DAYS * Math.exp(-(t - a.getLong("start_time")) / (LOAD_DAYS * 86400));
        return base;
    }
}
