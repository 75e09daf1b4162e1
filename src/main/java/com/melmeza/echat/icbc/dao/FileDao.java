/*
 * Binds the sy_comm_file table to the generic BaseDao operations.
 */
package com.melmeza.echat.icbc.dao;

public class FileDao extends BaseDao{

    private static final String TABLE_NAME = "sy_comm_file";
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
    public static FileDao newInstance(){
        return new FileDao();
    }
}
