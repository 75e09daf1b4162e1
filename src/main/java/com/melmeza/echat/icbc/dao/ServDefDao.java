/*
 * Maps the inherited BaseDao operations onto the ServDef table through a constant.
 */
package com.melmeza.echat.icbc.dao;

public class ServDefDao extends BaseDao {

    private static final String ServDef = "ServDef";

    @Override
    public String getTableName() {
        return ServDef;
    }
}
