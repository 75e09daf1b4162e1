// Part of the stand-in for the app's server (stubs/server, started by StandInServer).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The work tasks ("工作圈", CC_COMM_TASKS): tasks with their members (MEMBER_TYPE 1 the
 * administrator, 2 the others), each task's change log and its feeds with likes and comments
 * (FeedActs). A task is also the group chat of its members (in Data.groups, GROUP_CODE the task's
 * ID), which the task screen opens. Every change gets a LAST_MODIFIED later than any before it, so
 * the app's cursors fetch exactly what changed; the task's other members hear of it by the events
 * CC_COMM_TASKS (the task changed), CC_COMM_TASK_FEEDS (a new post) and CC_COMM_TASK_FEEDS_PM (a
 * like or a comment on one's post).
 */
class TaskActs extends FeedActs {

    private final Map<String, JSONObject> tasks = new LinkedHashMap<>();
    /** Members leaving a task, for their increments: {user, taskId, LAST_MODIFIED}. */
    private final List<JSONObject> leaves = new ArrayList<>();
    /** Each task's change log, oldest first. */
    private final Map<String, List<JSONObject>> changelog = new LinkedHashMap<>();
    /** Feed changes {ACTION, DATA_ID, DATA, LAST_MODIFIED, TASK_ID}, oldest first. */
    private final List<JSONObject> feedChanges = new ArrayList<>();

    TaskActs(Acts acts, Data data) {
        super(acts, data, "动态");
        // seed.json "tasks": [{ADMIN, NAME, TEXT, ADD_MEMBERS, FEEDS: [{OWNER, TEXT..., LIKES: [user], COMMENTS:
        // [{FROM, TEXT}]}], CHANGES: [{BY, field: value}]}], made as their users would
        JSONArray seed = data.seed.optJSONArray("tasks");
        try {
            for (int i = 0; seed != null && i < seed.length(); i++) {
                JSONObject task = seed.getJSONObject(i);
                String id = save(call(task.getString("ADMIN"), task)).getJSONObject("_DATA_").getString("ID");
                seed(task.optJSONArray("FEEDS"), f -> addFeed(call(f.getString("OWNER"), f.put("TASK_ID", id))).getJSONObject("_DATA_").getString("ID"));
                JSONArray changes = task.optJSONArray("CHANGES");
                for (int j = 0; changes != null && j < changes.length(); j++) {
                    save(call(changes.getJSONObject(j).getString("BY"), changes.getJSONObject(j).put("ID", id)));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad seed tasks", e);
        }
    }

    @Override
    void own(Map<String, Acts.Act> map) {
        String s = "CC_COMM_TASKS.";
        map.put(s + "save", this::save);
        map.put(s + "quitTask", this::quitTask);
        map.put(s + "getMyAllTasks", c -> Acts.ok().put("_DATA_", myTasks(c.userCode, -1)));
        map.put(s + "getTaskIncrements", this::getTaskIncrements);
        map.put(s + "getTaskChangelog", this::getTaskChangelog);
        map.put(s + "getTaskFeeds", this::getTaskFeeds);
        map.put(s + "getTaskFeedsIncrements", this::getTaskFeedsIncrements);
        map.put(s + "getFeed", c -> Acts.ok().put("_DATA_", feeds.getOrDefault(c.body.optString("ID"), new JSONObject())));
        map.put(s + "getUserFeeds", this::getUserFeeds);
        map.put(s + "addFeed", this::addFeed);
        map.put(s + "deleteFeed", this::deleteFeed);
        map.put(s + "addComment", this::addComment);
        map.put(s + "deleteComment", this::deleteComment);
        map.put(s + "like", c -> like(c, true));
        map.put(s + "unlike", c -> like(c, false));
        map.put(s + "linkPreview", c -> Acts.ok().put("_DATA_", preview(c.body.optString("LINK"))));
    }

    /** The task if user is one of its members, else null. */
    private JSONObject taskOf(String taskId, String user) throws JSONException {
        JSONObject task = tasks.get(taskId);
        return task != null && member(task, user) != null ? task : null;
    }

    private static JSONObject member(JSONObject task, String user) throws JSONException {
        JSONArray members = task.getJSONArray("MEMBERS");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("MEMBER").equals(user)) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    /** The tasks user is in that changed after since, newest first. */
    private JSONArray myTasks(String user, long since) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject task : tasks.values()) {
            if (member(task, user) != null && task.getLong("LAST_MODIFIED") > since) {
                list.add(copy(task));
            }
        }
        list.sort((a, b) -> Long.compare(b.optLong("LAST_MODIFIED"), a.optLong("LAST_MODIFIED")));
        return new JSONArray(list);
    }

    /** START_TIME: the tasks changed and left since then, oldest first, as {DATA_ID, ACTION, DATA, LAST_MODIFIED}. */
    private JSONObject getTaskIncrements(Acts.Call c) throws JSONException {
        long since = c.body.optLong("START_TIME", 0);
        List<JSONObject> list = new ArrayList<>();
        JSONArray mine = myTasks(c.userCode, since);
        for (int i = 0; i < mine.length(); i++) {
            JSONObject task = mine.getJSONObject(i);
            list.add(new JSONObject().put("DATA_ID", task.getString("ID")).put("ACTION", "MODIFY")
                    .put("DATA", task).put("LAST_MODIFIED", task.getLong("LAST_MODIFIED")));
        }
        for (JSONObject leave : leaves) {
            if (leave.getString("user").equals(c.userCode) && leave.getLong("LAST_MODIFIED") > since) {
                list.add(new JSONObject().put("DATA_ID", leave.getString("taskId")).put("ACTION", "DELETE")
                        .put("LAST_MODIFIED", leave.getLong("LAST_MODIFIED")));
            }
        }
        list.sort((a, b) -> Long.compare(a.optLong("LAST_MODIFIED"), b.optLong("LAST_MODIFIED")));
        return Acts.ok().put("_DATA_", new JSONArray(list));
    }

    /**
     * A new task (no ID: the caller its administrator, ADD_MEMBERS the others, CLIENT_ID echoed) or
     * a change to one: NAME, TEXT, ICON_ID, COVER_IMAGE, STATUS, ADD_MEMBERS, REMOVE_MEMBERS (comma
     * lists). Each field that changes goes to the change log; the other members are told.
     */
    private JSONObject save(Acts.Call c) throws JSONException {
        JSONObject b = c.body;
        String id = b.optString("ID");
        JSONObject task;
        List<JSONObject> log = new ArrayList<>();
        if (id.isEmpty()) {
            id = String.valueOf(next());
            task = new JSONObject().put("ID", id).put("NAME", b.optString("NAME")).put("TEXT", b.optString("TEXT"))
                    .put("STATUS", 1).put("S_USER", c.userCode).put("MEMBERS", new JSONArray()
                    .put(new JSONObject().put("TASK_ID", id).put("MEMBER", c.userCode).put("MEMBER_NAME", name(c.userCode)).put("MEMBER_TYPE", 1)));
            tasks.put(id, task);
            log.add(new JSONObject().put("ACTION", "ADD").put("DATA", new JSONObject()));
        } else if ((task = taskOf(id, c.userCode)) == null) {
            return Acts.error("该工作事务已被删除或您已不是其成员");
        } else {
            boolean admin = member(task, c.userCode).optInt("MEMBER_TYPE") == 1;
            if (!admin && (b.has("NAME") && !b.optString("NAME").equals(task.optString("NAME")) || !b.optString("REMOVE_MEMBERS").isEmpty())) {
                return Acts.error("您不是管理员，不能修改工作内容。");
            }
            String[][] fields = {{"NAME", "MODIFIED_TASK_NAME"}, {"TEXT", "MODIFIED_TASK_TEXT"}, {"ICON_ID", "MODIFIED_TASK_ICON"},
                    {"COVER_IMAGE", "MODIFIED_TASK_COVERIMAGE"}, {"STATUS", "MODIFIED_TASK_STATUS"}};
            for (String[] f : fields) {
                if (b.has(f[0]) && !b.optString(f[0]).equals(task.optString(f[0]))) {
                    task.put(f[0], b.get(f[0]));
                    log.add(new JSONObject().put("ACTION", f[1]).put("STATUS", task.opt("STATUS")).put("DATA", new JSONObject()));
                }
            }
        }
        List<String> told = codes(task);
        StringBuilder added = new StringBuilder();
        for (String code : b.optString("ADD_MEMBERS").split(",")) {
            if (!code.isEmpty() && data.users.containsKey(code) && member(task, code) == null) {
                task.getJSONArray("MEMBERS").put(new JSONObject().put("TASK_ID", id).put("MEMBER", code)
                        .put("MEMBER_NAME", name(code)).put("MEMBER_TYPE", 2));
                added.append(added.length() > 0 ? "," : "").append(name(code));
            }
        }
        String removed = remove(task, b.optString("REMOVE_MEMBERS").split(","));
        if (added.length() > 0 || !removed.isEmpty()) {
            log.add(new JSONObject().put("ACTION", "MODIFIED_MEMBERS").put("DATA", new JSONObject()
                    .put("ADD_MEMBER_NAMES", added.toString()).put("REMOVE_MEMBER_NAMES", removed)));
        }
        if (!log.isEmpty()) {
            changed(task, c.userCode, log, told);
        }
        return Acts.ok().put("_DATA_", copy(task).put("CLIENT_ID", b.opt("CLIENT_ID")));
    }

    private static List<String> codes(JSONObject task) throws JSONException {
        List<String> list = new ArrayList<>();
        JSONArray members = task.getJSONArray("MEMBERS");
        for (int i = 0; i < members.length(); i++) {
            list.add(members.getJSONObject(i).getString("MEMBER"));
        }
        return list;
    }

    /** Takes the members out of the task; their names, comma-joined. */
    private String remove(JSONObject task, String... users) throws JSONException {
        StringBuilder names = new StringBuilder();
        for (String user : users) {
            JSONArray members = task.getJSONArray("MEMBERS");
            for (int i = 0; i < members.length(); i++) {
                if (members.getJSONObject(i).getString("MEMBER").equals(user)) {
                    members.remove(i);
                    leaves.add(new JSONObject().put("user", user).put("taskId", task.getString("ID")).put("LAST_MODIFIED", next()));
                    names.append(names.length() > 0 ? "," : "").append(name(user));
                    break;
                }
            }
        }
        return names.toString();
    }

    /**
     * The task changed: its log gets the entries, it a new LAST_MODIFIED, the members (also those
     * before) the event, and its group chat the task's name and members.
     */
    private void changed(JSONObject task, String user, List<JSONObject> log, List<String> before) throws JSONException {
        String id = task.getString("ID");
        for (JSONObject entry : log) {
            entry.put("ID", String.valueOf(next())).put("LAST_MODIFIED", last).put("TASK_ID", id);
            JSONObject operator = new JSONObject().put("USER_ID", user).put("USER_NAME", name(user));
            entry.put("OPERATOR", operator).getJSONObject("DATA").put("OPERATOR", operator);
            changelog.computeIfAbsent(id, k -> new ArrayList<>()).add(entry);
        }
        task.put("LAST_MODIFIED", next());
        List<String> to = codes(task);
        for (String code : before) {
            if (!to.contains(code)) {
                to.add(code);
            }
        }
        tell(to, user, "CC_COMM_TASKS", new JSONObject().put("taskId", id),
                name(user) + "更新了工作“" + task.optString("NAME") + "”");
        JSONObject group = data.group(id);
        if (group == null) {
            data.groups.add(group = new JSONObject().put("GROUP_CODE", id).put("GROUP_TYPE", 9).put("MTYPE", 1).put("TASK_ID", id));
        }
        group.put("GROUP_NAME", task.optString("NAME")).put("USERS", String.join(",", codes(task))).put("ADMINS", task.optString("S_USER"))
                .put("S_USER", task.optString("S_USER")).put("S_MTIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(last)));
    }

    /** An event to each of the users but the one who acted. */
    private void tell(List<String> users, String from, String category, JSONObject datas, String content) throws JSONException {
        for (String code : users) {
            if (!code.equals(from)) {
                tell(code, from, category, datas, content);
            }
        }
    }

    /** ID: the caller leaves the task. */
    private JSONObject quitTask(Acts.Call c) throws JSONException {
        JSONObject task = taskOf(c.body.optString("ID"), c.userCode);
        if (task == null) {
            return Acts.error("该工作事务已被删除或您已不是其成员");
        }
        List<String> before = codes(task);
        List<JSONObject> log = new ArrayList<>();
        log.add(new JSONObject().put("ACTION", "MODIFIED_MEMBERS").put("DATA", new JSONObject().put("REMOVE_MEMBER_NAMES", remove(task, c.userCode))));
        changed(task, c.userCode, log, before);
        return Acts.ok();
    }

    /** TASK_ID, _id (the last entry the app has, "" for the newest), COUNT: older entries, newest first. */
    private JSONObject getTaskChangelog(Acts.Call c) throws JSONException {
        if (taskOf(c.body.optString("TASK_ID"), c.userCode) == null) {
            return Acts.error("该工作事务已被删除或您已不是其成员");
        }
        String before = c.body.optString("_id");
        JSONArray list = new JSONArray();
        List<JSONObject> log = changelog.getOrDefault(c.body.optString("TASK_ID"), new ArrayList<>());
        for (int i = log.size() - 1; i >= 0 && list.length() < c.body.optInt("COUNT", 10); i--) {
            if (before.isEmpty() || log.get(i).getString("ID").compareTo(before) < 0) {
                list.put(log.get(i));
            }
        }
        return Acts.ok().put("_DATA_", list);
    }

    /** ID (the last feed the app has, "" for the newest), COUNT, TASK_ID: older feeds, newest first; {DELETE:true} for a task the caller is not in. */
    private JSONObject getTaskFeeds(Acts.Call c) throws JSONException {
        if (taskOf(c.body.optString("TASK_ID"), c.userCode) == null) {
            return Acts.ok().put("_DATA_", new JSONObject().put("DELETE", true));
        }
        return Acts.ok().put("_DATA_", page(c.body.optString("TASK_ID"), null, c.body.optString("ID"), c.body.optInt("COUNT", 10)));
    }

    /** The feeds of the task (or, for a null task, of owner in the caller's tasks), before the feed of id, newest first. */
    private JSONArray page(String taskId, Acts.Call owner, String before, int count) throws JSONException {
        List<JSONObject> all = new ArrayList<>(feeds.values());
        JSONArray list = new JSONArray();
        for (int i = all.size() - 1; i >= 0 && list.length() < count; i--) {
            JSONObject feed = all.get(i);
            boolean mine = taskId != null ? feed.getString("TASK_ID").equals(taskId)
                    : feed.getString("OWNER").equals(owner.body.optString("OWNER")) && taskOf(feed.getString("TASK_ID"), owner.userCode) != null;
            if (mine && (before.isEmpty() || feed.getString("ID").compareTo(before) < 0)) {
                list.put(feed);
            }
        }
        return list;
    }

    private JSONObject getUserFeeds(Acts.Call c) throws JSONException {
        return Acts.ok().put("_DATA_", page(null, c, c.body.optString("INDEX"), c.body.optInt("COUNT", 10)));
    }

    /** START_TIME, TASK_ID: the task's feed changes since then, oldest first. */
    private JSONObject getTaskFeedsIncrements(Acts.Call c) throws JSONException {
        String taskId = c.body.optString("TASK_ID");
        if (taskOf(taskId, c.userCode) == null) {
            return Acts.error("该工作事务已被删除或您已不是其成员");
        }
        JSONArray list = new JSONArray();
        for (JSONObject change : feedChanges) {
            if (change.getString("TASK_ID").equals(taskId) && change.getLong("LAST_MODIFIED") > c.body.optLong("START_TIME")) {
                list.put(change);
            }
        }
        return Acts.ok().put("_DATA_", list);
    }

    private void feedChange(String action, String taskId, String dataId, JSONObject item) throws JSONException {
        feedChanges.add(new JSONObject().put("ACTION", action).put("TASK_ID", taskId).put("DATA_ID", dataId)
                .put("DATA", item).put("LAST_MODIFIED", next()));
    }

    /** A feed (TEXT, IMAGES, LINK, FILES, POSITION...) to TASK_ID; a LINK without a preview gets one. */
    private JSONObject addFeed(Acts.Call c) throws JSONException {
        String taskId = c.body.optString("TASK_ID");
        JSONObject task = taskOf(taskId, c.userCode);
        if (task == null) {
            return Acts.ok().put("_DATA_", new JSONObject().put("DELETE", true));
        }
        long now = next();
        JSONObject feed = copy(c.body).put("ID", String.valueOf(now)).put("OWNER", c.userCode).put("OWNER_NAME", name(c.userCode))
                .put("TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now))).put("TIME_MILLIS", now)
                .put("LAST_MODIFIED", now).put("LIKE_USERS", new JSONArray()).put("COMMENTS", new JSONArray());
        if (!feed.optString("LINK").isEmpty() && feed.optJSONObject("richtext") == null) {
            feed.put("richtext", preview(feed.getString("LINK")));
        }
        feeds.put(feed.getString("ID"), feed);
        feedChange("ADD", taskId, feed.getString("ID"), feed);
        String text = feed.optString("TEXT", feed.optString("LINK"));
        tell(codes(task), c.userCode, "CC_COMM_TASK_FEEDS", new JSONObject().put("taskId", taskId).put("dataId", feed.getString("ID")),
                name(c.userCode) + ": " + (text.isEmpty() ? "[图片]" : text));
        return Acts.ok().put("_DATA_", feed);
    }

    /** The feed the call's key names if the caller is in its task, else null. */
    @Override
    JSONObject feed(Acts.Call c, String key) throws JSONException {
        JSONObject feed = feeds.get(c.body.optString(key));
        return feed != null && taskOf(feed.getString("TASK_ID"), c.userCode) != null ? feed : null;
    }

    private JSONObject deleteFeed(Acts.Call c) throws JSONException {
        JSONObject feed = feed(c, "ID");
        if (feed == null || !feed.getString("OWNER").equals(c.userCode)) {
            return Acts.error("只能删除自己的动态");
        }
        feeds.remove(feed.getString("ID"));
        feedChange("DELETE", feed.getString("TASK_ID"), feed.getString("ID"), new JSONObject().put("ID", feed.getString("ID")));
        return Acts.ok();
    }

    @Override
    void change(String action, String dataId, JSONObject item, JSONObject feed) throws JSONException {
        feedChange(action, feed.getString("TASK_ID"), dataId, item);
    }

    /** A CC_COMM_TASK_FEEDS_PM (datas as TaskMsgServices stores them). */
    @Override
    void notice(JSONObject feed, String from, String user, JSONObject datas, String content) throws JSONException {
        tell(user, from, "CC_COMM_TASK_FEEDS_PM", datas.put("taskId", feed.getString("TASK_ID")).put("servId", "CC_COMM_TASKS"), content);
    }

    /** The page's title, description and og:image, read from the link; its title is the link when there is no page. */
    static JSONObject preview(String link) throws JSONException {
        JSONObject p = new JSONObject().put("link", link).put("title", link).put("text", "").put("media", "");
        try {
            URLConnection con = new URL(link).openConnection();
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);
            String html;
            try (InputStream in = con.getInputStream()) {
                html = new String(in.readNBytes(200000), StandardCharsets.UTF_8);
            }
            Matcher m = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
            if (m.find()) {
                p.put("title", m.group(1).trim());
            }
            for (String[] k : new String[][] {{"description", "text"}, {"og:image", "media"}}) {
                m = Pattern.compile("(?is)<meta[^>]+(?:property|name)=\"" + k[0] + "\"[^>]+content=\"([^\"]*)\"").matcher(html);
                if (m.find()) {
                    p.put(k[1], m.group(1));
                }
            }
        } catch (Exception e) {
            // no page there: the link itself is the title
        }
        return p;
    }
}
