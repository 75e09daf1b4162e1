// Part of the stand-in for the app's server (stubs/server, started by StandInServer).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * The stand-in server's data, in memory: the org tree, the users (with their login names,
 * passwords, friends and bound devices), the groups and the apps from seed.json, plus what the
 * server hands out while it runs (tokens, SMS codes). Callers hold the lock of this object.
 */
class Data {

    /** A device binding waiting for its SMS code, by login name. */
    static class Sms {
        String userCode;
        String code;
        String msgId;
    }

    /** The whole seed file, for the areas that read their own keys from it. */
    final JSONObject seed;
    final JSONObject confVars;
    final int passwordStrength;
    final Map<String, JSONObject> depts = new LinkedHashMap<>();
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, Set<String>> friends = new HashMap<>();
    final List<JSONObject> groups = new ArrayList<>();
    final JSONArray apps;
    /** What the apps sent users (AppActs): {APP_ID, USER_CODE, message}, oldest first. */
    final List<JSONObject> appMessages = new ArrayList<>();

    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Sms> sms = new HashMap<>();
    /** Uploaded files by FILE_ID: {file name, bytes} (ChatActs serves /file/). */
    final Map<String, Object[]> files = new HashMap<>();
    private int nextMsgId = 1001;
    private final SecureRandom random = new SecureRandom();

    /** The private half of the safe keyboard's RSA key, or null when there is none. */
    private final PrivateKey rsaKey;

