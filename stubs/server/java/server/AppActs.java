// Part of the stand-in for the app's server (stubs/server, started by StandInServer).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The apps: the catalogue as each user sees it (AU_FLAG subscribed 1 or not 2, NEW_MSG_NOTIFY),
 * the apps' messages to their subscribers (conversation a__APP^id, with an APP_RED_FLAG event for
 * the discovery tab); on the web side single sign-on (rh-auth: AuthServ gives a code for a user's
 * token, TokenServ an access token for the code) and the apps' pages, which know the user only by
 * an access token and send a page without one to /melmeza_sso_listener.html.
 */
class AppActs {

    private final Acts acts;
    private final Data data;
    /** Each user's own values of the apps' fields (AU_FLAG, NEW_MSG_NOTIFY) and their time, by user and app id. */
    private final Map<String, JSONObject> settings = new HashMap<>();
    /** SSO authorization codes and access tokens: {user code, client id}. */
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, String[]> accessTokens = new HashMap<>();
    private int nextId = 1;

    AppActs(Acts acts, Data data) {
        this.acts = acts;
        this.data = data;
    }

    void register(Map<String, Acts.Act> map) {
        map.put("CC_OPEN_APP_DEF_CLIENT.findApps", this::findApps);
        map.put("CC_OPEN_APP_DEF.findApp", this::findApp);
        map.put("CC_OPEN_APP_USER.enableApp", c -> set(c, "AU_FLAG", c.body.optString("AU_FLAG")));
        map.put("CC_OPEN_APP_USER.appSetting", c -> set(c, c.body.optString("itemCode"), c.body.optString("itemVal")));
    }

    /** The web side: rh-auth and the apps' pages; then the apps send their seeded messages. */
    void serve(HttpServer http) throws IOException {
        try {
            serveApps(http);
        } catch (JSONException e) {
            throw new IOException("bad apps in the seed", e);
        }
    }

    private void serveApps(HttpServer http) throws JSONException {
        http.createContext("/rh-auth/", this::auth);
        http.createContext("/history/", this::page);
        // the app's own static pages (the task guide): files under stubs/server/www
        http.createContext("/www/", ex -> {
            java.io.File file = new java.io.File(StandInServer.DIR, ex.getRequestURI().getPath().substring(1));
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(StandInServer.DIR.getCanonicalPath());
            reply(ex, found ? 200 : 404, "text/html", found ? new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "");
        });
        for (int i = 0; i < data.apps.length(); i++) {
            http.createContext("/" + data.apps.getJSONObject(i).getString("PAGE_PATH"), this::page);
        }
        JSONArray seeded = data.seed.optJSONArray("appMessages");
        synchronized (data) {
            for (int i = 0; seeded != null && i < seeded.length(); i++) {
                JSONObject m = seeded.getJSONObject(i);
                JSONObject body = m.getJSONObject("BODY");
                body.put("datas", body.getJSONObject("datas").toString());
                send(app(m.getString("APP_ID")), m.getString("TO"), m.getString("TYPE") + "::" + body, m.getString("NOTIFICATION"));
            }
        }
    }

