// Part of the stand-in for the app's server (stubs/server, started by StandInServer).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Moments (CC_COMM_FEEDS): feeds with their likes and comments (FeedActs), a change
 * log for getIncrements, covers, the owner's visibility groups and the "hide my moments from" list
 * (CC_USER_FRIENDS HIDE_MY_MSG). A feed is seen by its owner, and by anyone not hidden from when it
 * is public (VISIBLE_RANGE 1) or, for range 3, a member of one of VISITOR_GROUPS (the owner's
 * address tags or moments groups). Events: CC_COMM_FEEDS to those who see a new feed,
 * CC_COMM_FEEDS_PM to the owner (and the one replied to) on a like or comment.
 */
class MomentsActs extends FeedActs {

    /** {ACTION, DATA_ID, DATA, LAST_MODIFIED} with the feed it concerns, oldest first. */
    private final List<Object[]> log = new ArrayList<>();
    private final Map<String, String> covers = new HashMap<>();
    /** Owner's moments groups: GROUP_ID -> {GROUP_ID, GROUP_NAME, GROUP_MEMBERS[]}. */
    private final Map<String, Map<String, JSONObject>> groups = new HashMap<>();
    /** Owner -> those his moments are hidden from. */
    private final Map<String, Set<String>> hidden = new HashMap<>();

    MomentsActs(Acts acts, Data data) {
        super(acts, data, "分享");
        // seed: {"moments": [{OWNER, TEXT, IMAGES, LINK, title, POSITION, MINUTES_AGO, LIKES, COMMENTS}, ...]}, oldest first
        try {
            seed(data.seed.optJSONArray("moments"), f -> add(f, f.getString("OWNER"),
                    System.currentTimeMillis() - 60000L * f.optLong("MINUTES_AGO")).getString("ID"));
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad moments seed", e);
        }
    }

    @Override
    void own(Map<String, Acts.Act> map) {
        String s = "CC_COMM_FEEDS.";
        map.put(s + "getFeeds", c -> page(c, null));
        map.put(s + "getUserFeeds", c -> page(c, c.body.optString("OWNER")));
        map.put(s + "getIncrements", this::getIncrements);
        map.put(s + "getFeed", c -> {
            JSONObject f = feeds.get(c.body.optString("ID"));
            return Acts.ok().put("_DATA_", f != null && sees(c.userCode, f) ? f : new JSONObject());
        });
        map.put(s + "save", this::save);
        map.put(s + "delete", this::delete);
        map.put(s + "like", c -> like(c, true));
        map.put(s + "unlike", c -> like(c, false));
        map.put(s + "addComment", this::addComment);
        map.put(s + "deleteComment", this::deleteComment);
        map.put(s + "getUserFeedsIndex", c -> Acts.ok().put("_DATA_", cover(c.body.optString("USER_CODE"))));
        map.put(s + "updateMyFeedsIndex", c -> {
            covers.put(c.userCode, c.body.optString("IMAGE"));
            return Acts.ok().put("_DATA_", cover(c.userCode));
        });
        map.put(s + "getMyGroups", c -> Acts.ok().put("_DATA_", new JSONArray(groupsOf(c.userCode).values())));
        map.put(s + "saveMyGroup", this::saveMyGroup);
        map.put(s + "deleteMyGroups", c -> {
            for (String id : c.body.optString("GROUP_ID").split(",")) {
                groupsOf(c.userCode).remove(id);
            }
            return Acts.ok();
        });
        map.put("CC_USER_FRIENDS.findUserCodes", c -> Acts.ok()
                .put("userCodes", String.join(",", hiddenOf(c.userCode))));
        map.put("CC_USER_FRIENDS.batchUpdateUserSetting", c -> {
            hiddenOf(c.userCode).clear();
            for (String code : c.body.optString("friendUsers").split(",")) {
                if (!code.isEmpty() && "1".equals(c.body.optString("HIDE_MY_MSG"))) {
                    hiddenOf(c.userCode).add(code);
                }
            }
            return Acts.ok();
        });
    }

    private Set<String> hiddenOf(String owner) {
        return hidden.computeIfAbsent(owner, k -> new LinkedHashSet<>());
    }

