/*
 * Confirms a QR-code login request when the user taps the OK button. It sends the "r" and
 * "client_id" extras from the launching intent to the server as the CC_USER_AUTH action. It closes
 * on success and shows the server's error otherwise.
 */
package com.melmeza.echat.icbc.chatui.login;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;

public class QRCodeAuthActivity extends BaseActivity {
    private static final String TAG = "QRCodeAuthActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_auth);
        Button okBtn = (Button) findViewById(R.id.qrcode_auth_ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bean param = new Bean();
                // The extras are read at click time from the intent that started this activity, so
                // it must be launched with both values.
                param.put("r", getIntent().getStringExtra("r"));
                param.put("client_id", getIntent().getStringExtra("client_id"));
                Log.i(TAG, param.toString());
                // The reply comes back through the handler; nothing else on this screen changes
                // until it arrives.
                ShortConnection.doAct("CC_USER_AUTH","token", param, new ShortConnHandler(){

                    @Override
                    public void onSuccess(OutBean out) {
                        finish();
                    }

                    @Override
                    public void onError(OutBean out) {
                        // The screen stays open on failure, so the user can tap OK again to retry.
                        showLongMsg(out.getRealErrorMsg());
                    }
                });
            }
        });
    }
}
