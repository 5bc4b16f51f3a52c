// Stand-in for the app's REST backend: an in-memory HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 at a free
// port. It keeps accounts, OAuth tokens (password and client-credentials grants), sign-up, password-reset requests,
// profiles, runs and rests with their routes; PlanDesk and GearShop add plans, courses, gear and products.
package com.telvedex.my.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServer {
    private static final String[] REST_KEYS = {"planned", "injured", "busy", "weather", "tired"};
    private static final String[] REST_NAMES = {"Planned rest", "Injured", "Busy", "Bad weather", "Tired"};
    private static final int PAGE = 20;
    private static final String RELEASE_NOTES = "Runs, rests and routes are kept with your account and shown on every device you sign in with.";

    /** A request the server refuses with 400. */
    private static final class Bad extends RuntimeException {
        Bad(String message) { super(message); }
    }

    private static final class Account {
        String email, password;
        boolean promo;
        JsonObject profile = new JsonObject();
    }

    private static final class Run {
        int id;
        String owner;
        JsonObject data;   // reply form without link/route_map_link
        JsonObject route;  // {distance_in_metres?, waypoints} or null
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> userTokens = new HashMap<>();
    private final Set<String> appTokens = new HashSet<>();
    private final List<String> resetRequests = new ArrayList<>();
    private final Map<Integer, Run> runs = new HashMap<>();
    private int nextRunId = 1;
    // PlanDesk's and GearShop's state, held per server as the rest: account e-mail -> current plan;
    // account e-mail -> gear id -> {"name", "product_link"}
    final Map<String, JsonObject> plans = new ConcurrentHashMap<>();
    final Map<String, Map<Integer, JsonObject>> gear = new ConcurrentHashMap<>();
    final AtomicInteger nextGearId = new AtomicInteger(1);

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
    }

    public static StandInServer start() throws IOException {
        StandInServer s = new StandInServer();
        s.handle("/", s::root);
        s.handle("/oauth/token", s::token);
        s.handle("/my", s::my);
        s.handle("/registrations", s::registration);
        s.handle("/password_resets", s::passwordReset);
        s.handle("/my/profile", s::profile);
        s.handle("/my/runs", s::runs);
        s.handle("/rest_reasons", s::restReasons);
        s.handle("/l10n", s::l10n);
        PlanDesk.register(s);
        GearShop.register(s);
        s.server.start();
        return s;
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Registers a handler; requests run one at a time, a malformed body gets 400, a failure 500. */
    void handle(String path, HttpHandler h) {
        server.createContext(path, ex -> {
            try {
                synchronized (this) {
                    h.handle(ex);
                }
            } catch (Bad | JsonParseException | IllegalStateException | ClassCastException
                    | NumberFormatException | UnsupportedOperationException e) {
                quietly(ex, 400, error("bad_request", String.valueOf(e.getMessage())));
            } catch (Exception e) {
                quietly(ex, 500, error("server_error", String.valueOf(e)));
            } finally {
                ex.close();
            }
        });
    }

    private static void quietly(HttpExchange ex, int status, String json) {
        try {
            reply(ex, status, json);
        } catch (IOException ignored) {
            // the reply was already under way
        }
    }

    String userOf(HttpExchange ex) {
        String token = bearer(ex);
        return token == null ? null : userTokens.get(token);
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return auth.substring(7).trim();
    }

    /** The query's fields, decoded; a field without '=' is passed over. */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    /** A present, non-null value as text, else null. */
    static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange ex, int status, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        byte[] bytes = json == null ? null : json.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        o.addProperty("message", message);
        return o.toString();
    }

    private static boolean refuse(HttpExchange ex, String path, String... methods) throws IOException {
        if (!ex.getRequestURI().getPath().equals(path)) {
            reply(ex, 404, error("not_found", ex.getRequestURI().getPath()));
            return true;
        }
        if (!Arrays.asList(methods).contains(ex.getRequestMethod())) {
            reply(ex, 405, error("method_not_allowed", ex.getRequestMethod()));
            return true;
        }
        return false;
    }

    private static JsonObject jsonBody(HttpExchange ex) throws IOException {
        JsonElement e = JsonParser.parseString(body(ex));
        if (!e.isJsonObject()) {
            throw new Bad("a JSON object is expected");
        }
        return e.getAsJsonObject();
    }

    private String newToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder("tok-");
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ---- root, token, my ----

    private JsonObject rootDoc() {
        int port = server.getAddress().getPort();
        JsonObject o = new JsonObject();
        o.addProperty("user_link", "/my");
        o.addProperty("registration_url", "/registrations");
        o.addProperty("site_url", "http://127.0.0.1:" + port + "/");
        o.addProperty("products_link", "/products");
        o.addProperty("l10n_text_link", "/l10n");
        o.addProperty("oauth_access_token_endpoint_url", "//127.0.0.1:" + port + "/oauth/token");
        o.addProperty("plan_preview_link", "/plans/preview");
        o.addProperty("courses_link", "/courses");
        o.addProperty("password_reset_link", "/password_resets");
        o.addProperty("rest_reasons_link", "/rest_reasons");
        return o;
    }

    private void root(HttpExchange ex) throws IOException {
        if (!refuse(ex, "/", "GET")) {
            reply(ex, 200, rootDoc().toString());
        }
    }

    private void token(HttpExchange ex) throws IOException {
        if (refuse(ex, "/oauth/token", "POST")) {
            return;
        }
        String body = body(ex).trim();
        if (body.startsWith("{")) {
            throw new Bad("the token request is form-encoded");
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                throw new Bad("malformed form field: " + pair);
            }
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String grant = form.get("grant_type");
        String token;
        if ("password".equals(grant)) {
            String user = form.get("username"), password = form.get("password");
            if (user == null || password == null) {
                reply(ex, 400, error("invalid_request", "username and password are required"));
                return;
            }
            Account a = accounts.get(user.trim().toLowerCase());
            if (a == null || !a.password.equals(password)) {
                reply(ex, 401, error("invalid_grant", "The e-mail address or password is not correct."));
                return;
            }
            token = newToken();
            userTokens.put(token, a.email);
        } else if ("client_credentials".equals(grant)) {
            token = newToken();
            appTokens.add(token);
        } else {
            reply(ex, 400, error(grant == null ? "invalid_request" : "unsupported_grant_type", "grant_type: " + grant));
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        reply(ex, 200, o.toString());
    }

    private Account account(HttpExchange ex) throws IOException {
        String email = userOf(ex);
        Account a = email == null ? null : accounts.get(email);
        if (a == null) {
            reply(ex, 401, error("invalid_token", "a valid user token is required"));
        }
        return a;
    }

    private void my(HttpExchange ex) throws IOException {
        if (refuse(ex, "/my", "GET")) {
            return;
        }
        Account a = account(ex);
        if (a == null) {
            return;
        }
        JsonObject o = rootDoc();
        o.addProperty("email", a.email);
        o.addProperty("email_confirmed", true);
        o.addProperty("receive_promo", a.promo);
        o.addProperty("distance_units", "km");
        for (Map.Entry<String, JsonElement> e : a.profile.entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        o.addProperty("profile_link", "/my/profile");
        o.addProperty("runs_link", "/my/runs");
        o.addProperty("gear_link", "/my/gear");
        if (plans.containsKey(a.email)) {
            o.addProperty("current_plan_link", "/my/plan");
        }
        reply(ex, 200, o.toString());
    }

    // ---- sign-up and reset (app token) ----

    private boolean appToken(HttpExchange ex) throws IOException {
        String t = bearer(ex);
        if (t == null || !appTokens.contains(t)) {
            reply(ex, 401, error("invalid_token", "a client token is required"));
            return false;
        }
        return true;
    }

    private static String str(JsonObject o, String key, boolean required) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            if (required) {
                throw new Bad(key + " is required");
            }
            return null;
        }
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
            throw new Bad(key + " must be a string");
        }
        return e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return false;
        }
        JsonPrimitive p = e.isJsonPrimitive() ? e.getAsJsonPrimitive() : null;
        if (p != null && p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p != null && p.isString() && (p.getAsString().equals("true") || p.getAsString().equals("false"))) {
            return p.getAsString().equals("true");
        }
        throw new Bad(key + " must be true or false");
    }

    private void registration(HttpExchange ex) throws IOException {
        if (refuse(ex, "/registrations", "POST") || !appToken(ex)) {
            return;
        }
        JsonObject in = jsonBody(ex);
        String email = str(in, "email", true).trim().toLowerCase();
        String password = str(in, "password", true);
        JsonObject o = new JsonObject();
        o.addProperty("email", email);
        if (accounts.containsKey(email)) {
            o.addProperty("type", "kFBSingupErrorType_SameEmailAlreadyExists");
            o.addProperty("message", "An account with this e-mail address already exists.");
            reply(ex, 422, o.toString());
            return;
        }
        if (email.indexOf('@') < 1 || email.indexOf('@') == email.length() - 1 || password.isEmpty()) {
            o.addProperty("type", "kFBSingupErrorType_InvalidInput");
            o.addProperty("message", "Enter a valid e-mail address and a password.");
            reply(ex, 422, o.toString());
            return;
        }
        Account a = new Account();
        a.email = email;
        a.password = password;
        a.promo = bool(in, "receive_promo");
        accounts.put(email, a);
        o.addProperty("link", "/my");
        reply(ex, 201, o.toString());
    }

    private void passwordReset(HttpExchange ex) throws IOException {
        if (refuse(ex, "/password_resets", "POST") || !appToken(ex)) {
            return;
        }
        String email = str(jsonBody(ex), "email", true).trim().toLowerCase();
        resetRequests.add(email);
        JsonObject o = new JsonObject();
        o.addProperty("email", email);
        reply(ex, 200, o.toString());
    }

    // ---- profile ----

    private void profile(HttpExchange ex) throws IOException {
        if (refuse(ex, "/my/profile", "GET", "PUT")) {
            return;
        }
        Account a = account(ex);
        if (a == null) {
            return;
        }
        if (ex.getRequestMethod().equals("PUT")) {
            JsonObject in = jsonBody(ex);
            JsonObject next = a.profile.deepCopy();
            for (String key : new String[]{"first_name", "last_name", "birth_date", "gender"}) {
                if (!in.has(key)) {
                    continue;
                }
                String v = str(in, key, false);
                if (v == null) {
                    next.remove(key);
                    continue;
                }
                if (key.equals("gender") && !v.equals("M") && !v.equals("W")) {
                    throw new Bad("gender must be M or W");
                }
                if (key.equals("birth_date")) {
                    parseDate("yyyy-MM-dd", v);
                }
                next.addProperty(key, v);
            }
            a.profile = next;
        }
        reply(ex, 200, a.profile.toString());
    }

    private static void parseDate(String pattern, String v) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        try {
            f.parse(v);
        } catch (ParseException e) {
            throw new Bad("date not in " + pattern + ": " + v);
        }
        if (v.length() != pattern.replace("'", "").length()) {
            throw new Bad("date not in " + pattern + ": " + v);
        }
    }

    // ---- runs and rests ----

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            throw new Bad(key + " must be a number");
        }
        return Math.round(e.getAsDouble());
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return new JsonArray();
        }
        if (!e.isJsonArray()) {
            throw new Bad(key + " must be an array");
        }
        return e.getAsJsonArray();
    }

    private static JsonObject object(JsonElement e, String what) {
        if (e == null || !e.isJsonObject()) {
            throw new Bad(what + " must be an object");
        }
        return e.getAsJsonObject();
    }

    /** Checks a run as the app sends it and returns its stored form; route goes into holder[0]. */
    private static JsonObject parseRun(JsonObject in, JsonObject[] holder) {
        JsonObject r = new JsonObject();
        String date = str(in, "date", true);
        parseDate("yyyy-MM-dd'T'HH:mm:ss'Z'", date);
        r.addProperty("date", date);
        for (String k : new String[]{"distance_in_metres", "time_in_seconds", "pace_in_seconds_per_km"}) {
            r.addProperty(k, num(in, k));
        }
        boolean rest = bool(in, "rest");
        r.addProperty("rest", rest);
        String reason = str(in, "rest_reason", false);
        if (rest && reason != null && !reason.equals("null")) {
            if (!Arrays.asList(REST_KEYS).contains(reason)) {
                throw new Bad("unknown rest_reason: " + reason);
            }
            r.addProperty("rest_reason", reason);
        }
        String indexing = str(in, "localIndexing", false);
        if (indexing != null) {
            r.addProperty("localIndexing", indexing);
        }
        String source = str(in, "source", false);
        if (source != null) {
            r.addProperty("source", source);
        }
        JsonArray laps = new JsonArray();
        JsonArray lapsIn = array(in, "laps_attributes");
        for (int i = 0; i < lapsIn.size(); i++) {
            JsonObject l = object(lapsIn.get(i), "a lap"), lap = new JsonObject();
            for (String k : new String[]{"distance_in_metres", "time_in_seconds", "pace_in_seconds_per_km"}) {
                lap.addProperty(k, num(l, k));
            }
            lap.addProperty("order", l.has("order") ? num(l, "order") : i);
            laps.add(lap);
        }
        r.add("laps", laps);
        if (in.has("route_map_attributes") && !in.get("route_map_attributes").isJsonNull()) {
            JsonObject ri = object(in.get("route_map_attributes"), "route_map_attributes"), route = new JsonObject();
            if (ri.has("distance_in_metres")) {
                route.addProperty("distance_in_metres", num(ri, "distance_in_metres"));
            }
            String waypoints = str(ri, "waypoints", true);
            for (String p : waypoints.split(";", -1)) {
                String[] ll = (p.startsWith("#") ? p.substring(1) : p).split(",", -1);
                if (ll.length != 2) {
                    throw new Bad("waypoint is not lat,lng: " + p);
                }
                Double.parseDouble(ll[0]);
                Double.parseDouble(ll[1]);
            }
            route.addProperty("waypoints", waypoints);
            holder[0] = route;
        }
        if (in.has("planned_run") && !in.get("planned_run").isJsonNull()) {
            JsonObject pi = object(in.get("planned_run"), "planned_run"), planned = new JsonObject();
            planned.addProperty("link", str(pi, "link", true));
            String menu = str(pi, "menu_code", false);
            if (menu != null) {
                planned.addProperty("menu_code", menu);
            }
            if (pi.has("distance_in_metres")) {
                planned.addProperty("distance_in_metres", num(pi, "distance_in_metres"));
            }
            r.add("planned_run", planned);
        }
        JsonArray gearIn = array(in, "gear_attributes");
        if (gearIn.size() > 0) {
            JsonArray gear = new JsonArray();
            for (JsonElement g : gearIn) {
                JsonObject gi = object(g, "a gear attribute"), go = new JsonObject();
                go.addProperty("name", str(gi, "name", true));
                String product = str(gi, "product_link", false);
                if (product != null) {
                    go.addProperty("product_link", product);
                }
                gear.add(go);
            }
            r.add("gear_attributes", gear);
        }
        JsonArray links = new JsonArray();
        for (JsonElement g : array(in, "gear_links")) {
            if (!g.isJsonPrimitive() || !g.getAsJsonPrimitive().isString() || !g.getAsString().startsWith("/")) {
                throw new Bad("gear_links holds paths");
            }
            links.add(g.getAsString());
        }
        r.add("gear_links", links);
        return r;
    }

    private static JsonObject replyForm(Run run) {
        JsonObject o = new JsonObject();
        o.addProperty("link", "/my/runs/" + run.id);
        for (Map.Entry<String, JsonElement> e : run.data.entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        if (run.route != null) {
            o.addProperty("route_map_link", "/my/runs/" + run.id + "/route");
        }
        return o;
    }

    private void runs(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (!path.equals("/my/runs") && !path.matches("/my/runs/\\d{1,9}(/route)?")) {
            reply(ex, 404, error("not_found", path));
            return;
        }
        Account a = account(ex);
        if (a == null) {
            return;
        }
        if (path.equals("/my/runs")) {
            if (method.equals("GET")) {
                listRuns(ex, a);
            } else if (method.equals("POST")) {
                JsonObject[] holder = new JsonObject[1];
                Run run = new Run();
                run.data = parseRun(jsonBody(ex), holder);
                run.route = holder[0];
                run.owner = a.email;
                run.id = nextRunId++;
                runs.put(run.id, run);
                ex.getResponseHeaders().set("Location", "/my/runs/" + run.id);
                reply(ex, 201, replyForm(run).toString());
            } else {
                reply(ex, 405, error("method_not_allowed", method));
            }
            return;
        }
        String[] parts = path.split("/");
        Run run = runs.get(Integer.parseInt(parts[3]));
        if (run == null || !run.owner.equals(a.email)) {
            reply(ex, 404, error("not_found", path));
        } else if (parts.length == 5) {
            if (!method.equals("GET")) {
                reply(ex, 405, error("method_not_allowed", method));
            } else if (run.route == null) {
                reply(ex, 404, error("not_found", "this run has no route"));
            } else {
                reply(ex, 200, run.route.toString());
            }
        } else if (method.equals("GET")) {
            reply(ex, 200, replyForm(run).toString());
        } else if (method.equals("PUT")) {
            JsonObject[] holder = new JsonObject[1];
            run.data = parseRun(jsonBody(ex), holder);
            if (holder[0] != null) {
                run.route = holder[0];
            }
            reply(ex, 200, replyForm(run).toString());
        } else if (method.equals("DELETE")) {
            body(ex);
            runs.remove(run.id);
            reply(ex, 200, "{}");
        } else {
            reply(ex, 405, error("method_not_allowed", method));
        }
    }

    private void listRuns(HttpExchange ex, Account a) throws IOException {
        String given = query(ex).get("offset");
        int offset = given == null ? 0 : Integer.parseInt(given);
        if (offset < 0) {
            throw new Bad("offset must not be negative");
        }
        List<Run> mine = new ArrayList<>();
        for (Run r : runs.values()) {
            if (r.owner.equals(a.email)) {
                mine.add(r);
            }
        }
        // same date pattern everywhere, so text order is time order; newest first
        mine.sort((x, y) -> {
            int c = y.data.get("date").getAsString().compareTo(x.data.get("date").getAsString());
            return c != 0 ? c : Integer.compare(y.id, x.id);
        });
        JsonArray page = new JsonArray();
        for (int i = offset; i < mine.size() && i < offset + PAGE; i++) {
            page.add(replyForm(mine.get(i)));
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", mine.size());
        o.addProperty("offset", offset);
        o.add("runs", page);
        reply(ex, 200, o.toString());
    }

    // ---- small documents ----

    private void restReasons(HttpExchange ex) throws IOException {
        if (refuse(ex, "/rest_reasons", "GET")) {
            return;
        }
        JsonArray list = new JsonArray();
        for (int i = 0; i < REST_KEYS.length; i++) {
            JsonObject r = new JsonObject();
            r.addProperty("key", REST_KEYS[i]);
            r.addProperty("name", REST_NAMES[i]);
            list.add(r);
        }
        JsonObject o = new JsonObject();
        o.add("rest_reasons", list);
        reply(ex, 200, o.toString());
    }

    private void l10n(HttpExchange ex) throws IOException {
        if (refuse(ex, "/l10n", "GET")) {
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("release_notes", RELEASE_NOTES);
        reply(ex, 200, o.toString());
    }
}
