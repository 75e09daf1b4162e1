/*
 * Edits one field of a task (its name, its member list or its description), chosen by the TYPE
 * extra. onCreate reads the type, a task bean passed as JSON under EXCHANGE_DATA, the task id and
 * the auto-save flag, and refresh shows and fills the matching view from the bean. The bar button
 * calls doResult. Without auto-save, the edited bean goes back to the caller through setResult.
 * With auto-save, only the task key and the changed field go to submitRemote, which saves on the
 * server, stores the returned record locally and reloads tasks before reporting.
 */
package com.melmeza.echat.icbc.chatui.jobTask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.MemberListActivity;
import com.melmeza.echat.icbc.chatui.adapter.TaskMemberSelectAdapter;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.dao.TaskDao;
import com.melmeza.echat.icbc.services.GroupMember;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.jobTask.TaskNetService;
import com.melmeza.echat.icbc.services.jobTask.TaskService;
import com.melmeza.echat.icbc.services.jobTask.bean.TaskBean;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CreateDetailActivity extends TaskBase {
     /**
      * Picks the single field this screen edits; read from the intent under TYPE_KEY, it drives
      * the switch in both refresh and doResult.
      */
     public enum TYPE {
          NAME, MEMBER, DESC
     }

     public static final String TYPE_KEY = "type";
     private EditText name;
     private GridView gridview;
     private EditText desc;
     private TextView toMember;
     private TYPE type;
     private TaskMemberSelectAdapter adapter;
     /**
      * Members shown in the grid and handed to the adapter; refresh and addMembers append to it
      * and doResult reads it, so the grid and the saved data come from this one list.
      */
     private List<GroupMember> list;
     private Bean bean;
     /**
      * Member codes present when the screen opened; the diff in doResult removes entries from it
      * in place, leaving only the removed codes.
      */
     private List<String> oldUserList;
     private String taskId;
     /**
      * Passed to the member adapter; looked up from TaskService for the task id, but forced to
      * true whenever auto-save is off.
      */
     private boolean isSystem;
     private boolean isAutoSave = false;
     public static final String IS_AUTO_SAVE = "IS_AUTO_SAVE";

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.activity_create_detail);
          list = new ArrayList<GroupMember>();
          name = (EditText) findViewById(R.id.name);
          gridview = (GridView) findViewById(R.id.gridview);
          desc = (EditText) findViewById(R.id.desc);
          toMember = (TextView) findViewById(R.id.toMember);

          type = (TYPE) getIntent().getSerializableExtra(TYPE_KEY);
          // Working copy of the task: every branch of refresh reads from it and every branch of
          // doResult writes back into it or copies fields out of it.
          bean = toBean(getIntent().getStringExtra(EXCHANGE_DATA));
          taskId = getIntent().getStringExtra("taskId");
          isAutoSave = getIntent().getBooleanExtra(IS_AUTO_SAVE, false);
          isSystem = TaskService.instance().ifSystem(taskId);

          // The label shows save when edits go straight to the server, and done when they are
          // handed back to the calling screen.
          String title = isAutoSave ? "保存" : "完成";
          if (!isAutoSave) {// 非保存状态 都是系统管理员
               isSystem = true;
          }
          setBarRightText(title,new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    doResult();
               }
          });
          // Only for the member screen of a task that already has an id: the right_text view is
          // hidden, and viewing members and quitting the task are offered.
          if (!TextUtils.isEmpty(taskId) && type == TYPE.MEMBER) {
               findViewById(R.id.right_text).setVisibility(View.GONE);

               toMember.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                         Intent intent = new Intent(CreateDetailActivity.this, MemberListActivity.class);
                         // The task id is sent under the GROUP_ID key.
                         intent.putExtra("GROUP_ID", taskId);
                         startActivity(intent);
                    }
               });
               final TextView quitTask = (TextView) findViewById(R.id.quitTask);
               quitTask.setVisibility(View.VISIBLE);
               quitTask.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                         final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(CreateDetailActivity.this);
                         dialog.setContentText("确定要删除并退出此项工作事务吗?退出后,将删除数据,并且您将不能主动参与到此项工作事务中。").setConfirmText("退出").setCancelText("不退出").setConfirmListener(new View.OnClickListener() {
                              @Override
                              public void onClick(View v) {
                                   dialog.dismiss();
                                   // The quit request goes to the server first; the local task row
                                   // is deleted and the list screen opened only after the server
                                   // reports success.
                                   TaskNetService.quitTask(taskId, new ShortConnHandler() {
                                        @Override
                                        public void onSuccess(OutBean outBean) {
                                             new TaskDao().delete(taskId);
                                             showShortMsg(getString(R.string.task_logout_success));
                                             startActivity(new Intent(CreateDetailActivity.this, TaskActivity.class));
                                        }
                                        @Override
                                        public void onError(OutBean outBean) {
                                             showShortMsg(getString(R.string.task_logout_fail));
                                        }
                                   });
                              }
                         });
                    }
               });
          }
          // The starting codes are taken straight from the bean's ADD_MEMBERS JSON, separately
          // from the GroupMember objects refresh builds, so later changes to list leave
          // oldUserList as it was.
          List<Bean> li = JsonUtils.toBeanList(bean.getStr(TaskBean.ADD_MEMBERS));
          // 记录变更数据
          oldUserList = getUserCodeList(li);
          refresh();
     }

     /**
      * Collects the "CODE" value of each bean in order, keeping duplicates as they come.
      */
     private List<String> getUserCodeList(List<Bean> beanList) {
          List<String> list = new ArrayList<String>();
          for (Bean b : beanList) {
               list.add(b.getStr("CODE"));
          }
          return list;
     }

     /**
      * Same as getUserCodeList but for the GroupMember objects currently in the grid, read through
      * getCode.
      */
     private List<String> getUserCodeList2(List<GroupMember> beanList) {
          List<String> list = new ArrayList<String>();
          for (GroupMember b : beanList) {
               list.add(b.getCode());
          }
          return list;
     }

     /**
      * Shows only the view that belongs to the current type and sets its bar title. For MEMBER it
      * turns the ADD_MEMBERS JSON into GroupMember objects appended to list before building the
      * adapter.
      */
     private void refresh() {
          switch (type) {
               case NAME:
                    name.setVisibility(View.VISIBLE);
                    setBarTitle(R.string.task_write_name);
                    name.setText(bean.getStr(TaskBean.NAME));
                    break;
               case MEMBER:
                    gridview.setVisibility(View.VISIBLE);
                    // The link to the full member list appears only in auto-save mode, where a
                    // task id exists.
                    if (isAutoSave) {
                         toMember.setVisibility(View.VISIBLE);
                    }
                    List<Bean> li = JsonUtils.toBeanList(bean.getStr(TaskBean.ADD_MEMBERS));
                    for (Bean b : li) {
                         // The member is added to list before copyFrom fills it; it is the same
                         // object, so the list entry ends up holding the copied fields.
                         AtomicReference<GroupMember> member = new AtomicReference<GroupMember>(new GroupMember());
                         list.add(member.get());
                         member.get().copyFrom(b);
                    }

                    adapter = new TaskMemberSelectAdapter(this, list, taskId, isSystem);
                    gridview.setAdapter(adapter);
                    setBarTitle(R.string.task_write_member);
                    break;
               case DESC:
                    desc.setVisibility(View.VISIBLE);
                    setBarTitle(R.string.task_write_desc);
                    desc.setText(bean.getStr(TaskBean.TEXT));
                    break;
               default:
                    break;
          }
     }

     private void doResult() {
          switch (type) {
               case NAME:
                    String nameValue = name.getText().toString();
                    bean.set(TaskBean.NAME, nameValue);
                    if  (isAutoSave) {
                         // copyOf keeps only the listed keys, so the server receives just the task
                         // key and the new name.
                         Bean saveBean = bean.copyOf(new String[]{TaskBean.KEY, TaskBean.NAME});
                         this.submitRemote(saveBean, true);
                    }else {
                         setResult(Activity.RESULT_OK, new Intent().putExtra(EXCHANGE_DATA, bean.toString()));
                         finish();
                    }
                    break;
               case MEMBER:
                    if  (isAutoSave) {
                         // 提交变更数据
                         List<String> nowUserList = getUserCodeList2(list);

                         // Codes in both lists are dropped from both. Example: old [a,b,c], now
                         // [b,c,d] gives sameList [b,c], so d is sent as added and a as removed,
                         // each list joined by Lang.arrayJoin.
                         List<String> sameList = new ArrayList<String>();
                         for (String nowCode : nowUserList) {
                              if (oldUserList.contains(nowCode)) {
                                   sameList.add(nowCode);
                              }
                         }
                         nowUserList.removeAll(sameList);
                         oldUserList.removeAll(sameList);
                         Bean saveBean = bean.copyOf(new String[]{TaskBean.KEY});
                         saveBean.set(TaskBean.ADD_MEMBERS, Lang.arrayJoin(nowUserList));
                         saveBean.set(TaskBean.REMOVE_MEMBERS, Lang.arrayJoin(oldUserList));
                         this.submitRemote(saveBean, true);
                    }else {
                         // Without auto-save the whole current list is serialized back into
                         // ADD_MEMBERS, so the caller receives the full member list rather than a
                         // diff.
                         bean.set(TaskBean.ADD_MEMBERS, JsonUtils.toJson(list));
                         setResult(Activity.RESULT_OK, new Intent().putExtra(EXCHANGE_DATA, bean.toString()));
                         finish();
                    }
                    break;
               case DESC:
                    String descValue = desc.getText().toString();
                    bean.set(TaskBean.TEXT, descValue);
                    if  (isAutoSave) {
                         Bean saveBean = bean.copyOf(new String[]{TaskBean.KEY,TaskBean.TEXT});
                         this.submitRemote(saveBean, true);
                    }else {
                         setResult(Activity.RESULT_OK, new Intent().putExtra(EXCHANGE_DATA, bean.toString()));
                         finish();
                    }
                    break;
               default:
                    break;
          }
     }

     /**
      * Shows the loading dialog, saves, then refreshes every task from the server. Every success
      * and error path closes the dialog. ifFinish decides whether the screen closes after a full
      * success; addMembers passes false so the member screen stays open.
      */
     private void submitRemote(Bean saveBean, final boolean ifFinish) {
          showLoadingDlg("正在保存数据...");
          TaskNetService.saveTask(saveBean, new ShortConnHandler() {
               @Override
               public void onSuccess(OutBean outBean) {
                    Bean updateBean = outBean.getBean("_DATA_");
                    // Only a returned record that carries a task key is written to the local
                    // store.
                    if  (updateBean.isNotEmpty(TaskBean.KEY)) {
                         TaskService.instance().save(updateBean, null);
                    }
                    // The success message waits for this full reload; if the reload fails its
                    // error is shown even though the save itself went through.
                    TaskNetService.updateFromRemote(CreateDetailActivity.this,  new ShortConnHandler() {
                         @Override
                         public void onSuccess(OutBean outBean) {
                              cancelLoadingDlg();
                              showLongMsg("保存成功");
                              if (ifFinish) {
                                  finish();
                              }
                         }

                         @Override
                         public void onError(OutBean outBean) {
                              cancelLoadingDlg();
                              showLongMsg(outBean.getRealErrorMsg());
                         }
                    });
               }

               @Override
               public void onError(OutBean outBean) {
                    cancelLoadingDlg();
                    showLongMsg(outBean.getRealErrorMsg());
               }
          });
     }

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          // Any result that carries data is treated as a member pick, whatever the request and
          // result codes are.
          if  (data != null) {
               List<String> ids = data.getStringArrayListExtra("ids");
               List<String> names = data.getStringArrayListExtra("names");
               addMembers(ids, names);
          }
          super.onActivityResult(requestCode, resultCode, data);
     }

     /**
      * ids and names are parallel lists, so a size mismatch is ignored as a whole. The new members
      * are shown at once and, for an existing task, sent as a comma-joined code list, and the
      * screen stays open.
      */
     private void addMembers(List<String> ids, List<String> names) {
          if  (ids == null || ids.size() == 0) {
               return;
          }
          if  (names == null || ids.size() != names.size()) {
               return;
          }
          StringBuilder addBuilder = new StringBuilder();
          // Adapter change notices are left to the single notifyDataSetChanged at the end.
          adapter.setNotifyOnChange(false);
          for (int i = 0, len = ids.size(); i < len; i++) {
               String id = ids.get(i);
               String name = names.get(i);
               GroupMember gm = new GroupMember();
               gm.setCode(id);
               gm.setName(name);
               list.add(gm);
               // Builds the comma-joined code list. For example, ids [u1,u2] give "u1,u2".
               if  (i == 0) {
                    addBuilder.append(id);
               }else {
                    addBuilder.append(",").append(id);
               }
          }
          // a task being created has no id yet: its members go back to CreateActivity with doResult
          if  (addBuilder.length() > 0 && isAutoSave) {
               Bean saveBean = bean.copyOf(new String[]{TaskBean.KEY});
               saveBean.set(TaskBean.ADD_MEMBERS, addBuilder.toString());
               this.submitRemote(saveBean, false);
          }
          // The grid redraw is posted to the UI thread right after the save starts, so the new
          // members show without waiting for the server.
          runOnUiThread(new Runnable() {
               @Override
               public void run() {
                    adapter.notifyDataSetChanged();
               }
          });
     }
}
