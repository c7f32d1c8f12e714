// Stands in for the account server's activity list and activity detail: values are worked out from
// the FIT files the user uploaded (AccountServer.upload) and the athlete's signature in users.json,
// with a power chart (and a track map where the file has positions) drawn as PNG.
package standin.server;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionMesgListener;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class ActivityRoutes {

    /** Focus names by the mean maximal power duration (s) they stand for. */
    static final String[] FOCUS = {"Power Sprinter", "Road Sprinter", "Pursuiter", "Puncheur", "Breakaway Specialist",
            "Rouleur", "GC Specialist", "Climber", "Sprint Time-Triallist", "Time-Triallist", "Century Rider", "Triathlete"};
    static final int[] FOCUS_SECONDS = {10, 120, 180, 240, 300, 360, 480, 600, 1200, 3600, 7200, 10800};

    public static void register() {
        AccountServer.route("/oauth/activity", false, ActivityRoutes::activity);
        AccountServer.route("/images/", true, ActivityRoutes::image);
    }

    /** oauth/activity?count=N: the newest N as {activities: [{path, name, start_date}], more}; oauth/activity/PATH: one's values. */
    static void activity(HttpExchange ex, String user) throws Exception {
        String path = ex.getRequestURI().getPath().substring("/oauth/activity".length()).replace("/", "");
        File dir = new File(AccountServer.userDir(user), "activities");
        if (!path.isEmpty()) {
            File fit = new File(dir, path + ".fit");
            if (fit.exists()) AccountServer.reply(ex, 200, detail(user, path, fit, "https://" + ex.getRequestHeaders().getFirst("Host") + "/images/"));
            else AccountServer.reply(ex, 404, AccountServer.error("no such activity"));
            return;
        }
        List<JSONObject> all = new ArrayList<>();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        for (File f : files == null ? new File[0] : files) {
            JSONObject stored = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            JSONObject session = stored.getJSONArray("sessions").optJSONObject(0);
            long start = (session == null) ? stored.getLong("uploaded") : session.optLong("start_time", stored.getLong("uploaded"));
            all.add(new JSONObject().put("path", stored.getString("path")).put("name", stored.optString("name")).put("start_date", start));
        }
        all.sort((a, b) -> Long.compare(b.optLong("start_date"), a.optLong("start_date")));
        String count = AccountServer.query(ex).get("count");
        int n = Math.min(all.size(), count == null ? 10 : Integer.parseInt(count));
        AccountServer.reply(ex, 200, new JSONObject().put("activities", new JSONArray(all.subList(0, n))).put("more", n < all.size()));
    }

    /**
     * Values from the records (1 s apart or more) against the signature tp (W), hie (J), pp (W):
     * equivalent power is the 4th-power mean of 30 s average power, strain the hours times
     * (xep/tp)^2 times 100 and difficulty the strain per hour. Focus is the duration the signature
     * holds at xep. High intensity energy left falls by the power above tp and refills below it;
     * power at or above what it leaves available is max effort, and using more than all of it is
     * a breakthrough.
     */
    static JSONObject detail(String user, String path, File fit, String images) throws Exception {
        final List<RecordMesg> records = new ArrayList<>();
        final List<SessionMesg> sessions = new ArrayList<>();
        Decode decode = new Decode();
        MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
        broadcaster.addListener((RecordMesgListener) records::add);
        broadcaster.addListener((SessionMesgListener) sessions::add);
        try (InputStream in = new FileInputStream(fit)) {
            decode.read(in, broadcaster, broadcaster);
        }
        JSONObject athlete = AccountServer.users.getJSONObject(user);
        JSONObject signature = athlete.getJSONObject("signature");
        double tp = signature.getDouble("tp"), hie = signature.getDouble("hie"), pp = signature.getDouble("pp");
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(new File(fit.getParentFile(), path + ".json").toPath()), StandardCharsets.UTF_8));

        double w = hie, minW = hie, work = 0, maxPower = 0, sum4 = 0, n4 = 0, maxEffort = 0, hrSum = 0, hrN = 0, maxHr = 0, maxSpeed = 0;
        double[] window = new double[30];
        int powered = 0;
        List<double[]> chart = new ArrayList<>(), track = new ArrayList<>();
        Long last = null, first = null;
        for (RecordMesg r : records) {
            long t = r.getTimestamp().getTimestamp();
            double dt = (last == null) ? 1 : Math.max(0, t - last);
            if (first == null) first = t;
            last = t;
            if (r.getHeartRate() != null) {
                hrSum += r.getHeartRate();
                hrN++;
                maxHr = Math.max(maxHr, r.getHeartRate());
            }
            Float speed = r.getEnhancedSpeed() != null ? r.getEnhancedSpeed() : r.getSpeed();
            if (speed != null) maxSpeed = Math.max(maxSpeed, speed * 3.6);
            if (r.getPositionLat() != null && r.getPositionLong() != null)
                track.add(new double[] {r.getPositionLong(), r.getPositionLat()});
            if (r.getPower() == null) continue;
            double p = r.getPower();
            chart.add(new double[] {t - first, p});
            double mpa = tp + (pp - tp) * Math.max(0, w) / hie;
            if (p >= mpa) maxEffort += dt;
            w += (p > tp) ? -(p - tp) * dt : (tp - p) * dt * Math.max(0, hie - w) / hie;
            minW = Math.min(minW, w);
            work += p * dt;
            maxPower = Math.max(maxPower, p);
            window[powered++ % 30] = p;
            if (powered >= 30) {
                double mean = 0;
                for (double v : window) mean += v / 30;
                sum4 += Math.pow(mean, 4);
                n4++;
            }
        }
        SessionMesg s = sessions.isEmpty() ? new SessionMesg() : sessions.get(0);
        double duration = (s.getTotalTimerTime() != null) ? s.getTotalTimerTime() : (last == null ? 0 : last - first);
        JSONObject a = new JSONObject().put("path", path).put("name", stored.optString("name"))
                .put("start_date", s.getStartTime() != null ? s.getStartTime().getDate().getTime() / 1000 : stored.getLong("uploaded"))
                .put("activity_type", activityType(s.getSport(), s.getSubSport())).put("duration", duration)
                .put("training_status", athlete.optDouble("training_status")).put("freshness", athlete.optString("freshness"))
                .put("tp", tp).put("hie", hie).put("pp", pp);
        if (s.getTotalDistance() != null) a.put("distance", s.getTotalDistance() / 1000.0);
        if (s.getTotalAscent() != null) a.put("total_elevation", s.getTotalAscent());
        Float avgSpeed = s.getEnhancedAvgSpeed() != null ? s.getEnhancedAvgSpeed() : s.getAvgSpeed();
        if (avgSpeed != null) a.put("avg_speed", avgSpeed * 3.6);
        if (maxSpeed > 0) a.put("max_speed", maxSpeed);
        if (hrN > 0) a.put("avg_heart_rate", hrSum / hrN).put("max_heart_rate", maxHr);
        double kcal = (s.getTotalCalories() != null) ? s.getTotalCalories() : 0;
        if (!chart.isEmpty()) {
            // equivalent power needs 30 s of power; shorter rides use their mean
            double xep = (n4 > 0) ? Math.pow(sum4 / n4, 0.25) : work / Math.max(1, duration);
            double hours = duration / 3600, strain = hours * Math.pow(xep / tp, 2) * 100, difficulty = strain / Math.max(hours, 1e-9);
            double focus = (xep > tp) ? Math.max(1, hie / (xep - tp)) : Math.min(4 * 3600, 3600 * Math.pow(tp / Math.max(xep, 1), 10));
            a.put("avg_power", work / Math.max(1, duration)).put("max_power", maxPower).put("xep", xep).put("xss", strain)
                    .put("difficulty", difficulty).put("difficulty_name", difficulty <= 50 ? "Easy" : difficulty <= 75 ? "Moderate" : difficulty <= 110 ? "Hard" : difficulty <= 150 ? "Very Hard" : "Extreme")
                    .put("focus", focus).put("focus_name", focusName(focus)).put("max_effort_time", maxEffort)
                    .put("chart_url", images + user + "/" + path + "-chart.png");
            kcal = work / 1000; // about 1 kcal eaten per kJ of work
            double carbs = Math.min(1, xep / tp);
            a.put("total_carbs", kcal * carbs / 4).put("total_fat", kcal * (1 - carbs) / 9);
            double hieGain = Math.max(0, -minW), ppGain = Math.max(0, maxPower - pp);
            if (hieGain > 0 || ppGain > 0) {
                double gain = hieGain / hie + ppGain / pp;
                a.put("breakthrough", 1).put("medal", 1 + (gain >= 0.02 ? 1 : 0) + (gain >= 0.05 ? 1 : 0))
                        .put("tp_delta", 0).put("hie_delta", hieGain).put("pp_delta", ppGain)
                        .put("hie", hie + hieGain).put("pp", pp + ppGain);
            } else if (minW < 0.05 * hie) {
                a.put("breakthrough", 1).put("medal", -1).put("tp_delta", 0).put("hie_delta", 0).put("pp_delta", 0);
            }
            File image = new File(fit.getParentFile(), path + "-chart.png");
            if (!image.exists()) Files.write(image.toPath(), plot(chart, false));
        }
        if (kcal > 0) a.put("total_calories", kcal);
        if (track.size() > 1) {
            a.put("map_url", images + user + "/" + path + "-map.png");
            File image = new File(fit.getParentFile(), path + "-map.png");
            if (!image.exists()) Files.write(image.toPath(), plot(track, true));
        }
        return a;
    }

    static String activityType(Sport sport, SubSport sub) {
        if (sport == Sport.CYCLING) return (sub == SubSport.VIRTUAL_ACTIVITY || sub == SubSport.INDOOR_CYCLING) ? "VirtualRide" : "Ride";
        if (sport == Sport.RUNNING) return "Run";
        if (sport == Sport.SWIMMING) return "Swimming";
        return sport == null ? "Workout" : sport.name();
    }

    /** The focus name whose duration is nearest on a log scale. */
    static String focusName(double seconds) {
        int best = 0;
        for (int i = 1; i < FOCUS.length; i++)
            if (Math.abs(Math.log(FOCUS_SECONDS[i] / seconds)) < Math.abs(Math.log(FOCUS_SECONDS[best] / seconds))) best = i;
        return FOCUS[best];
    }

    /** A 16:9 PNG of the points as a line: y against x, or a track (equal scales) when map. */
    static byte[] plot(List<double[]> points, boolean map) throws Exception {
        int width = 640, height = 360;
        double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y0 = map ? Double.MAX_VALUE : 0, y1 = -Double.MAX_VALUE;
        for (double[] p : points) {
            x0 = Math.min(x0, p[0]);
            x1 = Math.max(x1, p[0]);
            y0 = Math.min(y0, p[1]);
            y1 = Math.max(y1, p[1]);
        }
        double sx = (width - 20) / Math.max(1e-9, x1 - x0), sy = (height - 20) / Math.max(1e-9, y1 - y0);
        if (map) sx = sy = Math.min(sx, sy);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(map ? new Color(0xD0, 0x30, 0x30) : new Color(0x30, 0x60, 0xD0));
        g.setStroke(new BasicStroke(2));
        for (int i = 1; i < points.size(); i++)
            g.drawLine(10 + (int) ((points.get(i - 1)[0] - x0) * sx), height - 10 - (int) ((points.get(i - 1)[1] - y0) * sy),
                    10 + (int) ((points.get(i)[0] - x0) * sx), height - 10 - (int) ((points.get(i)[1] - y0) * sy));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** images/USER/NAME.png: a chart or map drawn for one of the user's activities. */
    static void image(HttpExchange ex, String ignored) throws Exception {
        String[] parts = ex.getRequestURI().getPath().split("/");
        File file = new File(AccountServer.userDir(new File(parts[2]).getName()), "activities/" + new File(parts[3]).getName());
        if (file.exists()) AccountServer.reply(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
        else AccountServer.reply(ex, 404, AccountServer.error("no such image"));
    }
}
