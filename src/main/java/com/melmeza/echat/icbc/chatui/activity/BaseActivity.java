package com.melmeza.echat.icbc.chatui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.ThemeManager;
import com.melmeza.echat.icbc.chatui.lock.UnlockGestureActivity;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有界面的基类：主题、标题栏（common_title_bar 中的 title / right_text / right_image / back_parent）、
 * loading 框、提示、按 action 注册的广播（onDestroy 时注销）和屏幕状态记录。
 */
public class BaseActivity extends FragmentActivity {

	private ProgressDialog loadingDlg = null;

	/**
	 * Receivers registered through registerReceiver(String, ...); each is unregistered in onDestroy.
	 */
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

	/**
	 * Writes the time the screen went off under "OFF_TIME"; LoginActivity and UnlockGestureActivity
	 * clear it again.
	 */
	private BroadcastReceiver screenStateReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.instance().getTheme());
		startScreenStateUpdate();
	}

	/**
	 * Back after the screen went off: the gesture is checked over this screen first.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing() && !(this instanceof UnlockGestureActivity) && UnlockGestureActivity.isLocked()) {
			startActivityNoTransition(new Intent(this, UnlockGestureActivity.class)
					.putExtra(UnlockGestureActivity.ACTION_go, UnlockGestureActivity.close)
					.putExtra(UnlockGestureActivity.DISABLE_BACK, true));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelLoadingDlg();
		// A subclass may already have unregistered one of these itself, which makes the second
		// unregister throw; that one is skipped.
		for (BroadcastReceiver receiver : receivers) {
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {
			}
		}
		receivers.clear();
		stopScreenStateUpdate();
	}

	private void startScreenStateUpdate() {
		screenStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
					KeyValueMgr.saveValue("OFF_TIME", System.currentTimeMillis());
				}
			}
		};
		registerReceiver(screenStateReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	/**
	 * Stops recording the screen-off time; does nothing once stopped.
	 */
	public void stopScreenStateUpdate() {
		if (screenStateReceiver != null) {
			unregisterReceiver(screenStateReceiver);
			screenStateReceiver = null;
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
	}

	public void startActivityNoTransition(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(0, 0);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
	}

	public void finishNoTransition() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * 标题栏返回按钮（android:onClick="back"）
	 */
	public void back(View view) {
		finish();
	}

	public void setBarTitle(String title) {
		TextView titleView = (TextView) findViewById(R.id.title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	public void setBarTitle(int title) {
		setBarTitle(getString(title));
	}

	/**
	 * Shows the right text button; the listener is set on the right_text view itself.
	 */
	public void setBarRightText(String text, View.OnClickListener listener) {
		TextView rightView = (TextView) findViewById(R.id.right_text);
		if (rightView != null) {
			rightView.setVisibility(View.VISIBLE);
			rightView.setText(text);
			rightView.setOnClickListener(listener);
		}
	}

	public void setBarRightText(int text, View.OnClickListener listener) {
		setBarRightText(getString(text), listener);
	}

	public void setBarRightDrawable(Drawable drawable, View.OnClickListener listener) {
		ImageView rightView = (ImageView) findViewById(R.id.right_image);
		if (rightView != null) {
			rightView.setVisibility(View.VISIBLE);
			rightView.setImageDrawable(drawable);
			rightView.setOnClickListener(listener);
		}
	}

	public void setBarRightDrawable(int drawable, View.OnClickListener listener) {
		setBarRightDrawable(getResources().getDrawable(drawable), listener);
	}

	/**
	 * Shows a loading dialog with msg, or with "please wait" when msg is empty. Safe to call from
	 * any thread; a second call only changes the message.
	 */
	public void showLoadingDlg(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				if (loadingDlg == null) {
					loadingDlg = new ProgressDialog(BaseActivity.this);
					loadingDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loadingDlg.setCancelable(true);
					loadingDlg.setCanceledOnTouchOutside(false);
				}
				if (StringUtils.isNotEmpty(msg)) {
					loadingDlg.setMessage(msg);
				} else {
					loadingDlg.setMessage(getString(R.string.please_wait));
				}
				if (!loadingDlg.isShowing()) {
					loadingDlg.show();
				}
			}
		});
	}

	/**
	 * Closes the loading dialog; safe to call from any thread and when none is shown.
	 */
	public void cancelLoadingDlg() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingDlg != null) {
					if (loadingDlg.isShowing()) {
						loadingDlg.dismiss();
					}
					loadingDlg = null;
				}
			}
		});
	}

	public void showShortMsg(final String msg) {
		// An error with no message (a 401 hands none: the login screen tells why) shows nothing.
		if (StringUtils.isEmpty(msg)) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showLongMsg(final String msg) {
		if (StringUtils.isEmpty(msg)) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Registers receiver for one action, sent by this app only; it is unregistered in onDestroy.
	 */
	public void registerReceiver(String action, BroadcastReceiver receiver) {
		registerReceiver(receiver, new IntentFilter(action), EChatApp.BROADCAST_PERMISSION, null);
		receivers.add(receiver);
	}

	public void registerReceiver(String action, BroadcastReceiver receiver, int priority) {
		IntentFilter filter = new IntentFilter(action);
		filter.setPriority(priority);
		registerReceiver(receiver, filter, EChatApp.BROADCAST_PERMISSION, null);
		receivers.add(receiver);
	}

	/**
	 * 打开聊天界面；id 为不带前缀的用户、群组或应用编号
	 */
	public void startChat(String id, String name, IDUtils.IDType type) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("id", IDUtils.getFullId(id, type));
		intent.putExtra("name", name);
		intent.putExtra("type", IDUtils.toCommonType(type));
		startActivity(intent);
	}
}
