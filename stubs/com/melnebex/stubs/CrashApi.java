/*
 * Part of the stand-in server (see StubServer): crash detection and feedback, working hours and
 * position sharing of the DriveKit trip analysis. Callers are known by the tokens DriveKitApi
 * issued. State it keeps: "crash.crashes" (crashId to caller), "crash.sent", "crash.feedbacks" and
 * "crash.positions" (JSON bodies received, as text), "crash.workingHours" (caller to working hours).
 */
package com.melnebex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

final class CrashApi {

    private static final String BASE = "/(?:service|develop)\\.api\\.example/v2/drivekit/tripanalysis";
    /** A crash is confirmed when the acceleration peak reaches 3 g (sent in thousandths of g). */
    private static final double CONFIRMED_PEAK = 3000;
    private static final String[] DAYS = {"MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"};

    private CrashApi() {
    }

    static void register(StubServer server) {
        server.route("POST", BASE + "/crash", call -> {
            String user = user(server, call);
            if (user == null) return StubServer.Reply.json(401, message("Unauthenticated"));
            if (!user.startsWith(call.header("MelneBex-API-Key") + ":")) return StubServer.Reply.json(403, message("Wrong API key"));
            JsonObject body = call.json().getAsJsonObject();
            server.<List<String>>state("crash.sent", CopyOnWriteArrayList::new).add(call.body);
            JsonObject movements = body.getAsJsonObject("movements");
            JsonArray x = movements.getAsJsonArray("accelerations0X");
            JsonArray y = movements.getAsJsonArray("accelerations0Y");
            JsonArray z = movements.getAsJsonArray("accelerations0Z");
            double peak = 0;
            for (int i = 0; i < x.size(); i++) {
                peak = Math.max(peak, Math.sqrt(sq(x.get(i)) + sq(y.get(i)) + sq(z.get(i))));
            }
            JsonObject gps = body.getAsJsonObject("gps");
            JsonArray speeds = gps.getAsJsonArray("speeds");
            JsonArray latitudes = gps.getAsJsonArray("latitudes");
            JsonArray longitudes = gps.getAsJsonArray("longitudes");
            double velocity = 0;
            for (JsonElement speed : speeds) velocity = Math.max(velocity, speed.getAsDouble());
            String crashId = "crash-" + UUID.randomUUID();
            server.<Map<String, String>>state("crash.crashes", HashMap::new).put(crashId, user);
            Map<String, Object> answer = new HashMap<>();
            answer.put("message", "Crash received");
            answer.put("crashId", crashId);
            answer.put("date", iso(body.getAsJsonObject("parameters").get("date").getAsString()));
            answer.put("status", peak >= CONFIRMED_PEAK ? "CONFIRMED" : "UNCONFIRMED");
            answer.put("probability", (int) Math.min(100, peak * 100 / (2 * CONFIRMED_PEAK)));
            answer.put("latitude", latitudes.isEmpty() ? 0.0 : latitudes.get(latitudes.size() - 1).getAsDouble());
            answer.put("longitude", longitudes.isEmpty() ? 0.0 : longitudes.get(longitudes.size() - 1).getAsDouble());
            answer.put("velocity", velocity);
            return StubServer.Reply.ok(answer);
        });
        server.route("POST", BASE + "/crash/feedback", call -> {
            String user = user(server, call);
            if (user == null) return StubServer.Reply.json(401, message("Unauthenticated"));
            JsonObject body = call.json().getAsJsonObject();
            String owner = server.<Map<String, String>>state("crash.crashes", HashMap::new).get(body.get("crashId").getAsString());
            if (owner == null) return StubServer.Reply.json(404, message("Unknown crash"));
            if (!owner.equals(user)) return StubServer.Reply.json(403, message("Crash of another driver"));
            server.<List<String>>state("crash.feedbacks", CopyOnWriteArrayList::new).add(call.body);
            return StubServer.Reply.ok(message("Feedback received"));
        });
        server.route("GET", BASE + "/working-hours", call -> {
            String user = user(server, call);
            if (user == null) return StubServer.Reply.json(401, message("Unauthenticated"));
            JsonObject stored = workingHours(server).get(user);
            return StubServer.Reply.ok(stored != null ? stored : defaultWorkingHours());
        });
        server.route("POST", BASE + "/working-hours", call -> {
            String user = user(server, call);
            if (user == null) return StubServer.Reply.json(401, message("Unauthenticated"));
            JsonObject body = call.json().getAsJsonObject();
            for (JsonElement element : body.getAsJsonArray("dayConfiguration")) {
                JsonObject day = element.getAsJsonObject();
                if (day.get("entireDayOff").getAsBoolean()) continue;
                JsonElement start = day.get("startTime");
                JsonElement end = day.get("endTime");
                if (start == null || end == null || start.isJsonNull() || end.isJsonNull()
                        || start.getAsDouble() < 0 || end.getAsDouble() > 24 || start.getAsDouble() >= end.getAsDouble()) {
                    return StubServer.Reply.json(422, message("Invalid hours for " + day.get("day").getAsString()));
                }
            }
            workingHours(server).put(user, body);
            return StubServer.Reply.ok(message("Working hours updated"));
        });
        server.route("POST", BASE + "/position", call -> {
            if (user(server, call) == null) return StubServer.Reply.json(401, message("Unauthenticated"));
            List<String> positions = server.state("crash.positions", CopyOnWriteArrayList::new);
            for (JsonElement position : call.json().getAsJsonArray()) positions.add(position.toString());
            return StubServer.Reply.ok(message(positions.size() + " positions"));
        });
    }

    private static double sq(JsonElement value) {
        return value.getAsDouble() * value.getAsDouble();
    }

    /** The app's "yyyy-MM-dd'T'HH:mm:ss.SSSZ" date as ISO 8601 in UTC, which Gson reads by default. */
    private static String iso(String date) {
        try {
            SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            out.setTimeZone(TimeZone.getTimeZone("UTC"));
            return out.format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(date));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Monday to Friday 8:00-18:00 is business time, the weekend is off. */
    private static JsonObject defaultWorkingHours() {
        JsonObject hours = new JsonObject();
        hours.addProperty("enable", true);
        hours.addProperty("insideHours", "BUSINESS");
        hours.addProperty("outsideHours", "PERSONAL");
        JsonArray days = new JsonArray();
        for (int i = 0; i < DAYS.length; i++) {
            JsonObject day = new JsonObject();
            day.addProperty("day", DAYS[i]);
            day.addProperty("entireDayOff", i >= 5);
            day.addProperty("reverse", false);
            day.addProperty("startTime", 8.0);
            day.addProperty("endTime", 18.0);
            days.add(day);
        }
        hours.add("dayConfiguration", days);
        return hours;
    }

    private static Map<String, JsonObject> workingHours(StubServer server) {
        return server.state("crash.workingHours", HashMap::new);
    }

    private static String user(StubServer server, StubServer.Call call) {
        String token = call.header("Authorization");
        Map<String, String> tokens = server.state("drivekit.tokens", HashMap::new);
        return token == null ? null : tokens.get(token);
    }

    private static Map<String, String> message(String text) {
        return Map.of("message", text);
    }
}
