// Part of the stand-in for the app's server (stubs/server, started by StandInServer).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mail (CC_OPEN_MAIL): each user's mailbox in memory, seeded from the "mails" of seed.json. A sent
 * mail lands in the sender's SENT and each recipient's INBOX; the recipients get SYNC_MAIL, the
 * sender SEND_MAIL_STATUS. Folders sync by S_ATIME, the time a mail came into its folder; changes
 * (read flag, leaving a folder) by S_MTIME.
 */
class MailActs {

    private static final String[] FOLDERS = {"INBOX", "SENT", "DRAFT", "OUTBOX", "TRASH"};

    private final Acts acts;
    private final Data data;
    /** Each user's mails by MAIL_ID; the internal _FROM holds the folder a trashed mail left. */
    private final Map<String, Map<String, JSONObject>> boxes = new HashMap<>();
    /** Each user's mails that left a folder: {MAIL_ID, FOLDER, S_FLAG 2, S_MTIME}. */
    private final Map<String, List<JSONObject>> gone = new HashMap<>();
    private long last;
    private int nextId = 1;

    MailActs(Acts acts, Data data) {
        this.acts = acts;
        this.data = data;
        try {
            JSONArray seed = data.seed.optJSONArray("mails");
            for (int i = 0; seed != null && i < seed.length(); i++) {
                JSONArray files = seed.getJSONObject(i).optJSONArray("FILE_LIST");
                for (int j = 0; files != null && j < files.length(); j++) {
                    JSONObject f = files.getJSONObject(j);
                    data.files.put(f.getString("FILE_ID"), new Object[] {f.getString("FILE_NAME"),
                            ((String) f.remove("TEXT")).getBytes(StandardCharsets.UTF_8)});
                }
                deliver(data.users.get(seed.getJSONObject(i).getString("USER_CODE")), seed.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad mails in seed.json", e);
        }
    }

    void register(Map<String, Acts.Act> map) {
        map.put("CC_OPEN_MAIL.syncMail", this::syncMail);
        map.put("CC_OPEN_MAIL.fetchMail", this::syncMail);
        map.put("CC_OPEN_MAIL.syncOldMail", this::syncOldMail);
        map.put("CC_OPEN_MAIL.byid", this::byid);
        map.put("CC_OPEN_MAIL.sendMail", this::sendMail);
        map.put("CC_OPEN_MAIL.setSeenFlag", this::setSeenFlag);
        map.put("CC_OPEN_MAIL.deleteMail", this::deleteMail);
        map.put("CC_OPEN_MAIL.reduction", this::reduction);
        map.put("CC_OPEN_MAIL.getMissMail", this::getMissMail);
        map.put("CC_OPEN_MAIL_RECIPIENT.getMailRecipientList", this::recipients);
    }

    /** A new time, later than every one handed out before ("yyyy-MM-dd HH:mm:ss.SSS"). */
    private String now() {
        last = Math.max(last + 1, System.currentTimeMillis());
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(last));
    }

    private Map<String, JSONObject> box(String userCode) {
        return boxes.computeIfAbsent(userCode, k -> new LinkedHashMap<>());
    }

    /** The user's mails in folder, oldest first by S_ATIME. */
    private List<JSONObject> folder(String userCode, String folder) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject mail : box(userCode).values()) {
            if (mail.optString("FOLDER").equals(folder)) {
                list.add(mail);
            }
        }
        list.sort((a, b) -> a.optString("S_ATIME").compareTo(b.optString("S_ATIME")));
        return list;
    }

    /** A mail as the app gets it: in lists the summary stands for CONTENT (no MIME type), no files. */
    private static JSONObject row(JSONObject mail, boolean full) throws JSONException {
        JSONObject row = new JSONObject(mail.toString());
        row.remove("_FROM");
        if (!full) {
            row.put("CONTENT", mail.optString("SUMMARY"));
            row.remove("CONTENT_MIME_TYPE");
            row.remove("FILE_LIST");
        }
        return row;
    }

    private static JSONArray rows(List<JSONObject> mails) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject mail : mails) {
            array.put(row(mail, false));
        }
        return array;
    }

    /**
     * syncMail and fetchMail: FOLDER_NAME's mails after mail_timestamp (the newest _ROWNUM_ when
     * there is none), the changes after modify_timestamp, the folders, and the new cursors.
     */
    private JSONObject syncMail(Acts.Call call) throws JSONException {
        String folder = call.body.optString("FOLDER_NAME");
        String since = call.body.optString("mail_timestamp");
        String modified = call.body.optString("modify_timestamp");
        int max = call.body.optInt("_ROWNUM_", 30);
        List<JSONObject> all = folder(call.userCode, folder);
        List<JSONObject> mails = new ArrayList<>();
        List<JSONObject> changes = new ArrayList<>();
        for (JSONObject mail : all) {
            if (mail.optString("S_ATIME").compareTo(since) > 0) {
                mails.add(mail);
            } else if (!modified.isEmpty() && mail.optString("S_MTIME").compareTo(modified) > 0) {
                changes.add(mail);
            }
        }
        mails = since.isEmpty() ? mails.subList(Math.max(0, mails.size() - max), mails.size()) : mails.subList(0, Math.min(max, mails.size()));
        JSONArray modifyList = rows(changes);
        for (JSONObject g : gone.getOrDefault(call.userCode, new ArrayList<>())) {
            if (!modified.isEmpty() && g.optString("FOLDER").equals(folder) && g.optString("S_MTIME").compareTo(modified) > 0) {
                modifyList.put(g);
            }
        }
        JSONArray folders = new JSONArray();
        for (int i = 0; call.body.optString("folder_timestamp").isEmpty() && i < FOLDERS.length; i++) {
            folders.put(new JSONObject().put("FOLDER_NAME", FOLDERS[i]));
        }
        return Acts.ok()
                .put("MAIL_LIST", rows(mails))
                .put("MODIFY_LIST", modifyList)
                .put("FOLDER_LIST", folders)
                .put("mail_timestamp", mails.isEmpty() ? since : mails.get(mails.size() - 1).optString("S_ATIME"))
                .put("modify_timestamp", now())
                .put("folder_timestamp", "1");
    }

    /** FOLDER_NAME's _ROWNUM_ mails before timestamp, newest first, and the new oldest cursor. */
    private JSONObject syncOldMail(Acts.Call call) throws JSONException {
        String before = call.body.optString("timestamp");
        List<JSONObject> mails = new ArrayList<>();
        for (JSONObject mail : folder(call.userCode, call.body.optString("FOLDER_NAME"))) {
            if (before.isEmpty() || mail.optString("S_ATIME").compareTo(before) < 0) {
                mails.add(0, mail);
            }
        }
        mails = mails.subList(0, Math.min(call.body.optInt("_ROWNUM_", 30), mails.size()));
        return Acts.ok()
                .put("MAIL_LIST", rows(mails))
                .put("timestamp", mails.isEmpty() ? before : mails.get(mails.size() - 1).optString("S_ATIME"));
    }

    /** _PK_: the whole mail at top level, with CONTENT and FILE_LIST. */
    private JSONObject byid(Acts.Call call) throws JSONException {
        JSONObject mail = box(call.userCode).get(call.body.optString("_PK_"));
        if (mail == null) {
            return Acts.ok().put("S_FLAG", 2);
        }
        JSONObject reply = row(mail, true);
        reply.put("_MSG_", "OK,");
        return reply;
    }

    /** The user whose address "Name<mail>" (or a bare address) names, or null. */
    private JSONObject userByAddress(String address) {
        int lt = address.indexOf('<');
        String mail = (lt >= 0 ? address.substring(lt + 1).replace(">", "") : address).trim();
        for (JSONObject user : data.users.values()) {
            if (!mail.isEmpty() && mail.equalsIgnoreCase(user.optString("USER_EMAIL"))) {
                return user;
            }
        }
        return null;
    }

    /**
     * A mail from sender (fields as sendMail gets them, or a seed mail) into the sender's SENT and
     * each recipient's INBOX; the recipients' copies, null when an address is unknown.
     */
    private Map<String, JSONObject> deliver(JSONObject sender, JSONObject in) throws JSONException {
        Map<String, JSONObject> to = new LinkedHashMap<>();
        for (String key : new String[] {"MAIL_TO", "CC", "BCC"}) {
            for (String address : in.optString(key).split(",")) {
                JSONObject user = userByAddress(address);
                if (user == null && !address.trim().isEmpty()) {
                    return null;
                }
                if (user != null) {
                    to.put(user.getString("USER_CODE"), null);
                }
            }
        }
        String time = in.optString("RECEIVE_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        JSONArray files = in.optJSONArray("FILE_LIST");
        JSONObject mail = new JSONObject();
        for (String key : new String[] {"SUBJECT", "CONTENT", "SUMMARY", "MAIL_TO", "CC", "BCC", "IMPORTANCE", "REPLY_SIGN", "REPLY_MAIL_ID"}) {
            mail.put(key, in.opt(key));
        }
        mail.put("CONTENT_MIME_TYPE", "text/html")
                .put("MAIL_FROM", sender.optString("USER_EMAIL"))
                .put("USER_NAME", sender.optString("USER_NAME"))
                .put("USER_CODE", sender.getString("USER_CODE"))
                .put("SSIC_ID", sender.optString("LOGIN_NAME"))
                .put("SEND_TIME", time)
                .put("RECEIVE_TIME", time)
                .put("SEND_FLAG", 1)
                .put("S_FLAG", 1)
                .put("FILE_FLAG", files != null && files.length() > 0 ? 1 : 2);
        String id = in.optString("MAIL_ID", "M" + nextId++);
        in.put("MAIL_ID", id);
        put(sender.getString("USER_CODE"), id, mail, "SENT", 1, files);
        mail.remove("BCC");
        for (String code : to.keySet()) {
            to.put(code, put(code, id + "_" + code, mail, "INBOX", 2, files));
        }
        return to;
    }

    /** A copy of mail as id in user's folder, its files bound to it. */
    private JSONObject put(String userCode, String id, JSONObject mail, String folder, int openFlag, JSONArray files) throws JSONException {
        JSONObject copy = new JSONObject(mail.toString());
        String time = now();
        copy.put("MAIL_ID", id).put("FOLDER", folder).put("OPEN_FLAG", openFlag).put("S_ATIME", time).put("S_MTIME", time);
        JSONArray list = new JSONArray();
        for (int i = 0; files != null && i < files.length(); i++) {
            list.put(new JSONObject(files.getJSONObject(i).toString()).put("DATA_ID", id));
        }
        box(userCode).put(id, copy.put("FILE_LIST", list));
        return copy;
    }

    /**
     * The mail the app sends (MAIL_ID, MAIL_TO, CC, BCC, SUBJECT, CONTENT, SUMMARY, FILE_IDS with
     * the uploaded FILE_LIST): delivered at once; the recipients get SYNC_MAIL, the sender
     * SEND_MAIL_STATUS; _DATA_{RECEIVE_TIME}.
     */
    private JSONObject sendMail(Acts.Call call) throws JSONException {
        JSONObject sender = data.users.get(call.userCode);
        JSONObject in = new JSONObject(call.body.toString());
        in.remove("RECEIVE_TIME");
        JSONArray files = new JSONArray();
        JSONArray sent = call.body.optJSONArray("FILE_LIST");
        for (String fileId : call.body.optString("FILE_IDS").split(",")) {
            for (int i = 0; !fileId.isEmpty() && sent != null && i < sent.length(); i++) {
                JSONObject f = sent.getJSONObject(i);
                if (fileId.equals(f.optString("SERV_FILE_ID"))) {
                    files.put(new JSONObject().put("FILE_ID", fileId).put("FILE_CHECKSUM", fileId)
                            .put("FILE_NAME", f.optString("FILE_NAME")).put("FILE_SIZE", f.optLong("FILE_SIZE")));
                }
            }
        }
        in.put("FILE_LIST", files);
        Map<String, JSONObject> to = deliver(sender, in);
        if (to == null) {
            return Acts.error("收件人地址不存在");
        }
        JSONObject from = new JSONObject().put("id", call.userCode).put("nickName", sender.optString("USER_NAME"));
        for (Map.Entry<String, JSONObject> e : to.entrySet()) {
            acts.sockets.event(e.getKey(), event("SYNC_MAIL", from, new JSONObject()
                    .put("mailList", new JSONArray().put(row(e.getValue(), false)).toString())
                    .put("folder_name", "INBOX"))
                    .put("notification", new JSONObject().put("content", sender.optString("USER_NAME") + ": " + in.optString("SUBJECT"))));
        }
        String id = in.getString("MAIL_ID");
        acts.sockets.event(call.userCode, event("SEND_MAIL_STATUS", from, new JSONObject().put("action", "success").put("mail_id", id)));
        return Acts.ok().put("_DATA_", new JSONObject().put("RECEIVE_TIME", box(call.userCode).get(id).getString("RECEIVE_TIME")));
    }

    private JSONObject event(String category, JSONObject from, JSONObject datas) throws JSONException {
        return new JSONObject().put("category", category).put("timeMillis", System.currentTimeMillis())
                .put("id", "E" + nextId++).put("from", from).put("datas", datas);
    }

    /** MAIL_IDS (comma list), SEEN: read (OPEN_FLAG 1) or unread (2). */
    private JSONObject setSeenFlag(Acts.Call call) throws JSONException {
        for (String id : call.body.optString("MAIL_IDS").split(",")) {
            JSONObject mail = box(call.userCode).get(id);
            if (mail != null) {
                mail.put("OPEN_FLAG", call.body.optBoolean("SEEN") ? 1 : 2).put("S_MTIME", now());
            }
        }
        return Acts.ok();
    }

    /** The mail leaves its folder (noted for the folder's next sync); a new folder makes it new there. */
    private void leave(String userCode, JSONObject mail, String folder) throws JSONException {
        String time = now();
        List<JSONObject> left = gone.computeIfAbsent(userCode, k -> new ArrayList<>());
        // back in a folder it left: no longer gone from there
        left.removeIf(g -> g.optString("MAIL_ID").equals(mail.optString("MAIL_ID")) && g.optString("FOLDER").equals(folder));
        left.add(new JSONObject().put("MAIL_ID", mail.getString("MAIL_ID"))
                .put("FOLDER", mail.getString("FOLDER")).put("S_FLAG", 2).put("S_MTIME", time));
        if (folder == null) {
            box(userCode).remove(mail.getString("MAIL_ID"));
        } else {
            mail.put("FOLDER", folder).put("S_ATIME", time).put("S_MTIME", time);
        }
    }

    /** DELETE_IDS (comma list) into TRASH, or gone for good with TRUE_DELETE (or from TRASH). */
    private JSONObject deleteMail(Acts.Call call) throws JSONException {
        for (String id : call.body.optString("DELETE_IDS").split(",")) {
            JSONObject mail = box(call.userCode).get(id);
            if (mail != null && (call.body.optBoolean("TRUE_DELETE") || mail.getString("FOLDER").equals("TRASH"))) {
                leave(call.userCode, mail, null);
            } else if (mail != null) {
                mail.put("_FROM", mail.getString("FOLDER"));
                leave(call.userCode, mail, "TRASH");
            }
        }
        return Acts.ok();
    }

    /** MAIL_ID from TRASH back into TOFOLDER. */
    private JSONObject reduction(Acts.Call call) throws JSONException {
        JSONObject mail = box(call.userCode).get(call.body.optString("MAIL_ID"));
        if (mail == null || !mail.getString("FOLDER").equals("TRASH")) {
            return Acts.error("邮件不在垃圾箱中");
        }
        leave(call.userCode, mail, call.body.optString("TOFOLDER", mail.optString("_FROM", "INBOX")));
        return Acts.ok();
    }

    /**
     * params: [{folder, min_time, max_time, mail_ids}]: each folder's mails that came in within
     * [min_time, max_time] and are not among mail_ids, under INBOX, SENT and TRASH.
     */
    private JSONObject getMissMail(Acts.Call call) throws JSONException {
        JSONObject reply = Acts.ok().put("INBOX", new JSONArray()).put("SENT", new JSONArray()).put("TRASH", new JSONArray());
        JSONArray params = call.body.optJSONArray("params");
        for (int i = 0; params != null && i < params.length(); i++) {
            JSONObject p = params.getJSONObject(i);
            List<String> known = java.util.Arrays.asList(p.optString("mail_ids").split(","));
            List<JSONObject> missing = new ArrayList<>();
            for (JSONObject mail : folder(call.userCode, p.optString("folder"))) {
                String t = mail.optString("S_ATIME");
                if (t.compareTo(p.optString("min_time")) >= 0 && t.compareTo(p.optString("max_time")) <= 0
                        && !known.contains(mail.getString("MAIL_ID"))) {
                    missing.add(mail);
                }
            }
            if (reply.has(p.optString("folder"))) {
                reply.put(p.optString("folder"), rows(missing));
            }
        }
        return reply;
    }

    /** _FINDSTR_: the users whose name, login name or mail holds it, as {NAME, ENAME, EMAIL}. */
    private JSONObject recipients(Acts.Call call) throws JSONException {
        String find = call.body.optString("_FINDSTR_").trim().toLowerCase();
        JSONArray list = new JSONArray();
        for (JSONObject user : data.users.values()) {
            String text = (user.optString("USER_NAME") + " " + user.optString("LOGIN_NAME") + " " + user.optString("USER_EMAIL")).toLowerCase();
            if (!find.isEmpty() && text.contains(find)) {
                list.put(new JSONObject().put("NAME", user.optString("USER_NAME"))
                        .put("ENAME", user.optString("USER_EN_NAME")).put("EMAIL", user.optString("USER_EMAIL")));
            }
        }
        return Acts.ok().put("_DATA_", list);
    }
}
