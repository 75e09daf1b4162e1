/*
 * Reads and writes the stored messages of one task through a TaskMsgDao, with the task id fixed
 * when the object is built. Reads filter on that TASK_ID and sort by ID descending, so the newest
 * message comes first. save converts an incoming event into flat column values before handing it
 * to the DAO, and returns the converted bean rather than the input.
 */
package com.melmeza.echat.icbc.services.jobTask;

import android.text.TextUtils;

import com.melmeza.echat.icbc.dao.TaskMsgDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import java.util.List;

public class TaskMsgServices {

    private TaskMsgDao taskMsgDao;
    private String taskId;

    public TaskMsgServices(String taskId) {
        this.taskId = taskId;
        taskMsgDao = new TaskMsgDao();
    }

    /**
     * Pages backwards through the task's messages: when lastId is given, only rows with an ID
     * below it are returned, so passing the last ID of the previous page yields the next older
     * page; a count of 0 or less falls back to 10.
     */
    public List<Bean> getMessageList(String lastId, int count) {
        SqlBean findBean = new SqlBean().desc("ID");
        if (lastId != null && !TextUtils.isEmpty(lastId)) {
            findBean.andLT("ID", lastId);
        }
        findBean.limit(
                count > 0 ? count : 10).and("TASK_ID",
                    taskId);
        return taskMsgDao.finds(findBean);
    }

    /**
     * Gives an empty Bean instead of null when the task has no messages, so callers can read
     * fields without a null check.
     */
    public Bean getTopOneMessage() {
        SqlBean findBean = new SqlBean().desc("ID");
        findBean.limit(1);
        findBean.and("TASK_ID", taskId);
        List<Bean> data = taskMsgDao.finds(findBean);
        return data.isEmpty() ? new Bean() : data.get(0);
    }

    public Bean save(Bean event) {
        Bean formatBean = formatBean(event);
        taskMsgDao.save(formatBean);
        return formatBean;
    }

    public void clear() {
        taskMsgDao.clear();
    }

    public void delete(String msgId) {
        taskMsgDao.delete(msgId);
    }

    /**
     * Top-level id, timeMillis and the nested "from" sender supply ID, TIME and the sender
     * columns, and everything else comes from the nested "datas" bean; TASK_ID is read from the
     * event, not from this object's taskId.
     */
    private Bean formatBean(Bean event) {
        Bean saveBean = new Bean();

        Bean datas = event.getBean("datas");
        long time = event.getLong("timeMillis");
        String messageId = event.getStr("id");
        Bean from = event.getBean("from");
        String fromCode = from.getStr("id");
        String fromName = from.getStr("nickName");

        saveBean.set("TIME", time);
        saveBean.set("ID", messageId);
        saveBean.set("FROM_CODE", fromCode);
        saveBean.set("FROM_NAME", fromName);
        saveBean.set("ACTION", datas.getStr("action"));
        saveBean.set("FEED_ID", datas.getStr("dataId"));
        saveBean.set("TASK_ID", datas.getStr("taskId"));
        saveBean.set("SERV_ID", datas.getStr("servId"));
        saveBean.set("FEED_IMAGE", datas.getStr("feed_image"));
        saveBean.set("FEED_TEXT", datas.getStr("feed_text"));
        saveBean.set("COMMENT_TEXT",
                     datas.getStr("comment_content"));
        saveBean.set("COMMENT_ID", datas.getStr("comment_id"));

        return saveBean;
    }
}
