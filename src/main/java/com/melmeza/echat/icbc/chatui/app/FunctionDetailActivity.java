/*
 * Shows one app definition, identified by the _PK_ extra, and lets the user toggle its message
 * notifications, open its chat, clear its chat history, and enable or disable it. render reads the
 * app from AppDefMgr's cache into the data field and repaints the views. onCreate renders once
 * from the cache and then asks AppDefMgr to load the app remotely, rendering again when a bean
 * comes back. The shown success callbacks redraw through renderOnUiThread, which re-reads the
 * cache rather than using the callback's result. A successful disable sets result code 299 for the
 * caller.
 */
package com.melmeza.echat.icbc.chatui.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.services.EMConversationManager;
import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.app.EMAppDef;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

public class FunctionDetailActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Bare app id taken from the intent extra through IDUtils.getId; the full id is rebuilt from
	 * it where chat storage needs it.
	 */
	private String _PK_;

	private ImageView iv_photo;
	private TextView tv_name;
	private TextView tv_desc;
	private TextView tv_notice;
	private TextView tv_au_flag;
	private ImageView iv_au_flag;
	private ImageView iv_notice;
	private TextView tv_clear;
	private View layoutHistoryMsg;
	private TextView tv_goto;
	private Button bt_click;
	private View ll_show_hide;

	private EMAppDef data;

	private void render() {
		// data stays null when the app is not cached yet; every view update is skipped, and
		// onClick below ignores taps until data is loaded.
		data = AppDefMgr.instance().getApp(_PK_);
		if (data != null) {
			String iconTk = ImageUtils.getAppIconUrl(data.getId());
			ImageLoaderUtils.displayImage(iconTk, iv_photo,
					ImageUtils.getUserImageOptions(),
					ImageLoaderParam.getIconImageParam());

			tv_name.setText(data.getStr("NAME"));
			tv_desc.setText(data.getStr("APP_DESC"));

			tv_goto.setText(getResources().getString(
					R.string.function_tv_goto, data.get("NAME")));
			tv_notice.setText(getResources().getString(
					R.string.function_tv_notice, data.get("NAME")));
			tv_clear.setText(getResources().getString(
					R.string.function_tv_clear, data.get("NAME")));

			// 消息免打扰
			renderNotice();

			// 安装状态
			renderAU();

			// This branch runs after renderAU, so for link apps it overrides the ll_show_hide
			// visibility that renderAU just set. Swapping the two steps would show that view again
			// for enabled link apps.
			if (data.isLink()) {// 链接类应用
				// 默认引入应用禁止取消关注
				if (data.getInt("DEFAULT_ENABLED") == 1) {
					// Default link apps (DEFAULT_ENABLED 1) lose both the toggle button and the
					// status row, so they cannot be disabled from here.
					bt_click.setVisibility(View.GONE);
					findViewById(R.id.rl_au).setVisibility(View.GONE);
				}
				ll_show_hide.setVisibility(View.GONE);
			} else {
				layoutHistoryMsg.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_function_detail);
		setBarTitle(R.string.title_function_text);

		iv_photo = (ImageView) findViewById(R.id.iv_photo);

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_desc = (TextView) findViewById(R.id.tv_desc);
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		tv_goto = (TextView) findViewById(R.id.tv_goto);

		iv_au_flag = (ImageView) findViewById(R.id.iv_au_flag);
		tv_au_flag = (TextView) findViewById(R.id.tv_au_flag);

		iv_notice = (ImageView) findViewById(R.id.iv_notice);
		tv_clear = (TextView) findViewById(R.id.tv_clear);
		bt_click = (Button) findViewById(R.id.bt_click);
		layoutHistoryMsg = findViewById(R.id.layout_history_msg);

		layoutHistoryMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The history page is opened through OpenUrlUtils with an openserv scheme URL that
				// carries the app id.
				String url = "openserv://history/?appId=" + data.getId();
				WebviewParam param = WebviewParam.toParam(data, url);
				OpenUrlUtils.open(FunctionDetailActivity.this, param);
			}
		});

		iv_notice.setOnClickListener(this);
		tv_clear.setOnClickListener(this);
		bt_click.setOnClickListener(this);
		tv_goto.setOnClickListener(this);
		ll_show_hide = findViewById(R.id.ll_show_hide);

		// The id must be set before render and updateDataFromRemote run, because both look the app
		// up by it.
		_PK_ = IDUtils.getId(getIntent().getStringExtra("_PK_"));
		render();

		updateDataFromRemote();
	}

	private void updateDataFromRemote() {
		AppDefMgr.instance().loadFromRemote(_PK_, new CmdCallback() {
			@Override
			public void onSuccess(OutBean result) {
				Bean data = (Bean) result.getData();
				// A null bean leaves the cached view as it is.
				if (data != null) {
					renderOnUiThread();
				}
			}

			@Override
			public void onError(OutBean result) {
				showLongMsg(result
						.getRealErrorMsg());
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Taps that arrive before the app is loaded are ignored, because every branch below reads
		// data.
		if (data == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.iv_notice:
			// The flag flips locally and is repainted at once, then it is sent to the server. "1"
			// becomes "2", and any other value, including a missing one, becomes "1".
			if (data.equals("NEW_MSG_NOTIFY", "1")) {
				data.set("NEW_MSG_NOTIFY", "2");
			} else {
				data.set("NEW_MSG_NOTIFY", "1");
			}
			renderNotice();
			AppDefMgr.instance().setAppNotify(_PK_,
					data.getInt("NEW_MSG_NOTIFY"),
					new CmdCallback() {
						@Override
						public void onSuccess(OutBean result) {
							// On success the app is re-read from AppDefMgr's cache, so the icon
							// shows whatever state the cache holds after the call.
							renderOnUiThread();
						}

						@Override
						public void onError(OutBean result) {
							showLongMsg(result.getRealErrorMsg());
						}
					});

			break;
		case R.id.tv_goto:
			startChat(_PK_, data.getStr("NAME"), IDUtils.IDType.TYPE_APP);
			break;

		case R.id.tv_clear:
			// 清空聊天记录
			final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(
					this);
			dialog.setConfirmListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Conversations are keyed by the full app id, so the bare _PK_ is widened with
					// TYPE_APP before clearing.
					String fullId = IDUtils.getFullId(_PK_, IDUtils.IDType.TYPE_APP);
					EMConversationManager.getInstance().clearConversation(fullId);
					showShortMsg(getString(R.string.function_dialog_clear_success));
				}
			}).setContentText(
					getString(R.string.function_dialog_clear, data.getStr("NAME")));

			break;

		case R.id.bt_click:
			final ConfirmAndCancelDialog confirmDialog = new ConfirmAndCancelDialog(
					this);
			// The prompt depends on the current state (AU_FLAG 1 means enabled) and on whether the
			// app is a subscription or message app, which gives four possible texts.
			if (data.equals("AU_FLAG", "1")) {
				if (data.isSub() || data.isMsg()) {
					confirmDialog.setContentText(getString(R.string.function_dialog_click1_SUB));
				} else {
					confirmDialog.setContentText(getString(R.string.function_dialog_click1));
				}
			} else {
				if (data.isSub() || data.isMsg()) {
					confirmDialog.setContentText(getString(R.string.function_dialog_click2_SUB));
				} else {
					confirmDialog.setContentText(getString(R.string.function_dialog_click2));
				}
			}
			confirmDialog.setConfirmListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String msg;
					boolean enabled;
					// AU_FLAG is checked again at confirm time: a value of 1 leads to disabling
					// (enabled false), and any other value leads to enabling.
					if (data.equals("AU_FLAG", "1")) {// 已启用则禁用，否则启用
						msg = getResources().getString(
								R.string.function_progress1);
						enabled = false;
					} else {
						msg = getResources().getString(
								R.string.function_progress2);
						enabled = true;
					}
					showLoadingDlg(msg);
					AppDefMgr.instance().setAppEnabled(_PK_,
							enabled, new CmdCallback() {
								@Override
								public void onSuccess(OutBean result) {
									renderOnUiThread();
									cancelLoadingDlg();
									// Result code 299 is reported to a caller that started this
									// screen for a result, and only after a successful disable.
									if(!enabled){//取消关注应用
										setResult(299);
									}
								}

								@Override
								public void onError(OutBean result) {
									showLongMsg(result
											.getRealErrorMsg());
									cancelLoadingDlg();
								}
							});
					// The confirm dialog closes right after the request is sent. The loading
					// dialog stays up until either callback cancels it.
					confirmDialog.dismiss();
				}
			});
			break;
		}

	}

	/**
	 * Needs data to be non-null; it is called only from render's loaded branch. AU_FLAG 1 shows
	 * the danger-styled button, a green status and ll_show_hide. Any other value shows the
	 * success-styled button and a gray status, and hides ll_show_hide.
	 */
	private void renderAU() {
		if (data.equals("AU_FLAG", "1")) {
			bt_click.setBackgroundResource(R.drawable.btn_danger);
			bt_click.setTextColor(Color.WHITE);
			iv_au_flag.setImageResource(R.drawable.au_flag_1);
			tv_au_flag.setTextColor(getResources().getColor(R.color.green));
			if (data.isSub() || data.isMsg()) {
				bt_click.setText(R.string.function_bt_click_text1_SUB);
				tv_au_flag.setText(R.string.function_tv_au_flag1_SUB);
			} else {
				bt_click.setText(R.string.function_bt_click_text1);
				tv_au_flag.setText(R.string.function_tv_au_flag1);
			}
			ll_show_hide.setVisibility(View.VISIBLE);
		} else {
			bt_click.setBackgroundResource(R.drawable.btn_success);
			bt_click.setTextColor(Color.WHITE);
			iv_au_flag.setImageResource(R.drawable.au_flag_2);
			tv_au_flag.setTextColor(Color.GRAY);
			if (data.isSub() || data.isMsg()) {
				bt_click.setText(R.string.function_bt_click_text2_SUB);
				tv_au_flag.setText(R.string.function_tv_au_flag2_SUB);
			} else {
				bt_click.setText(R.string.function_bt_click_text2);
				tv_au_flag.setText(R.string.function_tv_au_flag2);
			}
			ll_show_hide.setVisibility(View.GONE);
		}
	}

	/**
	 * The open icon shows only when NEW_MSG_NOTIFY is exactly "1"; "2" or a missing value shows
	 * the closed icon.
	 */
	private void renderNotice() {
		if (data.equals("NEW_MSG_NOTIFY", "1")) {
			iv_notice.setImageResource(R.drawable.open_icon);
		} else {
			iv_notice.setImageResource(R.drawable.close_icon);
		}
	}

	/**
	 * Used by the CmdCallback success paths so that render, which touches views, runs on the UI
	 * thread whatever thread the callback uses.
	 */
	private void renderOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				render();
			}
		});
	}

}
