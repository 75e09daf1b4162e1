/*
 * Binds the OrgAddressList_private table to the generic BaseDao operations.
 */
package com.melmeza.echat.icbc.dao;

public class OrgAddPrivateDao extends BaseDao {
    @Override
    public String getTableName() {
        return "OrgAddressList_private";
    }
}
