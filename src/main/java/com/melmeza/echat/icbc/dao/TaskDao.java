/*
 * Stores tasks in the tasks table and keeps their dependent rows in step. Saving fills in S_FLAG
 * as 1 when it is empty. Deleting a task removes its feeds through TaskFeedDao, which also clears
 * each feed's comments, likes and messages. It then removes the task's member rows and only then
 * the task row. LAST_MODIFIED and LAST_FEED_MODIFIED are written as small saves keyed by
 * TaskBean.KEY and read back with 0 as the default.
 */
package com.melmeza.echat.icbc.dao;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.services.jobTask.bean.TaskBean;

import java.util.List;

public class TaskDao extends BaseDao {

    private static final String LAST_MODIFIED = "LAST_MODIFIED";
    private static final String LAST_FEED_MODIFIED = "LAST_FEED_MODIFIED";

    @Override
    public String getTableName() {
        return "tasks";
    }

    @Override
    public void save(Bean saveBean) {
        // Only an empty S_FLAG is filled in, so a value set by the caller is kept.
        if (saveBean.isEmpty("S_FLAG")) {
            saveBean.set("S_FLAG", 1);
        }
        super.save(saveBean);
    }

    @Override
    public int delete(String id) {
        // A TaskFeedDao bound to this task finds its feeds, and each feed is deleted by ID so that
        // its own child rows go first.
        TaskFeedDao feedDao = new TaskFeedDao(id);
        List<Bean> list = feedDao.finds(new SqlBean().and("TASK_ID",id));
        for (Bean bean:list){
            feedDao.delete(bean.getStr("ID"));
        }

        TaskMemberDao taskMemberDao = new TaskMemberDao();
        taskMemberDao.delete(new SqlBean().and("TASK_ID",id));
        return super.delete(id);

    }

    /**
     * The saved Bean holds only the key and the timestamp. Because it goes through save, S_FLAG 1
     * is added to it as well.
     */
    public void setFeedLastMoidfy(String id,Long time){
        Bean saveBean = new Bean().set(TaskBean.KEY,id).set(LAST_FEED_MODIFIED,time);
        save(saveBean);
    }
    public void setLastMoidfy(String id,Long time){
        Bean saveBean = new Bean().set(TaskBean.KEY,id).set(LAST_MODIFIED,time);
        save(saveBean);
    }

    /**
     * Returns 0 when the task is missing or has no stored time, so callers can compare without a
     * null check.
     */
    public Long getLastFeedModified(String id) {
        Bean bean = find(id);
        return bean != null && bean.isNotEmpty(LAST_FEED_MODIFIED) ? bean.getLong(LAST_FEED_MODIFIED) : 0l;
    }

    public Long getLastModified(String id) {
        Bean bean = find(id);
        return bean != null && bean.isNotEmpty(LAST_MODIFIED) ? bean.getLong(LAST_MODIFIED) : 0l;
    }
}
