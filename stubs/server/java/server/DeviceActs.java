// Part of the stand-in for the app's server (stubs/server, started by StandInServer).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Devices and logins. Each login the server sees (SY_ORG_LOGIN.login, and
 * CC_MSG_VALIDATE.validateCheckCode, which binds the device and logs in) goes into its user's login
 * log (CC_DEVICE_LOGIN_LOG_CLIENT), LOGIN_TYPE "1" when it succeeded, "2" when refused; the device
 * of a successful one joins the user's devices (CC_DEVICE_USER_BIND_CLIENT), which he can unbind: a
 * user whose devices must be bound (DEVICE_BINDING) then needs a new SMS code on it. A device refused
 * for binding (NEED_BINDING) gets what a binding audit shows, and the user may ask for an audit
 * (CC_DEVICE_BINDING_AUDIT): while it waits, the refusal says EXIST_BINDING 1. Crash and diagnostic
 * logs (CC_MOBILE_LOG) are printed.
 */
class DeviceActs {

    /** How many of the latest logins getTopLoginLog hands out. */
    private static final int TOP = 10;

    private final Data data;
    /** Logins by user, newest first. */
    private final Map<String, LinkedList<JSONObject>> logins = new HashMap<>();
    /** Devices by user, then by DEVICE_ID. */
    private final Map<String, Map<String, JSONObject>> devices = new HashMap<>();
    /** Binding audits waiting, by USER_CODE/DEVICE_ID. */
    private final Map<String, JSONObject> audits = new LinkedHashMap<>();
    private int next;

    DeviceActs(Acts acts, Data data) {
        this.data = data;
    }

