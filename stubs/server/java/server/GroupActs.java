// Part of the stand-in for the app's server (stubs/server, started by StandInServer).
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Group chats (CC_ORG_GROUP, CC_ORG_GROUP_USER) on Data.groups, whose
 * USERS the chat relay reads. Every change gets an S_MTIME later than any before it (the app keeps
 * only newer copies) and is pushed as GROUP_RELOAD to the members (ACTION add for a new group,
 * modify, and del to those removed), with a system message for the group's chat when people are
 * added or removed or the name changes. Muting (GU_ALERT) is each member's own setting.
 */
class GroupActs {

    private final Acts acts;
    private final Data data;
    /** GU_ALERT by group code + "," + user code. */
    private final Map<String, Integer> alerts = new HashMap<>();
    private long last;

    GroupActs(Acts acts, Data data) {
        this.acts = acts;
        this.data = data;
    }

    void register(Map<String, Acts.Act> map) {
        map.put("CC_ORG_GROUP.createTempGroup", c -> create(c, 10, null, ""));
        map.put("CC_ORG_GROUP.createJsGroup", c -> create(c, 9, c.body.optString("GROUP_NAME"), c.body.optString("GROUP_MEMO")));
        map.put("CC_ORG_GROUP.addGroupUser", this::addUsers);
        map.put("CC_ORG_GROUP.removeGroupUser", this::removeUsers);
        map.put("CC_ORG_GROUP.getGroup", c -> {
            JSONObject g = data.group(c.body.optString("_PK_"));
            return g == null ? Acts.error("群组不存在") : Acts.ok().put("_DATA_", bean(g, c.userCode));
        });
        map.put("CC_ORG_GROUP.save", this::save);
        map.put("CC_ORG_GROUP_USER.quitGroup", this::quit);
        map.put("CC_ORG_GROUP_USER.updateRight", this::updateRight);
        map.put("CC_ORG_GROUP_USER.updateSetting", c -> {
            JSONObject g = data.group(c.body.optString("GROUP_ID"));
            if (g == null || !Data.contains(g.optString("USERS"), c.userCode)) {
                return Acts.error("您不在该群中");
            }
            alerts.put(g.getString("GROUP_CODE") + "," + c.userCode, c.body.optInt("GU_ALERT", 1));
            return Acts.ok();
        });
    }

    /** The group as viewer sees it: with the names, S_FLAG 1 (a live group) and his GU_ALERT. */
    private JSONObject bean(JSONObject g, String viewer) throws JSONException {
        return data.groupBean(g).put("GU_ALERT", alerts.getOrDefault(g.getString("GROUP_CODE") + "," + viewer, 1));
    }

