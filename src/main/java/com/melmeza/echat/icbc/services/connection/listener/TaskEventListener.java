package com.melmeza.echat.icbc.services.connection.listener;

import android.content.Intent;

import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.RhEventListener;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.jobTask.TaskMsgServices;
import com.melmeza.echat.icbc.services.jobTask.TaskNetService;
import com.melmeza.echat.icbc.services.jobTask.TaskService;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.JsonUtils;

import java.util.concurrent.CountDownLatch;

/**
 * Events of the work tasks, each naming its task in datas.taskId, the one who acted in "from" and
 * the news in notification.content:
 * "CC_COMM_TASKS" the task itself changed (name, members, cover, status...),
 * "CC_COMM_TASK_FEEDS" someone posted in the task,
 * "CC_COMM_TASK_FEEDS_PM" someone liked or commented on my post in the task (datas as stored by
 * TaskMsgServices).
 * The news becomes the task's last notice and the task entry's red flag; the open task screens
 * are told to reload.
 */
public class TaskEventListener implements RhEventListener {
	private static final String TAG = "TaskEventListener";

	private static final String ACTION_TASK_REFRESH = "ACTION_NAME_TASK_REFRESH";
	private static final String ACTION_TASK_FEED_MESSAGE = "ACTION_NAME_TASK_FEED_MESSAGE";
	private static final String ACTION_TASK_DETAIL_MESSAGE = "ACTION_NAME_TASK_DETAIL_MESSAGE";

	/** Opens when the last event so far is handled: each event waits for the one before it, so that
	 * the news of a burst (the login's replay) is kept in the order it came, whichever sync answers first. */
	private CountDownLatch previous = new CountDownLatch(0);

	@Override
	public void onEvent(final String category, final Bean event) {
		if (event == null) {
			return;
		}
		final String taskId = event.getBean("datas").getStr("taskId");
		final String fromCode = event.getBean("from").getStr("id");
		final String content = event.getBean("notification").getStr("content");
		final long time = event.getLong("timeMillis");
		// before is the latch of the event that came before, and handled is this event's own.
		// previous now points to handled, so the next event waits for this one. The first event
		// waits on the initial latch, which is already open.
		final CountDownLatch before = previous, handled = previous = new CountDownLatch(1);

		// bring the local tasks up to date first, so that a task new to this device is there
		TaskNetService.getTaskIncrements(TaskNetService.getLastModified(), new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				try {
					// Sync answers may arrive on any thread and in any order. This wait applies
					// the news in arrival order.
					before.await();
					if ("CC_COMM_TASK_FEEDS_PM".equals(category)) {
						new TaskMsgServices(taskId).save(event);
						TaskService.instance().addUnread(taskId);
						onTaskNews(taskId, fromCode, content, time, ACTION_TASK_FEED_MESSAGE);
					} else if ("CC_COMM_TASKS".equals(category)) {
						TaskService.instance().setRedDetailFlag(taskId, true);
						onTaskNews(taskId, fromCode, content, time, ACTION_TASK_DETAIL_MESSAGE);
					} else {
						TaskService.instance().setRedFlag(taskId, true);
						onTaskNews(taskId, fromCode, content, time, ACTION_TASK_FEED_MESSAGE);
					}
				} catch (Exception e) {
					EMLog.e(TAG, e.getMessage(), e);
				} finally {
					// The latch is opened in finally, so a failure here never blocks the events
					// queued after it.
					handled.countDown();
				}
			}

			@Override
			public void onError(OutBean outBean) {
				EMLog.e(TAG, category + ": task sync failed, " + outBean.getRealErrorMsg());
				try {
					// A failed sync drops this event's news, but the event still waits its turn
					// and opens its latch so the chain keeps moving.
					before.await();
				} catch (InterruptedException e) {
					EMLog.e(TAG, e.getMessage(), e);
				}
				handled.countDown();
			}
		});
	}

	private void onTaskNews(String taskId, String fromCode, String content, long time, String action) {
		Bean notice = new Bean().set("MESSAGE", content).set("USER_CODE", fromCode);
		// The notice is stored as JSON with MESSAGE and USER_CODE.
		TaskService.instance().setLastNotice(taskId, JsonUtils.toJson(notice));
		TaskService.instance().saveToOutRedFlag(time, content);

		// The general refresh is sent first, then the action for the screen concerned.
		EChatApp.getInstance().sendBroadcast(new Intent(ACTION_TASK_REFRESH));
		EChatApp.getInstance().sendBroadcast(new Intent(action));
	}
}
