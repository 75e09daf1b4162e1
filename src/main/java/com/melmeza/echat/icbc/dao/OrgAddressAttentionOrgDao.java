/*
 * Binds the inherited BaseDao data-access helpers to the org_address_attention_org table.
 */
package com.melmeza.echat.icbc.dao;

public class OrgAddressAttentionOrgDao extends BaseDao {
    @Override
    public String getTableName() {
        return "org_address_attention_org";
    }
}
