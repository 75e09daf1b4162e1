package com.melmeza.echat.icbc.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.melmeza.echat.icbc.chatui.DemoHXSDKHelper;
import com.melmeza.echat.icbc.chatui.EChatApp;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地数据库。每个登录用户一个库（echat_用户编码.db），未登录过时为 echat.db；
 * 当前用户变化后 getInstance 打开新用户的库。
 */
public class DbOpenHelper extends SQLiteOpenHelper {

    /**
     * onUpgrade runs only for an existing file whose stored version is lower than this one.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * For example, user code "u1" gives echat_u1.db; a null or empty code gives echat.db.
     */
    private static final String DATABASE_NAME = "echat";

    /**
     * 动态表的主键
     */
    public static final String DYNAMIC_KEY = "_PK_";

    /**
     * Shared by OrgAddressList and OrgAddressList_private so both tables keep the same columns.
     */
    private static final String[] ORG_ADDRESS_FIELDS = new String[]{"PID", "NAME", "ENAME", "SNAME",
            "OTYPE:INTEGER", "DEPT_TYPE:INTEGER", "ODEPT", "SORT:INTEGER", "CATEGORY_TYPE", "DEPT_NAME",
            "POST", "OPHONE", "MOBILE", "EMAIL", "UF_FLAG", "OADDR", "OROME", "DATA_SOURCE",
            "IS_ATTENTION_FLAG", "SEC_FLAG", "lastModifyTime", "S_MTIME"};

    /**
     * Shared by colleague_feed and task_feed; task_feed adds TASK_ID, SERV_ID and FILES in front.
     */
    private static final String[] FEED_FIELDS = new String[]{"OWNER", "OWNER_NAME", "_TEXT", "IMAGES", "LINK",
            "RICHTEXT", "POSITION", "TIME", "TIME_MILLIS:INTEGER", "LAST_MODIFIED:INTEGER",
            "VISIBLE_RANGE:INTEGER", "VISITOR_GROUPS", "SEND_STATE:INTEGER", "LOCAL_IMAGES"};

    /**
     * Shared by colleague_message and task_message; task_message adds TASK_ID and SERV_ID.
     */
    private static final String[] FEED_MESSAGE_FIELDS = new String[]{"TIME:INTEGER", "FROM_CODE", "FROM_NAME",
            "ACTION", "FEED_ID", "FEED_IMAGE", "FEED_TEXT", "COMMENT_TEXT", "COMMENT_ID"};

    /**
     * 固定表的定义，建库时全部创建
     */
    private static final Map<String, TableDef> TABLES = new LinkedHashMap<String, TableDef>();

