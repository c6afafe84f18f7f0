/*
 * Part of the stand-in server (see StubServer): trip posts and cancellations of the DriveKit trip
 * analysis. Callers are known by the tokens DriveKitApi issued. A posted trip is analysed from its
 * own route: distance (haversine), duration, and time and distance above 130 km/h. State it keeps:
 * "trip.trips" (itinId to the analysis, with its localTripId and caller), "trip.cancelled"
 * (localTripId to the reason sent).
 */
package com.melnebex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class TripApi {

    private static final String BASE = "/(?:service|develop)\\.api\\.example/v2/drivekit/tripanalysis";
    private static final double SPEED_LIMIT_KMH = 130;
    /** Error code of a trip too short to analyse (under 2 fixes or 100 m). */
    private static final int TOO_SHORT = 21;

    private TripApi() {
    }

    static void register(StubServer server) {
        server.route("POST", BASE + "/trip", call -> {
            String user = user(server, call);
            if (user == null) return StubServer.Reply.json(401, Map.of("message", "Unauthenticated"));
            JsonObject body = call.json().getAsJsonObject();
            JsonObject account = body.getAsJsonObject("account");
            if (account == null || !user.equals(account.get("apiKey").getAsString() + ":" + account.get("userId").getAsString())) {
                return StubServer.Reply.json(403, Map.of("message", "Account does not match the token"));
            }
            JsonObject route = body.getAsJsonObject("route");
            JsonArray lat = route.getAsJsonArray("latitude");
            JsonArray lon = route.getAsJsonArray("longitude");
            JsonArray time = route.getAsJsonArray("time");
            JsonArray speed = route.getAsJsonArray("speed");
            double distance = 0, speedingDistance = 0, speedingDuration = 0;
            for (int i = 1; i < lat.size(); i++) {
                double step = haversine(lat.get(i - 1).getAsDouble(), lon.get(i - 1).getAsDouble(),
                        lat.get(i).getAsDouble(), lon.get(i).getAsDouble());
                distance += step;
                if (speed.get(i).getAsDouble() * 3.6 > SPEED_LIMIT_KMH) {
                    speedingDistance += step;
                    speedingDuration += time.get(i).getAsDouble() - time.get(i - 1).getAsDouble();
                }
            }
            double duration = time.size() < 2 ? 0 : time.get(time.size() - 1).getAsDouble() - time.get(0).getAsDouble();
            boolean tooShort = lat.size() < 2 || distance < 100;
            double score = duration == 0 ? 10 : 10 * (1 - speedingDuration / duration);

            Map<String, Object> context = new HashMap<>();
            context.put("speedLimit", (int) SPEED_LIMIT_KMH);
            context.put("distance", distance);
            context.put("duration", duration);
            context.put("speedingDistance", speedingDistance);
            context.put("speedingDuration", speedingDuration);
            context.put("score", score);
            Map<String, Object> speeding = new HashMap<>(context);
            speeding.remove("speedLimit");
            speeding.put("speedLimitContexts", List.of(context));

            String itinId = "itin-" + UUID.randomUUID();
            Map<String, Object> answer = new HashMap<>();
            answer.put("itinId", itinId);
            answer.put("comments", List.of(Map.of("errorCode", tooShort ? TOO_SHORT : 0,
                    "comment", tooShort ? "Trip too short" : "Trip analysed")));
            answer.put("speedingStatistics", speeding);
            Map<String, Object> stored = new HashMap<>(speeding);
            stored.put("localTripId", body.get("localTripId").getAsString());
            stored.put("user", user);
            server.<Map<String, Object>>state("trip.trips", HashMap::new).put(itinId, stored);
            return StubServer.Reply.ok(answer);
        });
        server.route("PUT", BASE + "/trip/([^/]+)/cancel", call -> {
            if (user(server, call) == null) return StubServer.Reply.json(401, Map.of("message", "Unauthenticated"));
            JsonElement reason = call.json().getAsJsonObject().get("reason");
            server.<Map<String, String>>state("trip.cancelled", HashMap::new).put(call.group(1), reason.getAsString());
            return StubServer.Reply.ok(Map.of("localTripId", call.group(1), "reason", reason.getAsString()));
        });
    }

    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }

    private static String user(StubServer server, StubServer.Call call) {
        String token = call.header("Authorization");
        return token == null ? null : server.<Map<String, String>>state("drivekit.tokens", HashMap::new).get(token);
    }
}
