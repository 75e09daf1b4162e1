/*
 * Compares the server's Android version string with the installed versionName, part by dotted part
 * as integers. If the server is newer, it stores a red-flag record under "settings" with the
 * version and download url. Otherwise it deletes that record. Any failure is swallowed, and then
 * neither the save nor the delete runs. Such failures include a missing "android" value, a
 * non-numeric part or a package lookup error.
 */
package com.melmeza.echat.icbc.services.sys;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.connection.AbstractRhEventListener;
import com.melmeza.echat.icbc.services.dis.RedFlagEventMgr;
import com.melmeza.echat.icbc.utils.EMLog;

public class VersionEventListener extends AbstractRhEventListener {
	public static final String TAG = "VersionEventListener";
	public static final String EVENT_NAME = "version";

	@Override
	public void onEvent(Bean datas) {
		if (datas != null) {
			EMLog.d(TAG, datas.toString());
			String version = datas.getStr("android");
			String url = datas.getStr("android_url");
			Context context = EChatApp.getInstance().getBaseContext();

			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				String localVersion = pi.versionName;// 得到客户机上应用的版本号，是一个字符串
				String[] nums = version.split("\\.");// 得到服务器上应用的版本号
				String[] nums_local = localVersion.split("\\.");// 得到客户机上应用的版本号
				// Example: server "2.1.0" against local "2.0" gives 2=2, then 1>0, so it is newer.
				// Server "1.9" against local "2.0" stops at 1<2. Local parts beyond the server's
				// length are never compared, so "2.0" against "2.0.5" counts as not newer.
				boolean hasNewVer = false;
				// The loop runs over the server's parts; a part the local version lacks counts as 0.
				for (int i = 0; i < nums.length; i++) {
					String num = nums[i];
					String num_local = i < nums_local.length ? nums_local[i] : "0";
					if (Integer.parseInt(num) < Integer.parseInt(num_local)) {
						break;
					} else if (Integer.parseInt(num) > Integer.parseInt(num_local)) {
						hasNewVer = true;
						break;
					}
				}

				// Each event either sets or clears the flag, so a later check against an
				// up-to-date build removes an earlier notice.
				if (hasNewVer) {
					Bean saveBean = new Bean();
					saveBean.set("APP_CODE", RedFlagEventMgr.VERSION_CODE);
					saveBean.set("RED_FLAG", 1);
					saveBean.set("CONTENT", version);
					saveBean.set("url", url);
					RedFlagEventMgr.instance().save(saveBean, "settings");
				} else {
					RedFlagEventMgr.instance().delete("settings", RedFlagEventMgr.VERSION_CODE);
				}

			} catch (Exception e) {

			}

		}
	}
}
