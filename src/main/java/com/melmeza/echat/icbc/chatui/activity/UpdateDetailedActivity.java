package com.melmeza.echat.icbc.chatui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.utils.StringUtils;

/**
 * 更改密码：登录时服务器报密码强度不够（_PASSWORD_LOW_STRENGTH_）后打开。
 * extras：title 标题，name 登录名，old 登录时输入的密码，CC_PASSWORD_STRENGTH 要求的密码强度
 * （新密码至少要包含的字符种类数：数字、小写字母、大写字母、其他符号）。
 * 修改成功后以 RESULT_OK 关闭，回到登录页用新密码登录。
 */
public class UpdateDetailedActivity extends BaseActivity {

	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;
	private String loginName;
	private String oldPassword;
	private int strength;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_detailed);

		setBarTitle(getIntent().getStringExtra("title"));
		loginName = getIntent().getStringExtra("name");
		oldPassword = getIntent().getStringExtra("old");
		strength = parseStrength(getIntent().getStringExtra("CC_PASSWORD_STRENGTH"));

		((TextView) findViewById(R.id.login_name)).setText(loginName);
		((TextView) findViewById(R.id.strength_hint)).setText(getString(R.string.password_strength_hint, strength));
		newPasswordEdit = (EditText) findViewById(R.id.new_password);
		confirmPasswordEdit = (EditText) findViewById(R.id.confirm_password);

		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	/**
	 * The server sends the strength as a number; anything else asks for no particular kinds.
	 */
	private static int parseStrength(String value) {
		try {
			// Examples: " 3 " gives 3. "abc" gives 0 through the catch, and so does a missing
			// extra, because trim on null throws.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Number of character kinds in the password: digits, lower case, upper case, other symbols.
	 */
	private static int countKinds(String password) {
		// Each kind counts once however often it appears: "abc123" gives 2 and "aB3!" gives 4.
		// Only ASCII digits and letters are tested, so spaces and non-ASCII letters count as
		// other.
		boolean digit = false, lower = false, upper = false, other = false;
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			if (c >= '0' && c <= '9') {
				digit = true;
			} else if (c >= 'a' && c <= 'z') {
				lower = true;
			} else if (c >= 'A' && c <= 'Z') {
				upper = true;
			} else {
				other = true;
			}
		}
		return (digit ? 1 : 0) + (lower ? 1 : 0) + (upper ? 1 : 0) + (other ? 1 : 0);
	}

	private void submit() {
		// Both fields are trimmed, so leading and trailing spaces are neither compared nor sent.
		String newPassword = newPasswordEdit.getText().toString().trim();
		String confirm = confirmPasswordEdit.getText().toString().trim();
		if (StringUtils.isEmpty(newPassword)) {
			showShortMsg(getString(R.string.Password_cannot_be_empty));
			return;
		}
		if (!newPassword.equals(confirm)) {
			showShortMsg(getString(R.string.password_not_same));
			return;
		}
		// A strength of 0 accepts any non-empty password. Above 4 no password can pass, because
		// countKinds returns at most 4.
		if (countKinds(newPassword) < strength) {
			showShortMsg(getString(R.string.password_strength_hint, strength));
			return;
		}
		showLoadingDlg(null);
		Bean params = new Bean();
		params.set("loginName", loginName);
		// The password typed at login is sent as the old one; it is not asked for again here.
		params.set("oldPassword", oldPassword);
		params.set("newPassword", newPassword);
		params.set("cmpyCode", "icbc");
		ShortConnection.doAct("SY_ORG_LOGIN", "changePassword", params, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				cancelLoadingDlg();
				showLongMsg(getString(R.string.password_change_success));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// RESULT_OK tells the caller the change succeeded.
						setResult(RESULT_OK);
						finish();
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				// On error the screen stays open with the inputs kept, so the user can submit
				// again.
				cancelLoadingDlg();
				showLongMsg(getString(R.string.password_change_failed) + outBean.getRealErrorMsg());
			}
		});
	}
}
