// Stand-in for the project's servers: one local HTTP server answering for every *.example host.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves http://127.0.0.1:PORT/HOST/PATH, where ExampleHostRouting sends https://HOST/PATH.
 * Replies are computed from the request, from what was posted and from the JSON files in the
 * folder named by the System property "standin.data" (default "stubs/server/data").
 */
public final class StandInServer {

    private static final List<Map<String, String>> REVIEWS = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> SEARCH_LOGS = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer server;

    private record Reply(int status, String type, String body) {
    }

    private StandInServer() {
    }

    /** Starts the server once per JVM (also across class loaders) and installs the routing; returns the port. */
    public static synchronized int start() {
        if (server != null) {
            return server.getAddress().getPort();
        }
        synchronized (System.getProperties()) {
            String known = System.getProperty("standin.port");
            if (known != null && answers(Integer.parseInt(known))) {
                ExampleHostRouting.install();
                return Integer.parseInt(known);
            }
            // The JDK's dispatcher thread inherits the daemon flag from the thread that starts it.
            Thread starter = new Thread(StandInServer::open, "standin-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (server == null) {
                throw new IllegalStateException("the stand-in server did not start");
            }
            int port = server.getAddress().getPort();
            System.setProperty("standin.port", String.valueOf(port));
            ExampleHostRouting.install();
            return port;
        }
    }

    /** The reviews received (decoded form fields), in order. */
    public static List<Map<String, String>> reviews() {
        return copy(REVIEWS);
    }

    /** The raw JSON bodies of the search logs received, in order. */
    public static List<String> searchLogs() {
        return copy(SEARCH_LOGS);
    }

    /** Every request received, as "METHOD host path?query", in order. */
    public static List<String> requests() {
        return copy(REQUESTS);
    }

    private static <T> List<T> copy(List<T> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private static void open() {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", StandInServer::handle);
            s.start();
            server = s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String rest = ex.getRequestURI().getRawPath().substring(1);
            int slash = rest.indexOf('/');
            String host = slash < 0 ? rest : rest.substring(0, slash);
            String path = slash < 0 ? "/" : rest.substring(slash);
            String query = ex.getRequestURI().getRawQuery();
            REQUESTS.add(ex.getRequestMethod() + " " + host + " " + path + (query == null ? "" : "?" + query));
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            reply = route(ex.getRequestMethod() + " " + host + " " + path, form(query), body);
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", "stand-in server error: " + e);
        }
        byte[] bytes = reply.body().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type() + "; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Reply route(String what, Map<String, String> q, String body) {
        String lang = q.getOrDefault("lang", "").isBlank() ? "en" : q.get("lang");
        switch (what) {
            case "GET api.example /api/v1/config":
                JsonObject config = data("config.json").getAsJsonObject();
                config.remove("_about");
                return json(config.toString().replace("{lang}", URLEncoder.encode(lang, UTF_8)));
            case "GET api.example /api/v1/knowledgebase":
                return json(articles(lang).toString());
            case "POST api.example /api/v1/trainsearchlog":
                return searchLog(body);
            case "GET houseads.example /api/v2/ads":
                return json(houseAds(q.getOrDefault("appId", ""), lang).toString());
            case "POST reviews.example /api/submit/review":
            case "POST houseads.example /api/submit/review":
                Map<String, String> fields = form(body);
                if (fields.getOrDefault("message", "").isBlank()) {
                    return new Reply(400, "text/plain", "missing message");
                }
                REVIEWS.add(Collections.unmodifiableMap(fields));
                return new Reply(200, "text/plain", "OK");
            case "GET status.example /short":
                return shortStatus(q);
            case "GET status.example /full":
                return fullStatus(q);
            case "GET status.example /station":
                return liveStation(q);
            default:
                return new Reply(404, "text/plain", "stand-in server: nothing at " + what);
        }
    }

    private static JsonArray articles(String lang) {
        JsonObject all = data("articles.json").getAsJsonObject();
        String served = all.has(lang) && all.get(lang).isJsonArray() ? lang : "en";
        JsonArray out = new JsonArray();
        for (JsonElement e : all.getAsJsonArray(served)) {
            JsonObject article = new JsonObject();
            article.addProperty("title", e.getAsJsonObject().get("title").getAsString());
            article.addProperty("url", "https://api.example/kb/" + e.getAsJsonObject().get("id").getAsString()
                    + "?lang=" + served);
            out.add(article);
        }
        return out;
    }

