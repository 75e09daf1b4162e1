/*
 * Full-screen host for SendToGroupFragment, which lets the user choose a group and hands its code
 * back.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.os.Bundle;
import android.view.Window;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;

public class SendToGrouopActivity extends BaseActivity {

    private SendToGroupFragment sendToGroupFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_send_to_grouop);
        // Only on a fresh start: after recreation the fragment manager restores the earlier
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            sendToGroupFragment = new SendToGroupFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.send_to_group, sendToGroupFragment).show(sendToGroupFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
