/*
 * Hosts a SearchFragment in R.id.container, passing it the "add" flag and whether to show the
 * right-hand element, and closes when the fragment signals through closeHandler. On recreation the
 * fragment already in the container is reused, so it is neither added again nor given new
 * arguments; the handler and show-right flag are set each time since they are not in its
 * arguments.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;

public class SearchActivity extends BaseActivity {

	public static final String isShowRight = "ISSHOWRIGHT";
	private SearchFragment searchFragment;
	public static final int req = 122;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_search);
		isadd = getIntent().getBooleanExtra("add", false);
		searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		boolean restored = searchFragment != null;
		if (!restored)
			searchFragment = new SearchFragment();
		searchFragment.setHandler(closeHandler);
		Bundle data = new Bundle();
		data.putBoolean("add", isadd);
		if (!restored)
			searchFragment.setArguments(data);
		searchFragment.setIsShowRight(getIntent().getBooleanExtra(isShowRight, false));

		if (!restored)
			getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.container, searchFragment)
				.show(searchFragment).commit();
	}
	boolean isadd;
	
	  /**
	   * Any message closes the activity, whatever its what value.
	   */
	  Handler closeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				finish();
			}
		};
		
	@Override
	public void finish() {
		super.finish();

		overridePendingTransition(R.anim.fade_in,R.anim.fade_out );
	}
}
