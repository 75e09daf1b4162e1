package com.milerex;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.utils.safeHandle;

import java.util.List;

public class phoneStateReceiver extends BroadcastReceiver {
    private final String m_sPackageName = "com.milerex";



    /**
     * Stops the catchInfo service only while safeHandle reports it running, then clears that flag
     * so repeated broadcasts do nothing.
     */
    public void onReceive(Context context, Intent intent) {
        if (safeHandle.getServerState()){
            Intent aStart = new Intent(context, com.milerex.catchInfo.class);
            context.stopService(aStart);

            safeHandle.setServerState(false);
        }

    }

    /**
     * Checks up to 100 running services. Returns true if any belongs to the package
     * "com.milerex".
     */
    private boolean isServiceRunning(Context aContext){
        boolean aRet = false;
        List services;
        ActivityManager aServ = (ActivityManager)aContext.getSystemService(Context.ACTIVITY_SERVICE );
        services = aServ.getRunningServices(100);
        if (services != null && services.size() > 0)
        {
            int aCount = services.size();
            for (int i= 0; i< aCount; i++)
            {
                ActivityManager.RunningServiceInfo aServInfo = (ActivityManager.RunningServiceInfo)services.get(i);
                // Null entries are skipped, and so are entries whose package name is null.
                if (aServInfo == null)
                {
                    continue;
                }
                ComponentName componentName = aServInfo.service;
                String packageName = componentName.getPackageName();
                Log.d("safedemo", packageName);

                if (packageName != null)
                {
                    if (!m_sPackageName.equals(packageName))
                    {
                        continue;
                    }
                    return true;
                }
            }
        }
        return aRet;
    }
}
