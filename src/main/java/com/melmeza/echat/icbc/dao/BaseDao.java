package com.melmeza.echat.icbc.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 数据操作基类：按子类给出的表名，对 Bean 做增删改查。
 * <p>
 * 表的主键和字段来自 {@link DbOpenHelper} 中的表定义；保存时只写表中有的字段，其余键忽略。
 * 主键已存在的记录按 Bean 中的字段更新（合并），不存在的新增。查询条件、排序、分页由 {@link SqlBean} 给出。
 */
public abstract class BaseDao {

    /**
     * The id column of dynamic tables. For fixed tables the Bean id is filled in from the table's
     * key instead.
     */
    private static final String KEY_ID = "_PK_";

    /**
     * 表名
     */
    public abstract String getTableName();

    /**
     * 保存已存在的记录前调用，返回 false 则不保存
     *
     * @param saveBean 要保存的数据
     * @param oldBean  库中已有的记录
     */
    protected boolean beforeSave(Bean saveBean, Bean oldBean) {
        return true;
    }

    /**
     * 按主键取一条记录，没有时返回 null
     */
    public Bean find(String id) {
        DbOpenHelper helper = DbOpenHelper.getInstance();
        TableDef def = helper.getTableDef(getTableName());
        return findByKey(helper.getWritableDatabase(), def, id);
    }

    /**
     * 按条件查询；条件为 null 时返回全部记录
     */
    public List<Bean> finds(SqlBean sqlBean) {
        DbOpenHelper helper = DbOpenHelper.getInstance();
        TableDef def = helper.getTableDef(getTableName());
        // SELECT, WHERE and ORDER text go into the SQL verbatim; only WHERE_VALUES are bound as
        // parameters.
        String select = sqlBean == null ? "" : sqlBean.getStr(SqlBean.SELECT).trim();
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(select.length() == 0 ? "*" : select);
        // "WHERE 1=1" lets the caller's condition be appended as " AND ..." and still gives valid
        // SQL when there is none.
        sql.append(" FROM ").append(TableDef.quote(getTableName())).append(" WHERE 1=1 ");
        List<Object> values = new ArrayList<Object>();
        if (sqlBean != null) {
            sql.append(sqlBean.getStr(SqlBean.WHERE));
            values.addAll(sqlBean.<Object>getList(SqlBean.WHERE_VALUES));
            String order = sqlBean.getStr(SqlBean.ORDER).trim();
            if (order.length() > 0) {
                sql.append(" ORDER BY ").append(order);
            }
            int showNum = sqlBean.getInt(SqlBean.SHOWNUM);
            // Pages count from 1. For example, SHOWNUM 20 and NOWPAGE 3 give LIMIT 20 OFFSET 40;
            // page 0 or 1 gives the first page.
            if (showNum > 0) {
                sql.append(" LIMIT ").append(showNum);
                int nowPage = sqlBean.getInt(SqlBean.NOWPAGE);
                if (nowPage > 1) {
                    sql.append(" OFFSET ").append((nowPage - 1) * showNum);
                }
            }
        }
        return query(helper.getWritableDatabase(), def, sql.toString(), values);
    }

    /**
     * 保存：主键已存在时经 beforeSave 同意后更新 Bean 中的字段，否则新增
     */
    public void save(Bean bean) {
        DbOpenHelper helper = DbOpenHelper.getInstance();
        TableDef def = helper.getTableDef(getTableName());
        SQLiteDatabase db = helper.getWritableDatabase();
        String key = def.getKey();
        // A bean without a key value, or a table without a key, always goes through INSERT OR
        // REPLACE.
        if (key != null && bean.isNotEmpty(key)) {
            Bean oldBean = findByKey(db, def, bean.getStr(key));
            if (oldBean != null) {
                if (beforeSave(bean, oldBean)) {
                    // Update merges: columns the bean does not carry keep their stored values,
                    // unlike replace.
                    update(db, def, bean);
                }
                // When beforeSave refuses, the record is neither updated nor inserted.
                return;
            }
        }
        replace(db, def, bean);
    }