    static {
        // 会话、消息
        define(new TableDef("user_conversation", "CHATTER")
                .addFields("CHATTER_NAME", "UNREAD_COUNT:INTEGER", "LAST_MODIFIED:INTEGER"));
        define(new TableDef("user_message", "LOCAL_MESSAGE_ID")
                .addFields("FROM_ID", "TO_ID", "CHATTER", "TIME_MILLIS:INTEGER", "SERVER_MESSAGE_ID", "BODY"));
        // 好友（含当前登录用户）
        define(new TableDef("user_friends", "USER_CODE")
                .addFields("USER_NAME", "NICK_NAME", "USER_SHORT_NAME", "USER_EN_NAME", "USER_SEX",
                        "DEPT_CODE", "DEPT_NAME", "USER_POST", "USER_MOBILE", "USER_OFFICE_PHONE", "OFFICE_PHONE",
                        "USER_EMAIL", "USER_IMG_SRC", "SORT", "S_MTIME", "UF_FLAG:INTEGER", "HIDE_PEER_MSG",
                        "BLACKLIST", "TOP_CHAT", "STARRED_FRIEND", "UNREAD:INTEGER", "HIDE_MY_MSG",
                        "NEW_MSG_NOTIFY", "APPLY_MSG", "APPLY_STATE", "USER_TOKEN", "LOGIN_NAME",
                        "LAST_LOGIN_NAME:INTEGER", "ODEPT_CODE"));
        // 群组
        define(new TableDef("org_groups", "GROUP_CODE")
                .addFields("GROUP_NAME", "EN_NAME", "GROUP_MEMO", "GROUP_TYPE:INTEGER", "GROUP_SORT:INTEGER",
                        "TOP_CHAT", "MTYPE", "USERS", "NAMES", "ADMINS", "ANAMES", "S_USER", "S_MTIME", "GU_ALERT",
                        "IS_PUBLIC", "MAX_USERS:INTEGER", "MEMBERS_ONLY", "ALLOW_INVITES", "GU_PUBLISHER", "S_FLAG:INTEGER"));
        // 应用
        define(new TableDef("CC_OPEN_APP_DEF", "APP_ID")
                .addFields("APP_CODE", "NAME", "IMG", "ACCESS_TYPE", "ACCESS_URL", "HIDE_HEADER", "COL",
                        "TOP_CHAT", "S_MTIME", "APP_SORT:INTEGER", "DEFAULT_ENABLED", "USER_ENABLED",
                        "GROUP_NUM:INTEGER", "DISPLAY_SHARE", "SETTING_URL", "MORE_URL", "AU_FLAG",
                        "NEW_MSG_NOTIFY", "HIDE_CHAT_INPUT", "APP_DESC", "S_FLAG"));
        define(new TableDef("ServDef", "key").addFields("digest"));
        // 红点
        define(new TableDef("redFlagEvent", "APP_CODE")
                .addFields("PARENT_CODE", "UNREAD:INTEGER", "RED_FLAG:INTEGER", "CONTENT", "TIME", "USER_CODE",
                        "url"));
        // 收藏
        define(new TableDef("favorites", "CLIENT_ID")
                .addFields("ID", "TYPE", "CONTENT", "CREATE_TIME:INTEGER", "OWNER", "TIME"));
        define(new TableDef("favorites_tag", "FAVORITES_TAG_ID").addFields("NAME"));
        // No key: in BaseDao, find always returns null and save always inserts.
        define(new TableDef("favorites_tag_relation", null).addFields("FAVORITES_TAG_ID", "FAVORITES_ID"));
        // 通讯录标签
        define(new TableDef("address_tags", "TAG_ID")
                .addFields("TAG_NAME", "USER_CODES", "USER_NAMES", "USER_EMAILS", "LAST_MODIFIED:INTEGER"));
        // 日程
        define(new TableDef("calendar", "CAL_ID")
                .addFields("CAL_TITLE", "CAL_START_TIME", "CAL_END_TIME", "FULL_DAY", "NOTICE_FLAG",
                        "DONE_USERS", "DONE_USERS_NAME", "CAL_EMERGENCY", "CAL_EMERGENCY__NAME", "CAL_REMIND",
                        "CAL_REMIND__NAME", "CAL_STATE", "AUDIO_NUMBER", "IMG_NUMBER", "DEVICE_ID",
                        "S_ATIME_DEVICE", "S_MTIME_DEVICE", "S_USER", "S_FLAG:INTEGER", "clientId"));
        // 同事圈
        define(new TableDef("colleague_feed", "ID").addFields(FEED_FIELDS));
        define(new TableDef("colleague_like", "ID")
                .addFields("FEED_ID", "USER_CODE", "USER_NAME", "TIME_MILLIS:INTEGER"));
        define(new TableDef("colleague_comment", "ID")
                .addFields("FEED_ID", "_FROM", "_FROM_NAME", "_TO", "_TO_NAME", "_TEXT", "TIME",
                        "TIME_MILLIS:INTEGER"));
        define(new TableDef("colleague_cover", "ID").addFields("USER_CODE", "IMAGE"));
        define(new TableDef("colleague_message", "ID").addFields(FEED_MESSAGE_FIELDS));
        // 工作圈
        define(new TableDef("tasks", "ID")
                .addFields("NAME", "TEXT", "ICON_ID", "COVER_IMAGE", "CLIENT_ID", "STATUS",
                        "LAST_MODIFIED:INTEGER", "LAST_FEED_MODIFIED:INTEGER", "S_FLAG:INTEGER", "UNREAD:INTEGER",
                        "RED_FLAG:INTEGER", "RED_DETAIL_FLAG:INTEGER", "LAST_NOTICE", "SEND_STATE:INTEGER"));
        define(new TableDef("task_feed", "ID").addFields("TASK_ID", "SERV_ID", "FILES").addFields(FEED_FIELDS));
        define(new TableDef("task_member", "ID")
                .addFields("TASK_ID", "MEMBER", "MEMBER_NAME", "MEMBER_TYPE:INTEGER"));
        define(new TableDef("task_message", "ID").addFields("TASK_ID", "SERV_ID").addFields(FEED_MESSAGE_FIELDS));
        // 邮件
        define(new TableDef("cc_open_mail", "MAIL_ID")
                .addFields("SUBJECT", "SUMMARY", "CONTENT_MIME_TYPE", "FOLDER", "MAIL_FROM", "MAIL_TO", "CC",
                        "BCC", "USER_NAME", "USER_CODE", "RECEIVE", "RECEIVE_NAME", "RECEIVE_CODE", "RECEIVE_TIME",
                        "RECEIVE_TIME_DESC", "SEND_TIME", "SEND_FLAG:INTEGER", "OPEN_FLAG:INTEGER",
                        "FILE_FLAG:INTEGER", "IMPORTANCE", "REPLY_SIGN", "REPLY_MAIL_ID", "S_FLAG:INTEGER",
                        "S_ATIME", "S_MTIME", "SSIC_ID", "ERROR_DESC", "CLIENT_ID", "R_FLAG", "F_FLAG",
                        "OPERATION_FLAG"));
        define(new TableDef("cc_open_mail_content", "CID")
                .addFields("MAIL_ID", "CONTENT", "CONTENT_MIME_TYPE", "S_ATIME"));
        define(new TableDef("cc_open_mail_folder", "FID").addFields("FOLDER_NAME"));
        // 文件
        define(new TableDef("sy_comm_file", "FILE_ID")
                .addFields("FILE_NAME", "DIS_NAME", "FILE_CAT", "FILE_PATH", "S_MTIME", "FILE_SIZE:INTEGER",
                        "CLIENT_SERV_ID", "CLIENT_DATA_ID", "SERV_FILE_ID", "UPLOAD_ERROR_MSG",
                        "FILE_SORT:INTEGER", "FILE_CHECKSUM"));
        // 组织通讯录
        define(new TableDef("OrgAddressList", "ID").addFields(ORG_ADDRESS_FIELDS));
        define(new TableDef("OrgAddressList_private", "ID").addFields(ORG_ADDRESS_FIELDS));
        define(new TableDef("org_address_attention_org", "ID").addFields("NAME", "lastModifyTime", "S_MTIME"));
    }