    private Map<String, JSONObject> groupsOf(String owner) {
        return groups.computeIfAbsent(owner, k -> new LinkedHashMap<>());
    }

    private JSONObject cover(String userCode) throws JSONException {
        return new JSONObject().put("ID", userCode).put("_PK_", userCode).put("USER_CODE", userCode)
                .put("IMAGE", covers.getOrDefault(userCode, ""));
    }

    /** Another area's act, called as user. */
    private JSONObject call(String user, String act, JSONObject body) throws JSONException {
        return acts.call(act, call(user, body));
    }

    /** Whether viewer sees feed f: his own, or not hidden from and public or in one of its groups. */
    private boolean sees(String viewer, JSONObject f) throws JSONException {
        String owner = f.getString("OWNER");
        if (owner.equals(viewer)) {
            return true;
        }
        if (hiddenOf(owner).contains(viewer)) {
            return false;
        }
        int range = f.optInt("VISIBLE_RANGE", 1);
        if (range != 3) {
            return range != 2;
        }
        // the groups: the owner's address tags (CC_ADDRESS_TAG) or his moments groups
        JSONObject tags = call(owner, "CC_ADDRESS_TAG.getTagsList", new JSONObject().put("SERV_ID", "ADDRESS_TAGS")).optJSONObject("_DATA_");
        JSONArray list = tags == null ? null : tags.optJSONArray("TAG_LIST");
        for (String id : f.optString("VISITOR_GROUPS").split(",")) {
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject tag = list.getJSONObject(i);
                if (tag.optString("TAG_ID").equals(id) && Data.contains(tag.optString("USER_CODES"), viewer)) {
                    return true;
                }
            }
            JSONObject group = groupsOf(owner).get(id);
            JSONArray members = group == null ? new JSONArray() : group.getJSONArray("GROUP_MEMBERS");
            for (int i = 0; i < members.length(); i++) {
                if (members.getJSONObject(i).optString("MEMBER").equals(viewer)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A new feed from the fields the app sends; richtext from the preview fields or the link. */
    private JSONObject add(JSONObject b, String owner, long time) throws JSONException {
        JSONObject f = new JSONObject();
        for (String k : new String[] {"TEXT", "IMAGES", "LINK", "POSITION", "VISITOR_GROUPS"}) {
            f.put(k, b.opt(k) == null ? "" : b.opt(k));
        }
        String link = b.optString("LINK");
        if (!link.isEmpty()) {
            JSONObject rich = new JSONObject().put("link", link);
            for (String k : new String[] {"title", "text", "media"}) {
                rich.put(k, b.optString(k));
            }
            if (b.optString("title").isEmpty() && b.optString("text").isEmpty()) {
                JSONObject preview = call(owner, "CC_COMM_TASKS.linkPreview", new JSONObject().put("LINK", link))
                        .optJSONObject("_DATA_");
                rich = preview == null ? rich : preview;
            }
            f.put("richtext", rich);
        }
        long id = next();
        f.put("ID", String.valueOf(id)).put("OWNER", owner).put("OWNER_NAME", name(owner))
                .put("TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)))
                .put("TIME_MILLIS", time).put("LAST_MODIFIED", id)
                .put("VISIBLE_RANGE", b.optInt("VISIBLE_RANGE", 1))
                .put("LIKE_USERS", new JSONArray()).put("COMMENTS", new JSONArray());
        feeds.put(f.getString("ID"), f);
        log("ADD", f.getString("ID"), f, f, id);
        return f;
    }

    private void log(String action, String dataId, JSONObject d, JSONObject feed, long time) throws JSONException {
        feed.put("LAST_MODIFIED", time);
        log.add(new Object[] {new JSONObject().put("ACTION", action).put("DATA_ID", dataId).put("DATA", d)
                .put("LAST_MODIFIED", time), feed});
    }

    /** Feeds newest first, owner's only when owner is given, after the one whose ID is INDEX. */
    private JSONObject page(Acts.Call c, String owner) throws JSONException {
        List<JSONObject> list = new ArrayList<>(feeds.values());
        JSONArray out = new JSONArray();
        String index = c.body.optString("INDEX");
        boolean on = index.isEmpty();
        int count = c.body.optInt("COUNT", 10);
        for (int i = list.size() - 1; i >= 0 && out.length() < count; i--) {
            JSONObject f = list.get(i);
            if (on && (owner == null || owner.equals(f.getString("OWNER"))) && sees(c.userCode, f)) {
                out.put(f);
            }
            on |= f.getString("ID").equals(index);
        }
        return Acts.ok().put("_DATA_", out);
    }

    private JSONObject getIncrements(Acts.Call c) throws JSONException {
        long since = c.body.optLong("START_TIME");
        JSONArray out = new JSONArray();
        for (Object[] e : log) {
            JSONObject entry = (JSONObject) e[0];
            if (entry.getLong("LAST_MODIFIED") > since && sees(c.userCode, (JSONObject) e[1])) {
                out.put(entry);
            }
        }
        return Acts.ok().put("_DATA_", out);
    }

    private JSONObject save(Acts.Call c) throws JSONException {
        JSONObject f = add(c.body, c.userCode, System.currentTimeMillis());
        String text = f.optString("TEXT").isEmpty() ? "分享了" + (f.optString("LINK").isEmpty() ? "图片" : "链接") : f.optString("TEXT");
        for (String user : data.users.keySet()) {
            if (!user.equals(c.userCode) && sees(user, f)) {
                tell(user, c.userCode, "CC_COMM_FEEDS", new JSONObject().put("dataId", f.getString("ID")), name(c.userCode) + "：" + text);
            }
        }
        return Acts.ok().put("_DATA_", f);
    }

    @Override
    JSONObject feed(Acts.Call c, String key) throws JSONException {
        JSONObject f = feeds.get(c.body.optString(key));
        return f != null && sees(c.userCode, f) ? f : null;
    }

    private JSONObject delete(Acts.Call c) throws JSONException {
        JSONObject f = feed(c, "ID");
        if (f == null || !f.getString("OWNER").equals(c.userCode)) {
            return Acts.error("分享不存在");
        }
        feeds.remove(f.getString("ID"));
        log("DELETE", f.getString("ID"), new JSONObject().put("ID", f.getString("ID")), f, next());
        return Acts.ok();
    }

    @Override
    void change(String action, String dataId, JSONObject item, JSONObject feed) throws JSONException {
        log(action, dataId, item, feed, next());
    }

    @Override
    void notice(JSONObject feed, String from, String user, JSONObject datas, String content) throws JSONException {
        tell(user, from, "CC_COMM_FEEDS_PM", datas, content);
    }

    /** GROUP_ID (empty: a new group), GROUP_NAME, ADD_MEMBERS, REMOVE_MEMBERS. */
    private JSONObject saveMyGroup(Acts.Call c) throws JSONException {
        String id = c.body.optString("GROUP_ID");
        JSONObject g = groupsOf(c.userCode).get(id);
        if (g == null) {
            id = id.isEmpty() ? String.valueOf(next()) : id;
            g = new JSONObject().put("GROUP_ID", id).put("GROUP_NAME", "").put("GROUP_MEMBERS", new JSONArray());
            groupsOf(c.userCode).put(id, g);
        }
        if (c.body.has("GROUP_NAME")) {
            g.put("GROUP_NAME", c.body.getString("GROUP_NAME"));
        }
        JSONArray members = g.getJSONArray("GROUP_MEMBERS");
        for (int i = members.length() - 1; i >= 0; i--) {
            String m = members.getJSONObject(i).getString("MEMBER");
            if (Data.contains(c.body.optString("REMOVE_MEMBERS"), m) || Data.contains(c.body.optString("ADD_MEMBERS"), m)) {
                members.remove(i);
            }
        }
        for (String m : c.body.optString("ADD_MEMBERS").split(",")) {
            if (!m.isEmpty()) {
                members.put(new JSONObject().put("MEMBER", m).put("MEMBER_NAME", name(m)));
            }
        }
        return Acts.ok().put("_DATA_", g);
    }
}