    /**
     * 在一个事务中逐条保存，每条都经过子类的 save
     */
    public void batchSave(List<Bean> list) {
        SQLiteDatabase db = DbOpenHelper.getInstance().getWritableDatabase();
        // Statements from save run in this one transaction. An exception skips
        // setTransactionSuccessful, so the whole batch is rolled back.
        db.beginTransaction();
        try {
            for (Bean bean : list) {
                save(bean);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 大批量保存：在一个事务中整行写入（主键相同的整行替换），不读旧记录，不调用 beforeSave
     */
    public void batchSaveEfficient(List<Bean> list) {
        DbOpenHelper helper = DbOpenHelper.getInstance();
        TableDef def = helper.getTableDef(getTableName());
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Bean bean : list) {
                // Each row is rewritten whole, so stored columns missing from a bean fall back to
                // their defaults.
                replace(db, def, bean);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 按主键删除，返回删除的行数
     */
    public int delete(String id) {
        DbOpenHelper helper = DbOpenHelper.getInstance();
        TableDef def = helper.getTableDef(getTableName());
        List<Object> values = new ArrayList<Object>();
        values.add(id);
        return execute(helper.getWritableDatabase(), "DELETE FROM " + TableDef.quote(getTableName())
                + " WHERE " + TableDef.quote(def.getKey()) + " = ?", values);
    }

    /**
     * 按条件删除，返回删除的行数；条件为 null 时删除全部
     */
    public int delete(SqlBean sqlBean) {
        StringBuilder sql = new StringBuilder("DELETE FROM ");
        sql.append(TableDef.quote(getTableName())).append(" WHERE 1=1 ");
        List<Object> values = new ArrayList<Object>();
        if (sqlBean != null) {
            sql.append(sqlBean.getStr(SqlBean.WHERE));
            values.addAll(sqlBean.<Object>getList(SqlBean.WHERE_VALUES));
        }
        return execute(DbOpenHelper.getInstance().getWritableDatabase(), sql.toString(), values);
    }

    /**
     * 清空表
     */
    public void clear() {
        // Only rows are deleted; the table and its columns stay.
        execute(DbOpenHelper.getInstance().getWritableDatabase(),
                "DELETE FROM " + TableDef.quote(getTableName()), new ArrayList<Object>());
    }

    private Bean findByKey(SQLiteDatabase db, TableDef def, String id) {
        if (def.getKey() == null) {
            return null;
        }
        List<Object> values = new ArrayList<Object>();
        values.add(id);
        List<Bean> list = query(db, def, "SELECT * FROM " + TableDef.quote(def.getTableName()) + " WHERE "
                + TableDef.quote(def.getKey()) + " = ?", values);
        // Only the first row is returned if several match.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 更新 Bean 中属于本表的字段（主键除外）
     */
    private void update(SQLiteDatabase db, TableDef def, Bean bean) {
        String key = def.getKey();
        StringBuilder sql = new StringBuilder("UPDATE ");
        sql.append(TableDef.quote(def.getTableName())).append(" SET ");
        List<Object> values = new ArrayList<Object>();
        for (Map.Entry<Object, Object> entry : bean.entrySet()) {
            String field = String.valueOf(entry.getKey());
            // The key is left out of SET and bound in WHERE instead.
            if (def.hasField(field) && !field.equals(key)) {
                if (!values.isEmpty()) {
                    sql.append(", ");
                }
                sql.append(TableDef.quote(field)).append(" = ?");
                values.add(entry.getValue());
            }
        }
        // A bean with no column of this table writes nothing.
        if (values.isEmpty()) {
            return;
        }
        sql.append(" WHERE ").append(TableDef.quote(key)).append(" = ?");
        values.add(bean.getStr(key));
        execute(db, sql.toString(), values);
    }

    /**
     * 写入一整行，主键相同的旧行被替换
     */
    private void replace(SQLiteDatabase db, TableDef def, Bean bean) {
        StringBuilder fields = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        for (Map.Entry<Object, Object> entry : bean.entrySet()) {
            String field = String.valueOf(entry.getKey());
            if (def.hasField(field)) {
                if (!values.isEmpty()) {
                    fields.append(", ");
                    marks.append(", ");
                }
                fields.append(TableDef.quote(field));
                marks.append('?');
                values.add(entry.getValue());
            }
        }
        // No matching columns means no statement; "() VALUES ()" would not be valid SQL.
        if (values.isEmpty()) {
            return;
        }
        // On a key conflict SQLite deletes the old row and inserts the new one, so unlisted
        // columns take their defaults.
        execute(db, "INSERT OR REPLACE INTO " + TableDef.quote(def.getTableName()) + " (" + fields + ") VALUES ("
                + marks + ")", values);
    }

    private int execute(SQLiteDatabase db, String sql, List<Object> values) {
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            bind(statement, values);
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    private List<Bean> query(SQLiteDatabase db, TableDef def, String sql, final List<Object> values) {
        // 参数按值的类型绑定（rawQuery 只能绑定非空字符串）
        Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                                    SQLiteQuery query) {
                // Parameters are bound when the cursor is created, before the first row is
                // stepped.
                bind(query, values);
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
        List<Bean> list = new ArrayList<Bean>();
        try {
            String key = def == null ? null : def.getKey();
            while (cursor.moveToNext()) {
                Bean bean = toBean(cursor);
                // Fixed tables have no _PK_ column, so the Bean id is taken from the table's own
                // key.
                if (key != null && bean.isEmpty(KEY_ID) && bean.isNotEmpty(key)) {
                    bean.setId(bean.getStr(key));
                }
                list.add(bean);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static void bind(SQLiteProgram program, List<Object> values) {
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            // SQLite parameter indexes start at 1.
            int index = i + 1;
            if (value == null) {
                program.bindNull(index);
            } else if (value instanceof Double || value instanceof Float) {
                program.bindDouble(index, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                program.bindLong(index, ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                // Booleans are stored as 1 and 0 and come back as Long.
                program.bindLong(index, (Boolean) value ? 1 : 0);
            } else if (value instanceof byte[]) {
                program.bindBlob(index, (byte[]) value);
            } else {
                program.bindString(index, value.toString());
            }
        }
    }

    /**
     * 一行转成 Bean，空值的字段不放入
     */
    private static Bean toBean(Cursor cursor) {
        Bean bean = new Bean();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                // NULL columns are left out, so the field is absent from the Bean rather than
                // null.
                case Cursor.FIELD_TYPE_NULL:
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    // Values come back as Long or Double whatever Java type was saved.
                    bean.set(name, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    bean.set(name, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    bean.set(name, cursor.getBlob(i));
                    break;
                default:
                    bean.set(name, cursor.getString(i));
                    break;
            }
        }
        return bean;
    }
}
