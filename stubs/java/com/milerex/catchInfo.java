// Stand-in for com.milerex.catchInfo of the bundled safe-keyboard library (not served by any
// registry): the library's background service, which com.milerex.phoneStateReceiver stops on a
// phone-state change. It only records through com.utils.safeHandle whether it is running.
package com.milerex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.utils.safeHandle;

public class catchInfo extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        safeHandle.setServerState(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        safeHandle.setServerState(false);
        super.onDestroy();
    }
}
