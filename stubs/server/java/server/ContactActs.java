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
 * Contacts and the organisation address book: friends and friend requests (CC_ADDRESS_LIST,
 * CC_USER_FRIENDS; the users hear of changes by NEW_FRIEND and FRIEND_RELOAD), the org tree as rows
 * {ID, PID, NAME, OTYPE 2 dept / 3 user, ...} (CC_ORG_ADDRESS_EXPAND, CC_ADDRESS_LIST_FIND,
 * SY_COMM_INFO.dict), each user's followed organisations and common contacts (CC_CT_CONTACT).
 */
class ContactActs {

    private static final int PAGE = 20;

    private final Acts acts;
    private final Data data;
    /** Friend requests waiting for an answer, by the user asked: applicant code -> APPLY_MSG. */
    private final Map<String, Map<String, String>> requests = new HashMap<>();
    /** Friend requests already told to the user asked by a NEW_FRIEND event. */
    private final Map<String, List<String>> told = new HashMap<>();
    /** Each user's settings for each friend (NEW_MSG_NOTIFY, TOP_CHAT, ...). */
    private final Map<String, JSONObject> settings = new HashMap<>();
    /** Each user's followed organisations: org code -> S_MTIME of following. */
    private final Map<String, Map<String, String>> followed = new HashMap<>();
    /** Each user's common contacts: code -> S_MTIME of adding; and the removed ones. */
    private final Map<String, Map<String, String>> contacts = new HashMap<>();
    private final Map<String, Map<String, String>> removed = new HashMap<>();
    private long last;

