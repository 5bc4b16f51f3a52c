// Stand-in backend (test source root, not part of the app): each account's gear, and the product catalogue
// read from stubs/server/products.json with a plain PNG per product.
package com.telvedex.my.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

final class GearShop {
    private static final Path CATALOGUE = Paths.get("stubs/server/products.json");
    private static List<JsonObject> products;

    static void register(StandInServer s) {
        products = load();
        s.handle("/my/gear", ex -> myGear(s, ex));
        s.handle("/products", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/products/")) {
                JsonObject p = byLink(path);
                StandInServer.reply(ex, p == null ? 404 : 200, p == null ? "{\"error\":\"no such product\"}" : product(s, p).toString());
                return;
            }
            StandInServer.reply(ex, 200, search(s, StandInServer.query(ex)).toString());
        });
        s.handle("/img/", GearShop::image);
    }

    private static List<JsonObject> load() {
        try (InputStream in = Files.exists(CATALOGUE) ? Files.newInputStream(CATALOGUE) : GearShop.class.getResourceAsStream("/products.json")) {
            if (in == null) throw new IOException("no product catalogue at " + CATALOGUE.toAbsolutePath());
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("products")) list.add(e.getAsJsonObject());
            return list;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ?promoted=true, ?gender=M|W (also gets unisex), ?name=words (all must occur in the name); newest first
    private static JsonObject search(StandInServer s, Map<String, String> q) {
        String gender = q.get("gender"), name = q.get("name");
        JsonArray list = new JsonArray();
        products.stream()
                .filter(p -> !"true".equals(q.get("promoted")) || p.get("promoted").getAsBoolean())
                .filter(p -> gender == null || gender.equals(p.get("gender").getAsString()) || "U".equals(p.get("gender").getAsString()))
                .filter(p -> name == null || containsAll(p.get("name").getAsString(), name))
                .sorted(Comparator.comparing((JsonObject p) -> p.get("released").getAsString()).reversed())
                .forEach(p -> list.add(product(s, p)));
        JsonObject r = new JsonObject();
        r.add("products", list);
        return r;
    }

    private static boolean containsAll(String name, String words) {
        for (String w : words.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!name.toLowerCase(Locale.ROOT).contains(w)) return false;
        }
        return true;
    }

    private static JsonObject product(StandInServer s, JsonObject p) {
        String id = p.get("id").getAsString();
        JsonObject r = new JsonObject(), urls = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("name", p.get("name").getAsString());
        r.addProperty("link", "/products/" + id);
        r.addProperty("gender", p.get("gender").getAsString());
        String[] sizes = {"icon", "small", "medium", "large"};
        for (int i = 0; i < sizes.length; i++) urls.addProperty(sizes[i], s.rootUrl() + "/img/" + id + ".png?size=" + (48 << i));
        r.add("image_urls", urls);
        return r;
    }

    private static JsonObject byLink(String link) {
        for (JsonObject p : products) {
            if (("/products/" + p.get("id").getAsString()).equals(link)) return p;
        }
        return null;
    }

    private static void myGear(StandInServer s, HttpExchange ex) throws IOException {
        String user = s.userOf(ex);
        if (user == null) { StandInServer.reply(ex, 401, "{\"error\":\"unauthorized\"}"); return; }
        Map<Integer, JsonObject> mine = s.gear.computeIfAbsent(user, k -> new LinkedHashMap<>());
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        synchronized (mine) {
            if (path.equals("/my/gear") && method.equals("GET")) {
                JsonArray list = new JsonArray();
                mine.forEach((id, g) -> list.add(gearJson(s, id, g)));
                JsonObject r = new JsonObject();
                r.add("gear", list);
                StandInServer.reply(ex, 200, r.toString());
                return;
            }
            JsonObject g = bodyGear(ex); // POST and both DELETEs carry {"gear":{"name"[,"product_link"]}}
            if (path.equals("/my/gear") && method.equals("POST")) {
                if (g == null || !g.has("name")) { StandInServer.reply(ex, 400, "{\"error\":\"gear name expected\"}"); return; }
                int id = s.nextGearId.getAndIncrement();
                mine.put(id, g);
                ex.getResponseHeaders().set("Location", "/my/gear/" + id);
                StandInServer.reply(ex, 201, gearJson(s, id, g).toString());
                return;
            }
            if (!method.equals("DELETE")) { StandInServer.reply(ex, 405, "{\"error\":\"method not allowed\"}"); return; }
            boolean gone = false;
            if (path.startsWith("/my/gear/")) {
                gone = path.substring(9).matches("\\d{1,9}") && mine.remove(Integer.valueOf(path.substring(9))) != null;
            } else if (g != null) { // DELETE /my/gear: the first gear with that name and product link
                for (Iterator<JsonObject> it = mine.values().iterator(); it.hasNext() && !gone; ) {
                    JsonObject e = it.next();
                    gone = Objects.equals(StandInServer.text(e, "name"), StandInServer.text(g, "name")) && Objects.equals(StandInServer.text(e, "product_link"), StandInServer.text(g, "product_link"));
                    if (gone) it.remove();
                }
            }
            StandInServer.reply(ex, gone ? 200 : 404, gone ? "{}" : "{\"error\":\"no such gear\"}");
        }
    }

    private static JsonObject gearJson(StandInServer s, int id, JsonObject g) {
        JsonObject r = new JsonObject();
        r.addProperty("name", StandInServer.text(g, "name"));
        r.addProperty("link", "/my/gear/" + id);
        JsonObject p = StandInServer.text(g, "product_link") == null ? null : byLink(StandInServer.text(g, "product_link"));
        if (p != null) r.add("product", product(s, p));
        return r;
    }

    private static JsonObject bodyGear(HttpExchange ex) throws IOException {
        try {
            JsonElement g = JsonParser.parseString(StandInServer.body(ex)).getAsJsonObject().get("gear");
            return g != null && g.isJsonObject() ? g.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // GET /img/<id>.png[?size=N]: a square PNG in a colour taken from the product id
    private static void image(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String id = path.substring(5, path.endsWith(".png") ? path.length() - 4 : path.length());
        if (byLink("/products/" + id) == null) { StandInServer.reply(ex, 404, "{\"error\":\"no such image\"}"); return; }
        String size = StandInServer.query(ex).get("size");
        int side = size != null && size.matches("\\d{1,3}") ? Math.max(16, Math.min(512, Integer.parseInt(size))) : 128;
        int rgb = (id.hashCode() * 0x9E3779B1 & 0x7F7F7F) + 0x404040;
        BufferedImage square = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) square.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(square, "png", png);
        byte[] b = png.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
