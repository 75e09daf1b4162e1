/*
 * Signs the user in, or skips the form when an earlier login's session info still loads. On the
 * form, a toggle switches between a full name/password panel and a last-user panel, and the
 * password comes from a secure keyboard whose exit key submits. login() validates the fields,
 * turns secure-keyboard input into RSA ciphertext, sets the server and calls the chat login. A
 * success loads data and opens the main screen. An error may lead to a password change, phone
 * verification or a device registration request. It also measures the soft keyboard height once
 * and handles a double back press to quit.
 */
package com.melmeza.echat.icbc.chatui.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.Encrypt;
import com.microsoft.RSA;
import com.melmeza.echat.icbc.EMCallBack;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.DemoHXSDKHelper;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity2;
import com.melmeza.echat.icbc.chatui.activity.MainActivity;
import com.melmeza.echat.icbc.chatui.activity.UpdateDetailedActivity;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.chatui.lock.UnlockGestureActivity;
import com.melmeza.echat.icbc.chatui.utils.CommonUtils;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.services.kv.SharedKeyValueMgr;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.ToastUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;
import com.safeview.safeEditText;
import com.utils.NewTransferInterface;

import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;

public class LoginActivity extends BaseActivity2 {
	private static final String TAG = "LoginActivity";
	public static final String BINDING_DEVICE_DATA_JSON = "BINDING_DEVICE_DATA_JSON";
	// login frame
	private RelativeLayout relativeLayout;
	private LinearLayout linearLayout;
	private safeEditText passwordEditText;
	private EditText usernameEditText;
	private EditText serverAddEdit;
	/**
	 * Set before each login attempt; the success callback goes on to load data only while it is
	 * true.
	 */
	private boolean progressShow;
	private String currentUsername;
	/**
	 * Holds RSA ciphertext when the secure keyboard was used, otherwise the trimmed typed text; it
	 * is also handed on as "old" to the password change screen.
	 */
	private String currentPassword;
	private TextView switchover;
	private ImageView save_ig;
	private ScrollView sroll_parent;// 主要用于登录时键盘打开，隐藏上面的元素
	private LinearLayout ll_empty;// 启动安全键盘时弹出的空布局，防止键盘被当前window遮盖

	private Handler handler = new Handler();

