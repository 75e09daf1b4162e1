/*
 * Points the inherited BaseDao query and save operations at the redFlagEvent table.
 */
package com.melmeza.echat.icbc.dao;

public class RedFlagEventDao extends BaseDao {
    @Override
    public String getTableName() {
        return "redFlagEvent";
    }
}
