/*
 * Lists the user's tasks from the local store and keeps that store in step with the server.
 * loadLocalData reads TaskService's list into the adapter. loadRemoteData calls updateFromRemote,
 * and on success or error onRefreshComplete ends the pull spinner and rereads local data on the UI
 * thread. Remote loads run on every onResume, on each pull and when an ACTION_NAME_TASK_REFRESH
 * broadcast arrives. Tapping a row opens that task's moments screen, a long press offers local
 * deletion, and the bar button opens task creation.
 */
package com.melmeza.echat.icbc.chatui.jobTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.adapter.TaskListAdapter;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.jobTask.TaskNetService;
import com.melmeza.echat.icbc.services.jobTask.TaskService;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 任务列表
 *
 */
public class TaskActivity extends TaskBase {

     /**
      * 事务Id
      */
     public static final String TASK_ID = "taskId";

     /**
      * Pull-to-refresh wrapper; the ListView that takes the listeners comes from
      * getRefreshableView.
      */
     private PullToRefreshListView refreshListView;
     /**
      * Created by the first loadLocalData and reused after that, with each new list passed to it.
      */
     private TaskListAdapter adapter;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.activity_task);
          findViews();
          handleTopMenu();

          // Cached tasks show at once, before any server response arrives.
          loadLocalData();

          // Only a pull down from the top of the list starts a refresh.
          refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
          ListView actualListView = refreshListView.getRefreshableView();
          actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row's Holder tag carries the task key _PK_; the click position is not
                    // used.
                    TaskListAdapter.Holder holder = (TaskListAdapter.Holder) view.getTag();
                    Intent intent = new Intent(TaskActivity.this, TaskMomentsActivity.class);
                    intent.putExtra(TaskActivity.TASK_ID, holder._PK_);
                    startActivity(intent);
               }
          });

          actualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
               @Override
               public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                    List<CommonMenuItem> menuItems = new ArrayList<CommonMenuItem>();
                    menuItems.add(CommonMenuItem.create("DELETE", "删除"));
                    final CommonMenuDialog dialog = new CommonMenuDialog(TaskActivity.this, menuItems);
                    dialog.itemClick(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                              dialog.dismiss();
                              CommonMenuItem clickMenuItem = (CommonMenuItem) v.getTag();
                              // Acts only for the DELETE item on a row tagged with a Holder. The
                              // task is removed from the local store only, with no server call,
                              // and the list is reread.
                              if  (clickMenuItem.getCode().equals("DELETE") && view.getTag() != null && view.getTag() instanceof TaskListAdapter.Holder) {
                                   TaskListAdapter.Holder holder = (TaskListAdapter.Holder) view.getTag();
                                   TaskService.instance().delete(holder._PK_);
                                   loadLocalData();
                              }
                         }
                    });
                    // Returning true consumes the long press, so the item click listener does not
                    // also fire.
                    return true;
               }
          });

          // A row going to the scrap heap gets the default avatar, and its state, unread count and
          // red flag views are hidden, so a reused row starts from these defaults.
          actualListView.setRecyclerListener(new AbsListView.RecyclerListener() {
               @Override
               public void onMovedToScrapHeap(View view) {
                    if  (view.getTag() != null) {
                         TaskListAdapter.Holder holder = (TaskListAdapter.Holder) view.getTag();

                         holder.avatar.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));
                         for (View goneView : new View[]{holder.msg_state, holder.unread_msg_number, holder.red_flag}) {
                              goneView.setVisibility(View.GONE);
                         }
                    }
               }
          });
          refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
               @Override
               public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    String label = DateUtils.getTimestampString(new Date(System.currentTimeMillis()));
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    // true makes a pull refresh keep its spinner up for at least one second.
                    loadRemoteData(true);
               }
          });
          // 收到通知
          registerReceiver("ACTION_NAME_TASK_REFRESH", new BroadcastReceiver() {
               @Override
               public void onReceive(Context context, Intent intent) {
                    // 重新刷新事务数据
                    loadRemoteData(false);
               }
          });
     }
     @Override
     protected void onResume(){
          // Runs each time the screen comes to the front, including right after onCreate.
          loadRemoteData(false);
          super.onResume();
     }
     private void loadRemoteData(final boolean ifDelay) {
          final long startTime = System.currentTimeMillis();
          TaskNetService.updateFromRemote(this, new ShortConnHandler() {
               @Override
               public void onSuccess(OutBean outBean) {
                    if  (ifDelay) {
                         long endTime = System.currentTimeMillis();
                         // Pads a fast reply up to one second. For example, a reply after 300 ms
                         // sleeps 700 ms. The sleep runs on whichever thread calls onSuccess, and
                         // an interrupted sleep is ignored.
                         if  (endTime - startTime < 1000) {
                              try {
                                   Thread.sleep(1000 - (endTime - startTime));
                              } catch (Exception e) {
                              }
                         }
                    }
                    onRefreshComplete();
               }

               @Override
               public void onError(OutBean outBean) {
                    // On error the spinner still stops and local data is reread before the message
                    // appears.
                    onRefreshComplete();
                    showShortMsg(outBean.getRealErrorMsg());
               }
          });
     }

     private void onRefreshComplete() {
          // Posted to the UI thread because the list views may only be changed there.
          runOnUiThread(new Runnable() {
               @Override
               public void run() {
                    refreshListView.onRefreshComplete();
                    loadLocalData();
               }
          });
     }

     private void loadLocalData() {
          List<Bean> list = TaskService.instance().getMyTaskList();
          // A null result from the store is shown as an empty list.
          if  (list == null) {
               list = new ArrayList<Bean>();
          }
          if  (adapter == null) {
               adapter = new TaskListAdapter(this, list);
               refreshListView.setAdapter(adapter);
          }else {
               adapter.notifyDataSetChanged(list);
          }
     }

     private void findViews() {
          setBarTitle(R.string.task_title);
          TextView desc = (TextView) findViewById(R.id.desc);
          refreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

          desc.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    // The instruction page address is built on the configured HTTP server base.
                    String url = ServiceContext.getHttpServer() + "www/base/dialog/guide/kinetic/taskInstruction.html";
                    WebviewParam param = new WebviewParam();
                    param.appId = "TASK_MOMENTS";
                    param.type = CommTypeUtils.TASKS;
                    param.url = url;
                    OpenUrlUtils.open(TaskActivity.this, param);
               }
          });
     }

     private void handleTopMenu() {
          setBarRightText("新建", new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    Intent create = new Intent(TaskActivity.this, CreateActivity.class);
                    startActivity(create);
               }
          });
     }
}
