/*
 * Hosts the favorites fragment and routes both the hardware back key and the title-bar back action
 * to the fragment's back, which steps up a level or finishes.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;

public class CompanyFavoritesActivity extends BaseActivity {
    public static final String ConcernList = "ConcernList";
    private CompanyFavoritesFragment favoritesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_company_favorites);
        // After recreation the fragment manager already holds the fragment, so it is reused rather
        // than added a second time.
        favoritesFragment = (CompanyFavoritesFragment) getSupportFragmentManager().findFragmentById(R.id.company_layout);
        boolean restored = favoritesFragment != null;
        if (!restored)
            favoritesFragment = new CompanyFavoritesFragment();
        // The ConcernList ids are handed over on every creation, restores included, so the
        // fragment works on the intent's list.
        if (getIntent().getStringArrayListExtra(ConcernList) != null) {
            favoritesFragment.ids = getIntent().getStringArrayListExtra(ConcernList);
        }
        if (!restored)
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.company_layout, favoritesFragment)
                .show(favoritesFragment)
                .commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back is always consumed here, so the activity closes only when the fragment calls
        // finish; every other key returns false without reaching the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(favoritesFragment != null){
                    favoritesFragment.back();
                }
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void back(View v) {
        if (favoritesFragment != null) {
            favoritesFragment.back();
        }
    }
}
