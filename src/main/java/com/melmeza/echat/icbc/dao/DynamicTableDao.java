/*
 * Gives each logical table a physical SQLite table named with a fixed prefix, created on first
 * write from the keys of the bean being saved. Reads and deletes first check through the shared
 * DbOpenHelper singleton whether the table exists. If it does not, they return an empty Bean, an
 * empty list or 0 instead of querying, so callers can use this DAO before anything was saved.
 * Writes call ensureTable before delegating to BaseDao.
 */
package com.melmeza.echat.icbc.dao;

import android.database.sqlite.SQLiteDatabase;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 动态表数据操作类，表在首次保存时按数据字段创建
 */
public class DynamicTableDao extends BaseDao {

    /**
     * Suffix supplied by the caller; getTableName prefixes it, so "orders" maps to
     * "dynamic_table_orders".
     */
    private String table = "";

    public DynamicTableDao(String table) {
        this.table = table;
    }

    @Override
    public String getTableName() {
        return "dynamic_table_" + table;
    }

    @Override
    public Bean find(String _PK_) {
        boolean exist = tableIsExist();
        if (exist) {
            return super.find(_PK_);
        } else {
            return new Bean();
        }
    }

    @Override
    public List<Bean> finds(SqlBean sb) {
        boolean exist = tableIsExist();
        if (exist) {
            return super.finds(sb);
        } else {
            return new ArrayList<Bean>();
        }
    }

    @Override
    public void save(Bean bean) {
        // 保存操作保证表存在且字段存在
        ensureTable(bean);
        super.save(bean);
    }

    @Override
    public int delete(String _PK_) {
        boolean exist = tableIsExist();
        if (exist) {
            return super.delete(_PK_);
        } else {
            return 0;
        }
    }

    @Override
    public int delete(SqlBean sb) {
        boolean exist = tableIsExist();
        if (exist) {
            return super.delete(sb);
        } else {
            return 0;
        }
    }

    @Override
    public void batchSave(List<Bean> list) {
        // The list must be non-empty, since get(0) throws otherwise; the table definition comes
        // from the first bean's keys only.
        Bean bean = list.get(0);
        ensureTable(bean);
        super.batchSave(list);
    }

    /**
     * Fills a missing _PK_ with a random UUID object before the keys are read, so _PK_ is always
     * among the column names passed to createTableDef.
     */
    private void ensureTable(Bean bean) {
        if (bean.isEmpty("_PK_")) {
            bean.set("_PK_", UUID.randomUUID());
        }
        Set<Object> keys = bean.keySet();
        List<String> fields = new ArrayList<String>();
        for (Object key : keys) {
            fields.add(key.toString());
        }
        TableDef def = getDbOpenHelper().createTableDef(getTableName(), fields);
        SQLiteDatabase db = getDbOpenHelper().getWritableDatabase();
        getDbOpenHelper().createTableWithDefine(db, def);
    }

    private boolean tableIsExist() {
        // Stays false when no helper instance is available, which makes every read and delete take
        // its empty branch.
        boolean value = false;
        DbOpenHelper helper = this.getDbOpenHelper();
        if (helper != null) {
            SQLiteDatabase db = helper.getWritableDatabase();
            String tableName = getTableName();
            value = helper.tableIsExist(db, tableName);
        }
        return value;

    }

    private DbOpenHelper getDbOpenHelper() {
        return DbOpenHelper.getInstance();

    }
}
