// Part of the stand-in for the app's server (stubs/server, started by StandInServer).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The acts the app calls as POST /SERV.act.do, each doing its work on the server's data.
 * Replies follow the app's conventions: _MSG_ is "OK," or "ERROR,text", results at top level or
 * under _DATA_, as each caller in the app reads them.
 */
class Acts {

    /** One request: the JSON body, the query parameters, the device and the logged-in user. */
    static class Call {
        JSONObject body;
        Map<String, String> query;
        String device;
        /** The user the X-XSRF-TOKEN was issued to; null before login. */
        String userCode;
    }

    interface Act {
        JSONObject run(Call call) throws JSONException;
    }

    /** Acts called before login, so without a token. */
    static final Set<String> OPEN = new HashSet<>(Arrays.asList(
            "SY_ORG_LOGIN.login", "SY_ORG_LOGIN.changePassword",
            "CC_MSG_VALIDATE.resendCheckCode", "CC_MSG_VALIDATE.validateCheckCode",
            "CC_DEVICE_BINDING_AUDIT.addDeviceBindingAuditInfo"));

    private final Data data;
    /** The long connection's address, handed out in the login reply's CONF_VARS. */
    private final String socketServer;
    private final Map<String, Act> acts = new HashMap<>();
    /** The long connection, for the events and messages the acts hand to users. */
    Sockets sockets;

    Acts(Data data, String socketServer) {
        this.data = data;
        this.socketServer = socketServer;
        acts.put("SY_ORG_LOGIN.login", this::login);
        acts.put("SY_ORG_LOGIN.changePassword", this::changePassword);
        acts.put("CC_MSG_VALIDATE.resendCheckCode", this::resendCheckCode);
        acts.put("CC_MSG_VALIDATE.validateCheckCode", this::validateCheckCode);
        new ContactActs(this, data).register(acts);
        new MailActs(this, data).register(acts);
        new TaskActs(this, data).register(acts);
        new CalendarActs(this, data).register(acts);
        new ChatActs(this, data).register(acts);
        new AppActs(this, data).register(acts);
        new MomentsActs(this, data).register(acts);
        new GroupActs(this, data).register(acts);
        new FavoriteActs(this, data).register(acts);
        new DeviceActs(this, data).register(acts);
        new SystemActs(this, data).register(acts);
        new SettingActs(this, data).register(acts);
    }

    /** Runs the act called name ("SERV.act"); the caller holds the data's lock. */
    JSONObject call(String name, Call call) throws JSONException {
        Act act = acts.get(name);
        if (act == null) {
            return error("unknown act " + name);
        }
        return act.run(call);
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("_MSG_", "OK,");
    }

    static JSONObject error(String msg) throws JSONException {
        return new JSONObject().put("_MSG_", "ERROR," + msg);
    }

    /** A request's field: in the query string (login) or the body (check code, audit); "" if neither. */
    static String param(Call call, String key) {
        String value = call.query.get(key);
        return value == null || value.isEmpty() ? call.body.optString(key) : value;
    }

    /** The device a request comes from: DEVICE_ID in the query or body, else X-DEVICE-NAME. */
    static String deviceOf(Call call) {
        String device = param(call, "DEVICE_ID");
        return device.isEmpty() ? call.device : device;
    }

    // ---- login and device binding ----

    /**
     * loginName and password (plain, or RSA ciphertext with rule and change_rule from the safe
     * keyboard); the device info in the query string.
     */
    private JSONObject login(Call call) throws JSONException {
        String loginName = call.body.optString("loginName");
        JSONObject user = data.userByLoginName(loginName);
        String password = data.password(call.body.optString("password"), call.body.optString("rule"));
        if (user == null || password == null || !password.equals(user.optString("PASSWORD"))) {
            return error("用户名或密码错误");
        }
        if (Data.strength(password) < data.passwordStrength) {
            return error("密码强度不够，请修改密码")
                    .put("_PASSWORD_LOW_STRENGTH_", "1")
                    .put("CC_PASSWORD_STRENGTH", data.passwordStrength);
        }
        if (user.optBoolean("DEVICE_BINDING") && !isBound(user, deviceOf(call))) {
            JSONObject reply = error("新设备登录，需要短信验证")
                    .put("NEED_BINDING", 1)
                    .put("USER_CODE", user.getString("USER_CODE"))
                    .put("USER_MOBILE", user.optString("USER_MOBILE"));
            if (!user.optString("USER_MOBILE").isEmpty()) {
                reply.put("MSG_ID", data.sendSms(user).msgId);
            }
            return reply;
        }
        JSONObject reply = loginReply(user);
        SystemActs.offerUpdate(this, data, user.getString("USER_CODE"), call.query.get("APP_VER"));
        return reply;
    }

