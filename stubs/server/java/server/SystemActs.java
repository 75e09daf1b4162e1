// Part of the stand-in for the app's server (stubs/server, started by StandInServer).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's own packages (CC_APP_PACKAGE) and QR login approvals (CC_USER_AUTH), and the system
 * pushes (the version event, system 402, REMOTE_DESTORY). The packages are seed.json's appPackages; each is a real
 * archive (an apk is a zip) built here, its PKG_SIZE measured from it, and the newest is served at
 * app/install/cochat.apk, where the app downloads it when PKG_URL is empty. A login from an app
 * older than the newest package gets the version event. When a user's socket logs in from a
 * device, his sockets on other devices get system 402 (logged out), or REMOTE_DESTORY (wiped) if
 * seed.json's remoteDestroy names him.
 */
class SystemActs {

    private final Data data;
    /** Approved QR logins by r: {r, client_id, USER_CODE, TIME}. */
    private final Map<String, JSONObject> approvals = new HashMap<>();

    SystemActs(Acts acts, Data data) {
        this.data = data;
    }

    void register(Map<String, Acts.Act> map) {
        map.put("CC_APP_PACKAGE.appUpdate", c -> Acts.ok().put("_DATA_", new JSONArray(packages(data, c.body.optString("PKG_TYPE")))));
        map.put("CC_USER_AUTH.token", this::token);
    }

    /** Serves the newest Android package for download (no credentials, as the app sends none). */
    void serve(HttpServer http) {
        http.createContext("/app/install/cochat.apk", this::download);
    }

    /** The packages of type, newest first, each with the PKG_SIZE of its file. */
    static List<JSONObject> packages(Data data, String type) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray seeded = data.seed.optJSONArray("appPackages");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject p = seeded.getJSONObject(i);
            if (p.optString("PKG_TYPE").equals(type)) {
                list.add(new JSONObject(p.toString()).put("PKG_SIZE", String.format("%.1fKB", file(p).length / 1024.0)));
            }
        }
        list.sort((a, b) -> compare(b.optString("PKG_VERSION"), a.optString("PKG_VERSION")));
        return list;
    }

    /** Versions part by part as numbers ("1.10" after "1.9"); a missing part counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** The package's file: a zip with a manifest naming its version and its release notes. */
    private static byte[] file(JSONObject p) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\nImplementation-Title: cochat\nImplementation-Version: "
                    + p.optString("PKG_VERSION") + "\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("assets/release-notes.txt"));
            zip.write(p.optString("PKG_DESC").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private void download(HttpExchange ex) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            List<JSONObject> list;
            synchronized (data) {
                list = packages(data, "Android");
            }
            reply = list.isEmpty() ? null : file(list.get(0));
        } catch (JSONException e) {
            reply = null;
        }
        if (reply == null) {
            status = 404;
            reply = new byte[0];
        }
        System.out.println("GET " + ex.getRequestURI().getPath() + " -> " + status + " " + reply.length + " bytes");
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** r and client_id of a login waiting on another client (e.g. the PC's QR code): the user approves it once. */
    private JSONObject token(Acts.Call c) throws JSONException {
        String r = c.body.optString("r");
        String clientId = c.body.optString("client_id");
        if (r.isEmpty() || clientId.isEmpty()) {
            return Acts.error("二维码无效");
        }
        if (approvals.containsKey(r)) {
            return Acts.error("二维码已使用，请刷新后重新扫描");
        }
        approvals.put(r, new JSONObject().put("r", r).put("client_id", clientId).put("USER_CODE", c.userCode)
                .put("TIME", System.currentTimeMillis()));
        System.out.println("[QR] " + c.userCode + " approved the login r=" + r + " of " + clientId);
        return Acts.ok();
    }

    /** At a login: the version event if appVersion is older than the newest Android package. */
    static void offerUpdate(Acts acts, Data data, String userCode, String appVersion) throws JSONException {
        List<JSONObject> list = packages(data, "Android");
        if (list.isEmpty() || appVersion == null || compare(list.get(0).getString("PKG_VERSION"), appVersion) <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        acts.sockets.event(userCode, new JSONObject().put("category", "version").put("timeMillis", now).put("id", "e_" + now)
                .put("datas", new JSONObject().put("android", list.get(0).getString("PKG_VERSION"))
                        .put("android_url", list.get(0).optString("PKG_URL"))));
    }

    /** What a user's socket on another device gets when he logs in on device (its name deviceName). */
    static JSONObject leave(Data data, String userCode, String device, String deviceName) throws JSONException {
        JSONArray destroy = data.seed.optJSONArray("remoteDestroy");
        for (int i = 0; destroy != null && i < destroy.length(); i++) {
            if (destroy.getString(i).equals(userCode)) {
                return new JSONObject().put("category", "REMOTE_DESTORY").put("timeMillis", System.currentTimeMillis())
                        .put("datas", new JSONObject());
            }
        }
        return new JSONObject().put("category", "system").put("timeMillis", System.currentTimeMillis())
                .put("datas", new JSONObject().put("type", "error").put("code", 402).put("deviceId", device)
                        .put("deviceName", deviceName).put("message", "您的账号已在" + deviceName + "上登录，本机已退出"));
    }
}
