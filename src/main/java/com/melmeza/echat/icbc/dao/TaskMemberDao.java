/*
 * Points inherited BaseDao operations at task_member. TaskDao.delete clears a task's rows here.
 */
package com.melmeza.echat.icbc.dao;

public class TaskMemberDao extends BaseDao {


    @Override
    public String getTableName() {
        return "task_member";
    }

}
