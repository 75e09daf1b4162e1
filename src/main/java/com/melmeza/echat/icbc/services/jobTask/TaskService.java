/*
 * Lazily created singleton that joins local task storage with server saves made through
 * TaskNetService. create first stores a local row keyed by the current time, then submits; on
 * success that row is deleted by CLIENT_ID and the server's record is stored in its place,
 * advancing the sync timestamp. Most other methods change one column of a task (flags, unread
 * count, last notice) by saving a bean that holds only the key and that column. It also reads
 * member rows and totals unread counts and flags across tasks into a red-flag event.
 */
package com.melmeza.echat.icbc.services.jobTask;

import android.text.TextUtils;

import com.melmeza.echat.icbc.dao.TaskDao;
import com.melmeza.echat.icbc.dao.TaskMemberDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.dis.RedFlagEventMgr;
import com.melmeza.echat.icbc.services.jobTask.bean.MemberBean;
import com.melmeza.echat.icbc.services.jobTask.bean.TaskBean;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;

import java.util.List;

public class TaskService {
    public static final String TASK_CHAT_SHOW_FLAG = "TASK_CHAT_SHOW_FLAG";

    private static TaskService taskService;

    private TaskDao taskDao;
    private TaskMemberDao taskMemberDao;

    /**
     * Built on first call and shared afterwards; TaskNetService.saveDataToLocal also reaches it to
     * apply deletes.
     */
    public static TaskService instance() {
        if (taskService == null) taskService = new TaskService();
        return taskService;
    }

    private TaskService() {
        taskDao = new TaskDao();
        taskMemberDao = new TaskMemberDao();
    }

