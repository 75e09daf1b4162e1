package com.melmeza.echat.icbc.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melmeza.echat.icbc.services.connection.LongConnection;
import com.melmeza.echat.icbc.utils.EMLog;

/**
 * Background service that keeps the app's long connection. Started after login (EMChatManager) and
 * at boot (StartServiceReceiver, extra "reason"); each start sets the app going
 * (EMChat.setAppInited), which opens the long connection when a user is logged in and it is not
 * running yet. Stopped by logout, it closes the long connection.
 */
public class CoreService extends Service {
	private static final String TAG = "CoreService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// After a restart of a sticky service the intent may be null, so reason is logged as null.
		String reason = intent == null ? null : intent.getStringExtra("reason");
		EMLog.d(TAG, "start service, reason: " + reason);
		EMChat.getInstance().setAppInited();
		// START_STICKY asks the system to restart the service after it is killed, which may happen
		// with a null intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		EMLog.d(TAG, "service destroyed, stop requested: " + EMChatManager.getInstance().stopService);
		// The long connection is closed only for a requested stop such as logout. Any other
		// destroy leaves it alone.
		if (EMChatManager.getInstance().stopService) {
			LongConnection.getInstance().disconnect();
		}
		super.onDestroy();
	}
}