    private String mtime() {
        last = Math.max(last + 1, System.currentTimeMillis());
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(last));
    }

    private String name(String user) {
        JSONObject u = data.users.get(user);
        return u == null ? user : u.optString("USER_NAME");
    }

    private String names(Iterable<String> users) {
        StringBuilder sb = new StringBuilder();
        for (String u : users) {
            sb.append(sb.length() > 0 ? "、" : "").append(name(u));
        }
        return sb.toString();
    }

    private static Set<String> codes(String commaList) {
        Set<String> set = new LinkedHashSet<>(Arrays.asList(commaList.split(",")));
        set.remove("");
        return set;
    }

    /**
     * The group changed by user: a new S_MTIME, GROUP_RELOAD (ACTION action) to each of to, and
     * text, if any, as a system message in the group's chat (a notification to the others, not to user).
     */
    private void push(JSONObject g, String user, String action, Iterable<String> to, String text) throws JSONException {
        g.put("S_MTIME", mtime());
        String code = g.getString("GROUP_CODE");
        JSONObject from = new JSONObject().put("id", user).put("nickName", name(user));
        for (String member : to) {
            JSONObject datas = new JSONObject().put("ACTION", action).put("DATA_ID", code)
                    .put("_DATA", bean(g, member).toString());
            JSONObject event = new JSONObject().put("category", "GROUP_RELOAD").put("timeMillis", last)
                    .put("id", "GR" + last + member).put("from", from).put("datas", datas);
            if (text != null) {
                datas.put("_MSG", new JSONObject().put("id", "s_" + last).put("timeMillis", last)
                        .put("body", "system::" + text).put("from", new JSONObject().put("fullId", "u__" + user))
                        .put("to", new JSONObject().put("fullId", "g__" + code)).toString());
                if (!member.equals(user)) {
                    event.put("notification", new JSONObject().put("content", g.optString("GROUP_NAME") + ": " + text));
                }
            }
            acts.sockets.event(member, event);
        }
    }

    /** userCodes (the caller joins them): a new group of type; the name defaults to the members' names. */
    private JSONObject create(Acts.Call c, int type, String groupName, String memo) throws JSONException {
        Set<String> users = codes(c.userCode + "," + c.body.optString("userCodes"));
        if (users.size() < 2) {
            return Acts.error("至少选择一位同事");
        }
        // a temporary group's code starts with T, others' with G
        String code;
        for (int n = 1; data.group(code = String.format("%s%04d", type == 10 ? "T" : "G", n)) != null; n++) {
        }
        JSONObject g = new JSONObject().put("GROUP_CODE", code)
                .put("GROUP_NAME", groupName == null || groupName.isEmpty() ? names(users) : groupName)
                .put("GROUP_MEMO", memo).put("GROUP_TYPE", type).put("MTYPE", 1)
                .put("USERS", String.join(",", users)).put("ADMINS", c.userCode).put("S_USER", c.userCode);
        data.groups.add(g);
        users.remove(c.userCode);
        push(g, c.userCode, "add", codes(g.getString("USERS")), name(c.userCode) + "邀请" + names(users) + "加入了群聊");
        return Acts.ok().put("_DATA_", bean(g, c.userCode));
    }

    /** The group _PK_ (or GROUP_ID) if the caller is in it, else null. */
    private JSONObject mine(Acts.Call c) {
        JSONObject g = data.group(c.body.optString("_PK_", c.body.optString("GROUP_ID")));
        return g != null && Data.contains(g.optString("USERS"), c.userCode) ? g : null;
    }

    private static boolean admin(JSONObject g, String user) {
        return Data.contains(g.optString("ADMINS"), user);
    }

    /** The reply the app saves as the group's fields: USERS and NAMES at the top level. */
    private JSONObject members(JSONObject g) throws JSONException {
        JSONObject bean = data.groupBean(g);
        return Acts.ok().put("USERS", bean.getString("USERS")).put("NAMES", bean.getString("NAMES"));
    }

    /** _PK_, userCodes: they join, if the group allows invites (ALLOW_INVITES not 2) or the caller is an admin. */
    private JSONObject addUsers(Acts.Call c) throws JSONException {
        JSONObject g = mine(c);
        if (g == null) {
            return Acts.error("您不在该群中");
        }
        if (g.optInt("ALLOW_INVITES") == 2 && !admin(g, c.userCode)) {
            return Acts.error("只有管理员可以邀请");
        }
        Set<String> users = codes(g.getString("USERS"));
        List<String> added = new ArrayList<>();
        for (String u : codes(c.body.optString("userCodes"))) {
            if (data.users.containsKey(u) && users.add(u)) {
                added.add(u);
            }
        }
        if (added.isEmpty()) {
            return Acts.error("所选同事已在群中");
        }
        g.put("USERS", String.join(",", users));
        push(g, c.userCode, "modify", users, name(c.userCode) + "邀请" + names(added) + "加入了群聊");
        return members(g);
    }

    /** _PK_, userCodes: an admin takes them out; they hear ACTION del. */
    private JSONObject removeUsers(Acts.Call c) throws JSONException {
        JSONObject g = mine(c);
        if (g == null || !admin(g, c.userCode)) {
            return Acts.error("只有管理员可以移除成员");
        }
        Set<String> users = codes(g.getString("USERS"));
        Set<String> gone = codes(c.body.optString("userCodes"));
        gone.retainAll(users);
        gone.remove(c.userCode);
        if (gone.isEmpty()) {
            return Acts.error("所选同事不在群中");
        }
        users.removeAll(gone);
        Set<String> admins = codes(g.optString("ADMINS"));
        admins.removeAll(gone);
        g.put("USERS", String.join(",", users)).put("ADMINS", String.join(",", admins));
        String text = name(c.userCode) + "将" + names(gone) + "移出了群聊";
        push(g, c.userCode, "modify", users, text);
        push(g, c.userCode, "del", gone, text);
        return members(g);
    }

    /** _PK_ with GROUP_NAME (any member, but an org group's only by its admins) or MTYPE (admins). */
    private JSONObject save(Acts.Call c) throws JSONException {
        JSONObject g = mine(c);
        if (g == null) {
            return Acts.error("您不在该群中");
        }
        boolean admin = admin(g, c.userCode);
        String name = c.body.optString("GROUP_NAME");
        if (c.body.has("MTYPE") && !admin || !name.isEmpty() && g.optInt("MTYPE") == 2 && !admin) {
            return Acts.error("只有管理员可以修改");
        }
        String text = null;
        if (!name.isEmpty() && !name.equals(g.optString("GROUP_NAME"))) {
            g.put("GROUP_NAME", name);
            text = name(c.userCode) + "修改群名为“" + name + "”";
        }
        if (c.body.has("MTYPE")) {
            g.put("MTYPE", c.body.optInt("MTYPE"));
        }
        push(g, c.userCode, "modify", codes(g.getString("USERS")), text);
        return Acts.ok();
    }

    /** _PK_: the caller leaves (his other devices hear del), unannounced in the chat. */
    private JSONObject quit(Acts.Call c) throws JSONException {
        JSONObject g = mine(c);
        if (g == null) {
            return Acts.error("您不在该群中");
        }
        Set<String> users = codes(g.getString("USERS"));
        users.remove(c.userCode);
        Set<String> admins = codes(g.optString("ADMINS"));
        admins.remove(c.userCode);
        g.put("USERS", String.join(",", users)).put("ADMINS", String.join(",", admins));
        push(g, c.userCode, "modify", users, null);
        push(g, c.userCode, "del", codes(c.userCode), null);
        return Acts.ok();
    }

    /** GROUP_ID, GU_ADMIN 1, USER_CODES: an admin makes these members the group's admins. */
    private JSONObject updateRight(Acts.Call c) throws JSONException {
        JSONObject g = mine(c);
        if (g == null || !admin(g, c.userCode)) {
            return Acts.error("只有管理员可以设置管理员");
        }
        Set<String> admins = codes(c.body.optString("USER_CODES"));
        admins.retainAll(codes(g.getString("USERS")));
        if (admins.isEmpty()) {
            return Acts.error("管理员须是群成员");
        }
        g.put("ADMINS", String.join(",", admins));
        push(g, c.userCode, "modify", codes(g.getString("USERS")), null);
        return Acts.ok();
    }
}