    private static boolean isBound(JSONObject user, String device) throws JSONException {
        JSONArray devices = user.optJSONArray("BIND_DEVICES");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            if (devices.getString(i).equals(device)) {
                return true;
            }
        }
        return false;
    }

    /** A new session: USER_CODE, a new USER_TOKEN, ORG_VARS and CONF_VARS. */
    private JSONObject loginReply(JSONObject user) throws JSONException {
        String userCode = user.getString("USER_CODE");
        JSONObject confVars = new JSONObject(data.confVars.toString());
        confVars.put("@C_SY_COMM_SOCKET_SERV@", socketServer);
        System.out.println("[LOGIN] " + user.optString("LOGIN_NAME") + " (" + userCode + ")");
        return ok()
                .put("USER_CODE", userCode)
                .put("USER_TOKEN", data.newToken(userCode))
                .put("ORG_VARS", data.orgVars(user))
                .put("CONF_VARS", confVars);
    }

    /** SSIC_ID: the login name whose device waits for binding; a new code and MSG_ID. */
    private JSONObject resendCheckCode(Call call) throws JSONException {
        Data.Sms sms = data.sms.get(call.body.optString("SSIC_ID"));
        if (sms == null) {
            return error("没有待验证的设备，请重新登录");
        }
        return ok().put("MSG_ID", data.sendSms(data.users.get(sms.userCode)).msgId);
    }

    /**
     * SSIC_ID (the login name), MSG_CODE (the code typed) and the device info: a good code binds
     * the device and logs in, with BIND_COUNT and BIND_LIMIT.
     */
    private JSONObject validateCheckCode(Call call) throws JSONException {
        String loginName = call.body.optString("SSIC_ID", call.body.optString("LOGIN_NAME"));
        Data.Sms sms = data.sms.get(loginName);
        if (sms == null) {
            return error("没有待验证的设备，请重新登录");
        }
        if (!sms.code.equals(call.body.optString("MSG_CODE").trim())) {
            return error("验证码错误");
        }
        JSONObject user = data.users.get(sms.userCode);
        int limit = user.optInt("BIND_LIMIT");
        JSONArray devices = user.optJSONArray("BIND_DEVICES");
        if (devices == null) {
            devices = new JSONArray();
            user.put("BIND_DEVICES", devices);
        }
        String device = deviceOf(call);
        if (!isBound(user, device)) {
            if (devices.length() >= limit) {
                return error("已绑定" + devices.length() + "台设备，达到上限" + limit + "台");
            }
            devices.put(device);
        }
        data.sms.remove(loginName);
        return loginReply(user)
                .put("BIND_COUNT", devices.length())
                .put("BIND_LIMIT", limit);
    }

    /** loginName, oldPassword (as sent at login: plain or RSA ciphertext), newPassword. */
    private JSONObject changePassword(Call call) throws JSONException {
        JSONObject user = data.userByLoginName(call.body.optString("loginName"));
        String old = call.body.optString("oldPassword");
        if (user != null && !old.equals(user.optString("PASSWORD"))) {
            old = data.password(old, "RSA/ECB/PKCS1Padding");
        }
        if (user == null || old == null || !old.equals(user.optString("PASSWORD"))) {
            return error("原密码错误");
        }
        String newPassword = call.body.optString("newPassword");
        if (newPassword.isEmpty() || Data.strength(newPassword) < data.passwordStrength) {
            return error("新密码至少要包含" + data.passwordStrength + "种字符");
        }
        user.put("PASSWORD", newPassword);
        return ok();
    }
}
