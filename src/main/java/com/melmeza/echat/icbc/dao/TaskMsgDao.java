/*
 * Points inherited BaseDao operations at task_message. TaskFeedDao.delete clears a feed's rows
 * here.
 */
package com.melmeza.echat.icbc.dao;

public class TaskMsgDao extends BaseDao {

    @Override
    public String getTableName() {
        return "task_message";
    }
}
