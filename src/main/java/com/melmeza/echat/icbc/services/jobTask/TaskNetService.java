/*
 * Keeps the local task and task-member tables in step with the CC_COMM_TASKS server service.
 * updateFromRemote picks a full download when no sync timestamp is stored in KeyValueMgr and an
 * incremental fetch after that timestamp otherwise; both paths write results through
 * saveListToLocal and then advance the stored timestamp. saveDataToLocal applies one record: a
 * DELETE action becomes a soft delete through TaskService, and anything else replaces the task's
 * member rows and saves the task. Every network call forwards success and error to the caller's
 * ShortConnHandler when one is given.
 */
package com.melmeza.echat.icbc.services.jobTask;

import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.dao.TaskDao;
import com.melmeza.echat.icbc.dao.TaskMemberDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.jobTask.bean.MemberBean;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class TaskNetService {

    /**
     * Server service name that every request in this class is sent to.
     */
    private static final String SERV_ID = "CC_COMM_TASKS";

    /**
     * KeyValueMgr key holding the last sync timestamp.
     */
    public static final String TASK_LAST_MODIFIED = "TASK_LAST_MODIFIED";
    /**
     * Field in server records carrying their modification time, used to advance the sync
     * timestamp.
     */
    public static final String LAST_MODIFIED = "LAST_MODIFIED";

    /**
     * 新建或者修改工作内容 saveTask(task)
     */
    public static void saveTask(Bean bean, ShortConnHandler handler) {
        ShortConnection.doAct(SERV_ID, "save", bean, handler);
    }

    /**
     * 退出任务 quitTask(taskId）
     */
    public static void quitTask(String taskId, ShortConnHandler handler) {
        Bean bean = new Bean().set("ID", taskId);
        ShortConnection.doAct(SERV_ID, "quitTask", bean, handler);
    }

    /**
     * Defaults to -1 when nothing has been stored, which updateFromRemote reads as never synced.
     */
    public static Long getLastModified() {
        return KeyValueMgr.getValue(TASK_LAST_MODIFIED, -1L);
    }

    public static void setLastModified(Long value) {
        KeyValueMgr.saveValue(TASK_LAST_MODIFIED, value);
    }

    /**
     * Any stored value of 0 or below forces a full load; a positive one fetches only changes after
     * it.
     */
    public static void updateFromRemote(final BaseActivity baseActivity,
            final ShortConnHandler handler) {
        Long lastModified = getLastModified();
        if (lastModified <= 0) {
            getMyAllTasks(baseActivity, handler);
            return;
        }

        getTaskIncrements(lastModified, handler);
    }

    /**
     * 获取我的全部任务
     * <p/>
     * getMyAllTasks()
     */
    public static void getMyAllTasks(final BaseActivity baseActivity,
            final ShortConnHandler handler) {
        // The loading dialog is dismissed in both callbacks, after the caller's handler has run.
        baseActivity.showLoadingDlg("第一次加载数据，请稍后");
        ShortConnection.doAct(SERV_ID, "getMyAllTasks", null,
                              new ShortConnHandler() {
                                  @Override
                                  public void onSuccess(OutBean outBean) {
                                      List<Bean> datas = outBean
                                              .getDataList();
                                      if (!datas.isEmpty()) {
                                          saveListToLocal(datas);
                                          // The sync point comes from the first record of the full
                                          // list; if the list is empty nothing is stored, so the
                                          // next updateFromRemote again does a full load.
                                          setLastModified(datas.get(0)
                                                          .getLong(LAST_MODIFIED));
                                      }
                                      if (handler != null)
                                          handler.onSuccess(outBean);
                                      baseActivity.cancelLoadingDlg();
                                  }

                                  @Override
                                  public void onError(OutBean outBean) {
                                      if (handler != null)
                                          handler.onError(outBean);
                                      baseActivity.cancelLoadingDlg();
                                  }
                              });
    }

    /**
     * 获取指定时间之后的任务增量
     * <p/>
     * getTaskIncrements(date)
     */
    public static void getTaskIncrements(Long lastModifyDate,
            final ShortConnHandler handler) {

        Bean bean = new Bean();
        // Without a positive timestamp no filter is sent; with one, the server is asked for
        // changes whose START_TIME is "gt" that value.
        if (lastModifyDate != null && lastModifyDate > 0) {
            bean.set("OPERATOR", "gt")
                    .set("START_TIME", lastModifyDate);
        }
        ShortConnection.doAct(SERV_ID,
                              "getTaskIncrements", bean,
                              new ShortConnHandler() {
                                  @Override
                                  public void onSuccess(
                                          OutBean outBean) {
                                      List<Bean> datas = outBean
                                              .getDataList();
                                      if (!datas.isEmpty()) {
                                          EMLog.d(
                                                  "getTaskIncrements",
                                                  JsonUtils.toJson(datas));
                                          List<Bean> list = new ArrayList<Bean>();
                                          for (Bean bData : datas) {
                                              // A change record either carries the whole task
                                              // under DATA or, when DATA is empty, only DATA_ID
                                              // and ACTION; e.g. {DATA_ID:"t1", ACTION:"DELETE"}
                                              // becomes {ID:"t1", ACTION:"DELETE"}, which
                                              // saveDataToLocal turns into a soft delete.
                                              if (bData.isEmpty("DATA")) {
                                                  Bean ins = new Bean()
                                                          .set("ID", bData.getStr("DATA_ID"))
                                                          .set("ACTION", bData.getStr("ACTION"));
                                                  list.add(ins);
                                              } else {
                                                  list.add(bData.getBean("DATA"));
                                              }
                                          }
                                          saveListToLocal(list);
                                          // Unlike the full load, the sync point here is read from
                                          // the last change record.
                                          setLastModified(datas.get(
                                                  datas.size() - 1)
                                                          .getLong(LAST_MODIFIED));
                                      }
                                      if (handler != null)
                                          handler.onSuccess(outBean);
                                  }

                                  @Override
                                  public void onError(
                                          OutBean outBean) {
                                      if (handler != null)
                                          handler.onError(outBean);
                                  }
                              });
    }

    /**
     * Both DAOs are created once and reused for every record in the list.
     */
    public static void saveListToLocal(List<Bean> list) {
        TaskDao dao = new TaskDao();
        TaskMemberDao taskmdao = new TaskMemberDao();
        for (Bean data : list) {
            saveDataToLocal(data, dao, taskmdao);
        }
    }

    /**
     * Null DAOs are replaced with new ones, so single-record callers such as
     * TaskService.submitRemote can pass null.
     */
    public static void saveDataToLocal(Bean data, TaskDao dao,
            TaskMemberDao taskmdao) {
        if (dao == null) dao = new TaskDao();
        if (taskmdao == null) taskmdao = new TaskMemberDao();
        // Deletion only marks the row with S_FLAG 2 through TaskService, so the task row stays but
        // getMyTaskList no longer returns it.
        if (data.equals("ACTION", "DELETE")) {
            TaskService.instance().delete(data.getStr("ID"));
        }
        else {
            List<Bean> members = data.getList("MEMBERS");
            // Members are replaced only when the record carries a non-empty list: all rows for the
            // task are deleted and the new ones inserted, so removed members do not linger;
            // without MEMBERS the existing rows are kept.
            if (!members.isEmpty()) {
                taskmdao
                        .delete(new SqlBean()
                                        .and("TASK_ID", data.getStr(
                                                "ID")));
                for (Bean member : members) {
                    // The member key is TASK_ID and MEMBER joined without a separator, e.g. "t1"
                    // and "u9" give "t1u9".
                    member.set(MemberBean.KEY, member.getStr(
                            MemberBean.TASK_ID) + member
                            .getStr(MemberBean.MEMBER));
                    taskmdao.save(member);
                }
            }
            // MEMBERS is dropped before the task is saved because members live in their own table;
            // SEND_STATE 1 differs from the 3 that TaskService.createLocal sets.
            data.remove("MEMBERS");
            data.set("SEND_STATE", 1);
            dao.save(data);
        }
    }

    /**
     * 获取任务变更记录
     * <p/>
     * getTaskChangelog(taskId,changeId,count)
     */
    public static void getTaskChangeLog(String taskId, String changeId,
            int count, final ShortConnHandler handler) {
        // changeId is sent as "_id" and count as COUNT; the server reply reaches the handler
        // unchanged.
        Bean input = new Bean().set("TASK_ID", taskId)
                .set("_id", changeId).set(
                        "COUNT", count);
        ShortConnection.doAct(SERV_ID, "getTaskChangelog",
                              input, new ShortConnHandler() {

                                  @Override
                                  public void onSuccess(
                                          OutBean outBean) {
                                      if (handler != null)
                                          handler.onSuccess(outBean);
                                  }

                                  @Override
                                  public void onError(
                                          OutBean outBean) {
                                      if (handler != null)
                                          handler.onError(outBean);
                                  }
                              });
    }

}
