/*
 * Opens a file URL from the page either in an in-app web view or with the standard file opener.
 * The "@C_DOCVIEW_ENABLE@" setting decides which, with false as the default argument. "url" is
 * required; "title" is passed along on both routes.
 */
package com.melmeza.echat.icbc.chatui.webview;

import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.FileUtils;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;

import org.apache.cordova.CallbackContext;

public class OpenFilePlugin extends BasePluginImpl {
	private static OpenFilePlugin	_instance	= new OpenFilePlugin();
	
	public static OpenFilePlugin instance() {
		return _instance;
	}
	
	public void OpenFile(MelmezaWebViewActivity activity, Bean param, CallbackContext callback) {
		assertNotEmpty(param, "url");

		boolean viewEnable = EMSessionManager.getConf("@C_DOCVIEW_ENABLE@", false);

		if (viewEnable) {
			// The web view route is labelled "MOMENTS" with the MOMENTS type and opened through
			// openInSso.
			WebviewParam webviewParam = WebviewParam.toParam("MOMENTS", param.getStr("title"), param.getStr("url"), CommTypeUtils.MOMENTS);
			OpenUrlUtils.openInSso(activity, webviewParam);
		} else {
			FileUtils.openFileStandard(activity, param.getStr("url"), param.getStr("title"), null, null);
		}

	}
}
