package com.ixrovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the Dark Sky weather service (retired in 2023). Answers
 * GET /darksky/forecast/{key}/{lat},{lng}[,{unix seconds}]?lang=he|en&units=si|us&exclude=...
 * with "currently", "hourly.data" (48 hours from the hour of the asked time) and "daily.data"
 * (8 days from its local midnight), in the fields the app reads: time, icon, summary, temperature,
 * temperatureLow, temperatureHigh. The figures are computed from the place and time: a mean by
 * latitude, a season, a day curve, and cloud cover from a hash of the place and day, so the same
 * request always gets the same answer. Any key is accepted.
 */
class WeatherStub {

    private static final String[] ICONS = {"clear", "partly-cloudy", "cloudy", "rain", "snow", "wind", "fog"};
    private static final String[] EN = {"Clear", "Partly Cloudy", "Cloudy", "Rain", "Snow", "Windy", "Foggy"};
    private static final String[] HE = {"\u05d1\u05d4\u05d9\u05e8", "\u05de\u05e2\u05d5\u05e0\u05df \u05d7\u05dc\u05e7\u05d9\u05ea",
            "\u05de\u05e2\u05d5\u05e0\u05df", "\u05d2\u05e9\u05dd", "\u05e9\u05dc\u05d2", "\u05e8\u05d5\u05d7\u05d5\u05ea",
            "\u05e2\u05e8\u05e4\u05dc"};

    static void register(HttpServer server) {
        server.createContext("/darksky/forecast/", WeatherStub::handle);
    }

    private static void handle(HttpExchange x) throws IOException {
        int code = 200;
        String body;
        try {
            String[] place = x.getRequestURI().getRawPath().replaceAll(".*/", "").split(",");
            Map<String, String> p = new HashMap<>();
            BackendServer.params(x.getRequestURI().getRawQuery(), p, true);
            double lat = Double.parseDouble(place[0]), lng = Double.parseDouble(place[1]);
            long time = place.length > 2 ? Long.parseLong(place[2]) : BackendServer.now() / 1000;
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180)
                throw new NumberFormatException();
            body = forecast(lat, lng, time, "us".equals(p.get("units")), "he".equals(p.get("lang"))).toString();
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException | JSONException e) {
            code = 400;
            body = "{\"code\":400,\"error\":\"The given location (or time) is invalid.\"}";
        }
        BackendServer.send(x, code, BackendServer.JSON, body.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject forecast(double lat, double lng, long time, boolean fahrenheit, boolean hebrew) throws JSONException {
        long offset = Math.round(lng / 15) * 3600;
        JSONArray hourly = new JSONArray(), daily = new JSONArray();
        for (long t = time - time % 3600, i = 0; i < 48; i++, t += 3600)
            hourly.put(entry(lat, lng, t, offset, fahrenheit, hebrew).put("temperature", temperature(lat, lng, t, offset, fahrenheit)));
        for (long day = time - (time + offset) % 86400, i = 0; i < 8; i++, day += 86400)
            daily.put(entry(lat, lng, day + 12 * 3600, offset, fahrenheit, hebrew).put("time", day)
                    .put("temperatureLow", temperature(lat, lng, day + 5 * 3600, offset, fahrenheit))
                    .put("temperatureHigh", temperature(lat, lng, day + 15 * 3600, offset, fahrenheit)));
        return new JSONObject().put("latitude", lat).put("longitude", lng).put("offset", offset / 3600)
                .put("currently", entry(lat, lng, time, offset, fahrenheit, hebrew).put("temperature", temperature(lat, lng, time, offset, fahrenheit)))
                .put("hourly", new JSONObject().put("data", hourly)).put("daily", new JSONObject().put("data", daily));
    }

    /** time, icon and summary at a moment; the local hour tells day from night. */
    private static JSONObject entry(double lat, double lng, long t, long offset, boolean fahrenheit, boolean hebrew) throws JSONException {
        long local = t + offset;
        double cover = 0.7 * unit(lat, lng, local / 86400) + 0.3 * unit(lat, lng, local / 3600);
        int kind = cover < 0.35 ? 0 : cover < 0.6 ? 1 : cover < 0.8 ? 2 : cover < 0.9 ? 3 : cover < 0.95 ? 5 : 6;
        if (kind == 3 && temperature(lat, lng, t, offset, false) < 1)
            kind = 4;
        boolean day = local % 86400 >= 6 * 3600 && local % 86400 < 18 * 3600;
        String icon = ICONS[kind] + (kind < 2 ? (day ? "-day" : "-night") : "");
        return new JSONObject().put("time", t).put("icon", icon).put("summary", (hebrew ? HE : EN)[kind]);
    }

    private static double temperature(double lat, double lng, long t, long offset, boolean fahrenheit) {
        double days = (t + offset) / 86400.0, hour = days % 1 * 24;
        double season = Math.cos(2 * Math.PI * ((days % 365.25) - 197) / 365.25) * Math.signum(lat + 1e-9);
        double c = 31 - 0.4 * Math.abs(lat) + 0.25 * Math.abs(lat) * season + 5 * Math.cos(2 * Math.PI * (hour - 15) / 24)
                + 4 * (unit(lat, lng, (long) days) - 0.5);
        return Math.round((fahrenheit ? c * 9 / 5 + 32 : c) * 100) / 100.0;
    }

    /** A number in [0, 1) fixed by the place (to 0.1 degree) and a time slot. */
    private static double unit(double lat, double lng, long slot) {
        long h = Math.round(lat * 10) * 31_337 + Math.round(lng * 10) * 7_919 + slot * 104_729;
        h ^= h >>> 17;
        h *= 0x9E3779B97F4A7C15L;
        h ^= h >>> 29;
        return (h >>> 11) / (double) (1L << 53);
    }
}
