package com.melmeza.echat.icbc.chatui.tree;

import android.os.Bundle;
import android.view.Window;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;

public class TreeAcitivity extends BaseActivity {
    private TreeFragment treeFragment=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_text);

        // The fragment is kept in a field and added to R.id.tree_layout on first creation only; a
        // recreated activity reuses the restored instance.
        if (savedInstanceState == null) {
            treeFragment= new TreeFragment();

            getSupportFragmentManager().beginTransaction().add(R.id.tree_layout,treeFragment).show(treeFragment).commit();
        } else {
            treeFragment= (TreeFragment) getSupportFragmentManager().findFragmentById(R.id.tree_layout);
        }
    }

}
