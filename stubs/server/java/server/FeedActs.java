// Part of the stand-in for the app's server (stubs/server, started by StandInServer).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * What moments (MomentsActs) and task feeds (TaskActs) share: feeds by ID with their likes
 * LIKE_USERS and comments COMMENTS, each change recorded for the app's increments, and a like or
 * comment told to the feed's owner and to the one a comment replies to; the seeding of feeds with
 * their likes and comments, as their users would make them (the events this makes wait for the
 * area's first act, as the long connection is not there yet).
 */
abstract class FeedActs {

    /** Makes a seeded feed; its ID. */
    interface Maker {
        String add(JSONObject seed) throws JSONException;
    }

    final Acts acts;
    final Data data;
    /** By ID, oldest first. */
    final Map<String, JSONObject> feeds = new LinkedHashMap<>();
    /** What the replies call a feed: 分享 (moments), 动态 (task feeds). */
    private final String what;
    long last;
    /** Events made before the long connection was there (while seeding): {user, event}. */
    private final List<Object[]> pending = new ArrayList<>();

    FeedActs(Acts acts, Data data, String what) {
        this.acts = acts;
        this.data = data;
        this.what = what;
    }

    /** The area's acts under their names. */
    abstract void own(Map<String, Acts.Act> map);

    /** The feed the call's key names, or null when the caller does not see it. */
    abstract JSONObject feed(Acts.Call c, String key) throws JSONException;

    /** Records a change (ACTION, DATA_ID, DATA) of feed for the increments. */
    abstract void change(String action, String dataId, JSONObject item, JSONObject feed) throws JSONException;

    /** Tells user of a like or comment by from on feed (datas as the app stores them). */
    abstract void notice(JSONObject feed, String from, String user, JSONObject datas, String content) throws JSONException;

    /** The area's acts into map; each first hands out the events the seed left waiting for the long connection. */
    void register(Map<String, Acts.Act> map) {
        Map<String, Acts.Act> own = new LinkedHashMap<>();
        own(own);
        for (Map.Entry<String, Acts.Act> e : own.entrySet()) {
            map.put(e.getKey(), c -> {
                for (Object[] event : pending) {
                    acts.sockets.event((String) event[0], (JSONObject) event[1]);
                }
                pending.clear();
                return e.getValue().run(c);
            });
        }
    }

    /** A new LAST_MODIFIED (and id): now, but later than every one before. */
    long next() {
        last = Math.max(System.currentTimeMillis(), last + 1);
        return last;
    }

    String name(String userCode) {
        JSONObject user = data.users.get(userCode);
        return user == null ? userCode : user.optString("USER_NAME");
    }

    static Acts.Call call(String user, JSONObject body) {
        Acts.Call c = new Acts.Call();
        c.userCode = user;
        c.body = body;
        c.query = new HashMap<>();
        return c;
    }

    /** An event to user from another: {category, timeMillis, id, from, datas, notification}. */
    void tell(String user, String from, String category, JSONObject datas, String content) throws JSONException {
        JSONObject event = new JSONObject().put("category", category).put("timeMillis", next()).put("id", String.valueOf(last))
                .put("from", new JSONObject().put("id", from).put("nickName", name(from)))
                .put("datas", datas).put("notification", new JSONObject().put("content", content));
        if (acts.sockets == null) {
            pending.add(new Object[] {user, event});
        } else {
            acts.sockets.event(user, event);
        }
    }

    /** The feeds of list ({..., LIKES: [user], COMMENTS: [{FROM, TEXT}]}), oldest first, each made by add. */
    void seed(JSONArray list, Maker add) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject f = list.getJSONObject(i);
            String id = add.add(f);
            JSONArray likes = f.optJSONArray("LIKES");
            for (int k = 0; likes != null && k < likes.length(); k++) {
                like(call(likes.getString(k), new JSONObject().put("ID", id)), true);
            }
            JSONArray comments = f.optJSONArray("COMMENTS");
            for (int k = 0; comments != null && k < comments.length(); k++) {
                addComment(call(comments.getJSONObject(k).getString("FROM"), comments.getJSONObject(k).put("FEED_ID", id)));
            }
        }
    }

    /** The owner of f and the one replied to (not the one who acted) hear of a like or comment. */
    private void tellOwner(JSONObject f, String from, String to, JSONObject datas, String content) throws JSONException {
        datas.put("dataId", f.getString("ID")).put("feed_image", f.optString("IMAGES").split(",")[0])
                .put("feed_text", f.optString("TEXT", f.optString("LINK")));
        for (String user : new LinkedHashSet<>(Arrays.asList(f.getString("OWNER"), to))) {
            if (!user.isEmpty() && !user.equals(from)) {
                notice(f, from, user, datas, name(from) + content);
            }
        }
    }

    /** ID: the caller likes (or no longer likes) the feed; its owner hears of a like. */
    JSONObject like(Acts.Call c, boolean like) throws JSONException {
        JSONObject f = feed(c, "ID");
        if (f == null) {
            return Acts.error(what + "不存在");
        }
        JSONArray likes = f.getJSONArray("LIKE_USERS");
        for (int i = likes.length() - 1; i >= 0; i--) {
            if (likes.getJSONObject(i).getString("USER_CODE").equals(c.userCode)) {
                likes.remove(i);
            }
        }
        JSONObject l = new JSONObject().put("ID", f.getString("ID") + "_" + c.userCode).put("FEED_ID", f.getString("ID"))
                .put("USER_CODE", c.userCode).put("USER_NAME", name(c.userCode)).put("TIME_MILLIS", next());
        if (like) {
            likes.put(l);
            tellOwner(f, c.userCode, "", new JSONObject().put("action", "like"), "赞了你的" + what);
        }
        change(like ? "LIKE" : "UNLIKE", l.getString("ID"), l, f);
        return Acts.ok();
    }

    /** FEED_ID, TO, TO_NAME, TEXT: the caller's comment; the feed's owner and the one replied to hear of it. */
    JSONObject addComment(Acts.Call c) throws JSONException {
        JSONObject f = feed(c, "FEED_ID");
        if (f == null) {
            return Acts.error(what + "不存在");
        }
        long now = next();
        // a comment on the feed itself comes with TO and TO_NAME null
        JSONObject m = new JSONObject().put("ID", String.valueOf(now)).put("FEED_ID", f.getString("ID"))
                .put("FROM", c.userCode).put("FROM_NAME", name(c.userCode)).put("TO", c.body.isNull("TO") ? "" : c.body.getString("TO"))
                .put("TO_NAME", c.body.isNull("TO_NAME") ? "" : c.body.getString("TO_NAME")).put("TEXT", c.body.optString("TEXT"))
                .put("TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now))).put("TIME_MILLIS", now);
        f.getJSONArray("COMMENTS").put(m);
        change("ADD_COMMENT", m.getString("ID"), m, f);
        tellOwner(f, c.userCode, m.getString("TO"), new JSONObject().put("action", "comment")
                .put("comment_content", m.getString("TEXT")).put("comment_id", m.getString("ID")), "评论了: " + m.getString("TEXT"));
        return Acts.ok().put("_DATA_", new JSONObject(m.toString()));
    }

    /** ID: a comment goes, by its writer or the feed's owner. */
    JSONObject deleteComment(Acts.Call c) throws JSONException {
        String id = c.body.optString("ID");
        for (JSONObject f : feeds.values()) {
            JSONArray comments = f.getJSONArray("COMMENTS");
            for (int i = 0; i < comments.length(); i++) {
                JSONObject m = comments.getJSONObject(i);
                if (m.getString("ID").equals(id) && (m.getString("FROM").equals(c.userCode) || f.getString("OWNER").equals(c.userCode))) {
                    comments.remove(i);
                    change("DELETE_COMMENT", id, new JSONObject().put("ID", id).put("FEED_ID", f.getString("ID")), f);
                    return Acts.ok();
                }
            }
        }
        return Acts.error("评论不存在");
    }
}
