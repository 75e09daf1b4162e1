package com.melmeza.echat.icbc.utils;

/**
 * Full ids carry their type as a prefix: user "u__CODE", group "g__CODE", app or public account
 * "a__APP^APP_ID". The bare id is the part after the prefix.
 */
public class IDUtils {

    public enum IDType {
        TYPE_USER("u__"),
        TYPE_GROUP("g__"),
        TYPE_APP("a__APP^");

        private final String prefix;

        IDType(String prefix) {
            this.prefix = prefix;
        }
    }

    /**
     * Prefixes the bare id with the type's prefix; an id that already carries that prefix is
     * returned as it is.
     */
    public static String getFullId(String id, IDType type) {
        // This makes the call idempotent: getFullId("u__A", TYPE_USER) stays "u__A".
        if (id != null && id.startsWith(type.prefix)) {
            return id;
        }
        return type.prefix + id;
    }

    /**
     * The bare id of a full id; an id without a known prefix is returned as it is.
     */
    public static String getId(String fullId) {
        IDType type = getType(fullId);
        if (type == null) {
            return fullId;
        }
        // Example: "g__123" gives "123", and "a__APP^X1" gives "X1".
        return fullId.substring(type.prefix.length());
    }

    /**
     * The type named by the id's prefix, or null when it has none (e.g. "APP_SUB_CHATTER").
     */
    public static IDType getType(String fullId) {
        for (IDType type : IDType.values()) {
            // A null fullId throws NullPointerException; no prefix is the start of another, so at
            // most one matches.
            if (fullId.startsWith(type.prefix)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Maps an id type to its CommTypeUtils code; null gives CommTypeUtils.NULL.
     */
    public static int toCommonType(IDType type) {
        if (type == IDType.TYPE_USER) {
            return CommTypeUtils.USER;
        } else if (type == IDType.TYPE_GROUP) {
            return CommTypeUtils.GROUP;
        } else if (type == IDType.TYPE_APP) {
            return CommTypeUtils.APP;
        }
        // Also returned for any type not listed above.
        return CommTypeUtils.NULL;
    }
}
