/*
 * Shows a task's change log as a paged list of COUNT entries per request. loadMessages asks
 * TaskNetService for entries, passing the ID of the last shown entry (empty for the first page).
 * refresh appends each page on the UI thread and hides the footer once a page comes back short or
 * empty. Reaching the last row by scrolling loads the next page. isLoading blocks a second request
 * while one is pending. Opening the screen clears the task's red detail flag.
 */
package com.melmeza.echat.icbc.chatui.jobTask;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.adapter.TaskDetailMsgAdapter;
import com.melmeza.echat.icbc.chatui.moments.MomentsBaseActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.jobTask.TaskNetService;
import com.melmeza.echat.icbc.services.jobTask.TaskService;
import com.melmeza.echat.icbc.utils.EMLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 事务 详情消息
 *
 */
public class TaskDetailMsgActivity extends MomentsBaseActivity implements AbsListView.OnScrollListener {
     private ListView listView;
     private List<Bean> msgList;
     private TaskDetailMsgAdapter msgAdapter;
     /**
      * Page size; a page with fewer entries than this is taken to mean nothing more remains.
      */
     private final int COUNT = 10;
     private View footerView;
     /**
      * Starts true so no scroll load can begin before the first page arrives. It becomes false
      * only when a non-empty page arrives, or on an error while entries are already shown.
      */
     private boolean isLoading = true;
     private String taskId;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.activity_detail_message_list);
          taskId = getIntent().getStringExtra(TaskActivity.TASK_ID);
          listView = (ListView) findViewById(R.id.listView);
          setBarTitle("工作详情消息");

          msgList = new ArrayList<Bean>();
          msgAdapter = new TaskDetailMsgAdapter(this, msgList);
          listView.setAdapter(msgAdapter);

          loadFooterView();
          // An empty ID asks for the first page.
          loadMessages("");
          listView.setOnScrollListener(this);
          TaskService.instance().setRedDetailFlag(taskId, false);
     }

     @Override
     public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
     }

     @Override
     public void onScrollStateChanged(AbsListView view, int scrollState) {
          // Checked when the scroll state changes. getCount here includes the footer row, so the
          // load starts once the footer is the last visible position.
          if  (view.getLastVisiblePosition() == view.getCount() - 1) {
               if  (!isLoading) {
                    loadNextPage();
               }
          }
     }

     private void loadFooterView() {
          footerView = View.inflate(this, R.layout.row_moments_footer, null);
          TextView loadingView_msg = (TextView) footerView.findViewById(R.id.loadingView_msg);
          loadingView_msg.setText(getString(R.string.loading));
          listView.addFooterView(footerView);
     }

     private void loadNextPage() {
          EMLog.d("-----------------loadNextPage", "loadNextPage");
          isLoading = true;
          // The adapter's count excludes the footer, so this is the ID of the last real entry.
          String lastPageMinPK_ = msgAdapter.getItem(msgAdapter.getCount() - 1).getStr("ID");
          loadMessages(lastPageMinPK_);
     }

     private void refresh(final List<Bean> newMsgList) {
          runOnUiThread(new Runnable() {
               @Override
               public void run() {
                    // An empty page hides the footer and says there is no data if nothing was ever
                    // loaded, or that everything is loaded otherwise. isLoading stays true, so
                    // scrolling loads nothing more.
                    if  (newMsgList.isEmpty()) {
                         footerView.setVisibility(View.GONE);
                         String s = msgList.isEmpty() ? getString(R.string.task_no_data) : getString(R.string.task_load_all);
                         showLongMsg(s);
                    }else {
                         if  (newMsgList.size() < COUNT) {
                              footerView.setVisibility(View.GONE);
                         }
                         msgList.addAll(newMsgList);
                         msgAdapter.notifyDataSetChanged();
                         isLoading = false;
                    }
               }
          });
     }

     private void loadMessages(String previous) {
          TaskNetService.getTaskChangeLog(taskId, previous, COUNT, new ShortConnHandler() {
               @Override
               public void onSuccess(OutBean outBean) {
                    refresh(outBean.getDataList());
               }

               @Override
               public void onError(OutBean outBean) {
                    runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                              // If nothing is shown yet, isLoading stays true and scrolling cannot
                              // retry. With entries shown, the next scroll to the end tries the
                              // page again.
                              if  (!msgList.isEmpty()) {
                                   isLoading = false;
                              }
                         }
                    });
                    showLongMsg(outBean.getRealErrorMsg());
               }
          });
     }
}