    private static void define(TableDef def) {
        // Defining the same name again replaces the earlier definition.
        TABLES.put(def.getTableName(), def);
    }

    private static DbOpenHelper instance;

    /**
     * 库所属的用户编码，未登录过为 null
     */
    private String userCode;

    /**
     * 已读到的表定义（固定表及本库中已建的动态表）
     */
    private Map<String, TableDef> tableDefs = new HashMap<String, TableDef>();

    private DbOpenHelper(Context context, String userCode) {
        // SQLiteOpenHelper opens or creates the file lazily, at the first getWritableDatabase.
        super(context, getDatabaseName(userCode), null, DATABASE_VERSION);
        this.userCode = userCode;
        // Fixed tables start from their built-in definitions, so looking them up needs no schema
        // query.
        tableDefs.putAll(TABLES);
    }

    private static String getDatabaseName(String userCode) {
        return TextUtils.isEmpty(userCode) ? DATABASE_NAME + ".db" : DATABASE_NAME + "_" + userCode + ".db";
    }

    /**
     * 当前用户的数据库
     */
    public static synchronized DbOpenHelper getInstance() {
        DemoHXSDKHelper sdkHelper = EChatApp.getHxSDKHelper();
        String currUser = sdkHelper == null ? null : sdkHelper.getUserCode();
        // Every call checks the current user. A helper kept from before a login change still
        // points at the previous user's file. A change between null and a user code also switches
        // files.
        if (instance == null || !TextUtils.equals(instance.userCode, currUser)) {
            instance = new DbOpenHelper(EChatApp.applicationContext, currUser);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (TableDef def : TABLES.values()) {
            // Runs only when the file is new; every fixed table is created with its full column
            // list.
            db.execSQL(def.toCreateSql());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 补建新增的表和字段，已有数据保留
        for (TableDef def : TABLES.values()) {
            // Adds only missing tables and columns; existing columns are never dropped or retyped.
            createTableWithDefine(db, def);
        }
    }

    /**
     * 按数据字段生成动态表定义，主键为 _PK_，字段均为 TEXT
     */
    public TableDef createTableDef(String tableName, List<String> fields) {
        // The key is the same _PK_ column BaseDao reads as the Bean id.
        TableDef def = new TableDef(tableName, DYNAMIC_KEY);
        for (String field : fields) {
            def.addField(field, TableDef.TEXT);
        }
        return def;
    }

    /**
     * 表不存在则按定义创建；已存在则补上定义中缺少的字段
     */
    public synchronized void createTableWithDefine(SQLiteDatabase db, TableDef def) {
        String tableName = def.getTableName();
        if (!tableIsExist(db, tableName)) {
            db.execSQL(def.toCreateSql());
            tableDefs.put(tableName, def);
            return;
        }
        // For an existing table the definition is read from the database, so it lists the columns
        // actually present, including ones not in def.
        TableDef exist = readTableDef(db, tableName);
        for (Map.Entry<String, String> field : def.getFields().entrySet()) {
            if (!exist.hasField(field.getKey())) {
                // ADD COLUMN appends the column; existing rows get NULL in it.
                db.execSQL("ALTER TABLE " + TableDef.quote(tableName) + " ADD COLUMN "
                        + TableDef.quote(field.getKey()) + " " + field.getValue());
                exist.addField(field.getKey(), field.getValue());
            }
        }
        tableDefs.put(tableName, exist);
    }

    public boolean tableIsExist(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{tableName});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 取表定义：固定表用预置定义，动态表从库中读出
     */
    public synchronized TableDef getTableDef(String tableName) {
        // Definitions are cached per helper, that is, per user database. A table that does not
        // exist returns null and is not cached, so it is checked again on the next call.
        TableDef def = tableDefs.get(tableName);
        if (def == null) {
            SQLiteDatabase db = getWritableDatabase();
            if (tableIsExist(db, tableName)) {
                def = readTableDef(db, tableName);
                tableDefs.put(tableName, def);
            }
        }
        return def;
    }

    private TableDef readTableDef(SQLiteDatabase db, String tableName) {
        String key = null;
        LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + TableDef.quote(tableName) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            int typeIndex = cursor.getColumnIndex("type");
            int pkIndex = cursor.getColumnIndex("pk");
            while (cursor.moveToNext()) {
                String name = cursor.getString(nameIndex);
                fields.put(name, cursor.getString(typeIndex));
                // With a composite key, the last key column read becomes the key.
                if (cursor.getInt(pkIndex) > 0) {
                    key = name;
                }
            }
        } finally {
            cursor.close();
        }
        // A table without a primary key gets a null key.
        TableDef def = new TableDef(tableName, key);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            def.addField(field.getKey(), field.getValue());
        }
        return def;
    }
}
