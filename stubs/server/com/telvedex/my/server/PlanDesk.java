// Stand-in backend (test source root, not part of the app): the courses, training plans built from the
// app's plan request, and each account's current plan.
package com.telvedex.my.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;

final class PlanDesk {
    private static final List<String> CODES = Arrays.asList("full", "half", "10km", "5km", "10mi", "5mi");
    private static final int[] METRES = {42195, 21098, 10000, 5000, 16093, 8047};
    // weeks from today to the earliest goal date: beginner1 (least able) .. beginner4, experienced
    private static final int[][] MIN_WEEKS = {{26, 22, 18, 16, 12}, {16, 14, 12, 10, 8}, {12, 10, 8, 7, 6},
            {8, 7, 6, 5, 3}, {14, 12, 10, 9, 7}, {9, 8, 7, 6, 4}};
    // run days (ISO, Monday = 1) for 2, 3 and 4 runs a week; the last one is the long run
    private static final int[][] RUN_DAYS = {{3, 7}, {2, 4, 7}, {2, 3, 5, 7}};
    private static final double[] PACE_BY_INTENSITY = {1.04, 1.0, 0.97}, LOAD = {0.9, 1.0, 1.1}, GAIN = {1.0, 0.98, 0.96};
    // code, name, short name, description, pace factors on race pace (slower first; F/C: fast band, comfortable band)
    private static final Object[][] MENUS = {
            {"R", "Rest", "R", "Rest day: no running, let the body recover.", new double[0]},
            {"E", "Easy run", "E", "Run at an easy pace where you can still talk.", new double[]{1.30, 1.18}},
            {"L", "Long run", "L", "A long run at a steady, easy pace to build endurance.", new double[]{1.25, 1.12}},
            {"T", "Tempo run", "T", "A steady run at a comfortably hard effort.", new double[]{1.06, 1.00}},
            {"I", "Interval run", "I", "Fast repeats with easy jogging in between.", new double[]{0.97, 0.91}},
            {"F/C", "Fast and comfortable", "F/C", "Run the first part fast, then finish at a comfortable pace.",
                    new double[]{1.02, 0.97, 1.22, 1.12}},
            {"RACE", "Race", "Race", "Race day: run your goal pace. Good luck!", new double[]{1.0}}};
    private static final String[][] PHASES = {{"P1", "Base", "Easy running to build a base."},
            {"P2", "Build", "Longer runs and the first faster sections."},
            {"P3", "Peak", "The hardest weeks: intervals, tempo runs and the longest runs."},
            {"P4", "Taper", "Less running so that you start the race fresh."}};
    static void register(StandInServer s) {
        s.handle("/courses", ex -> StandInServer.reply(ex, 200, courses().toString()));
        s.handle("/plans/preview", ex -> {
            if (!post(ex)) return;
            JsonObject plan = build(ex, "/plans/preview/runs/");
            if (plan == null) return;
            plan.addProperty("create_link", "/my/plans");
            StandInServer.reply(ex, 200, plan.toString());
        });
        s.handle("/my/plans", ex -> {
            String user = s.userOf(ex);
            if (user == null) { StandInServer.reply(ex, 401, "{\"error\":\"unauthorized\"}"); return; }
            if (!post(ex)) return;
            JsonObject plan = build(ex, "/my/plan/runs/");
            if (plan == null) return;
            plan.addProperty("link", "/my/plan");
            s.plans.put(user, plan);
            StandInServer.reply(ex, 200, plan.toString());
        });
        s.handle("/my/plan", ex -> {
            String user = s.userOf(ex);
            if (user == null) { StandInServer.reply(ex, 401, "{\"error\":\"unauthorized\"}"); return; }
            String method = ex.getRequestMethod();
            JsonObject plan = s.plans.get(user);
            if (!ex.getRequestURI().getPath().equals("/my/plan") || plan == null) {
                StandInServer.reply(ex, 404, "{\"error\":\"no current plan\"}");
            } else if (method.equals("GET")) {
                StandInServer.reply(ex, 200, plan.toString());
            } else if (method.equals("DELETE")) {
                JsonObject why = parse(StandInServer.body(ex)); // {"reason","description"}, kept in the reply only
                s.plans.remove(user);
                JsonObject r = new JsonObject();
                r.addProperty("ended", plan.get("course_code").getAsString());
                if (why != null) r.add("because", why);
                StandInServer.reply(ex, 200, r.toString());
            } else {
                StandInServer.reply(ex, 405, "{\"error\":\"method not allowed\"}");
            }
        });
    }

