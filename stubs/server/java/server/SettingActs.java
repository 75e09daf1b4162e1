// Part of the stand-in for the app's server (stubs/server, started by StandInServer).
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Each user's own settings (CC_ORG_USER_SETTING): the notification flags
 * NEW_MSG, NTF_DIS_DTL, NTF_SOUND, NTF_SHAKE (1 on, 2 off), the quiet mode MSG_NOT_ALERT and
 * FRIEND_NOT_VALIDATE ("1" friend requests need his consent, "2" they do not). A user who never
 * set one has the app's own default.
 */
class SettingActs {

    private static final String[] KEYS = { "NEW_MSG", "MSG_NOT_ALERT", "NTF_DIS_DTL", "NTF_SOUND", "NTF_SHAKE",
            "FRIEND_NOT_VALIDATE" };
    private static final Object[] DEFAULTS = { 1, 0, 1, 2, 2, "1" };

    /** Settings by user. */
    private final Map<String, JSONObject> settings = new HashMap<>();

    SettingActs(Acts acts, Data data) {
    }

    void register(Map<String, Acts.Act> map) {
        map.put("CC_ORG_USER_SETTING.getSetting", c -> Acts.ok().put("_DATA_", own(c.userCode)));
        // the keys sent (the five flags, or FRIEND_NOT_VALIDATE alone) replace the user's own
        map.put("CC_ORG_USER_SETTING.setting", c -> {
            JSONObject own = own(c.userCode);
            StringBuilder changed = new StringBuilder();
            for (String key : KEYS) {
                if (c.body.has(key)) {
                    own.put(key, c.body.get(key));
                    changed.append(' ').append(key).append('=').append(c.body.get(key));
                }
            }
            System.out.println("[SETTING] " + c.userCode + changed);
            return Acts.ok();
        });
    }

    private JSONObject own(String user) throws JSONException {
        JSONObject own = settings.get(user);
        if (own == null) {
            own = new JSONObject();
            for (int i = 0; i < KEYS.length; i++) {
                own.put(KEYS[i], DEFAULTS[i]);
            }
            settings.put(user, own);
        }
        return own;
    }
}
