package com.melmeza.echat.icbc.dao;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表定义：表名、主键字段和各字段的类型（SQLite 类型名，按定义顺序）
 */
public class TableDef {

    public static final String TEXT = "TEXT";
    public static final String INTEGER = "INTEGER";

    private String tableName;

    /**
     * 主键字段，为 null 时表没有主键，保存总是新增
     */
    private String key;

    private LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();

    public TableDef(String tableName, String key) {
        this.tableName = tableName;
        this.key = key;
        // The key column goes in first, so it is always the first column of the table and keeps
        // the TEXT type; a later addField for the same name does nothing.
        if (key != null) {
            fields.put(key, TEXT);
        }
    }

    public String getTableName() {
        return tableName;
    }

    public String getKey() {
        return key;
    }

    /**
     * 增加字段，已有的字段保持原类型
     */
    public TableDef addField(String field, String type) {
        if (!fields.containsKey(field)) {
            fields.put(field, type);
        }
        return this;
    }

    /**
     * 按 "NAME" 或 "NAME:TYPE" 的写法增加多个字段，未写类型的为 TEXT
     */
    public TableDef addFields(String... defines) {
        for (String define : defines) {
            int index = define.indexOf(':');
            // Only a colon after the first character splits the name from the type. "AGE:INTEGER"
            // gives column AGE of type INTEGER, while "NAME" gives NAME of type TEXT.
            if (index > 0) {
                addField(define.substring(0, index), define.substring(index + 1));
            } else {
                addField(define, TEXT);
            }
        }
        return this;
    }

    public boolean hasField(String field) {
        return fields.containsKey(field);
    }

    public Map<String, String> getFields() {
        // This is a read-only view; fields can be added only through addField, which never changes
        // an existing type.
        return Collections.unmodifiableMap(fields);
    }

    /**
     * 建表语句
     */
    public String toCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append(quote(tableName)).append(" (");
        boolean first = true;
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (!first) {
                sql.append(", ");
            }
            first = false;
            sql.append(quote(entry.getKey())).append(' ').append(entry.getValue());
            // The primary key is declared on its own column. When key is null, no column gets it.
            if (entry.getKey().equals(key)) {
                sql.append(" PRIMARY KEY");
            }
        }
        sql.append(')');
        return sql.toString();
    }

    /**
     * 表名、字段名加双引号，动态表的字段来自页面数据，可能是关键字或带空格
     */
    public static String quote(String name) {
        // Embedded double quotes are doubled, so the name a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
