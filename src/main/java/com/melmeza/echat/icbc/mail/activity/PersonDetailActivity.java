/*
 * Shows the name and address of one mail contact passed in the MAIL_COMPLETE extra, split apart by
 * MailUtils.parseMail. When IF_SHOW_DELETE is true or absent, the delete button returns that same
 * full address to the caller with result code 789 and closes. Otherwise the button is hidden.
 */
package com.melmeza.echat.icbc.mail.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.mail.service.MailUtils;
import com.melmeza.echat.icbc.services.base.Bean;

public class PersonDetailActivity extends BaseActivity {
    /**
     * Result code sent back on delete; a caller checking for the delete must compare against 789.
     */
    private int delete = 789;
    public static final String MAIL_COMPLETE = "MAIL_COMPLETE";
    public static final String IF_SHOW_DELETE = "IF_SHOW_DELETE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendmail_button_contact);
        final String mailComplete = getIntent().getStringExtra(MAIL_COMPLETE);
        boolean ifShowDelete = getIntent().getBooleanExtra(IF_SHOW_DELETE, true);
        TextView showName = (TextView) findViewById(R.id.show_name);
        TextView showMail = (TextView) findViewById(R.id.show_email);
        Button del_user = (Button) findViewById(R.id.del_user);
        if (ifShowDelete) {
            del_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The literal key equals the MAIL_COMPLETE constant, so the caller can read
                    // the address back with that constant.
                    intent.putExtra("MAIL_COMPLETE", mailComplete);//邮箱全称
                    setResult(delete, intent);
                    finish();
                }
            });
        } else {
            del_user.setVisibility(View.GONE);
        }
        Bean formBean = MailUtils.parseMail(mailComplete, "");
        showName.setText(formBean.getStr("BEAN_NAME"));
        showMail.setText(formBean.getStr("BEAN_MAIL"));
    }

}