    Data(File seedFile, File rsaKeyFile) throws IOException, JSONException {
        seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        confVars = seed.optJSONObject("CONF_VARS") != null ? seed.getJSONObject("CONF_VARS") : new JSONObject();
        passwordStrength = seed.optInt("CC_PASSWORD_STRENGTH", 0);
        JSONArray list = seed.getJSONArray("depts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject dept = list.getJSONObject(i);
            depts.put(dept.getString("DEPT_CODE"), dept);
        }
        list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.getJSONObject(i);
            users.put(user.getString("USER_CODE"), user);
        }
        // friendship goes both ways
        for (JSONObject user : users.values()) {
            JSONArray codes = user.optJSONArray("FRIENDS");
            for (int i = 0; codes != null && i < codes.length(); i++) {
                friendsOf(user.getString("USER_CODE")).add(codes.getString(i));
                friendsOf(codes.getString(i)).add(user.getString("USER_CODE"));
            }
        }
        list = seed.optJSONArray("groups");
        for (int i = 0; list != null && i < list.length(); i++) {
            groups.add(list.getJSONObject(i));
        }
        apps = seed.optJSONArray("apps") != null ? seed.getJSONArray("apps") : new JSONArray();
        rsaKey = rsaKeyFile.isFile() ? readPrivateKey(rsaKeyFile) : null;
    }

    private static PrivateKey readPrivateKey(File pem) throws IOException {
        String text = new String(Files.readAllBytes(pem.toPath()), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(text)));
        } catch (Exception e) {
            throw new IOException("bad RSA key " + pem, e);
        }
    }

    Set<String> friendsOf(String userCode) {
        Set<String> set = friends.get(userCode);
        if (set == null) {
            set = new LinkedHashSet<>();
            friends.put(userCode, set);
        }
        return set;
    }

    JSONObject userByLoginName(String loginName) {
        for (JSONObject user : users.values()) {
            if (user.optString("LOGIN_NAME").equals(loginName)) {
                return user;
            }
        }
        return null;
    }

    String deptName(String deptCode) {
        JSONObject dept = depts.get(deptCode);
        return dept == null ? "" : dept.optString("DEPT_NAME");
    }

    /** The organisation a department belongs to: the nearest node up the tree with DEPT_TYPE 2. */
    String odeptCode(String deptCode) {
        JSONObject dept = depts.get(deptCode);
        while (dept != null && dept.optInt("DEPT_TYPE") != 2) {
            dept = depts.get(dept.optString("PARENT"));
        }
        return dept == null ? "" : dept.optString("DEPT_CODE");
    }

    /**
     * A user as the app stores it (its contact row), seen by viewer: UF_FLAG is 0 for the viewer
     * himself, 1 for his friends and 2 for anyone else.
     */
    JSONObject userBean(JSONObject user, String viewer) throws JSONException {
        String code = user.getString("USER_CODE");
        String deptCode = user.optString("DEPT_CODE");
        int ufFlag = code.equals(viewer) ? 0 : friendsOf(viewer).contains(code) ? 1 : 2;
        return new JSONObject()
                .put("_PK_", code)
                .put("USER_CODE", code)
                .put("USER_NAME", user.optString("USER_NAME"))
                .put("USER_SHORT_NAME", user.optString("USER_SHORT_NAME"))
                .put("USER_EN_NAME", user.optString("USER_EN_NAME"))
                .put("USER_SEX", user.opt("USER_SEX"))
                .put("DEPT_CODE", deptCode)
                .put("DEPT_NAME", deptName(deptCode))
                .put("USER_POST", user.optString("USER_POST"))
                .put("USER_MOBILE", user.optString("USER_MOBILE"))
                .put("USER_OFFICE_PHONE", user.optString("OFFICE_PHONE"))
                .put("USER_EMAIL", user.optString("USER_EMAIL"))
                .put("USER_IMG_SRC", user.optString("USER_IMG_SRC"))
                .put("SORT", user.opt("SORT"))
                .put("S_MTIME", user.optString("S_MTIME"))
                .put("UF_FLAG", ufFlag);
    }

    /** The login reply's ORG_VARS: the user's own record under the @...@ keys. */
    JSONObject orgVars(JSONObject user) throws JSONException {
        String deptCode = user.optString("DEPT_CODE");
        return new JSONObject()
                .put("@USER_NAME@", user.optString("USER_NAME"))
                .put("@DEPT_CODE@", deptCode)
                .put("@DEPT_NAME@", deptName(deptCode))
                .put("@ODEPT_CODE@", odeptCode(deptCode))
                .put("@USER_POST@", user.optString("USER_POST"))
                .put("@USER_MOBILE@", user.optString("USER_MOBILE"))
                .put("@OFFICE_PHONE@", user.optString("OFFICE_PHONE"))
                .put("@USER_SEX@", user.optString("USER_SEX"))
                .put("@USER_EMAIL@", user.optString("USER_EMAIL"));
    }

    /** The group of that code, or null. */
    JSONObject group(String code) {
        for (JSONObject g : groups) {
            if (g.optString("GROUP_CODE").equals(code)) {
                return g;
            }
        }
        return null;
    }

    /** A group as the app stores it, with _PK_, S_FLAG 1 (a live group) and the members' and admins' names. */
    JSONObject groupBean(JSONObject group) throws JSONException {
        JSONObject bean = new JSONObject(group.toString());
        bean.put("_PK_", group.getString("GROUP_CODE"));
        bean.put("S_FLAG", 1);
        bean.put("NAMES", names(group.optString("USERS")));
        bean.put("ANAMES", names(group.optString("ADMINS")));
        return bean;
    }

    private String names(String userCodes) {
        StringBuilder sb = new StringBuilder();
        for (String code : userCodes.split(",")) {
            if (code.isEmpty()) {
                continue;
            }
            JSONObject user = users.get(code);
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(user == null ? code : user.optString("USER_NAME"));
        }
        return sb.toString();
    }

    static boolean contains(String commaList, String code) {
        for (String s : commaList.split(",")) {
            if (s.equals(code)) {
                return true;
            }
        }
        return false;
    }

    String newToken(String userCode) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, userCode);
        return token;
    }

    /** A new SMS code for binding the user's device; the code goes to stdout, the gateway here. */
    Sms sendSms(JSONObject user) {
        Sms s = new Sms();
        s.userCode = user.optString("USER_CODE");
        s.code = String.format("%06d", random.nextInt(1000000));
        s.msgId = String.valueOf(nextMsgId++);
        sms.put(user.optString("LOGIN_NAME"), s);
        System.out.println("[SMS] to " + user.optString("USER_MOBILE") + " (" + user.optString("LOGIN_NAME")
                + "): check code " + s.code + ", message no. " + s.msgId);
        return s;
    }

    /**
     * The password as typed: plain, or, when the app's safe keyboard sent it (rule holds the
     * cipher transformation, e.g. RSA/ECB/PKCS1Padding), Base64 of RSA blocks decrypted with the
     * private key. Null when it can't be decrypted.
     */
    String password(String sent, String rule) {
        if (rule == null || rule.isEmpty()) {
            return sent;
        }
        if (rsaKey == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(rule);
            cipher.init(Cipher.DECRYPT_MODE, rsaKey);
            byte[] data = Base64.getDecoder().decode(sent);
            int blockLen = (((RSAKey) rsaKey).getModulus().bitLength() + 7) / 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int offset = 0; offset < data.length; offset += blockLen) {
                out.write(cipher.doFinal(data, offset, Math.min(blockLen, data.length - offset)));
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Number of kinds of characters in a password: digits, lower case, upper case, others. */
    static int strength(String password) {
        boolean digit = false, lower = false, upper = false, other = false;
        for (char c : password.toCharArray()) {
            if (c >= '0' && c <= '9') {
                digit = true;
            } else if (c >= 'a' && c <= 'z') {
                lower = true;
            } else if (c >= 'A' && c <= 'Z') {
                upper = true;
            } else {
                other = true;
            }
        }
        return (digit ? 1 : 0) + (lower ? 1 : 0) + (upper ? 1 : 0) + (other ? 1 : 0);
    }
}