	/**
	 * The first visible frame height seen, used as the keyboard-hidden baseline; 0 means nothing
	 * has been measured yet.
	 */
	private int mVisibleHeight;
	/**
	 * Attached only when no keyboard height is stored yet; each layout pass compares the visible
	 * frame against the baseline.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			getKeyboardHeight(usernameEditText);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 如果登录成功过，直接进入主页面
		if (DemoHXSDKHelper.getInstance().isLogined()) {
			// The redirect happens only if the saved login info also loads; otherwise the login
			// form is shown as usual.
			boolean loaded = EMSessionManager.getInstance().loadLoginInfo();
			if (loaded) {
				// 开了手势密码且熄过屏：先验证手势，通过后进主页
				startActivity(UnlockGestureActivity.isLocked() ? new Intent(this, UnlockGestureActivity.class)
						.putExtra(UnlockGestureActivity.ACTION_go, UnlockGestureActivity.to_main)
						.putExtra(UnlockGestureActivity.HAVENOTITLE, false).putExtra(UnlockGestureActivity.DISABLE_BACK, true)
						: new Intent(this, MainActivity.class));
				finish();
				return;
			}
		}
		// The cache is cleared only on the path that shows the login form, not when an existing
		// session is resumed.
		EChatApp.getHxSDKHelper().cleanCache();

		setContentView(R.layout.activity_login);

		switchover = (TextView) findViewById(R.id.switchover);
		linearLayout = (LinearLayout) findViewById(R.id.login_withname);
		relativeLayout = (RelativeLayout) findViewById(R.id.login_withnotname);

		sroll_parent = (ScrollView) findViewById(R.id.sroll_parent);
		ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
		// 默认显示详细登陆
		showDetailLoginDlg();
		// 切换按钮点击处理
		switchover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The visibility of the full panel decides the toggle direction, so each tap swaps
				// between the two panels.
				if (linearLayout.getVisibility() == View.VISIBLE) {
					showSimpleLoginDlg();
				} else {
					showDetailLoginDlg();
				}
			}
		});

		LinearLayout ll_ip_address = (LinearLayout) findViewById(R.id.ll_ip_address);
		// 调试模式下显示服务器地址输入框
		if (ServiceContext.isDebug) {
			ll_ip_address.setVisibility(View.VISIBLE);
		} else {
			ll_ip_address.setVisibility(View.GONE);
		}
		serverAddEdit = (EditText) findViewById(R.id.ip_address);
		usernameEditText = (EditText) findViewById(R.id.username);
		passwordEditText = (safeEditText) findViewById(R.id.password);

		setSafeEdit(passwordEditText);

		// 当用户输入用户名之后,密码清空
		usernameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clearing both the shown text and the secure keyboard's stored data means any
				// change to the name drops a password that was entered for the old name.
				passwordEditText.setText(null);
				passwordEditText.cleanData();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// 如果登录成功过，设置当前服务器地址
		if (ServiceContext.getHttpServer() != null) {
			EditText editText = (EditText) findViewById(R.id.ip_address);
			editText.setText(ServiceContext.getServerAddress());
		}

		// 保存登录名checkbox
		save_ig = (ImageView) findViewById(R.id.save_loginname_flag);
		if (EChatApp.getHxSDKHelper().getSaveLoginNameFlag()) {
			save_ig.setBackgroundResource(R.drawable.dx_checkbox_on);
			// The saved login name is filled in only while the save flag is on; that fill triggers
			// the watcher above, which clears the password field.
			if (EChatApp.getHxSDKHelper().getLoginName() != null) {
				usernameEditText.setText(EChatApp.getHxSDKHelper().getLoginName());
			}

		} else {
			save_ig.setBackgroundResource(R.drawable.dx_checkbox_off);
		}

		//登录时显示出相关信息，如账号在其他设备登陆等
		if (getIntent().getIntExtra("showMsg", 0) == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String deviceName = getIntent().getStringExtra("deviceName");
			String message = getIntent().getStringExtra("message");
			//如果SERVICE未返回自定义信息
			if (StringUtils.isEmpty(message)) {
				//如果没有设备名
				if (deviceName == null) {
					builder.setMessage(R.string.remote_logout_prompt).setPositiveButton(R.string.ok, null).show();
				} else {
					String msg = getResources().getString(R.string.remote_logout_prompt_device_name, deviceName);
					builder.setMessage(msg).setPositiveButton(R.string.ok, null).show();
				}
			} else {
				builder.setMessage(message).setPositiveButton(R.string.ok, null).show();
			}
		}
		//获取键盘高度
		if (SharedKeyValueMgr.getValue("KEYBOARD_HEIGHT", 0) == 0) {
			usernameEditText.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
		}
	}

	//安全键盘初始化设置
	private void setSafeEdit(safeEditText pwdEdit) {
		String xmlname = "abcdef";
		// Sets up the secure password field; its exit key doubles as the submit action through the
		// ExitDown callback below.
		pwdEdit.initMe(true, true, xmlname);
		pwdEdit.setUIType(1);

		// 传入父级
		pwdEdit.setCallParent(this);
		pwdEdit.setNewInterface(new NewTransferInterface() {

			@Override
			public void finishDown() {
			}

			// 退出安全键盘回调方法
			@Override
			public void ExitDown() {
				// Passing null is fine because login ignores its view argument.
				login(null);
			}

			// 大小写转换回调方法
			@Override
			public void CapsLockDown(int style) {
			}

			@Override
			public void AnimSetDown(int style) {
			}

			@Override
			public void ChangeModeDown(int style) {
			}

			// 界面刷新回调方法，由于安全键盘会遮挡当前窗口，
			// 可以根据item的回调，把整个界面向上顶起，焦点目标设为该edittext
			// 控件
			@Override
			public void change(boolean ring) {
				// The spacer shows at once; after 200 ms the scroll view jumps to the bottom so
				// the spacer lifts the fields above the keyboard, and focus moves to the password
				// field.
				if (ring) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							ll_empty.setVisibility(View.VISIBLE);
						}
					});

					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							sroll_parent.fullScroll(ScrollView.FOCUS_DOWN);
							// 把焦点放在系统下面，否则后续键就会被吸取上去
							serverAddEdit.clearFocus();
							usernameEditText.clearFocus();
							passwordEditText.requestFocus();
						}
					}, 200);
				} else {
					ll_empty.setVisibility(View.GONE);
				}
			}

		});
		// Labels the keyboard's exit and close keys as "Login" and "Close", matching ExitDown
		// starting a login.
		pwdEdit.setExitShowText("登录", "关闭");
		// 设置最大长度
		pwdEdit.setTextMaxLen(20);
		pwdEdit.setIsOrdered(new boolean[]{false, true, false});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void showSimpleLoginDlg() {
		linearLayout.setVisibility(View.INVISIBLE);
		relativeLayout.setVisibility(View.VISIBLE);
		switchover.setText("切换帐号");
		ImageView icon = (ImageView) findViewById(R.id.loginUserIcon);
		String uri = ImageUtils.getUserIconUrl(EMSessionManager.getInstance().getLastLoginUser());
		ImageLoaderService.getInstance().displayImage(uri, icon, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());
	}

	private void showDetailLoginDlg() {
		linearLayout.setVisibility(View.VISIBLE);
		relativeLayout.setVisibility(View.INVISIBLE);
		switchover.setText("返回");
		EMSessionManager.getInstance().getLastLoginUser();
	}

	/**
	 * 登录
	 *
	 * @param view
	 */
	public void login(View view) {
		// 清除用户登录过的标识,当用户重新登录成功的时候标识会重新生成
		DemoHXSDKHelper.getInstance().setUserCode("");
		// The user code is cleared before the network check, so an offline attempt still leaves it
		// empty.
		if (!CommonUtils.isNetWorkConnected(this)) {
			Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
			return;
		}
		// 判断是否是安全键盘录入
		boolean isSafeSoftKeyBoard = passwordEditText.isSafeSoftKeyBoard();
		currentUsername = usernameEditText.getText().toString().trim();
		// 将安全键盘的加密字符串转为RSA加密的密文
		if (isSafeSoftKeyBoard) {
			// The secure keyboard's encrypted string is re-encrypted with the shared RSA cipher
			// and key length; the empty check below then applies to this result.
			currentPassword = RSA.encrypt(passwordEditText.getEncryptStr(), (Cipher) Encrypt.getRsaCipher(), Encrypt.getRsaKeyLen());
		} else {
			currentPassword = passwordEditText.getText().toString().trim();
		}

		// Checks run in the order username, password, server; the first failure shows a toast and
		// stops.
		if (TextUtils.isEmpty(currentUsername)) {
			ToastUtils.shortMsg(R.string.User_name_cannot_be_empty);
			return;
		} else if (TextUtils.isEmpty(currentPassword)) {
			ToastUtils.shortMsg(R.string.Password_cannot_be_empty);
			return;
		}

		String servVal = serverAddEdit.getText().toString().trim();
		if (TextUtils.isEmpty(servVal)) {
			ToastUtils.shortMsg(R.string.Server_cannot_be_empty);
			return;
		} else {
			// The server must be set before loginWithResult so the login request uses the address
			// typed here.
			ServiceContext.setServer(servVal);
			loginWithResult(isSafeSoftKeyBoard);
			if (getCurrentFocus() != null)
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

	//登录
	private void loginWithResult(final boolean isSafeSoftKeyBoard) {
		progressShow = true;
		showLoadingDlg(getString(R.string.Is_landing));

		EMChatManager.getInstance().login(currentUsername, currentPassword, isSafeSoftKeyBoard, new EMCallBack() {
			@Override
			public void onSuccess() {
				if (progressShow) {
					login();
				}
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String message) {
				cancelLoadingDlg();
				// The reply details come from the callback object's own outBean field, which may
				// be null.
				OutBean outBean = (OutBean) this.outBean;
				//需要修改密码
				if (outBean != null && outBean.isNotEmpty("_PASSWORD_LOW_STRENGTH_")) {
					// Opens the password change screen with request code 3, passing the name and
					// current password; the code checks below still run, so a non -1013 code also
					// shows the failure message.
					Intent intent = new Intent(LoginActivity.this, UpdateDetailedActivity.class).putExtra("title", "更改密码");
					intent.putExtra("old", currentPassword);
					intent.putExtra("name", currentUsername);
					intent.putExtra("CC_PASSWORD_STRENGTH", outBean.get("CC_PASSWORD_STRENGTH").toString());
					startActivityForResult(intent, 3);
				}
				// Code -1013 means the device must be bound: with a phone number the user goes to
				// SMS verification, otherwise to a device registration request.
				if (code == -1013) {
					//需要绑定设备
					if (outBean != null) {
						if (StringUtils.isNotEmpty(outBean.getStr("USER_MOBILE"))) {
							Intent intent = new Intent(LoginActivity.this, VerifyAccountActivity.class);
							// SSIC_ID is filled with the login name as well; the JSON bean carries
							// everything the verification screen needs, and the login screen is
							// then closed.
							intent.putExtra(BINDING_DEVICE_DATA_JSON, JsonUtils.toJson(new Bean().set("LOGIN_NAME", currentUsername).set("SSIC_ID", currentUsername).set("USER_CODE", outBean.getStr("USER_CODE"))
									.set("USER_MOBILE", outBean.getStr("USER_MOBILE")).set("MSG_ID", outBean.getStr("MSG_ID")) ));
							startActivity(intent);
							finish();
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(LoginActivity.this);
									dialog.setConfirmListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											// 无手机号不能短信验证：申请绑定审核，设备和账号信息来自登录的回复
											Intent intent = new Intent(LoginActivity.this, DeviceRegisterActivity.class);
											// Every reply field is copied as a string extra, and
											// DeviceRegisterActivity reads its rows from these by
											// key.
											for (Object key : outBean.keySet()) {
												intent.putExtra(key.toString(), outBean.getStr(key));
											}
											// EXIST_BINDING is put again as an int, replacing the
											// string copied in the loop; getIntExtra on a string
											// extra would return the default 2 and hide the
											// pending-audit notice.
											startActivity(intent.putExtra("EXIST_BINDING", outBean.getInt("EXIST_BINDING")));
										}
									}).setContentText("您还未绑定手机号,请先完善注册信息!").hideCancelBtn();
								}
							});
						}
					}
				} else {
					showLongMsg(getString(R.string.Login_failed) + message);
				}
			}
		});
	}

	private void login() {
		// Shown after the chat login succeeds, while the post-login data loads.
		showLoadingDlg(getString(R.string.list_is_for));
		try {
			EMSessionManager.loadDatasAfterLogin(new CmdCallback() {
				@Override
				public void onSuccess(OutBean outBean) {
					gotoMainActivity();
				}

				@Override
				public void onError(OutBean outBean) {
					showLongMsg(outBean.getRealErrorMsg());
					gotoMainActivity();
				}
			});
		} catch (Exception e) {
			EMLog.e(TAG, e.getMessage(), e);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					EChatApp.getInstance().logout(null);
				}
			});
			String msg = getResources().getString(R.string.login_failure_failed);
			showLongMsg(msg + e.getMessage());
			cancelLoadingDlg();
		}

	}

	//登陆后进入首页
	private void gotoMainActivity() {
		// Posted to the UI thread so the activity can be started and the dialog removed from a
		// callback. A failure while clearing OFF_TIME is ignored so that finish still runs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				cancelLoadingDlg();
				try {
					KeyValueMgr.saveValue("OFF_TIME", "");
				} catch (Exception e) {
				}
				finish();
			}
		});
	}

	//获取键盘高度
	private void getKeyboardHeight(View rootView) {
		Rect r = new Rect();
		//位于可视区域的矩形
		rootView.getWindowVisibleDisplayFrame(r);
		// Trace: a first pass sees 1800 and records it as the baseline; when the keyboard opens
		// and the frame drops to 1000, the difference 800 is stored as KEYBOARD_HEIGHT.
		int visibleHeight = r.height();
		EMLog.d("visibleHeight", visibleHeight + "");
		if (mVisibleHeight == 0) {
			mVisibleHeight = visibleHeight;
		}
		if (mVisibleHeight != visibleHeight) {
			int heightDifference = mVisibleHeight - visibleHeight;
			SharedKeyValueMgr.saveValue("KEYBOARD_HEIGHT", heightDifference);
			// The listener is removed only on API 16 and up, where removeOnGlobalLayoutListener
			// exists.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				//V16以上版本的回调
				usernameEditText.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
			}
		}
	}

	//保存登录名
	public void changeLoginState(View view) {
		// Flips the saved login name flag and its checkbox image; onCreate reads this flag to
		// decide whether to fill in the saved name.
		if (EChatApp.getHxSDKHelper().getSaveLoginNameFlag()) {
			EChatApp.getHxSDKHelper().setSaveLoginNameFlag(false);
			save_ig.setBackgroundResource(R.drawable.dx_checkbox_off);
		} else {
			EChatApp.getHxSDKHelper().setSaveLoginNameFlag(true);
			save_ig.setBackgroundResource(R.drawable.dx_checkbox_on);
		}
	}

	//返回键双击退出程序
	private int keyBackClickCount = 0;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// The first back press moves the count from 0 to 1 and starts a 3 second timer that
			// resets it; a second press within that time finishes. Presses after that fall to
			// default.
			switch (keyBackClickCount++) {
				case 0:
					ToastUtils.shortMsg("再按一次退出");
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							keyBackClickCount = 0;
						}
					}, 3000);
					break;
				case 1:
					finish();
					break;
				default:
					break;
			}
			// Every back key down is consumed here, so the default back handling never sees it;
			// other keys go to the superclass.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