    /** Registered after the login acts, which it wraps. */
    void register(Map<String, Acts.Act> map) {
        Acts.Act login = map.get("SY_ORG_LOGIN.login");
        map.put("SY_ORG_LOGIN.login", c -> seen(c, c.body.optString("loginName"), login.run(c)));
        Acts.Act validate = map.get("CC_MSG_VALIDATE.validateCheckCode");
        map.put("CC_MSG_VALIDATE.validateCheckCode",
                c -> seen(c, c.body.optString("SSIC_ID", c.body.optString("LOGIN_NAME")), validate.run(c)));
        map.put("CC_DEVICE_LOGIN_LOG_CLIENT.getTopLoginLog", this::topLoginLog);
        map.put("CC_DEVICE_USER_BIND_CLIENT.getDevicesByUser", c -> !own(c) ? refused()
                : Acts.ok().put("_DATA_", new JSONArray(devicesOf(c.userCode).values())));
        map.put("CC_DEVICE_USER_BIND_CLIENT.delBoundDevice", this::unbind);
        map.put("CC_DEVICE_BINDING_AUDIT.addDeviceBindingAuditInfo", this::audit);
        map.put("CC_MOBILE_LOG.save", this::saveLog);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The user's own records only: userCode as sent must be the caller's. */
    private static boolean own(Acts.Call c) {
        return c.body.optString("userCode").equals(c.userCode);
    }

    private static JSONObject refused() throws JSONException {
        return Acts.error("只能查看本人的设备和登录记录");
    }

    private Map<String, JSONObject> devicesOf(String userCode) {
        return devices.computeIfAbsent(userCode, k -> new LinkedHashMap<>());
    }

    /** A login of loginName's user with its reply: logged, its device kept, a binding refusal filled in. */
    private JSONObject seen(Acts.Call c, String loginName, JSONObject reply) throws JSONException {
        JSONObject user = data.userByLoginName(loginName);
        if (user == null) {
            return reply;
        }
        String userCode = user.getString("USER_CODE");
        String device = Acts.deviceOf(c);
        boolean ok = reply.optString("_MSG_").startsWith("OK");
        JSONObject login = new JSONObject().put("_PK_", "L" + ++next).put("S_ATIME", now())
                .put("DEVICE_ID", device).put("MODEL", Acts.param(c, "USER_LAST_CLIENT")).put("OS", Acts.param(c, "USER_LAST_OS"))
                .put("LOGIN_TYPE", ok ? "1" : "2");
        logins.computeIfAbsent(userCode, k -> new LinkedList<>()).addFirst(login);
        if (ok && !devicesOf(userCode).containsKey(device)) {
            devicesOf(userCode).put(device, new JSONObject().put("_PK_", device).put("DEVICE_ID", device)
                    .put("MODEL", login.get("MODEL")).put("OS", login.get("OS")).put("S_ATIME", login.get("S_ATIME")));
        }
        if (reply.optInt("NEED_BINDING") == 1) {
            String deptCode = user.optString("DEPT_CODE");
            reply.put("LOGIN_NAME", loginName).put("USER_NAME", user.optString("USER_NAME"))
                    .put("TDEPT_NAME", data.deptName(deptCode)).put("ODEPT_NAME", data.deptName(data.odeptCode(deptCode)))
                    .put("DEVICE_ID", device).put("MODEL", login.get("MODEL")).put("OS", login.get("OS"))
                    .put("JAILBREAKING", Acts.param(c, "JAILBREAKING"))
                    .put("EXIST_BINDING", audits.containsKey(userCode + "/" + device) ? 1 : 2);
        }
        return reply;
    }

    /** userCode: the user's latest logins, newest first. */
    private JSONObject topLoginLog(Acts.Call c) throws JSONException {
        if (!own(c)) {
            return refused();
        }
        List<JSONObject> mine = logins.getOrDefault(c.userCode, new LinkedList<>());
        return Acts.ok().put("_DATA_", new JSONArray(mine.subList(0, Math.min(TOP, mine.size()))));
    }

    /** userCode, deviceId: the device leaves the user's devices and, if he binds devices, his bound ones. */
    private JSONObject unbind(Acts.Call c) throws JSONException {
        String device = c.body.optString("deviceId");
        if (!own(c)) {
            return refused();
        }
        if (devicesOf(c.userCode).remove(device) == null) {
            return Acts.error("设备不存在");
        }
        JSONArray bound = data.users.get(c.userCode).optJSONArray("BIND_DEVICES");
        for (int i = 0; bound != null && i < bound.length(); i++) {
            if (bound.getString(i).equals(device)) {
                bound.remove(i);
                break;
            }
        }
        System.out.println("[DEVICE] " + c.userCode + " unbinds " + device);
        return Acts.ok();
    }

    /**
     * Before login: USER_CODE and LOGIN_NAME (the same user's), DEVICE_ID and the device info. The
     * request waits for an administrator; ADD_DEVICE_OK 1.
     */
    private JSONObject audit(Acts.Call c) throws JSONException {
        JSONObject user = data.users.get(c.body.optString("USER_CODE"));
        if (user == null || !user.optString("LOGIN_NAME").equals(c.body.optString("LOGIN_NAME"))) {
            return Acts.error("用户不存在");
        }
        String device = c.body.optString("DEVICE_ID");
        audits.put(user.getString("USER_CODE") + "/" + device, new JSONObject(c.body.toString()).put("S_ATIME", now()));
        System.out.println("[AUDIT] " + user.optString("LOGIN_NAME") + " asks to bind " + device + " ("
                + c.body.optString("USER_LAST_CLIENT") + ", " + c.body.optString("USER_LAST_OS") + "): waiting");
        return Acts.ok().put("ADD_DEVICE_OK", 1);
    }

    /** TS, MSG, USR, MB, STK (the log text), TP, DEVICE_ID, APP_VER: printed with its sender. */
    private JSONObject saveLog(Acts.Call c) throws JSONException {
        JSONObject log = c.body;
        System.out.println("[LOG] " + c.userCode + " " + log.optString("TP") + " " + log.optString("APP_VER") + " "
                + log.optString("DEVICE_ID") + ": " + log.optString("MSG") + " of " + log.optString("TS") + ", "
                + log.optString("STK").length() + " chars");
        return Acts.ok();
    }
}
