/*
 * Shows a spinner progress dialog when the web page asks for one and closes it either on request
 * or after a timeout. startLoading stores the activity in a static field. showLoadingDlg and
 * cancelLoadingDlg then post their work to that activity's UI thread and share one _loadingDlg. A
 * one-shot Timer started on each call cancels the dialog later, so a page that never calls
 * cancelLoading still gets it closed.
 */
package com.melmeza.echat.icbc.chatui.webview;

import android.app.ProgressDialog;
import android.content.Context;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;

public class LoadingPlugin extends BasePluginImpl {
	private static LoadingPlugin	_instance	= new LoadingPlugin();
	protected static final Object	lock		= new Object();
	/**
	 * Set by startLoading; until then cancelLoadingDlg returns at once.
	 */
	private static MelmezaWebViewActivity	activity;
	
	public static LoadingPlugin instance() {
		if (_instance != null) {
			return _instance;
		}
		synchronized (lock) {
			if (_instance != null) {
				return _instance;
			}
			_instance = new LoadingPlugin();
		}
		return _instance;
	}
	
	/**
	 * 显示loading框
	 * @param activity
	 * @param param
	 * @param callback
	 */
	public void startLoading(MelmezaWebViewActivity activity, Bean param, CallbackContext callback) {
		this.activity = activity;
		String text = param.getStr("text");
		showLoadingDlg(text);
		// A timeout of zero falls back to 5 seconds. The delay is in milliseconds, so a timeout of
		// 3 schedules the cancel at 3000 ms.
		int timeout = param.getInt("timeout");
		if (timeout == 0) {
			timeout = 5;
		}
		Timer timer = new Timer();
		// Fires once. If the dialog was already cancelled it finds null and does nothing.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				cancelLoadingDlg();
			}
		}, timeout * 1000);
	}
	
	/**
	 * Created lazily on the UI thread and reused. Cancelling sets it back to null, so the next
	 * show builds a new dialog.
	 */
	private ProgressDialog	_loadingDlg	= null;
	
	public void showLoadingDlg(final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_loadingDlg == null) {
					_loadingDlg = new ProgressDialog(activity);
					_loadingDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					_loadingDlg.setIcon(R.drawable.ajax_loader);
					_loadingDlg.setCancelable(true);
				}
				// An empty message falls back to the localized please-wait string.
				if (StringUtils.isNotEmpty(msg)) {
					_loadingDlg.setMessage(msg);
				} else {
					_loadingDlg.setMessage(activity.getResources().getString(R.string.please_wait));
				}
				// If a dialog is already showing, only its message changes. Failures in show() are
				// logged together with whether the activity is finishing.
				if (!_loadingDlg.isShowing()) {
					try {
						_loadingDlg.show();
					} catch (Exception e) {
						EMLog.e("error", e.toString() + activity.isFinishing(), e);
					}
				}
			}
		});
	}
	
	/**
	 * 取消loading框
	 * @param context
	 * @param param
	 * @param callback
	 */
	public void cancelLoading(Context context, Bean param, CallbackContext callback) {
		cancelLoadingDlg();
	}
	
	public void cancelLoadingDlg() {
		if (activity == null) {
			return;
		}
		// Posting to the UI thread keeps the cancel ordered after any show that was queued before
		// it.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (_loadingDlg != null) {
					_loadingDlg.cancel();
					_loadingDlg = null;
				}
			}
		});
	}
	
}