    private static Reply searchLog(String body) {
        try {
            JsonArray searches = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("trainSearches");
            if (searches == null) {
                throw new IllegalArgumentException("no trainSearches array");
            }
            SEARCH_LOGS.add(body);
            return json("{\"received\":" + searches.size() + "}");
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "expected {\"trainSearches\":[...]}: " + e.getMessage());
            return new Reply(400, "application/json", error.toString());
        }
    }

    private static JsonArray houseAds(String appId, String lang) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data("houseads.json").getAsJsonObject().getAsJsonArray("ads")) {
            JsonObject ad = e.getAsJsonObject();
            String id = ad.get("appIdentifier").getAsString();
            if (id.equals(appId)) {
                continue;
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("appIdentifier", id);
            reply.addProperty("appName", inLanguage(ad.getAsJsonObject("appName"), lang));
            reply.addProperty("description", inLanguage(ad.getAsJsonObject("description"), lang));
            reply.addProperty("thumbnailUrl", "https://houseads.example/icons/" + id + ".png");
            reply.add("prerequisites", ad.get("prerequisites"));
            reply.add("androidAppId", ad.get("androidAppId"));
            reply.add("targetUrl", ad.get("targetUrl"));
            reply.add("androidTargetUrl", ad.get("androidTargetUrl"));
            out.add(reply);
        }
        return out;
    }

    private static String inLanguage(JsonObject texts, String lang) {
        return (texts.has(lang) ? texts.get(lang) : texts.get("en")).getAsString();
    }

    /** The status texts of a known train for the date asked ("dd-MM-yyyy"). */
    private static List<String> statusTexts(JsonObject train, String date) {
        List<String> texts = new ArrayList<>();
        try {
            if (LocalDate.parse(date, DateTimeFormatter.ofPattern("dd-MM-yyyy")).isBefore(LocalDate.now())) {
                texts.add("Reached Destination");
                return texts;
            }
        } catch (RuntimeException unparsable) {
            // An odd date is treated as today.
        }
        train.getAsJsonArray("status").forEach(s -> texts.add(s.getAsString()));
        return texts;
    }

    private static Reply shortStatus(Map<String, String> q) {
        String number = q.getOrDefault("train", "");
        String date = q.getOrDefault("date", "");
        JsonObject train = train(number);
        StringBuilder spans = new StringBuilder();
        for (String text : train == null ? List.<String>of() : statusTexts(train, date)) {
            spans.append("<span>").append(esc(text)).append("</span>");
        }
        return html("Train " + number, "<h1>Train " + esc(number) + " on " + esc(date) + "</h1>\n"
                + "<div class=\"status\">" + spans + "</div>");
    }

    private static Reply fullStatus(Map<String, String> q) {
        String number = q.getOrDefault("train", "");
        String date = q.getOrDefault("date", "");
        JsonObject train = train(number);
        StringBuilder div = new StringBuilder("<div id=\"fullStatus\">");
        if (train == null) {
            div.append("No such train");
        } else {
            div.append("<h2>Train ").append(esc(number)).append(" - ").append(esc(train.get("name").getAsString()))
                    .append("</h2>\n<p class=\"date\">").append(esc(date)).append("</p>\n<table>\n");
            for (JsonElement e : train.getAsJsonArray("stops")) {
                JsonObject stop = e.getAsJsonObject();
                div.append("<tr><td>").append(esc(stop.get("code").getAsString())).append("</td><td>")
                        .append(esc(stop.get("time").getAsString())).append("</td></tr>\n");
            }
            div.append("</table>\n<div class=\"status\">");
            for (String text : statusTexts(train, date)) {
                div.append("<span>").append(esc(text)).append("</span>");
            }
            div.append("</div>");
        }
        return html("Train " + number, NAV + div + "</div>");
    }

    private static Reply liveStation(Map<String, String> q) {
        String src = stationCode(q.getOrDefault("src", ""));
        String dst = stationCode(q.getOrDefault("dst", ""));
        String hours = q.getOrDefault("hours", "");
        JsonObject names = data("stations.json").getAsJsonObject();
        String srcName = names.has(src) ? names.get(src).getAsString() + " (" + src + ")" : src;
        StringBuilder div = new StringBuilder("<div id=\"liveStation\">\n<h2>Trains at " + esc(srcName)
                + " in the next " + esc(hours) + " hours</h2>\n<table>\n");
        for (Map.Entry<String, JsonElement> e : data("trains.json").getAsJsonObject().entrySet()) {
            if (e.getKey().startsWith("_")) {
                continue;
            }
            JsonObject train = e.getValue().getAsJsonObject();
            String timeAtSrc = null;
            boolean stopsAtDst = dst.isEmpty();
            for (JsonElement s : train.getAsJsonArray("stops")) {
                String code = s.getAsJsonObject().get("code").getAsString();
                if (code.equalsIgnoreCase(src)) {
                    timeAtSrc = s.getAsJsonObject().get("time").getAsString();
                }
                stopsAtDst |= code.equalsIgnoreCase(dst);
            }
            if (timeAtSrc != null && stopsAtDst) {
                div.append("<tr><td>").append(esc(e.getKey())).append("</td><td>")
                        .append(esc(train.get("name").getAsString())).append("</td><td>")
                        .append(esc(timeAtSrc)).append("</td></tr>\n");
            }
        }
        return html("Live station " + src, NAV + div + "</table>\n</div>");
    }

    /** "New Delhi- NDLS" gives "NDLS"; a bare code stays as it is. */
    private static String stationCode(String station) {
        int dash = station.lastIndexOf("- ");
        return (dash < 0 ? station : station.substring(dash + 2)).trim().toUpperCase();
    }

    private static JsonObject train(String number) {
        JsonObject trains = data("trains.json").getAsJsonObject();
        return number.startsWith("_") || !trains.has(number) ? null : trains.getAsJsonObject(number);
    }

    private static final String NAV = "<div id=\"nav\">Site navigation</div>\n";

    private static Reply html(String title, String content) {
        return new Reply(200, "text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>"
                + esc(title) + "</title></head>\n<body>\n" + content + "\n</body></html>\n");
    }

    private static Reply json(String body) {
        return new Reply(200, "application/json", body);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JsonElement data(String name) {
        Path file = Paths.get(System.getProperty("standin.data", "stubs/server/data"), name);
        try {
            return JsonParser.parseString(Files.readString(file, UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file.toAbsolutePath(), e);
        }
    }

    /** Decodes "a=1&b=x+y" (a query or a form body) into an ordered map. */
    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!key.isEmpty()) {
                fields.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
            }
        }
        return fields;
    }
}
