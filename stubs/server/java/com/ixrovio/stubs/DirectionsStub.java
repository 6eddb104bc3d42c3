package com.ixrovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the Google Directions service. Answers
 * GET /directions/json?origin=..&destination=..&mode=..&departure_time|arrival_time=<unix s>&alternatives=true
 * with {"status", "routes":[{"summary", "legs":[{distance, duration, duration_in_traffic, start_address,
 * end_address, departure_time, arrival_time}]}]}. The distance comes from a hash of the two
 * addresses (the same either way), the duration from the mode's speed, and the traffic factor from
 * the hour of departure, so the same request always gets the same answer. Durations are given in
 * whole minutes ("95 mins"), the form the app's route list reads. An empty address gives NOT_FOUND.
 */
class DirectionsStub {

    static void register(HttpServer server) {
        server.createContext("/directions/json", DirectionsStub::handle);
    }

    private static void handle(HttpExchange x) throws IOException {
        Map<String, String> p = new HashMap<>();
        BackendServer.params(x.getRequestURI().getRawQuery(), p, true);
        String body;
        try {
            body = directions(p).toString();
        } catch (JSONException e) {
            body = "{\"status\":\"UNKNOWN_ERROR\",\"routes\":[]}";
        }
        BackendServer.send(x, 200, BackendServer.JSON, body.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject directions(Map<String, String> p) throws JSONException {
        String origin = p.getOrDefault("origin", "").trim(), destination = p.getOrDefault("destination", "").trim();
        if (origin.isEmpty() || destination.isEmpty())
            return new JSONObject().put("status", "NOT_FOUND").put("routes", new JSONArray());
        String mode = p.getOrDefault("mode", "driving");
        double kmh = mode.equals("walking") ? 5 : mode.equals("bicycling") ? 15 : mode.equals("transit") ? 30 : 60;
        boolean arrival = p.containsKey("arrival_time");
        String timeParam = p.getOrDefault(arrival ? "arrival_time" : "departure_time", "now");
        long time = timeParam.matches("\\d+") ? Long.parseLong(timeParam) : BackendServer.now() / 1000;
        String a = origin.toLowerCase(Locale.ROOT), b = destination.toLowerCase(Locale.ROOT);
        long hash = (a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a).hashCode() & 0xffffffffL;
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.US);
        JSONArray routes = new JSONArray();
        for (int i = 0; i < ("true".equals(p.get("alternatives")) ? 3 : 1); i++) {
            long meters = a.equals(b) ? 0 : (2_000 + hash % 148_000) * (100 + 7 * i) / 100;
            long seconds = Math.round(meters / (kmh / 3.6));
            int hour = Integer.parseInt(clock.format(new Date(time * 1000)).substring(0, 2));
            double traffic = hour >= 7 && hour < 10 || hour >= 16 && hour < 19 ? 1.35 : hour >= 22 || hour < 6 ? 0.9 : 1.1;
            long travel = mode.equals("driving") && !arrival ? Math.round(seconds * traffic) : seconds;
            long departure = arrival ? time - travel : time;
            JSONObject leg = new JSONObject().put("distance", value(String.format(Locale.US, "%.1f km", meters / 1000.0), meters))
                    .put("duration", value(Math.max(1, Math.round(seconds / 60.0)) + " mins", seconds))
                    .put("start_address", origin).put("end_address", destination)
                    .put("departure_time", at(clock, departure)).put("arrival_time", at(clock, departure + travel));
            if (travel != seconds)
                leg.put("duration_in_traffic", value(Math.max(1, Math.round(travel / 60.0)) + " mins", travel));
            routes.put(new JSONObject().put("summary", "Road " + (1 + (hash >>> (5 * i)) % 90))
                    .put("legs", new JSONArray().put(leg)).put("warnings", new JSONArray()));
        }
        return new JSONObject().put("status", "OK").put("routes", routes);
    }

    private static JSONObject at(SimpleDateFormat clock, long seconds) throws JSONException {
        return value(clock.format(new Date(seconds * 1000)), seconds).put("time_zone", clock.getTimeZone().getID());
    }

    private static JSONObject value(String text, long value) throws JSONException {
        return new JSONObject().put("text", text).put("value", value);
    }
}
