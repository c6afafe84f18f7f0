/*
 * Part of the stand-in server (see StubServer): the DriveKit core endpoints (auth, access, driver).
 * State a test may set: "drivekit.apiKeys" (Set of accepted API keys), "drivekit.users" (Map of
 * "apiKey:userId" to a Map of firstname/lastname/pseudo; an entry makes that user id taken),
 * "drivekit.access" (List of access type names), "drivekit.brokenDeviceIds" (List of device ids).
 * Tokens issued ("drivekit.tokens", "drivekit.refreshTokens": token to "apiKey:userId") are the
 * ones later accepted; clearing them makes the server reject the session.
 */
package com.melnebex.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class DriveKitApi {

    private static final String HOSTS = "/(?:service|develop)\\.api\\.example/v2/drivekit";

    private DriveKitApi() {
    }

    static void register(StubServer server) {
        server.route("POST", HOSTS + "/auth/login", call -> {
            String[] credentials = new String(Base64.getDecoder().decode(call.header("Authorization")),
                    StandardCharsets.UTF_8).split(":", 2);
            Set<String> keys = server.state("drivekit.apiKeys", HashSet::new);
            if (credentials.length < 2 || !keys.contains(credentials[0])) return StubServer.Reply.json(401, error("Unknown API key"));
            if (!call.json().getAsJsonObject().has("smartphoneData")) return StubServer.Reply.json(400, error("No smartphoneData"));
            String user = credentials[0] + ":" + credentials[1];
            users(server).putIfAbsent(user, new HashMap<>());
            return StubServer.Reply.ok(session(server, user));
        });
        server.route("POST", HOSTS + "/auth/refresh", call -> {
            String user = refreshTokens(server).remove(String.valueOf(call.header("MelneBex-User-RefreshToken")));
            if (user == null) return StubServer.Reply.json(401, error("Unknown refresh token"));
            tokens(server).values().removeIf(user::equals);
            return StubServer.Reply.ok(session(server, user));
        });
        server.route("GET", HOSTS + "/access", call -> {
            if (user(server, call) == null) return StubServer.Reply.json(401, error("Unauthenticated"));
            return StubServer.Reply.ok(Map.of("authorizedAccess", access(server)));
        });
        server.route("GET", HOSTS + "/driver/names", call -> {
            String user = user(server, call);
            if (user == null) return StubServer.Reply.json(401, error("Unauthenticated"));
            return StubServer.Reply.ok(users(server).get(user));
        });
        server.route("PUT", HOSTS + "/driver/names", call -> {
            String user = user(server, call);
            if (user == null) return StubServer.Reply.json(401, error("Unauthenticated"));
            Map<String, String> info = users(server).get(user);
            for (Map.Entry<String, JsonElement> field : call.json().getAsJsonObject().entrySet()) {
                if (!field.getValue().isJsonNull()) info.put(field.getKey(), field.getValue().getAsString());
            }
            return StubServer.Reply.ok(info);
        });
        server.route("PUT", HOSTS + "/driver/userid", call -> {
            String user = user(server, call);
            if (user == null) return StubServer.Reply.json(401, error("Unauthenticated"));
            JsonElement newId = call.json().getAsJsonObject().get("userId");
            if (newId == null || newId.isJsonNull() || newId.getAsString().isBlank()) return StubServer.Reply.json(400, error("Invalid userId"));
            String newUser = user.substring(0, user.indexOf(':') + 1) + newId.getAsString();
            if (users(server).containsKey(newUser)) return StubServer.Reply.json(409, error("userId already used"));
            users(server).put(newUser, users(server).remove(user));
            tokens(server).replaceAll((token, owner) -> owner.equals(user) ? newUser : owner);
            refreshTokens(server).replaceAll((token, owner) -> owner.equals(user) ? newUser : owner);
            return StubServer.Reply.ok(Map.of("userId", newId.getAsString()));
        });
    }

    private static Map<String, Object> session(StubServer server, String user) {
        String token = "tok-" + UUID.randomUUID();
        String refreshToken = "ref-" + UUID.randomUUID();
        tokens(server).put(token, user);
        refreshTokens(server).put(refreshToken, user);
        Map<String, Object> answer = new HashMap<>();
        answer.put("token", token);
        answer.put("refreshToken", refreshToken);
        answer.put("deviceIds", server.state.get("drivekit.brokenDeviceIds"));
        answer.put("authorizedAccess", server.state.get("drivekit.access"));
        return answer;
    }

    private static String user(StubServer server, StubServer.Call call) {
        String token = call.header("Authorization");
        return token == null ? null : tokens(server).get(token);
    }

    private static List<?> access(StubServer server) {
        return (List<?>) server.state.getOrDefault("drivekit.access", new ArrayList<>());
    }

    private static Map<String, Map<String, String>> users(StubServer server) {
        return server.state("drivekit.users", HashMap::new);
    }

    private static Map<String, String> tokens(StubServer server) {
        return server.state("drivekit.tokens", HashMap::new);
    }

    private static Map<String, String> refreshTokens(StubServer server) {
        return server.state("drivekit.refreshTokens", HashMap::new);
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }
}
