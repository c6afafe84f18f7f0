/*
 * Part of the stand-in server (see StubServer): the MelneBex API (authentication/Constant.java).
 * Sign-up stores the account; login checks it and issues the tokens later accepted in
 * Authorization ("melnebex.tokens", "melnebex.refreshTokens": token to user name; removing a token
 * makes it expired). State a test may set: "melnebex.apiKeys" (Set of the app API keys accepted),
 * "melnebex.customers" (Map of team name to its API key), "melnebex.teamCodes" (Map of code to team
 * name), "melnebex.cgu" (Map with "version" and "content"), "melnebex.versions" (Map of app id to a
 * Map with minAndroidVersion and currentAndroidVersion), "melnebex.accounts" (Map of user name to a
 * Map of password, team, companyId, firstname, lastname, pseudo, clientData...).
 */
package com.melnebex.stubs;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class MelneBexApi {

    private static final String API = StubServer.MELNEBEX_HOST;

    private MelneBexApi() {
    }

    static void register(StubServer server) {
        server.route("POST", API + "/signin", call -> signin(server, call.json().getAsJsonObject(),
                apiKeys(server).contains(string(call.json().getAsJsonObject(), "companyId")), null));
        server.route("POST", API + "/team/signin", call -> signin(server, call.json().getAsJsonObject(),
                customers(server).containsKey(call.header("Customer-Name")), call.header("Customer-Name")));
        server.route("POST", API + "/authentication/login", call -> {
            if (!apiKeys(server).contains(call.header("MelneBex-API-Key"))) return error(401, 3, "Unknown API key");
            return login(server, call.json().getAsJsonObject(), null);
        });
        server.route("POST", API + "/team/auth", call -> login(server, call.json().getAsJsonObject(), call.header("Customer-Name")));
        server.route("POST", API + "/lostpassword", call -> {
            JsonObject body = call.json().getAsJsonObject();
            Map<String, Object> account = accounts(server).get(string(body, "username"));
            String customerId = string(body, "customerId");
            return lostPassword(account, account != null && customerId != null && !customerId.equals(account.get("companyId")));
        });
        server.route("POST", API + "/team/lostpassword", call -> {
            Map<String, Object> account = accounts(server).get(string(call.json().getAsJsonObject(), "username"));
            return lostPassword(account, account != null && !String.valueOf(call.header("Customer-Name")).equals(account.get("team")));
        });
        server.route("POST", API + "/auth/refreshToken", call -> {
            String user = map(server, "melnebex.refreshTokens").remove(string(call.json().getAsJsonObject(), "refreshToken"));
            if (user == null) return error(401, 1, "Unknown refresh token");
            map(server, "melnebex.tokens").values().removeIf(user::equals);
            return StubServer.Reply.ok(tokens(server, user));
        });
        server.route("PUT", API + "/driver/acceptPushData", call -> {
            Map<String, Object> account = account(server, call);
            if (account == null) return error(401, 1, "Unauthenticated");
            account.put("acceptPushData", String.valueOf(call.json().getAsJsonObject().get("acceptPushData").getAsBoolean()));
            return StubServer.Reply.ok(Map.of());
        });
        server.route("PUT", API + "/driver/email", call -> {
            String user = map(server, "melnebex.tokens").get(String.valueOf(call.header("Authorization")));
            if (user == null) return error(401, 1, "Unauthenticated");
            String email = string(call.json().getAsJsonObject(), "email");
            if (!"1".equals(call.query.get("version")) || email == null || email.isEmpty()) return error(400, 2, "Invalid e-mail");
            if (accounts(server).containsKey(email)) return error(409, 4, "E-mail already used");
            accounts(server).put(email, accounts(server).remove(user));
            map(server, "melnebex.tokens").values().removeIf(user::equals);
            map(server, "melnebex.refreshTokens").values().removeIf(user::equals);
            return StubServer.Reply.ok(tokens(server, email));
        });
        server.route("POST", API + "/driver/changepassword", call -> {
            Map<String, Object> account = account(server, call);
            if (account == null) return error(401, 1, "Unauthenticated");
            JsonObject body = call.json().getAsJsonObject();
            if (!String.valueOf(account.get("password")).equals(string(body, "oldPassword"))) return StubServer.Reply.ok(status(false, 1));
            account.put("password", string(body, "newPassword"));
            return StubServer.Reply.ok(status(true, 0));
        });
        server.route("POST", API + "/driver/notification", call -> {
            Map<String, Object> account = account(server, call);
            if (account == null) return error(401, 1, "Unauthenticated");
            account.put("notificationId", string(call.json().getAsJsonObject(), "notificationId"));
            return StubServer.Reply.ok(status(true, 0));
        });
        server.route("GET", API + "/driver/identity", call -> {
            String user = map(server, "melnebex.tokens").get(String.valueOf(call.header("Authorization")));
            if (user == null) return error(401, 1, "Unauthenticated");
            Map<String, Object> account = accounts(server).get(user);
            Map<String, Object> identity = new HashMap<>();
            identity.put("userId", user);
            identity.put("email", user);
            identity.put("acceptPushData", account.get("acceptPushData"));
            identity.put("notRanked", Boolean.TRUE.equals(account.get("notRanked")));
            identity.put("clientData", account.get("clientData"));
            identity.put("firstName", account.get("firstname"));
            identity.put("lastName", account.get("lastname"));
            identity.put("nickName", account.get("pseudo"));
            return StubServer.Reply.ok(identity);
        });
        server.route("GET", API + "/customer/cgu", call -> {
            String key = call.header("MelneBex-API-Key");
            if (!apiKeys(server).contains(key) && !customers(server).containsValue(key)) return error(401, 3, "Unknown API key");
            Map<String, Object> cgu = server.state("melnebex.cgu", HashMap::new);
            if (cgu.isEmpty()) return error(404, 5, "No terms");
            boolean upToDate = Integer.parseInt(call.query.getOrDefault("version", "0")) >= ((Number) cgu.get("version")).intValue();
            Map<String, Object> answer = new HashMap<>();
            answer.put("uptodate", upToDate);
            answer.put("version", cgu.get("version"));
            if (!upToDate) answer.put("content", cgu.get("content"));
            return StubServer.Reply.ok(answer);
        });
        server.route("GET", API + "/customer/valid/(.+)", call ->
                StubServer.Reply.ok(status(customers(server).containsKey(call.group(1)), 0)));
        server.route("GET", API + "/customer/apikey", call -> {
            Map<String, Object> account = account(server, call);
            if (account == null) return error(401, 1, "Unauthenticated");
            String key = customers(server).get(String.valueOf(account.get("team")));
            if (key == null) return error(404, 5, "No team");
            StubServer.Reply reply = new StubServer.Reply(200, key);
            reply.contentType = "text/plain; charset=utf-8";
            return reply;
        });
        server.route("POST", API + "/customer/validate/code", call -> {
            String team = map(server, "melnebex.teamCodes").get(string(call.json().getAsJsonObject(), "code"));
            return team == null ? error(404, 6, "Unknown code") : StubServer.Reply.ok(Map.of("teamName", team));
        });
        server.route("POST", API + "/customer/([^/]+)/validate/code", call -> StubServer.Reply.ok(Map.of("valid",
                call.group(1).equals(map(server, "melnebex.teamCodes").get(string(call.json().getAsJsonObject(), "code"))))));
        server.route("GET", API + "/app/([^/]+)/versions", call -> {
            Object versions = server.<Map<String, Object>>state("melnebex.versions", HashMap::new).get(call.group(1));
            return versions == null ? error(404, 5, "Unknown app") : StubServer.Reply.ok(versions);
        });
    }

    private static StubServer.Reply signin(StubServer server, JsonObject driver, boolean customerKnown, String team) {
        String username = string(driver, "username");
        if (!customerKnown) return StubServer.Reply.ok(status(false, 3));
        if (username == null || username.isEmpty() || string(driver, "password") == null) return StubServer.Reply.ok(status(false, 1));
        if (accounts(server).containsKey(username)) return StubServer.Reply.ok(status(false, 2));
        Map<String, Object> account = new HashMap<>();
        account.put("password", string(driver, "password"));
        account.put("companyId", string(driver, "companyId"));
        account.put("team", team);
        accounts(server).put(username, account);
        return StubServer.Reply.ok(status(true, 0));
    }

    private static StubServer.Reply login(StubServer server, JsonObject credentials, String team) {
        String username = string(credentials, "username");
        Map<String, Object> account = accounts(server).get(username);
        if (account == null || (team != null && !team.equals(account.get("team")))
                || !String.valueOf(account.get("password")).equals(string(credentials, "password"))) {
            return error(401, 1, "Wrong user name or password");
        }
        Map<String, Object> answer = tokens(server, username);
        answer.put("acceptPushData", account.get("acceptPushData"));
        answer.put("firstname", account.get("firstname"));
        answer.put("lastname", account.get("lastname"));
        answer.put("pseudo", account.get("pseudo"));
        answer.put("notRanked", Boolean.TRUE.equals(account.get("notRanked")));
        answer.put("clientData", account.get("clientData"));
        return StubServer.Reply.ok(answer);
    }

    private static StubServer.Reply lostPassword(Map<String, Object> account, boolean wrongCustomer) {
        return StubServer.Reply.ok(account == null ? status(false, 1) : wrongCustomer ? status(false, 2) : status(true, 0));
    }

    private static Map<String, Object> tokens(StubServer server, String user) {
        Map<String, Object> answer = new HashMap<>();
        String token = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        map(server, "melnebex.tokens").put(token, user);
        map(server, "melnebex.refreshTokens").put(refreshToken, user);
        answer.put("token", token);
        answer.put("refreshToken", refreshToken);
        return answer;
    }

    private static Map<String, Object> account(StubServer server, StubServer.Call call) {
        String user = map(server, "melnebex.tokens").get(String.valueOf(call.header("Authorization")));
        return user == null ? null : accounts(server).get(user);
    }

    private static Map<String, Object> status(boolean status, int errorCode) {
        return Map.of("status", status, "errorCode", errorCode);
    }

    private static StubServer.Reply error(int httpStatus, int errorCode, String message) {
        return StubServer.Reply.json(httpStatus, Map.of("errorCode", errorCode, "message", message));
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    static Map<String, Map<String, Object>> accounts(StubServer server) {
        return server.state("melnebex.accounts", HashMap::new);
    }

    private static Map<String, String> map(StubServer server, String key) {
        return server.state(key, HashMap::new);
    }

    private static Map<String, String> customers(StubServer server) {
        return map(server, "melnebex.customers");
    }

    private static Set<String> apiKeys(StubServer server) {
        return server.state("melnebex.apiKeys", HashSet::new);
    }
}
