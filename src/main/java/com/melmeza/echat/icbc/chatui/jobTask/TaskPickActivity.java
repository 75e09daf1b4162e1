/*
 * Lists the user's tasks in a pull-to-refresh list, and a tap either opens that task's moments
 * screen or forwards chat messages into the task. The list is always drawn from the local
 * TaskService store. A remote sync through TaskNetService runs on every resume and on each
 * pull-down, and when it ends onRefreshComplete stops the spinner and reloads the local list on
 * the UI thread. When the "isSend" extra is non-empty, a tap broadcasts the chosen task id. It
 * then posts each message named in the "ids" extra as a feed item of that task.
 */
package com.melmeza.echat.icbc.chatui.jobTask;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.adapter.TaskListAdapter;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.jobTask.TaskMomentsServices;
import com.melmeza.echat.icbc.services.jobTask.TaskNetService;
import com.melmeza.echat.icbc.services.jobTask.TaskService;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.services.msg.ImageMessageBody;
import com.melmeza.echat.icbc.services.msg.NormalFileMessageBody;
import com.melmeza.echat.icbc.services.msg.RichTextMsgBody;
import com.melmeza.echat.icbc.services.msg.TextMessageBody;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskPickActivity extends TaskBase {
	private PullToRefreshListView refreshListView;
	private TaskListAdapter adapter;
	/**
	 * Key for the task primary key, used in the started intent, the broadcast and each feed bean.
	 */
	public static final String TASK_ID = "TASK_ID";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task);
		
		findViews();
		// Must run after findViews because it sets the adapter on refreshListView; it shows the
		// cached tasks before any network sync finishes.
		loadLocalData();
		// Only pulling down from the top of the list starts a refresh; there is no load-more at
		// the bottom.
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		ListView actualListView = refreshListView.getRefreshableView();
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Forward mode is chosen by any non-empty "isSend" extra; otherwise a tap just
				// opens the task.
				if(StringUtils.isNotEmpty(getIntent().getStringExtra("isSend")))
				{
					// The row's Holder, set as the view tag by TaskListAdapter, carries the task
					// primary key _PK_.
					TaskListAdapter.Holder holder = (TaskListAdapter.Holder) view.getTag();
					Intent intent = new Intent();
					intent.putExtra(TASK_ID, holder._PK_);
					intent.setAction("ACTION_FORWARD_USER_OR_GROUP_OR_TASK");
					sendBroadcast(intent);
					ArrayList<String> ids = getIntent().getStringArrayListExtra("ids");
					// With no message ids, only the broadcast happens and the screen closes at
					// once.
					if(ids==null){
						finish();					
					}else{
						// One sendFeed request is made per message id, and every successful reply
						// calls finish, so the screen closes after the first success.
						for(String msgId : ids){
							EMMessage message = EMChatManager.getInstance().getMessage(msgId);
							// Each feed bean holds TASK_ID plus one content field chosen by
							// message type; a type other than the four below sends TASK_ID alone.
							Bean bean = new Bean();
							bean.set(TASK_ID, holder._PK_);
							//根据消息类型定制转发后的消息
							if(message.getType()==EMMessage.Type.IMAGE){
								bean.set("IMAGES", ((ImageMessageBody)(message.getBody())).getRemoteUrl());
							}else if(message.getType()==EMMessage.Type.TXT){
								bean.set("TEXT", ((TextMessageBody)(message.getBody())).getMessage());
							}else if(message.getType()==EMMessage.Type.RICHTEXT){
								bean.set("LINK", ((RichTextMsgBody)(message.getBody())).getLink());
							}else if(message.getType()==EMMessage.Type.FILE){
								NormalFileMessageBody normalFileMessageBody =((NormalFileMessageBody)(message.getBody()));
								List<Bean> fileList = new ArrayList<Bean>();
								// A file is posted as a one-element FILES list, with its remote
								// URL used as FILE_ID.
								Bean fileBean = new Bean().set("FILE_ID",normalFileMessageBody.getRemoteUrl()).set("FILE_NAME",normalFileMessageBody.getFileName()).set("FILE_SIZE",normalFileMessageBody.getFileSize());
								fileList.add(fileBean);
								bean.set("FILES", fileList);
							}				
							new TaskMomentsServices(holder._PK_).sendFeed(bean, new ShortConnHandler() {
								@Override
								public void onSuccess(OutBean outBean) {
									showShortMsg("成功");
									// finish is posted to the UI thread, whichever thread delivers
									// the callback.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											finish();
										}
									});
								}
								@Override
								public void onError(OutBean outBean) {
									showShortMsg("失败");
								}
							});
						}					
					}
				}else
				{
					TaskListAdapter.Holder holder = (TaskListAdapter.Holder) view.getTag();
					// In normal mode, the task id is handed to TaskMomentsActivity under the same
					// TASK_ID key.
					Intent intent = new Intent(TaskPickActivity.this,TaskMomentsActivity.class);
					intent.putExtra(TASK_ID, holder._PK_);
					startActivity(intent);			
				}

			}
		});

		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The "last updated" label gets the time the pull started, not the time the sync
				// finished.
				String label = DateUtils.getTimestampString(new Date(System.currentTimeMillis()));
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadRemoteData();

			}
		});
		
	}
	
	@Override
	protected void onResume() {
		// The sync runs on every return to this screen, not only on first creation.
		loadRemoteData();
		super.onResume();
	}

	
	private void loadRemoteData(){
		// Recorded so that a successful sync can keep the refresh indicator visible for at least
		// one second.
		final long startTime = System.currentTimeMillis();
		TaskNetService.updateFromRemote(this, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				long endTime=System.currentTimeMillis();
				// Example: if the sync answered after 300 ms, the thread sleeps 1000 - 300 = 700
				// ms before completing; after 1000 ms or more there is no wait.
				if(endTime-startTime<1000){
					try {
						Thread.sleep(1000-(endTime-startTime));
					} catch (Exception e) {
					}
				}
				onRefreshComplete();
			}

			@Override
			public void onError(OutBean outBean) {
				// On error the spinner is still stopped and the local list reloaded, then the
				// server's message is shown.
				onRefreshComplete();
				showShortMsg(outBean.getRealErrorMsg());
			}
		});
	};
	private void onRefreshComplete() {
		// Both the list view and the adapter are touched here, so the work goes to the UI thread.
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
		// A null result becomes an empty list, so the adapter never receives null.
		if(list==null){
			list = new ArrayList<Bean>();
		}
		// The adapter is created once; later loads pass the fresh list to TaskListAdapter's
		// notifyDataSetChanged(List) overload.
		if(adapter==null){
			adapter = new TaskListAdapter(this, list);
			refreshListView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged(list);
		}
	}

	private void findViews() {
		setBarTitle(R.string.task_title);
		refreshListView = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
	}
	
}
