/*
 * Posts a link to a task's feed and shows a short toast for the result. back_send_to_work puts
 * TASK_ID and LINK in a Bean and passes it to TaskMomentsServices.sendFeed. Each callback posts
 * its toast through the given activity's runOnUiThread.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.app.Activity;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.jobTask.TaskMomentsServices;
import com.melmeza.echat.icbc.utils.ToastUtils;

public class WorkManager {

	public static void back_send_to_work(String pk, String url, final Activity context) {
		Bean bean = new Bean();
		// The same pk both builds the service and is sent as TASK_ID.
		bean.set("TASK_ID",pk);
		bean.set("LINK",url);
		new TaskMomentsServices(pk).sendFeed(bean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.shortMsg("成功");
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.shortMsg("失败");
					}
				});
			}
		});
	}
}
