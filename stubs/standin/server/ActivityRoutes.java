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
import com.velvono.libxert.XertMath;
import com.velvono.xert.ShiftController;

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
     * One stored activity's values, for its detail and the period statistics alike, with the FIT
     * file's records and sessions decoded into the lists given, against the signature tp (W),
     * hie (J), pp (W): start_time (s), time (s) and distance (m) of its sessions,
     * work (J) at the sessions' average power where the file has it, else the records' power, and
     * avg_power over the time. Equivalent power xep is the 4th-power mean of 30 s average power
     * (the average power with less than 30 s of it); strain xss = hours x 100 x (xep / tp)^2 split
     * into low (the share of xep up to tp), peak (of the rest, as far as the max power reaches from
     * tp to pp) and high; difficulty the strain per hour; fat and carbs (g) as the ride screen burns
     * them; focus the seconds the signature holds at xep (at most 3 h, as the ride screen counts it).
     */
    static JSONObject values(File dir, JSONObject stored, double tp, double hie, double pp, List<RecordMesg> records, List<SessionMesg> sessionMesgs) throws Exception {
        Decode decode = new Decode();
        MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
        broadcaster.addListener((RecordMesgListener) records::add);
        broadcaster.addListener((SessionMesgListener) sessionMesgs::add);
        try (InputStream in = new FileInputStream(new File(dir, stored.getString("path") + ".fit"))) {
            decode.read(in, broadcaster, broadcaster);
        }
        double time = 0, distance = 0, sessionWork = 0, work = 0, maxPower = 0, sum4 = 0, n4 = 0;
        boolean averaged = true;
        long start = stored.getLong("uploaded");
        JSONArray sessions = stored.getJSONArray("sessions");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject s = sessions.getJSONObject(i);
            time += s.optDouble("total_timer_time", 0);
            distance += s.optDouble("total_distance", 0);
            averaged &= !s.isNull("avg_power");
            sessionWork += s.optDouble("avg_power", 0) * s.optDouble("total_timer_time", 0);
            maxPower = Math.max(maxPower, s.optDouble("max_power", 0));
            start = Math.min(start, s.optLong("start_time", start));
        }
        double[] window = new double[30];
        int powered = 0;
        Long last = null;
        for (RecordMesg r : records) {
            long t = r.getTimestamp().getTimestamp();
            double dt = (last == null) ? 1 : Math.max(0, t - last);
            last = t;
            if (r.getPower() == null) continue;
            double p = r.getPower();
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
        if (time == 0 && last != null) time = last - records.get(0).getTimestamp().getTimestamp();
        if (averaged && sessions.length() > 0) work = sessionWork;
        double power = work / Math.max(1, time), xep = (n4 > 0) ? Math.pow(sum4 / n4, 0.25) : power;
        double hours = time / 3600, xss = hours * 100 * Math.pow(xep / tp, 2);
        double above = xep > tp ? xss * (xep - tp) / xep : 0, low = xss - above;
        double peak = above * Math.max(0, Math.min(1, (maxPower - tp) / (pp - tp)));
        double fat = XertMath.fatRatio(power, tp, hie);
        JSONObject a = new JSONObject().put("name", stored.optString("name")).put("start_time", start)
                .put("time", time).put("distance", distance).put("work", work).put("avg_power", power)
                .put("max_power", maxPower).put("xep", xep).put("xss", xss).put("difficulty", xss / Math.max(hours, 1e-9))
                .put("xlss", low).put("xhss", above - peak).put("xpss", peak)
                .put("tgf", work * fat / 0.23 / 37000).put("tgc", work * (1 - fat) / 0.23 / 17000);
        if (power > 0) {
            double focus = xep > tp ? ShiftController.powerDuration(xep, tp, pp, hie) : 3 * 3600;
            a.put("focus_strain", focus / 60).put("athlete_strain", ShiftController.trainingMixType(focus));
        }
        return a;
    }

    /**
     * The activity's values (above) with the records' heart rate, speed, power chart and track.
     * High intensity energy left falls by the power above tp and refills below it; power at or
     * above what it leaves available is max effort, and using more than all of it is a
     * breakthrough.
     */
    static JSONObject detail(String user, String path, File fit, String images) throws Exception {
        final List<RecordMesg> records = new ArrayList<>();
        final List<SessionMesg> sessions = new ArrayList<>();
        JSONObject athlete = AccountServer.users.getJSONObject(user);
        JSONObject signature = athlete.getJSONObject("signature");
        double tp = signature.getDouble("tp"), hie = signature.getDouble("hie"), pp = signature.getDouble("pp");
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(new File(fit.getParentFile(), path + ".json").toPath()), StandardCharsets.UTF_8));
        JSONObject a = values(fit.getParentFile(), stored, tp, hie, pp, records, sessions);

        double w = hie, minW = hie, maxEffort = 0, hrSum = 0, hrN = 0, maxHr = 0, maxSpeed = 0;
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
        }
        SessionMesg s = sessions.isEmpty() ? new SessionMesg() : sessions.get(0);
        a.put("path", path).put("start_date", a.getLong("start_time"))
                .put("activity_type", activityType(s.getSport(), s.getSubSport())).put("duration", a.getDouble("time"))
                .put("training_status", athlete.optDouble("training_status")).put("freshness", athlete.optString("freshness"))
                .put("tp", tp).put("hie", hie).put("pp", pp);
        if (s.getTotalDistance() != null) a.put("distance", a.getDouble("distance") / 1000.0);
        else a.remove("distance");
        if (s.getTotalAscent() != null) a.put("total_elevation", s.getTotalAscent());
        Float avgSpeed = s.getEnhancedAvgSpeed() != null ? s.getEnhancedAvgSpeed() : s.getAvgSpeed();
        if (avgSpeed != null) a.put("avg_speed", avgSpeed * 3.6);
        if (maxSpeed > 0) a.put("max_speed", maxSpeed);
        if (hrN > 0) a.put("avg_heart_rate", hrSum / hrN).put("max_heart_rate", maxHr);
        double kcal = (s.getTotalCalories() != null) ? s.getTotalCalories() : a.getDouble("work") / 1000; // about 1 kcal eaten per kJ of work
        if (a.has("focus_strain")) {
            double difficulty = a.getDouble("difficulty"), ppGain = Math.max(0, a.getDouble("max_power") - pp), hieGain = Math.max(0, -minW);
            a.put("difficulty_name", difficulty <= 50 ? "Easy" : difficulty <= 75 ? "Moderate" : difficulty <= 110 ? "Hard" : difficulty <= 150 ? "Very Hard" : "Extreme")
                    .put("focus", a.getDouble("focus_strain") * 60).put("focus_name", a.getString("athlete_strain"))
                    .put("max_effort_time", maxEffort).put("total_carbs", a.getDouble("tgc")).put("total_fat", a.getDouble("tgf"));
            if (hieGain > 0 || ppGain > 0) {
                double gain = hieGain / hie + ppGain / pp;
                a.put("breakthrough", 1).put("medal", 1 + (gain >= 0.02 ? 1 : 0) + (gain >= 0.05 ? 1 : 0))
                        .put("tp_delta", 0).put("hie_delta", hieGain).put("pp_delta", ppGain)
                        .put("hie", hie + hieGain).put("pp", pp + ppGain);
            } else if (minW < 0.05 * hie) {
                a.put("breakthrough", 1).put("medal", -1).put("tp_delta", 0).put("hie_delta", 0).put("pp_delta", 0);
            }
        }
        if (!chart.isEmpty()) {
            a.put("chart_url", images + user + "/" + path + "-chart.png");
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
