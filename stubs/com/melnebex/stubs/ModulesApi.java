/*
 * Part of the stand-in server (see StubServer): the DriveKit modules (challenge, coaching,
 * achievement, trip sync). Data a server alone holds is what a test put in its state:
 * "challenges" (List of challenge Maps), "challengeDetails" (Map id -> detail Map),
 * "coachingMessages" (List of message Maps, optional "updatedAt" epoch ms), "badges", "streaks"
 * (Lists), "rankings" (Map "type/period/group" -> ranking Map), "trips" (Map itinId -> trip Map with
 * "updatedAt") and "deletedTrips" (Map itinId -> deletion epoch ms). Every call needs a token the
 * DriveKit login issued.
 */
package com.melnebex.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ModulesApi {

    private static final String HOSTS = "/(?:service|develop)\\.api\\.example/v2/drivekit";

    private ModulesApi() {
    }

    interface Authed {
        StubServer.Reply handle(StubServer.Call call);
    }

    static void register(StubServer server) {
        route(server, "GET", "/challenge", call -> StubServer.Reply.ok(list(server, "challenges")));
        route(server, "GET", "/challenge/([^/]+)", call -> {
            Object detail = map(server, "challengeDetails").get(call.group(1));
            return detail == null ? notFound() : StubServer.Reply.ok(detail);
        });
        route(server, "PUT", "/challenge/([^/]+)/register", call -> {
            Map<String, Object> challenge = find(list(server, "challenges"), call.group(1));
            if (challenge == null) return notFound();
            if (Boolean.TRUE.equals(challenge.get("registered"))) return StubServer.Reply.json(409, Map.of("message", "Already joined"));
            challenge.put("registered", true);
            return StubServer.Reply.ok(Map.of("message", "Challenge joined"));
        });
        route(server, "GET", "/coaching/messages", call -> {
            long since = Long.parseLong(call.query.getOrDefault("lastupdate", "0"));
            return StubServer.Reply.ok(changedSince(list(server, "coachingMessages"), since));
        });
        route(server, "PUT", "/coaching/messages/([^/]+)/read", call -> {
            Map<String, Object> message = find(list(server, "coachingMessages"), call.group(1));
            String type = call.query.get("type");
            if (message == null || (type != null && !type.equals(message.get("type")))) return notFound();
            message.put("read", true);
            message.put("updatedAt", System.currentTimeMillis());
            return StubServer.Reply.ok(Map.of());
        });
        route(server, "GET", "/achievement/badge", call -> StubServer.Reply.ok(list(server, "badges")));
        route(server, "GET", "/achievement/streak", call -> StubServer.Reply.ok(list(server, "streaks")));
        route(server, "GET", "/achievement/ranking", call -> {
            Object found = map(server, "rankings").get(call.query.get("rankingType") + "/"
                    + call.query.get("rankingPeriod") + "/" + call.query.get("groupName"));
            if (found == null) return notFound();
            Map<String, Object> ranking = new HashMap<>(cast(found));
            List<?> drivers = (List<?>) ranking.getOrDefault("drivers", Collections.emptyList());
            int depth = Integer.parseInt(call.query.getOrDefault("rankingDepth", "5"));
            ranking.put("drivers", drivers.subList(0, Math.min(depth, drivers.size())));
            return StubServer.Reply.ok(ranking);
        });
        route(server, "GET", "/trip/sync", call -> {
            long since = Long.parseLong(call.query.getOrDefault("lastupdate", "0"));
            List<String> deleted = new ArrayList<>();
            map(server, "deletedTrips").forEach((id, at) -> {
                if (((Number) at).longValue() > since) deleted.add(id);
            });
            List<Map<String, Object>> trips = new ArrayList<>();
            for (Object trip : map(server, "trips").values()) trips.add(cast(trip));
            return StubServer.Reply.ok(Map.of("updatedTrips", changedSince(trips, since), "deletedTrips", deleted));
        });
    }

    private static void route(StubServer server, String method, String path, Authed handler) {
        server.route(method, HOSTS + path, call -> {
            Map<String, String> tokens = server.state("drivekit.tokens", HashMap::new);
            String token = call.header("Authorization");
            if (token == null || !tokens.containsKey(token)) return StubServer.Reply.json(401, Map.of("error", "Unauthenticated"));
            return handler.handle(call);
        });
    }

    private static List<Map<String, Object>> changedSince(List<Map<String, Object>> items, long since) {
        List<Map<String, Object>> changed = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if (((Number) item.getOrDefault("updatedAt", 1L)).longValue() > since) changed.add(item);
        }
        return changed;
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String id) {
        for (Map<String, Object> item : items) {
            if (id.equals(item.get("id"))) return item;
        }
        return null;
    }

    private static StubServer.Reply notFound() {
        return StubServer.Reply.json(404, Map.of("error", "Not found"));
    }

    private static List<Map<String, Object>> list(StubServer server, String key) {
        return server.state(key, ArrayList::new);
    }

    private static Map<String, Object> map(StubServer server, String key) {
        return server.state(key, HashMap::new);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }
}
