// Part of the stand-in for the app's server (stubs/server, started by StandInServer).
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The calendar (CC_COMM_CAL) and the documents (CC_OPEN_API_TEST.queryDoc, the docview/ pages the
 * document viewer reads). An event is kept once and seen by its owner S_USER and its
 * participants DONE_USERS; every upload gives it a sequence number, the cursor downloadCals hands
 * out as newLastId. Seed: "calendars" (DAY: days from today, the times as HH:mm) and "docs" (PAGES:
 * the paragraphs of each docview/<FILE_ID>/<n>.json).
 */
class CalendarActs {

    private final Data data;
    private final Map<String, JSONObject> cals = new LinkedHashMap<>();
    private int seq;

    CalendarActs(Acts acts, Data data) {
        this.data = data;
        JSONArray list = data.seed.optJSONArray("calendars");
        for (int i = 0; list != null && i < list.length(); i++) try {
            JSONObject cal = list.getJSONObject(i);
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, cal.optInt("DAY"));
            String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
            cal.put("CAL_START_TIME", (date + " " + cal.optString("CAL_START_TIME")).trim());
            cal.put("CAL_END_TIME", (date + " " + cal.optString("CAL_END_TIME")).trim());
            save(cal);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad calendar in seed", e);
        }
    }

    void register(Map<String, Acts.Act> map) {
        map.put("CC_COMM_CAL.uploadCal", this::uploadCal);
        map.put("CC_COMM_CAL.downloadCals", this::downloadCals);
        map.put("CC_OPEN_API_TEST.queryDoc", this::queryDoc);
    }

    private void save(JSONObject cal) throws JSONException {
        String id = cal.optString("CAL_ID", cal.optString("_PK_"));
        cal.put("CAL_ID", id).put("_PK_", id).put("SEQ", ++seq);
        cals.put(id, cal);
    }

    /**
     * {calendar: row} saves a new or edited event (S_FLAG 1); a bare row with S_FLAG 2 deletes it.
     * Only the owner and the participants may change an event; its owner stays the first uploader.
     */
    private JSONObject uploadCal(Acts.Call call) throws JSONException {
        JSONObject cal = call.body.optJSONObject("calendar");
        cal = new JSONObject((cal == null ? call.body : cal).toString());
        cal.remove("header");
        JSONObject old = cals.get(cal.optString("CAL_ID", cal.optString("_PK_")));
        if (old != null && !sees(old, call.userCode)) {
            return Acts.error("无权修改此日程");
        }
        cal.put("S_USER", old != null ? old.optString("S_USER") : call.userCode);
        cal.put("S_FLAG", cal.optString("S_FLAG", "1"));
        save(cal);
        return Acts.ok().put("_DATA_", cal);
    }

    private static boolean sees(JSONObject cal, String userCode) {
        return cal.optString("S_USER").equals(userCode) || Data.contains(cal.optString("DONE_USERS"), userCode);
    }

    /** lastId: the events the user sees changed after that cursor, and the new cursor newLastId. */
    private JSONObject downloadCals(Acts.Call call) throws JSONException {
        int last = call.body.optString("lastId").matches("\\d+") ? Integer.parseInt(call.body.getString("lastId")) : 0;
        JSONArray list = new JSONArray();
        for (JSONObject cal : cals.values()) {
            if (cal.getInt("SEQ") > last && sees(cal, call.userCode)) {
                list.put(cal);
            }
        }
        return Acts.ok().put("_DATA_", list).put("newLastId", String.valueOf(seq));
    }

    /** The documents: FILE_ID, FILE_NAME, FILE_CHECKSUM (without their pages). */
    private JSONObject queryDoc(Acts.Call call) throws JSONException {
        JSONArray docs = data.seed.optJSONArray("docs"), list = new JSONArray();
        for (int i = 0; docs != null && i < docs.length(); i++) {
            JSONObject row = new JSONObject(docs.getJSONObject(i).toString());
            row.remove("PAGES");
            list.put(row.put("_PK_", row.getString("FILE_ID")));
        }
        return Acts.ok().put("_DATA_", list);
    }

    /**
     * GET docview/<FILE_ID>/<n>.json: {tn, parags} of page n (from 1); docview/<FILE_CHECKSUM>/index.html:
     * the whole document as a page; docview/<FILE_ID>/<picture index>: a picture of its iw x ih.
     */
    static void docview(Data data, HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/", 4);
        byte[] body = null;
        String type = "application/json;charset=UTF-8";
        try {
            synchronized (data) {
                JSONArray docs = data.seed.optJSONArray("docs");
                JSONObject doc = null;
                for (int i = 0; parts.length == 4 && docs != null && i < docs.length(); i++) {
                    JSONObject d = docs.getJSONObject(i);
                    doc = d.optString(parts[3].endsWith(".html") ? "FILE_CHECKSUM" : "FILE_ID").equals(parts[2]) ? d : doc;
                }
                JSONArray pages = doc == null ? new JSONArray() : doc.getJSONArray("PAGES");
                if (doc == null) {
                    body = null;
                } else if (parts[3].equals("index.html")) {
                    StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                            .append(esc(doc.optString("FILE_NAME"))).append("</title></head><body>");
                    for (int i = 0; i < pages.length(); i++) {
                        for (int j = 0; j < pages.getJSONArray(i).length(); j++) {
                            JSONObject p = pages.getJSONArray(i).getJSONObject(j);
                            html.append(p.optString("t").equals("pic")
                                    ? "<p><img src=\"/docview/" + doc.getString("FILE_ID") + "/" + p.optString("index") + "\"></p>"
                                    : "<p>" + esc(p.optString("c")) + "</p>");
                        }
                    }
                    body = html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
                    type = "text/html;charset=UTF-8";
                } else if (parts[3].matches("\\d+\\.json")) {
                    int n = Integer.parseInt(parts[3].replace(".json", ""));
                    body = n < 1 || n > pages.length() ? null : new JSONObject().put("tn", pages.length())
                            .put("parags", pages.getJSONArray(n - 1)).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    for (int i = 0; i < pages.length(); i++) {
                        for (int j = 0; j < pages.getJSONArray(i).length(); j++) {
                            JSONObject p = pages.getJSONArray(i).getJSONObject(j);
                            if (p.optString("index").equals(parts[3])) {
                                body = picture(p.getJSONObject("c").getInt("iw"), p.getJSONObject("c").getInt("ih"));
                                type = "image/png";
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            body = null;
        }
        System.out.println("GET " + ex.getRequestURI().getPath() + " -> " + (body == null ? 404 : 200));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body == null ? new byte[0] : body);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A plain picture: a grey frame on white. */
    private static byte[] picture(int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, x < 4 || y < 4 || x >= w - 4 || y >= h - 4 ? Color.GRAY.getRGB() : Color.WHITE.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
