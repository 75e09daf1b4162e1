/*
 * Hosts the organisation fragment in org_layout. It reuses a fragment restored after recreation,
 * otherwise it adds a new one, and passes the two boolean intent flags to it each time. The back
 * key and back() both route to the fragments' own back handling instead of closing the screen
 * directly.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;

public class OrgAddressActivity extends BaseActivity {

    /**
     * Intent extra keys; either extra, if absent, counts as false.
     */
    public static final String ISSHOWADD = "ISSHOWADD";
    public static final String ISSHOWRIGH = "ISSHOWRIGH";
    private NewOrgFragment orgFragment;
    private OrgAddressFragment addressFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.org);
        orgFragment = (NewOrgFragment) getSupportFragmentManager().findFragmentById(R.id.org_layout);
        boolean restored = orgFragment != null;
        if (!restored)
            orgFragment = new NewOrgFragment();
        // The flags are set on the restored fragment too, so they always follow the current
        // intent.
        orgFragment.setIsShowAdd(getIntent().getBooleanExtra(ISSHOWADD, false));
        orgFragment.setIsShowRight(getIntent().getBooleanExtra(ISSHOWRIGH, false));
        // The fragment is added only when none was restored, and show() makes sure it is visible right away.
        if (!restored)
            getSupportFragmentManager().beginTransaction().add(R.id.org_layout, orgFragment).show(orgFragment).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is always consumed and handed to back(); other keys return false and are not
        // handled here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            handled = true;
        }
        return handled;
    }

    @Override
    public void back(View v) {
        // Both fragments get the back call when present, the address fragment first.
        if (addressFragment != null)
            addressFragment.goBack();
        if (orgFragment != null)
            orgFragment.back();
    }

    @Override
    public void finish() {
        // Sets the window to keep the soft keyboard hidden before the activity closes.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.finish();
    }

}
