/*
 * Starts CoreService with the extra reason set to "boot" for any broadcast this receiver gets,
 * whatever its action.
 */
package com.melmeza.echat.icbc.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melmeza.echat.icbc.utils.EMLog;

/**
 * android boot receiver
 */
public class StartServiceReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        EMLog.d("boot", "start melmeza service on boot");
        // boot up service
        Intent i = new Intent(context, CoreService.class);
        i.putExtra("reason","boot");
        context.startService(i);
    }

    public static void schduleNextHeartbeat(Context context) {
    }
}