    ContactActs(Acts acts, Data data) {
        this.acts = acts;
        this.data = data;
        JSONArray list = data.seed.optJSONArray("friendRequests");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject r = list.optJSONObject(i);
            map(requests, r.optString("TO")).put(r.optString("USER_CODE"), r.optString("APPLY_MSG"));
        }
    }

    void register(Map<String, Acts.Act> map) {
        map.put("CC_ADDRESS_LIST.appendAll", this::appendAll);
        map.put("CC_ADDRESS_LIST.findUser", this::findUser);
        map.put("CC_USER_FRIENDS.accept", this::accept);
        map.put("CC_USER_FRIENDS.delFriends", this::delFriends);
        map.put("CC_USER_FRIENDS.updateFriendSetting", this::updateFriendSetting);
        String s = "CC_ORG_ADDRESS_EXPAND.";
        map.put(s + "getFullData", this::getFullData);
        map.put(s + "getIncrementData", this::getIncrementData);
        map.put(s + "getOrgData", this::getOrgData);
        map.put(s + "saveAttentionOrg", this::saveAttentionOrg);
        map.put(s + "deleteAttentionOrg", c -> {
            map(followed, c.userCode).remove(c.body.optString("ORG_ID"));
            return Acts.ok();
        });
        map.put(s + "searchUser", this::searchUser);
        map.put("CC_ADDRESS_LIST_FIND.append", this::append);
        map.put("CC_ADDRESS_LIST_FIND.query", c -> Acts.ok().put("_DATA_",
                page(find(c.body.optString("_FINDSTR_"), c.userCode), c.body.optJSONObject("_PAGE_") == null ? 1
                        : c.body.getJSONObject("_PAGE_").optInt("NOWPAGE", 1))));
        map.put("SY_COMM_INFO.dict", this::dict);
        s = "CC_CT_CONTACT.";
        map.put(s + "queryContactFull", this::queryContactFull);
        map.put(s + "addContact", this::addContact);
        map.put(s + "deleteContact", this::deleteContact);
        map.put(s + "getCtUid", this::getCtUid);
        map.put(s + "queryContact", this::queryContact);
    }

    private static Map<String, String> map(Map<String, Map<String, String>> maps, String key) {
        return maps.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    /** A time after every one handed out before, as the app's S_MTIME / lastModifyTime. */
    private String now() {
        last = Math.max(last + 1, System.currentTimeMillis());
        return String.valueOf(last);
    }

    // ---- friends ----

    /** A user as viewer sees him: UF_FLAG 3 when he asks viewer to be friends; viewer's settings for him. */
    private JSONObject userBean(JSONObject user, String viewer) throws JSONException {
        JSONObject bean = data.userBean(user, viewer);
        String code = bean.getString("USER_CODE");
        String msg = map(requests, viewer).get(code);
        if (msg != null) {
            bean.put("UF_FLAG", 3).put("APPLY_MSG", msg);
        }
        JSONObject set = settings.get(viewer + "," + code);
        for (int i = 0; set != null && i < set.names().length(); i++) {
            bean.put(set.names().getString(i), set.get(set.names().getString(i)));
        }
        return bean;
    }

    /**
     * The logged-in user's friends and groups changed after the cursors FRIENDS_LASTMODIFIED and
     * GROUPS_LASTMODIFIED (all of them without a cursor; a task's group is opened from the task, not
     * listed), and who asks him to be friends:
     * NewFriends, Groups, and the new cursors NEWFRIENDS_LASTMODIFIED and GROUPS_LASTMODIFIED.
     * A request not told yet is told by a NEW_FRIEND event.
     */
    private JSONObject appendAll(Acts.Call call) throws JSONException {
        String friendsSince = call.body.optString("FRIENDS_LASTMODIFIED");
        JSONArray newFriends = new JSONArray();
        String friendsLast = friendsSince;
        List<String> codes = new ArrayList<>(data.friendsOf(call.userCode));
        codes.addAll(map(requests, call.userCode).keySet());
        for (String code : codes) {
            JSONObject user = data.users.get(code);
            String mtime = user == null ? "" : user.optString("S_MTIME");
            if (user != null && (mtime.compareTo(friendsSince) > 0 || !data.friendsOf(call.userCode).contains(code))) {
                newFriends.put(userBean(user, call.userCode));
                friendsLast = mtime.compareTo(friendsLast) > 0 ? mtime : friendsLast;
            }
            List<String> done = told.computeIfAbsent(call.userCode, k -> new ArrayList<>());
            if (user != null && !data.friendsOf(call.userCode).contains(code) && !done.contains(code)) {
                done.add(code);
                JSONObject bean = userBean(user, call.userCode);
                event(call.userCode, user, "NEW_FRIEND", new JSONObject().put("DATA_ID", code).put("_DATA", bean.toString()),
                        user.optString("USER_NAME") + "请求加你为好友");
            }
        }
        String groupsSince = call.body.optString("GROUPS_LASTMODIFIED");
        JSONArray groups = new JSONArray();
        String groupsLast = groupsSince;
        for (JSONObject group : data.groups) {
            String mtime = group.optString("S_MTIME");
            if (Data.contains(group.optString("USERS"), call.userCode) && !group.has("TASK_ID") && mtime.compareTo(groupsSince) > 0) {
                groups.put(data.groupBean(group));
                groupsLast = mtime.compareTo(groupsLast) > 0 ? mtime : groupsLast;
            }
        }
        return Acts.ok()
                .put("Groups", groups)
                .put("NewFriends", newFriends)
                .put("GROUPS_LASTMODIFIED", groupsLast)
                .put("NEWFRIENDS_LASTMODIFIED", friendsLast);
    }

    /** USER_CODE: that user's row under _DATA_, with UF_FLAG as the caller sees him. */
    private JSONObject findUser(Acts.Call call) throws JSONException {
        String code = call.body.optString("USER_CODE");
        JSONObject user = data.users.get(code);
        if (user == null) {
            return Acts.error("用户不存在：" + code);
        }
        return Acts.ok().put("_DATA_", userBean(user, call.userCode));
    }

    /** An event from user "from" to user "to": {category, timeMillis, id, from, datas, notification}. */
    private void event(String to, JSONObject from, String category, JSONObject datas, String content) throws JSONException {
        long time = Long.parseLong(now());
        acts.sockets.event(to, new JSONObject().put("category", category).put("timeMillis", time).put("id", "e_" + time)
                .put("from", new JSONObject().put("id", from.getString("USER_CODE")).put("nickName", from.optString("USER_NAME")))
                .put("datas", datas).put("notification", content == null ? null : new JSONObject().put("content", content)));
    }

    /** FRIEND_RELOAD to user "to" about user "about", as "to" now sees him. */
    private void friendReload(String to, String action, String about) throws JSONException {
        JSONObject user = data.users.get(about);
        event(to, user, "FRIEND_RELOAD", new JSONObject().put("ACTION", action).put("DATA_ID", about)
                .put("_DATA", userBean(user, to).toString()), null);
    }

    /**
     * applyUser asked the caller to be friends: now they are, and the applicant hears of it. The
     * request's NEW_FRIEND is answered: a later login does not get it again.
     */
    private JSONObject accept(Acts.Call call) throws JSONException {
        String code = call.body.optString("applyUser");
        if (map(requests, call.userCode).remove(code) == null) {
            return Acts.error("没有这个好友申请");
        }
        acts.sockets.drop(call.userCode, "NEW_FRIEND", code);
        data.friendsOf(call.userCode).add(code);
        data.friendsOf(code).add(call.userCode);
        friendReload(code, "add", call.userCode);
        long time = Long.parseLong(now());
        JSONObject msg = new JSONObject().put("id", "m_" + time).put("timeMillis", time)
                .put("body", "system::你们已经是好友了，现在可以开始沟通")
                .put("from", new JSONObject().put("fullId", "u__" + code))
                .put("to", new JSONObject().put("fullId", "u__" + call.userCode));
        return Acts.ok().put("_TALK_MSG", msg.toString());
    }

    /** friendUser is no longer the caller's friend (or his request is refused, its NEW_FRIEND answered); he hears of it. */
    private JSONObject delFriends(Acts.Call call) throws JSONException {
        String code = call.body.optString("friendUser");
        if (!data.users.containsKey(code)) {
            return Acts.error("用户不存在：" + code);
        }
        map(requests, call.userCode).remove(code);
        acts.sockets.drop(call.userCode, "NEW_FRIEND", code);
        if (data.friendsOf(call.userCode).remove(code)) {
            data.friendsOf(code).remove(call.userCode);
            friendReload(code, "del", call.userCode);
        }
        return Acts.ok();
    }

    /** friendUser and the changed fields: the caller's settings for that friend. */
    private JSONObject updateFriendSetting(Acts.Call call) throws JSONException {
        String code = call.body.optString("friendUser");
        JSONObject set = settings.computeIfAbsent(call.userCode + "," + code, k -> new JSONObject());
        for (String key : (Iterable<String>) call.body::keys) {
            if (!key.equals("friendUser")) {
                set.put(key, call.body.get(key));
            }
        }
        return Acts.ok();
    }

    // ---- the org tree ----

    /** A department or organisation as a tree row. */
    private JSONObject deptRow(JSONObject dept) throws JSONException {
        String code = dept.getString("DEPT_CODE");
        int type = dept.optInt("DEPT_TYPE");
        return new JSONObject().put("ID", code).put("PID", dept.optString("PARENT")).put("NAME", dept.optString("DEPT_NAME"))
                .put("OTYPE", "2").put("DEPT_TYPE", String.valueOf(type)).put("ODEPT", data.odeptCode(code))
                .put("CATEGORY_TYPE", type == 2 ? "2" : "1").put("SORT", dept.optString("SORT"))
                .put("DATA_SOURCE", "expand").put("S_MTIME", dept.optString("S_MTIME"));
    }

    /** A user as a tree row, UF_FLAG 1 when he is one of viewer's common contacts. */
    private JSONObject userRow(JSONObject user, String viewer) throws JSONException {
        String code = user.getString("USER_CODE");
        String dept = user.optString("DEPT_CODE");
        return new JSONObject().put("ID", code).put("PID", dept).put("NAME", user.optString("USER_NAME"))
                .put("OTYPE", "3").put("ODEPT", data.odeptCode(dept)).put("SORT", user.optString("SORT"))
                .put("DEPT_NAME", data.deptName(dept)).put("POST", user.optString("USER_POST"))
                .put("OPHONE", user.optString("OFFICE_PHONE")).put("MOBILE", user.optString("USER_MOBILE"))
                .put("EMAIL", user.optString("USER_EMAIL")).put("ENAME", user.optString("USER_EN_NAME"))
                .put("SNAME", user.optString("USER_SHORT_NAME")).put("OADDR", user.optString("OFFICE_ADDR"))
                .put("OROME", user.optString("OFFICE_ROOM")).put("DATA_SOURCE", "expand")
                .put("UF_FLAG", map(contacts, viewer).containsKey(code) ? "1" : "2")
                .put("S_MTIME", user.optString("S_MTIME"));
    }

    /** The rows under pid (all roots for an empty pid): departments by SORT, then users by SORT. */
    private List<JSONObject> children(String pid, String viewer) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject dept : data.depts.values()) {
            if (dept.optString("PARENT").equals(pid)) {
                list.add(deptRow(dept));
            }
        }
        List<JSONObject> users = new ArrayList<>();
        for (JSONObject user : data.users.values()) {
            if (!pid.isEmpty() && user.optString("DEPT_CODE").equals(pid)) {
                users.add(userRow(user, viewer));
            }
        }
        list.sort((a, b) -> a.optInt("SORT") - b.optInt("SORT"));
        users.sort((a, b) -> a.optInt("SORT") - b.optInt("SORT"));
        list.addAll(users);
        return list;
    }

    /** pid and everything under it. */
    private List<String> under(String pid) {
        List<String> codes = new ArrayList<>();
        codes.add(pid);
        for (int i = 0; i < codes.size(); i++) {
            for (JSONObject dept : data.depts.values()) {
                if (dept.optString("PARENT").equals(codes.get(i))) {
                    codes.add(dept.optString("DEPT_CODE"));
                }
            }
        }
        return codes;
    }

    private static JSONArray page(List<JSONObject> list, int n) {
        JSONArray page = new JSONArray();
        for (int i = (n - 1) * PAGE; i >= 0 && i < Math.min(list.size(), n * PAGE); i++) {
            page.put(list.get(i));
        }
        return page;
    }

    private String name(String code) {
        return data.depts.containsKey(code) ? data.deptName(code) : "";
    }

    /**
     * PID (ALL_ORG_CODE for the roots), NAME, N (page): CURR_ORG, the rows under PID, a page of
     * them, with P (pages) and N; ATTENTION_ORG and ALL_ORG are empty below the root.
     */
    private JSONObject getFullData(Acts.Call call) throws JSONException {
        String pid = call.body.optString("PID");
        int n = Math.max(1, call.body.optInt("N", 1));
        List<JSONObject> list = children(pid.equals("ALL_ORG_CODE") ? "" : pid, call.userCode);
        String title = call.body.optString("NAME", name(pid));
        return Acts.ok().put("CURR_ORG", page(list, n)).put("CURR_ORG_TITLE", title)
                .put("ATTENTION_ORG", new JSONArray()).put("ATTENTION_ORG_TITLE", "")
                .put("ALL_ORG", new JSONArray()).put("ALL_ORG_TITLE", "")
                .put("P", Math.max(1, (list.size() + PAGE - 1) / PAGE)).put("N", n);
    }

    /** An organisation the user follows, as the app stores it. */
    private JSONObject attention(String code, String time) throws JSONException {
        return deptRow(data.depts.get(code)).put("lastModifyTime", time).put("S_MTIME", time);
    }

    /** The followed organisations, the user's own first: _ATTENTION_ORG_ and _CURRENT_ORG_ID_. */
    private JSONObject getIncrementData(Acts.Call call) throws JSONException {
        String odept = data.odeptCode(data.users.get(call.userCode).optString("DEPT_CODE"));
        JSONArray list = new JSONArray().put(attention(odept, "0"));
        for (Map.Entry<String, String> e : map(followed, call.userCode).entrySet()) {
            if (!e.getKey().equals(odept)) {
                list.put(attention(e.getKey(), e.getValue()));
            }
        }
        return Acts.ok().put("_ATTENTION_ORG_", list).put("_CURRENT_ORG_ID_", odept).put("_DEL_CODES", new JSONArray());
    }

    /** PID (empty for all): the organisations under it one may follow (not one's own), as CHILD. */
    private JSONObject getOrgData(Acts.Call call) throws JSONException {
        String pid = call.body.optString("PID");
        String odept = data.odeptCode(data.users.get(call.userCode).optString("DEPT_CODE"));
        JSONArray list = new JSONArray();
        for (String code : pid.isEmpty() ? new ArrayList<>(data.depts.keySet()) : under(pid)) {
            if (data.depts.get(code).optInt("DEPT_TYPE") == 2 && !code.equals(pid) && !code.equals(odept)) {
                list.put(deptRow(data.depts.get(code)));
            }
        }
        return Acts.ok().put("CHILD", list).put("CURR_ORG_TITLE", pid.isEmpty() ? "全部机构" : name(pid));
    }

    /** ORG_ID, ORG_NAME: the caller follows that organisation; _DATA_ all he follows. */
    private JSONObject saveAttentionOrg(Acts.Call call) throws JSONException {
        String code = call.body.optString("ORG_ID");
        if (!data.depts.containsKey(code)) {
            return Acts.error("机构不存在");
        }
        map(followed, call.userCode).put(code, now());
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> e : map(followed, call.userCode).entrySet()) {
            list.put(attention(e.getKey(), e.getValue()));
        }
        return Acts.ok().put("_DATA_", list);
    }

    /** The users whose name, English or short name, phones or mail hold text (any case). */
    private List<JSONObject> find(String text, String viewer) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        String t = text.trim().toLowerCase();
        for (JSONObject user : data.users.values()) {
            String all = (user.optString("USER_NAME") + "|" + user.optString("USER_EN_NAME") + "|" + user.optString("USER_SHORT_NAME")
                    + "|" + user.optString("USER_MOBILE") + "|" + user.optString("OFFICE_PHONE") + "|" + user.optString("USER_EMAIL")).toLowerCase();
            if (!t.isEmpty() && all.contains(t)) {
                list.add(userRow(user, viewer));
            }
        }
        return list;
    }

    /** _FINDSTR_, N (page): _DATA_ the users found, N, NEXT (more pages). */
    private JSONObject searchUser(Acts.Call call) throws JSONException {
        List<JSONObject> list = find(call.body.optString("_FINDSTR_"), call.userCode);
        int n = Math.max(1, call.body.optInt("N", 1));
        return Acts.ok().put("_DATA_", page(list, n)).put("N", n).put("NEXT", list.size() > n * PAGE);
    }

    /**
     * lastModifyTime: the rows of the caller's organisation changed after it (all without it),
     * STORE_STRATEGY "org", _DEL_CODES and the new lastModifyTime.
     */
    private JSONObject append(Acts.Call call) throws JSONException {
        String since = call.body.optString("lastModifyTime");
        String odept = data.odeptCode(data.users.get(call.userCode).optString("DEPT_CODE"));
        JSONArray list = new JSONArray();
        String lastTime = since;
        for (String code : under(odept)) {
            JSONObject dept = data.depts.get(code);
            List<JSONObject> rows = new ArrayList<>();
            if (data.odeptCode(code).equals(odept)) {
                rows.add(deptRow(dept));
                for (JSONObject user : data.users.values()) {
                    if (user.optString("DEPT_CODE").equals(code)) {
                        rows.add(userRow(user, call.userCode));
                    }
                }
            }
            for (JSONObject row : rows) {
                String mtime = row.optString("S_MTIME");
                if (since.isEmpty() || mtime.compareTo(since) > 0) {
                    list.put(row);
                    lastTime = mtime.compareTo(lastTime) > 0 ? mtime : lastTime;
                }
            }
        }
        return Acts.ok().put("_DATA_", list).put("STORE_STRATEGY", "org").put("_DEL_CODES", new JSONArray())
                .put("lastModifyTime", lastTime);
    }

    /**
     * DICT_ID "@com.rh.cochat.serv.AddressDict", NODE: CHILD (the departments and users under it),
     * SUBCHILD (the organisations), ODEPT_FULL_NAME; DICT_ID "SY_ORG_DEPT", PID: CHILD, the
     * departments as a tree {ID, NAME, LEAF "2" for a leaf, NODETYPE "dept", CHILD}.
     */
    private JSONObject dict(Acts.Call call) throws JSONException {
        if (call.body.optString("DICT_ID").equals("SY_ORG_DEPT")) {
            return deptLevel(call);
        }
        String node = call.body.optString("NODE");
        JSONArray child = new JSONArray();
        JSONArray sub = new JSONArray();
        for (JSONObject row : children(node, call.userCode)) {
            (row.optString("DEPT_TYPE").equals("2") ? sub : child).put(row);
        }
        return Acts.ok().put("CHILD", child).put("SUBCHILD", sub).put("ODEPT_FULL_NAME", name(node));
    }

    private JSONObject deptLevel(Acts.Call call) throws JSONException {
        String pid = call.body.optString("PID");
        JSONArray child = new JSONArray();
        for (JSONObject dept : data.depts.values()) {
            if (dept.optString("PARENT").equals(pid)) {
                child.put(new JSONObject().put("ID", dept.getString("DEPT_CODE")).put("NAME", dept.getString("DEPT_NAME"))
                        .put("NODETYPE", "dept").put("LEAF", "1"));
            }
        }
        for (JSONObject user : data.users.values()) {
            if (!pid.isEmpty() && user.optString("DEPT_CODE").equals(pid)) {
                child.put(new JSONObject().put("ID", user.getString("USER_CODE")).put("NAME", user.getString("USER_NAME"))
                        .put("NODETYPE", "usr").put("LEAF", "2"));
            }
        }
        return Acts.ok().put("CHILD", child);
    }

    // ---- common contacts ----

    /** CT_UID: that user's row under COMM_INFO. */
    private JSONObject queryContactFull(Acts.Call call) throws JSONException {
        JSONObject user = data.users.get(call.body.optString("CT_UID"));
        if (user == null) {
            return Acts.error("联系人不存在");
        }
        return Acts.ok().put("COMM_INFO", userRow(user, call.userCode));
    }

    private JSONObject addContact(Acts.Call call) throws JSONException {
        String code = call.body.optString("CT_UID");
        if (!data.users.containsKey(code)) {
            return Acts.error("联系人不存在");
        }
        map(contacts, call.userCode).put(code, now());
        map(removed, call.userCode).remove(code);
        return Acts.ok();
    }

    private JSONObject deleteContact(Acts.Call call) throws JSONException {
        String code = call.body.optString("CT_UID");
        if (map(contacts, call.userCode).remove(code) == null) {
            return Acts.error("不是常用联系人");
        }
        map(removed, call.userCode).put(code, now());
        return Acts.ok();
    }

    /** LOGIN_NAME: that user's code, CT_UID. */
    private JSONObject getCtUid(Acts.Call call) throws JSONException {
        JSONObject user = data.userByLoginName(call.body.optString("LOGIN_NAME"));
        return user == null ? Acts.error("用户不存在") : Acts.ok().put("CT_UID", user.getString("USER_CODE"));
    }

    /** S_MTIME: the common contacts added after it (CONTACTS), removed after it (DELS), the new S_MTIME. */
    private JSONObject queryContact(Acts.Call call) throws JSONException {
        String since = call.body.optString("S_MTIME");
        JSONArray list = new JSONArray();
        List<String> dels = new ArrayList<>();
        String lastTime = since;
        for (Map.Entry<String, String> e : map(contacts, call.userCode).entrySet()) {
            if (e.getValue().compareTo(since) > 0 || since.isEmpty()) {
                list.put(userRow(data.users.get(e.getKey()), call.userCode));
                lastTime = e.getValue().compareTo(lastTime) > 0 ? e.getValue() : lastTime;
            }
        }
        for (Map.Entry<String, String> e : map(removed, call.userCode).entrySet()) {
            if (e.getValue().compareTo(since) > 0) {
                dels.add(e.getKey());
                lastTime = e.getValue().compareTo(lastTime) > 0 ? e.getValue() : lastTime;
            }
        }
        return Acts.ok().put("CONTACTS", list).put("DELS", String.join(",", dels)).put("S_MTIME", lastTime);
    }
}
