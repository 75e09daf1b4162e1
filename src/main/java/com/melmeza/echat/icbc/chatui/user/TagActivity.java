/*
 * Hosts TagFragment under a title bar whose right-hand button opens EditTagActivity to create a
 * tag. Results from that screen come back through onActivityResult, where only a delete is acted
 * on: the fragment drops the tag whose id is returned. Leaving through back() reports RESULT_OK.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.services.base.Bean;

public class TagActivity extends BaseActivity {

    /**
     * Used as the request code when opening EditTagActivity; RESULT_CODE_GROUP_DELETE is instead
     * matched against the "type" extra of the returned data.
     */
    public static final int RESULT_CODE_GROUP_EDIT = 100;
    public static final int RESULT_CODE_GROUP_ADD = 110;
    public static final int RESULT_CODE_GROUP_DELETE = 120;
    private TagFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_tag);
        // Reuses a fragment the manager restored after recreation and adds a new one only when the
        // container is empty.
        fragment = (TagFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment == null) {
            fragment = new TagFragment();
            getSupportFragmentManager().
                    beginTransaction().
                    add(R.id.container, fragment).show(fragment).commit();
        }
        setBarRightText(R.string.new_xinjain, listener);
        setBarTitle(R.string.group_contact);
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toMomentsShareGroupEditActivity(null);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_CANCELED is read for its "type". A missing type reads as -1
        // and, like edit and add, does nothing here.
        if (resultCode != RESULT_CANCELED) {
            int type = data.getIntExtra("type", -1);
            switch (type) {
                case RESULT_CODE_GROUP_DELETE:
                    fragment.deleteTag(data.getStringExtra("id"));
                    break;
            }
        }
    }

    private void toMomentsShareGroupEditActivity(Bean groupBean) {
        Intent i = new Intent(this, EditTagActivity.class);
        // A null group bean opens the editor for a new tag; this activity's "title" extra is
        // passed on as "from".
        i.putExtra("GROUP_BEAN", groupBean);
        i.putExtra("from", getIntent().getStringExtra("title"));
        startActivityForResult(i, RESULT_CODE_GROUP_EDIT);
    }

    @Override
    public void back(View view) {
        setResult(RESULT_OK);
        finish();
    }
}