    /**
     * The local row is written only after the server accepts the save, and it is the bean as
     * passed in, not the server's reply.
     */
    public void save(final Bean save, final ShortConnHandler handler) {
        TaskNetService.saveTask(save, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                taskDao.save(save);
                if (handler != null)
                    handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                if (handler != null)
                    handler.onError(outBean);
            }
        });
    }

    /**
     * Soft delete: S_FLAG 2 excludes the task from getMyTaskList without removing the row.
     */
    public void delete(String taskId) {
        Bean save = new Bean().set("ID", taskId).set("S_FLAG",
                                                     2);
        // 标记为删除
        taskDao.save(save);
    }

    /**
     * The local row is written before submitting so the task exists locally while the request is
     * pending.
     */
    public void create(final Bean data, final ShortConnHandler handler) {
        createLocal(data);
        submitRemote(data, handler);
    }

    public void submitRemote(final Bean data, final ShortConnHandler handler) {
        TaskNetService.saveTask(data, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // Removes the row that createLocal stored under the same CLIENT_ID, which the
                // submitted bean carries because createLocal set it on the caller's bean.
                deleteByClientId(data.getStr(TaskBean.CLIENT_ID));

                // From here data is the server's returned record, shadowing the submitted bean; it
                // is saved like a synced record and its LAST_MODIFIED becomes the new sync point.
                Bean data = (Bean) outBean.getData();
                TaskNetService.saveDataToLocal(data, null, null);
                TaskNetService.setLastModified(data.getLong(
                        TaskNetService.LAST_MODIFIED));

                if (handler != null)
                    handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                if (handler != null)
                    handler.onError(outBean);
            }
        });
    }

    private void createLocal(Bean data) {
        long currentTime = System.currentTimeMillis();
        // The same millisecond value becomes KEY, CLIENT_ID and LAST_MODIFIED of the local copy,
        // and CLIENT_ID is also set on the original so the request sent afterwards carries it.
        data.set(TaskBean.CLIENT_ID, currentTime);
        Bean local = data.copyOf()
                .set(TaskBean.KEY, currentTime)
                .set(TaskBean.CLIENT_ID, currentTime)
                .set(TaskNetService.LAST_MODIFIED,
                     currentTime)
                .set("SEND_STATE", 3);
        taskDao.save(local);
    }

    private void deleteByClientId(String clientId) {
        SqlBean delete = new SqlBean().and(TaskBean.CLIENT_ID, clientId);
        taskDao.delete(delete);
    }

    /**
     * Returns non-deleted tasks, most recently modified first.
     */
    public List<Bean> getMyTaskList() {
        SqlBean findBean = new SqlBean().andNot("S_FLAG",
                                                2).desc(
                "LAST_MODIFIED");
        return taskDao.finds(findBean);
    }

    /**
     * Saves a bean holding only the key and RED_FLAG, stored as 1 for true and 0 for false.
     */
    public void setRedFlag(String taskId, boolean flag) {
        Bean update = new Bean().set(TaskBean.KEY, taskId)
                .set("RED_FLAG", flag ? 1 : 0);
        taskDao.save(update);
    }

    public void setRedDetailFlag(String taskId, boolean flag) {
        Bean update = new Bean().set(TaskBean.KEY, taskId).set(
                "RED_DETAIL_FLAG",
                flag ? 1 : 0);
        taskDao.save(update);
    }

    /**
     * Does nothing when no task row exists for taskId.
     */
    public void setLastNotice(String taskId, String lastNotice) {
        Bean bean = taskDao.find(taskId);
        if (bean != null) {
            Bean update = new Bean().set(TaskBean.KEY, taskId).set(
                    "LAST_NOTICE", lastNotice);
            taskDao.save(update);
        }
    }

    /**
     * Returns null when the task or its notice is missing; text wrapped in braces is parsed as
     * JSON, anything else is wrapped, e.g. "hello" becomes {MESSAGE:"hello"}.
     */
    public Bean getLastNoticeBean(String taskId) {
        Bean bean = taskDao.find(taskId);
        Bean retBean = null;
        if (bean != null && bean.isNotEmpty("LAST_NOTICE")) {
            String lastNotice = bean.getStr("LAST_NOTICE");
            // JSON 格式的通知解析为 Bean，否则作为纯文本消息
            if (lastNotice.startsWith("{") && lastNotice.endsWith("}")) {
                retBean = JsonUtils.toBean(lastNotice);
            }
            else {
                retBean = new Bean().set("MESSAGE", lastNotice);
            }
        }
        return retBean;
    }

    /**
     * Empty string when there is no notice.
     */
    public String getLastNoticeMessage(String taskId) {
        Bean bean = getLastNoticeBean(taskId);
        return bean != null ? bean.getStr("MESSAGE") : "";
    }

    public String getLastNoticeFrom(String taskId) {
        Bean bean = getLastNoticeBean(taskId);
        return bean != null ? bean.getStr("USER_CODE") : "";
    }

    /**
     * Read-modify-write on the stored count: UNREAD 3 plus count 2 saves 5; a missing task is
     * skipped.
     */
    public void addUnread(String taskId, int count) {
        Bean bean = taskDao.find(taskId);
        if (bean != null) {
            int unread = bean.getInt("UNREAD");
            unread += count;
            Bean update = new Bean().set(TaskBean.KEY, taskId).set(
                    "UNREAD", unread);
            taskDao.save(update);
        }
    }

    public void addUnread(String taskId) {
        addUnread(taskId, 1);
    }

    public void clearUnread(String taskId) {
        Bean update = new Bean().set(TaskBean.KEY, taskId).set("UNREAD",
                                                               0);
        taskDao.save(update);
    }

    /**
     * Sums UNREAD over every task row, including soft-deleted ones, and sets RED_FLAG 1 if any
     * task has RED_FLAG or RED_DETAIL_FLAG at 1, else 2; e.g. tasks with unread 2 and 0, one
     * flagged, give UNREAD 2 and RED_FLAG 1.
     */
    public void saveToOutRedFlag(long time, String content) {
        Bean redFlag = new Bean().set("APP_CODE",
                                      "TASK")
                .set("TIME", time)
                .set(
                        "CONTENT", content);
        int unread = 0;
        boolean flag = false;
        List<Bean> tasks = taskDao.finds(new SqlBean());
        for (Bean task : tasks) {
            unread += task.getInt("UNREAD");
            if (task.getInt("RED_DETAIL_FLAG") == 1 || task
                    .getInt("RED_FLAG") == 1)
                flag = true;
        }
        redFlag.set("UNREAD", unread).set("RED_FLAG", flag ? 1 : 2);
        RedFlagEventMgr.instance().save(redFlag, "discovery");
        KeyValueMgr.saveValue(TASK_CHAT_SHOW_FLAG, "true");
    }

    /**
     * The cover is saved locally first, then only ID and COVER_IMAGE are submitted through
     * submitRemote.
     */
    public void changeCover(String id, String coverId, ShortConnHandler handler) {
        Bean param = new Bean().set("ID", id).set("COVER_IMAGE",
                                                  coverId);
        taskDao.save(param);
        submitRemote(param, handler);
    }

    /**
     * Members come back ordered by MEMBER_TYPE, then MEMBER.
     */
    public List<Bean> getMembers(String taskId) {
        SqlBean findBean = new SqlBean().and("TASK_ID",
                                             taskId).orders(
                "MEMBER_TYPE,MEMBER");
        return taskMemberDao.finds(findBean);
    }

    /**
     * Returns an empty Bean for an empty task id or when no system member exists; with several
     * matches the first one is used.
     */
    public Bean getSystem(String taskId) {
        Bean sysBean;
        if (TextUtils.isEmpty(taskId)) {
            sysBean = new Bean();
        }
        else {
            SqlBean findBean = new SqlBean().and("TASK_ID", taskId)
                    .and(MemberBean.MEMBER_TYPE,
                         MemberBean.TYPE_SYSTEM);
            List<Bean> list = taskMemberDao.finds(findBean);
            sysBean = list.isEmpty() ? new Bean() : list.get(0);
        }
        return sysBean;
    }

    /**
     * True only when the task's system member is the current user.
     */
    public boolean ifSystem(String taskId) {
        Bean sysBean = getSystem(taskId);
        return sysBean.equals(MemberBean.MEMBER, MomentsUtils.getUserCode());
    }
}