    private static JsonObject courses() {
        LocalDate today = LocalDate.now();
        JsonArray list = new JsonArray();
        for (int i = 0; i < CODES.size(); i++) {
            JsonObject c = new JsonObject();
            c.addProperty("code", CODES.get(i));
            c.addProperty("link", "/courses/" + CODES.get(i));
            c.addProperty("distance_in_metres", METRES[i]);
            c.addProperty("today", today.toString());
            for (int b = 0; b < 4; b++) c.addProperty("min_date_for_beginner" + (b + 1), today.plusWeeks(MIN_WEEKS[i][b]).toString());
            c.addProperty("min_date_for_experienced", today.plusWeeks(MIN_WEEKS[i][4]).toString());
            list.add(c);
        }
        JsonObject r = new JsonObject();
        r.add("courses", list);
        return r;
    }

    private static boolean post(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("POST")) return true;
        StandInServer.reply(ex, 405, "{\"error\":\"method not allowed\"}");
        return false;
    }

    // Reads the plan request from the body; replies 400 and returns null when it cannot be planned.
    private static JsonObject build(HttpExchange ex, String runLinks) throws IOException {
        try {
            JsonObject rq = parse(StandInServer.body(ex));
            if (rq == null) throw new IllegalArgumentException("plan request expected");
            return build(rq, runLinks);
        } catch (RuntimeException e) {
            JsonObject err = new JsonObject();
            err.addProperty("error", String.valueOf(e.getMessage()));
            StandInServer.reply(ex, 400, err.toString());
            return null;
        }
    }

    static JsonObject build(JsonObject rq, String runLinks) {
        int course = CODES.indexOf(StandInServer.text(rq, "course_code"));
        if (course < 0) throw new IllegalArgumentException("unknown course_code");
        int dist = METRES[course];
        String ability = StandInServer.text(rq, "ability_type");
        int level = "20min".equals(ability) ? 0 : "30min".equals(ability) ? 1 : "60min".equals(ability) ? 2 : 4;
        LocalDate start = StandInServer.text(rq, "start_date") == null ? LocalDate.now() : LocalDate.parse(StandInServer.text(rq, "start_date"));
        // "improve my skills" without a race date: the course's minimum weeks for this ability
        LocalDate goal = StandInServer.text(rq, "race_date") == null ? start.plusWeeks(MIN_WEEKS[course][level]) : LocalDate.parse(StandInServer.text(rq, "race_date"));
        long days = ChronoUnit.DAYS.between(start, goal);
        if (days < 7) throw new IllegalArgumentException("race_date must be at least a week after the start");
        int perWeek = Math.max(2, Math.min(4, num(rq, "runs_per_week", 4)));
        int shift = Math.max(-3, Math.min(3, num(rq, "shift", 0)));
        String intensity = StandInServer.text(rq, "intensity");
        int in = "Mild".equals(intensity) ? 0 : "Difficult".equals(intensity) ? 2 : 1;

        // predicted race time: the target, else the ability time carried over to this distance, else a pace by level
        int predicted = num(rq, "target_time_in_seconds", -1);
        if (predicted <= 0) {
            int from = CODES.indexOf(ability), abilityTime = num(rq, "ability_time_in_seconds", -1);
            double t = from >= 0 && abilityTime > 0 ? abilityTime * Math.pow((double) dist / METRES[from], 1.06)
                    : new int[]{450, 420, 390, 0, 360}[level] * 5 * Math.pow(dist / 5000.0, 1.06);
            predicted = (int) Math.round(t * GAIN[in]);
        }
        double racePace = predicted / (dist / 1000.0);
        int fast = (int) Math.max(1000, Math.min(8000, Math.round(dist * 0.2 / 1000) * 1000));

        // weeks counted from the start: base, build, peak by share, the last ~15% taper
        int weeks = (int) ((days + 6) / 7), taper = Math.max(1, (int) Math.round(weeks * 0.15)), rest = weeks - taper;
        int baseEnd = (int) Math.round(rest * 0.4), buildEnd = baseEnd + (int) Math.round(rest * 0.35);
        double longMax = (dist >= 40000 ? 32000 : dist >= 20000 ? dist * 0.85 : dist <= 10000 ? dist * 1.1 : dist) * LOAD[in];
        double longStart = Math.max(3000, longMax * (level == 4 ? 0.5 : 0.3 + 0.05 * level));
        int[] runDays = RUN_DAYS[perWeek - 2];

        JsonArray runs = new JsonArray();
        for (LocalDate d = start; d.isBefore(goal.minusDays(1)); d = d.plusDays(1)) {
            int slot = -1;
            for (int j = 0; j < runDays.length; j++) {
                if (Math.floorMod(runDays[j] - 1 + shift, 7) + 1 == d.getDayOfWeek().getValue()) slot = j;
            }
            if (slot < 0) continue;
            int w = (int) (ChronoUnit.DAYS.between(start, d) / 7);
            int phase = w >= rest ? 3 : w >= buildEnd ? 2 : w >= baseEnd ? 1 : 0;
            double longRun = w >= rest ? longMax * (0.7 - 0.15 * (w - rest))
                    : (longStart + (longMax - longStart) * w / Math.max(1, rest - 1)) * (phase != 2 && w % 4 == 3 ? 0.85 : 1);
            int longSlot = runDays.length - 1;
            String menu = slot == longSlot ? "L" : phase == 1 && slot == 0 ? "F/C" : phase == 2 && slot == 0 ? "I"
                    : phase == 2 && slot == longSlot - 1 ? "T" : phase == 3 && slot == 0 ? "T" : "E";
            double share = menu.equals("L") ? 1 : menu.equals("F/C") ? 0.6 : menu.equals("E") ? 0.5 : menu.equals("T") ? 0.45 : 0.4;
            double metres = Math.max(menu.equals("F/C") ? fast + 2000 : 2000, longRun * share);
            runs.add(run(d, (int) Math.round(metres / 100) * 100, menu, phase, racePace * PACE_BY_INTENSITY[in], runLinks + (runs.size() + 1)));
        }
        runs.add(run(goal, dist, "RACE", 3, racePace, runLinks + (runs.size() + 1)));

        JsonObject plan = new JsonObject();
        plan.addProperty("course_code", CODES.get(course));
        plan.addProperty("event_date", goal.toString());
        plan.addProperty("start_date", start.toString());
        plan.addProperty("fast_distance", fast);
        plan.addProperty("predicted_time_in_seconds", predicted);
        JsonObject menus = new JsonObject(), phases = new JsonObject();
        for (Object[] m : MENUS) {
            JsonObject o = new JsonObject();
            o.addProperty("name", (String) m[1]);
            o.addProperty("short_name", (String) m[2]);
            o.addProperty("description", (String) m[3]);
            menus.add((String) m[0], o);
        }
        for (String[] p : PHASES) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p[1]);
            o.addProperty("description", p[2]);
            phases.add(p[0], o);
        }
        plan.add("menus", menus);
        plan.add("phases", phases);
        plan.add("planned_runs", runs);
        return plan;
    }

    private static JsonObject run(LocalDate date, int metres, String menu, int phase, double pace, String link) {
        JsonObject r = new JsonObject();
        r.addProperty("date", date.toString());
        r.addProperty("original_date", date.toString());
        r.addProperty("distance_in_metres", metres);
        r.addProperty("link", link);
        r.addProperty("menu_code", menu);
        JsonArray paces = new JsonArray();
        for (Object[] m : MENUS) {
            if (m[0].equals(menu)) for (double f : (double[]) m[4]) paces.add((int) Math.round(pace * f));
        }
        r.add("paces", paces);
        r.addProperty("phase_code", PHASES[phase][0]);
        return r;
    }

    private static JsonObject parse(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int num(JsonObject o, String key, int otherwise) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : otherwise;
    }
}