    private JSONObject app(String appId) throws JSONException {
        for (int i = 0; i < data.apps.length(); i++) {
            if (data.apps.getJSONObject(i).getString("APP_ID").equals(appId)) {
                return data.apps.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject setting(String user, String appId) {
        return settings.computeIfAbsent(user + "/" + appId, k -> new JSONObject());
    }

    /** The app as user sees it: his own values over the app's, S_MTIME the later of the two changes. */
    private JSONObject def(JSONObject app, String user) throws JSONException {
        JSONObject def = new JSONObject(app.toString()).put("S_FLAG", 1);
        def.remove("PAGE_PATH");
        JSONObject own = setting(user, app.getString("APP_ID"));
        for (java.util.Iterator<String> keys = own.keys(); keys.hasNext(); ) {
            String key = keys.next();
            def.put(key, own.get(key));
        }
        if (own.has("TIME")) {
            def.put("S_MTIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(own.getLong("TIME"))));
        }
        def.remove("TIME");
        return def;
    }

    /** lastModifyTime (ms, empty the first time): the apps changed since, and the new lastModifyTime. */
    private JSONObject findApps(Acts.Call call) throws JSONException {
        long since = call.body.optLong("lastModifyTime", -1);
        JSONArray list = new JSONArray();
        for (int i = 0; i < data.apps.length(); i++) {
            JSONObject app = data.apps.getJSONObject(i);
            if (setting(call.userCode, app.getString("APP_ID")).optLong("TIME") >= since) {
                list.put(def(app, call.userCode));
            }
        }
        return Acts.ok().put("lastModifyTime", String.valueOf(System.currentTimeMillis()))
                .put("_DATA_", list).put("_DEL_CODES", new JSONArray());
    }

    /** _PK_: that app under _DATA_. */
    private JSONObject findApp(Acts.Call call) throws JSONException {
        JSONObject app = app(call.body.optString("_PK_"));
        return app == null ? Acts.error("应用不存在") : Acts.ok().put("_DATA_", def(app, call.userCode));
    }

    /** appId: the user's own value of one field of the app (subscription AU_FLAG, NEW_MSG_NOTIFY). */
    private JSONObject set(Acts.Call call, String field, String value) throws JSONException {
        String appId = call.body.optString("appId");
        if (app(appId) == null || value.isEmpty()) {
            return Acts.error("应用不存在");
        }
        setting(call.userCode, appId).put(field, Integer.parseInt(value)).put("TIME", System.currentTimeMillis());
        return Acts.ok();
    }

    /** A message from app to user, if he subscribes to it, and the app's red flag on his discovery tab. */
    private void send(JSONObject app, String user, String body, String notification) throws JSONException {
        String appId = app.getString("APP_ID");
        if (def(app, user).optInt("AU_FLAG") != 1) {
            return;
        }
        long now = System.currentTimeMillis();
        JSONObject from = new JSONObject().put("fullId", "a__APP^" + appId).put("id", appId)
                .put("nickName", app.getString("NAME")).put("type", "APP");
        JSONObject message = new JSONObject().put("id", "a_" + nextId++ + "_" + now).put("timeMillis", now).put("body", body)
                .put("from", from).put("contact", from)
                .put("to", new JSONObject().put("fullId", "u__" + user).put("id", user).put("type", "USER"))
                .put("notification", new JSONObject().put("content", notification));
        data.appMessages.add(new JSONObject().put("APP_ID", appId).put("USER_CODE", user).put("message", message));
        acts.sockets.message(user, message);
        acts.sockets.event(user, new JSONObject().put("category", "APP_RED_FLAG").put("timeMillis", now)
                .put("id", "r_" + message.getString("id")).put("from", new JSONObject().put("id", appId).put("nickName", app.getString("NAME")))
                .put("datas", new JSONObject().put("APP_CODE", app.getString("APP_CODE")).put("RED_FLAG", 1)
                        .put("CONTENT", notification).put("TIME", String.valueOf(now))));
    }

    // ---- web side ----

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * AuthServ?token&client_id: a code for the user of a valid token (401 otherwise);
     * TokenServ?client_id&code: an access token for that code, once.
     */
    private void auth(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String path = ex.getRequestURI().getPath();
        JSONObject reply = new JSONObject();
        int status = 200;
        synchronized (data) {
            try {
                String clientId = q.getOrDefault("client_id", "");
                if (path.endsWith("/AuthServ")) {
                    String user = data.tokens.get(q.getOrDefault("token", ""));
                    if (user == null) {
                        status = 401;
                    } else if (app(clientId) == null) {
                        status = 400;
                    } else {
                        String code = UUID.randomUUID().toString();
                        codes.put(code, new String[] {user, clientId});
                        reply.put("code", code);
                    }
                } else {
                    String[] grant = codes.remove(q.getOrDefault("code", ""));
                    if (grant == null || !grant[1].equals(clientId)) {
                        status = 400;
                    } else {
                        String token = UUID.randomUUID().toString();
                        accessTokens.put(token, grant);
                        reply.put("access_token", token).put("token_type", "bearer");
                    }
                }
                reply.put("_MSG_", status == 200 ? "OK," : "ERROR,invalid " + (status == 401 ? "token" : "client or code"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + status);
        reply(ex, status, "application/json", reply.toString());
    }

    /**
     * An app's page (history/?appId=X: app X's messages): with a valid access_token of that app, the
     * parameters it was given and the app's messages to the token's user; without one, the app's SSO
     * listener address, whose redirect_uri is this page again.
     */
    private void page(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String path = ex.getRequestURI().getPath().substring(1);
        String html = null;
        String location = null;
        synchronized (data) {
            try {
                JSONObject app = path.startsWith("history/") ? app(q.getOrDefault("appId", "")) : null;
                for (int i = 0; app == null && i < data.apps.length(); i++) {
                    app = path.startsWith(data.apps.getJSONObject(i).getString("PAGE_PATH")) ? data.apps.getJSONObject(i) : null;
                }
                String[] grant = accessTokens.get(q.getOrDefault("access_token", ""));
                if (app == null) {
                    html = "";
                } else if (grant == null || !grant[1].equals(app.getString("APP_ID"))) {
                    String self = "#CURRENT_HOST#" + path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
                    location = "/melmeza_sso_listener.html?client_id=" + app.getString("APP_ID") + "&redirect_uri=" + URLEncoder.encode(self, "UTF-8");
                } else {
                    StringBuilder sb = new StringBuilder("<html><head><title>").append(app.getString("NAME"))
                            .append("</title></head><body><h3>").append(data.users.get(grant[0]).optString("USER_NAME"))
                            .append("</h3><p>").append(new java.util.TreeMap<>(q)).append("</p><ul>");
                    for (JSONObject m : data.appMessages) {
                        if (m.getString("APP_ID").equals(app.getString("APP_ID")) && m.getString("USER_CODE").equals(grant[0])) {
                            sb.append("<li>").append(m.getJSONObject("message").getJSONObject("notification").getString("content")).append("</li>");
                        }
                    }
                    html = sb.append("</ul></body></html>").toString();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        System.out.println("GET " + ex.getRequestURI() + " -> " + (location != null ? "302 " + location : html.isEmpty() ? "404" : "200"));
        if (location != null) {
            ex.getResponseHeaders().set("Location", location);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        } else {
            reply(ex, html.isEmpty() ? 404 : 200, "text/html", html);
        }
    }
}
