package com.melmeza.echat.icbc.chatui.jobTask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.widget.FlowLayout;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.jobTask.TaskService;
import com.melmeza.echat.icbc.services.jobTask.ViewUtils;
import com.melmeza.echat.icbc.services.jobTask.bean.TaskBean;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.MomentsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 新建工作事务
 * <p/>
 * The name, the members and the description are each edited in CreateDetailActivity (without
 * auto-save), which hands the whole task bean back as JSON under EXCHANGE_DATA; the members travel
 * there as a [{CODE, NAME}] list under ADD_MEMBERS. "完成" creates the task through
 * TaskService.create: a local placeholder shows in the task list at once and is replaced by the
 * server's task, or stays marked unsent (with a resend in the list) if the save fails.
 */
public class CreateActivity extends TaskBase {

     /**
      * Checked in onActivityResult so unrelated results are ignored.
      */
     private static final int REQUEST_CODE_DETAIL = 1;

     private Bean bean;
     private TextView name;
     private TextView desc;
     private FlowLayout ll_user;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.activity_task_create);
          setBarTitle(R.string.task_create_title);

          // After recreation the edits come back from the JSON that onSaveInstanceState stored.
          if (savedInstanceState != null && savedInstanceState.getString(EXCHANGE_DATA) != null) {
               bean = toBean(savedInstanceState.getString(EXCHANGE_DATA));
          } else {
               bean = new Bean();
          }

          name = (TextView) findViewById(R.id.task_name);
          desc = (TextView) findViewById(R.id.task_desc);
          ll_user = (FlowLayout) findViewById(R.id.ll_user);

          findViewById(R.id.ll_name).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    toDetail(CreateDetailActivity.TYPE.NAME);
               }
          });
          findViewById(R.id.ll_member).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    toDetail(CreateDetailActivity.TYPE.MEMBER);
               }
          });
          findViewById(R.id.ll_desc).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    toDetail(CreateDetailActivity.TYPE.DESC);
               }
          });

          setBarRightText("完成", new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    create();
               }
          });
          refresh();
     }

     @Override
     protected void onSaveInstanceState(Bundle outState) {
          super.onSaveInstanceState(outState);
          // bean.toString() is the same JSON text that toBean reads back, both here and in the
          // detail screen.
          outState.putString(EXCHANGE_DATA, bean.toString());
     }

     private void toDetail(CreateDetailActivity.TYPE type) {
          Intent intent = new Intent(this, CreateDetailActivity.class);
          intent.putExtra(CreateDetailActivity.TYPE_KEY, type);
          // The whole bean goes out and comes back, so the fields not being edited survive the
          // round trip.
          intent.putExtra(EXCHANGE_DATA, bean.toString());
          startActivityForResult(intent, REQUEST_CODE_DETAIL);
     }

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          super.onActivityResult(requestCode, resultCode, data);
          // A cancelled edit or missing data leaves the current bean and screen unchanged.
          if (requestCode == REQUEST_CODE_DETAIL && resultCode == Activity.RESULT_OK && data != null
                  && data.getStringExtra(EXCHANGE_DATA) != null) {
               bean = toBean(data.getStringExtra(EXCHANGE_DATA));
               refresh();
          }
     }

     /**
      * The chosen members; before any choice the creator alone, as the member editor starts with.
      */
     private List<Bean> getMembers() {
          List<Bean> members = JsonUtils.toBeanList(bean.getStr(TaskBean.ADD_MEMBERS));
          // The default is not written into bean, so it is built afresh on every call until
          // members are chosen.
          if (members.isEmpty()) {
               members.add(new Bean().set("CODE", MomentsUtils.getUserCode()).set("NAME", MomentsUtils.getUserName()));
          }
          return members;
     }

     private void refresh() {
          name.setText(bean.getStr(TaskBean.NAME));
          desc.setText(bean.getStr(TaskBean.TEXT));
          ll_user.removeAllViews();
          for (Bean member : getMembers()) {
               ll_user.addView(ViewUtils.getUserView(member.getStr("CODE"), member.getStr("NAME"), this));
          }
     }

     private void create() {
          // Trimmed before the check, so a name of only spaces is rejected; the trimmed value is
          // the one sent.
          String nameValue = bean.getStr(TaskBean.NAME).trim();
          if (TextUtils.isEmpty(nameValue)) {
               showShortMsg(getString(R.string.task_create_name_empty));
               return;
          }
          List<String> codes = new ArrayList<String>();
          for (Bean member : getMembers()) {
               codes.add(member.getStr("CODE"));
          }
          Bean task = new Bean()
                  .set(TaskBean.NAME, nameValue)
                  .set(TaskBean.TEXT, bean.getStr(TaskBean.TEXT))
                  .set(TaskBean.ADD_MEMBERS, Lang.arrayJoin(codes));

          // Both callbacks cancel this dialog and close the screen, whether the save succeeded or
          // not.
          showLoadingDlg("正在保存数据...");
          TaskService.instance().create(task, new ShortConnHandler() {
               @Override
               public void onSuccess(OutBean outBean) {
                    cancelLoadingDlg();
                    showShortMsg("创建成功");
                    close();
               }

               @Override
               public void onError(OutBean outBean) {
                    // The unsent task stays in the list, which offers to send it again.
                    cancelLoadingDlg();
                    showLongMsg(outBean.getRealErrorMsg());
                    close();
               }
          });
     }

     private void close() {
          // finish() goes through runOnUiThread so close() works from whatever thread the callback
          // runs on.
          runOnUiThread(new Runnable() {
               @Override
               public void run() {
                    finish();
               }
          });
     }
}
