/*
 * Runs the SMS verification step of login for a device that must be bound. The binding data from
 * the login reply is kept in bindData and reused by every request. The SMS button starts a
 * one-second countdown that locks it until the time runs out, and any press after the first
 * resends the code. judge submits the typed code; on success it saves the session and hands the
 * bind counts to LoginSuccessTipActivity.
 */
package com.melmeza.echat.icbc.chatui.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.utils.SpannableUtils;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.LoginValidateMgr;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

public class VerifyAccountActivity extends BaseActivity {
	
	private Bean bindData;
	private String formalPhoneNumber;
	
	private TextView tip_content;
	private EditText verify_code;
	private TextView accept_verify_code;
	private TimerTask timerTask;
	private Handler handler = new Handler();
	/**
	 * Seconds left on the resend countdown; the timer thread decrements it and the UI thread reads
	 * it.
	 */
	private int wait_time = 25;
	private Button verify_ok;
	
	/**
	 * Static, so it outlives a single instance; 0 means the button has not yet been pressed here,
	 * and onDestroy resets it.
	 */
	public static int count = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_account);
		
		//1、获取登陆时返回的绑定数据
		String bindDataJson = getIntent().getStringExtra("BINDING_DEVICE_DATA_JSON");
		// An empty or missing extra yields an empty Bean, so later getStr lookups find no values.
		if (TextUtils.isEmpty(bindDataJson)) {
			bindData = new Bean();
		}else {
			bindData = JsonUtils.toBean(bindDataJson);
		}
		
		//2、设置标题
		setBarTitle(getString(R.string.verify_page_name));
		
		//3、生成正式的手机号
		formalPhoneNumber = bindData.getStr("USER_MOBILE");
		if (!TextUtils.isEmpty(formalPhoneNumber) && formalPhoneNumber.length()>4) {
			// Keeps only the last four digits, so "13800001234" becomes "1234"; values of four or
			// fewer characters are shown whole.
			formalPhoneNumber = formalPhoneNumber.substring(formalPhoneNumber.length()-4);
		}
		
		//4、为了您的信息安全,系统将向您尾号***的注册手机号发送短信验证码(短信编号:224),收到后请在下面输入。
		tip_content = (TextView) findViewById(R.id.tip_content);
		// The bind data may have no MSG_ID, as when the extra was empty.
		String megId = bindData.getStr("MSG_ID");
		tip_content.setText(String.format("为了您的信息安全,系统将向您尾号%s的注册手机号发送短信验证码(短信编号:"+megId+"),收到后请在下面输入。", formalPhoneNumber));
		
		TextView tip2 = (TextView) findViewById(R.id.tip2);
		// Colours characters 4 and 5 of the tip2 string red.
		SpannableString showwords = SpannableUtils.setTextForeground(SpannableString.valueOf(getString(R.string.tip2)), 4, 6, Color.RED);
		tip2.setText(showwords);
		
		verify_code = (EditText) findViewById(R.id.verify_code);
		
		accept_verify_code = (TextView) findViewById(R.id.accept_verify_code);
		accept_verify_code.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				accept_verify_code.setText(R.string.accept_again);
				accept_verify_code.setClickable(false);
				accept_verify_code.setBackgroundResource(R.drawable.gray);
				startCount();
				wait_time = 60;
				// The first press comes from performClick below while count is 0, so no resend is
				// sent; only later presses call resendVerifyCode.
				if (count > 0) {
					resendVerifyCode();
				}
				count = 1;
			}
		});
		// Starts the countdown as soon as the screen opens.
		accept_verify_code.performClick();
		
		verify_ok = (Button) findViewById(R.id.verify_ok);
		verify_ok.setClickable(true);
	}

	public void judge(View view) {
		bindData.set("MSG_CODE", verify_code.getText().toString());
		
		showLoadingDlg(null);
		// Blocks repeat submissions until the server answers; onError makes the button usable
		// again.
		verify_ok.setClickable(false);
		
		LoginValidateMgr.validateCheckCode(bindData, new ShortConnHandler() {
			
			@Override
			public void onSuccess(OutBean out) {
				cancelLoadingDlg();
				//登录成功后保存登录信息
				EMSessionManager.getInstance().saveLoginInfoAfterLogin(
						out, bindData.getStr("LOGIN_NAME"));
				// The reply must contain BIND_COUNT and BIND_LIMIT, since toString is called on
				// both.
				gotoLoginSuccessTipActivity(out.get("BIND_COUNT").toString(), out.get("BIND_LIMIT").toString());
			}

			@Override
			public void onError(OutBean out) {
				cancelLoadingDlg();
				showShortMsg(out.getRealErrorMsg());
				verify_ok.setClickable(true);
			}
		});
	}
	
	/**
	 * 跳转到登陆成功提示页面
	 */
	private void gotoLoginSuccessTipActivity(final String bindcount, final String bindlimit) {
		// Posted to the UI thread because the callback that calls this method may not run on it.
		runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(VerifyAccountActivity.this, LoginSuccessTipActivity.class)
					.putExtra("BIND_COUNT", bindcount)
					.putExtra("BIND_LIMIT", bindlimit);
				startActivity(intent);
				// 取消对话框显示
				cancelLoadingDlg();
				finish();
			}
		});
	}
	
	/**
	 * 倒计时
	 */
	private void startCount() {
		Timer timer = new Timer();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// By the time this posted runnable runs, the timer thread has usually
						// decremented wait_time already, so adding 1 gives the value for this
						// tick.
						int num = wait_time+1;
						
						accept_verify_code.setText(String.format("%d秒后重新获取", num));
					}
				});
				
				if (wait_time == 0) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							accept_verify_code.setClickable(true);
							accept_verify_code.setText(getString(R.string.get_verify_code));
							accept_verify_code.setBackgroundResource(R.drawable.button_shape);
						}
					});
					// Only the task is cancelled; wait_time still drops to -1 and is set back to
					// 60 on the next press.
					timerTask.cancel();
				}
				wait_time--;
			}
		};
		// No delay, then one tick per second on the Timer's own thread.
		timer.schedule(timerTask, 0, 1000);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 重发验证码
	 */
	public void resendVerifyCode() {
		showLoadingDlg("短信发送中...");
		
		LoginValidateMgr.resendCheckCode(bindData.getStr("SSIC_ID"), new ShortConnHandler() {
			
			@Override
			public void onSuccess(final OutBean out) {
				// The handler was created on the UI thread with the activity, so the posted
				// runnables can update views.
				handler.post(new Runnable() {
					public void run() {
						cancelLoadingDlg();
						ToastUtils.shortMsg("短信发送成功!");
						String num = out.getStr("MSG_ID");
						// Replaces the tip with the message number from the resend reply, keeping
						// the same masked phone digits.
						tip_content.setText(String.format("为了您的信息安全,系统将向您尾号%s的注册手机号发送短信验证码(短信编号:"+num+"),收到后请在下面输入。", formalPhoneNumber));
						
					}
				});
			}

			@Override
			public void onError(final OutBean out) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						cancelLoadingDlg();
						// 如果是401 提示设备退出，提示用户重新登陆并跳转到登陆页面
						if (out.getRealErrorMsg().contains("Unauthorized")) {
							ToastUtils.shortMsg(getResources().getString(R.string.remote_logout_prompt));
							Intent intent = new Intent(VerifyAccountActivity.this, LoginActivity.class);
							startActivity(intent);
							
						}else {
							ToastUtils.shortMsg(out.getRealErrorMsg());
						}
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		count = 0;
	}

	@Override
	public void back(View view) {
		super.back(view);
		// Reopens the login screen after the base back handling.
		startActivity(new Intent(this, LoginActivity.class));
	}
	
	
}
