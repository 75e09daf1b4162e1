/*
 * Edits the mail signature. The field starts with the stored signature, and the right bar button
 * saves the text under MAIL_SETTING_SIGN through KeyValueMgr before closing. Going back closes
 * without saving.
 */
package com.melmeza.echat.icbc.mail.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.mail.service.MailSettingMgr;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;

public class MailSignActivity extends BaseActivity {
    private EditText sign_change;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_sign);
        setBarTitle(getString(R.string.mail_sign));
        sign_change = (EditText) findViewById(R.id.sign_change);
        sign_change.setText(MailSettingMgr.getMailSettingSign());
        setBarRightText("保存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved exactly as typed, so an empty field stores an empty signature.
                String signtext = sign_change.getText().toString();
                KeyValueMgr.saveValue("MAIL_SETTING_SIGN", signtext);
                finish();
            }
        });
    }

    @Override
    public void back(View view) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back calls finish here, and the event still goes on to super.onKeyDown; the screen
        // closes and the edit is dropped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }
}
