// Part of the stand-in for the app's server (stubs/server, started by StandInServer).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Favourites (CC_COMM_FAVORITES) and address tags (CC_ADDRESS_TAG), each user's own. A tag change
 * gets a LAST_MODIFIED later than any before it and is pushed as TAGS to its owner (his other
 * devices fetch the increments); a deleted tag is kept as {TAG_ID, LAST_MODIFIED} for the increments.
 */
class FavoriteActs {

    private final Acts acts;
    private final Data data;
    /** Favourites by user, then by ID. */
    private final Map<String, Map<String, JSONObject>> favorites = new HashMap<>();
    /** Tags by user, then by TAG_ID; deleted ones by user. */
    private final Map<String, Map<String, JSONObject>> tags = new HashMap<>();
    private final Map<String, List<JSONObject>> deleted = new HashMap<>();
    private long last;
    private int next;

    FavoriteActs(Acts acts, Data data) {
        this.acts = acts;
        this.data = data;
    }

    void register(Map<String, Acts.Act> map) {
        map.put("CC_COMM_FAVORITES.save", c -> {
            JSONObject row = new JSONObject(c.body.toString()).put("ID", "F" + ++next).put("OWNER", c.userCode);
            favorites.computeIfAbsent(c.userCode, k -> new LinkedHashMap<>()).put(row.getString("ID"), row);
            return Acts.ok().put("_DATA_", row);
        });
        map.put("CC_COMM_FAVORITES.delete", c -> own(favorites, c.userCode).remove(c.body.optString("ID")) == null
                ? Acts.error("收藏不存在") : Acts.ok());
        map.put("CC_ADDRESS_TAG.getTagsList", c -> Acts.ok().put("_DATA_", new JSONObject()
                .put("TAG_LIST", new JSONArray(own(tags, c.userCode).values())).put("LAST_MODIFIED", lastOf(c.userCode, 0))));
        map.put("CC_ADDRESS_TAG.getTagsListIncrements", this::increments);
        map.put("CC_ADDRESS_TAG.editTag", this::edit);
        map.put("CC_ADDRESS_TAG.deleteTag", c -> {
            JSONObject tag = own(tags, c.userCode).remove(c.body.optString("TAG_ID"));
            if (tag == null) {
                return Acts.error("标签不存在");
            }
            deleted.computeIfAbsent(c.userCode, k -> new ArrayList<>())
                    .add(new JSONObject().put("TAG_ID", tag.getString("TAG_ID")).put("LAST_MODIFIED", stamp()));
            push(c.userCode, tag);
            return Acts.ok();
        });
    }

    private static Map<String, JSONObject> own(Map<String, Map<String, JSONObject>> map, String user) {
        return map.computeIfAbsent(user, k -> new LinkedHashMap<>());
    }

    private long stamp() {
        return last = Math.max(last + 1, System.currentTimeMillis());
    }

    /** The user's latest tag change, or since when there is none. */
    private long lastOf(String user, long since) throws JSONException {
        long max = since;
        for (JSONObject t : own(tags, user).values()) {
            max = Math.max(max, t.getLong("LAST_MODIFIED"));
        }
        for (JSONObject t : deleted.getOrDefault(user, new ArrayList<>())) {
            max = Math.max(max, t.getLong("LAST_MODIFIED"));
        }
        return max;
    }

    /** Tags changed after START_TIME under ADD (the app saves them over its copies), deleted ones under DELETE. */
    private JSONObject increments(Acts.Call c) throws JSONException {
        long since;
        try {
            since = Long.parseLong(c.body.optString("START_TIME"));
        } catch (NumberFormatException e) {
            since = 0;
        }
        JSONArray add = new JSONArray();
        JSONArray del = new JSONArray();
        for (JSONObject t : own(tags, c.userCode).values()) {
            if (t.getLong("LAST_MODIFIED") > since) {
                add.put(t);
            }
        }
        for (JSONObject t : deleted.getOrDefault(c.userCode, new ArrayList<>())) {
            if (t.getLong("LAST_MODIFIED") > since) {
                del.put(t);
            }
        }
        return Acts.ok().put("_DATA_", new JSONObject().put("LAST_MODIFIED", lastOf(c.userCode, since))
                .put("ADD", add).put("UPDATE", new JSONArray()).put("DELETE", del));
    }

    /** A new tag (empty TAG_ID) or a change of one: its name and members, with their names and mails. */
    private JSONObject edit(Acts.Call c) throws JSONException {
        String id = c.body.optString("TAG_ID");
        Map<String, JSONObject> mine = own(tags, c.userCode);
        if (id.isEmpty()) {
            id = "T" + stamp();
        } else if (!mine.containsKey(id)) {
            return Acts.error("标签不存在");
        }
        List<String> names = new ArrayList<>();
        List<String> mails = new ArrayList<>();
        String codes = c.body.optString("USER_CODES");
        for (String code : codes.split(",")) {
            JSONObject u = data.users.get(code);
            names.add(u == null ? code : u.optString("USER_NAME"));
            mails.add(u == null ? "" : u.optString("USER_EMAIL"));
        }
        JSONObject tag = new JSONObject().put("TAG_ID", id).put("TAG_NAME", c.body.optString("TAG_NAME"))
                .put("USER_CODES", codes).put("USER_NAMES", String.join(",", names)).put("USER_EMAILS", String.join(",", mails)).put("LAST_MODIFIED", stamp());
        mine.put(id, tag);
        push(c.userCode, tag);
        return Acts.ok().put("_DATA_", new JSONObject().put("_TAG_", tag).put("LAST_MODIFIED", tag.getLong("LAST_MODIFIED")));
    }

    /** TAGS to the owner: his other devices fetch the increments. */
    private void push(String user, JSONObject tag) throws JSONException {
        JSONObject u = data.users.get(user);
        acts.sockets.event(user, new JSONObject().put("category", "TAGS").put("timeMillis", last).put("id", "e_" + last)
                .put("from", new JSONObject().put("id", user).put("nickName", u.optString("USER_NAME")))
                .put("datas", new JSONObject().put("TAG_ID", tag.getString("TAG_ID"))).put("notification", JSONObject.NULL));
    }
}
