package com.melmeza.echat.icbc.chatui.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有 fragment 的基类：子类在 onCreateView2 中创建视图；标题栏方法作用于 fragment 自己视图中的
 * common_title_bar（在 onActivityCreated 之后调用）；loading 框交给宿主 BaseActivity。
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * Receivers registered on the host activity through registerReceiver(String, ...); each is
	 * unregistered in onDestroy.
	 */
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Subclasses build their views in onCreateView2.
		return onCreateView2(inflater, container, savedInstanceState);
	}

	public abstract View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Registered on the host activity, so they are unregistered there; the list holds each
		// receiver once.
		for (BroadcastReceiver receiver : receivers) {
			getActivity().unregisterReceiver(receiver);
		}
		receivers.clear();
	}

	public void setBarTitle(String title) {
		// getView() is null before onCreateView has returned and after onDestroyView, so these bar
		// methods work only in between.
		TextView titleView = (TextView) getView().findViewById(R.id.title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	public void setBarTitle(int title) {
		TextView titleView = (TextView) getView().findViewById(R.id.title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	public void setBarRightText(String text, View.OnClickListener listener) {
		TextView rightView = (TextView) getView().findViewById(R.id.right_text);
		if (rightView != null) {
			rightView.setVisibility(View.VISIBLE);
			rightView.setText(text);
			rightView.setOnClickListener(listener);
		}
	}

	public void setBarRightDrawable(int drawable, View.OnClickListener listener) {
		ImageView rightView = (ImageView) getView().findViewById(R.id.right_image);
		if (rightView != null) {
			rightView.setVisibility(View.VISIBLE);
			rightView.setImageResource(drawable);
			rightView.setOnClickListener(listener);
		}
	}

	/**
	 * Shows a text button in the bar's left corner, where the back button is.
	 */
	public void setBarleftText(String text, View.OnClickListener listener) {
		TextView leftView = (TextView) getView().findViewById(R.id.left_text);
		if (leftView != null) {
			leftView.setVisibility(View.VISIBLE);
			leftView.setText(text);
			leftView.setOnClickListener(listener);
		}
	}

	public void hideBarBackBtn() {
		View backView = getView().findViewById(R.id.back_parent);
		if (backView != null) {
			backView.setVisibility(View.GONE);
		}
	}

	public void showLoadingDlg(String msg) {
		((BaseActivity) getActivity()).showLoadingDlg(msg);
	}

	public void cancelLoadingDlg() {
		((BaseActivity) getActivity()).cancelLoadingDlg();
	}

	public void runOnUiThread(Runnable action) {
		getActivity().runOnUiThread(action);
	}

	/**
	 * Registers receiver on the host activity for one action; it is unregistered in onDestroy.
	 */
	public void registerReceiver(String action, BroadcastReceiver receiver) {
		getActivity().registerReceiver(receiver, new IntentFilter(action));
		// Duplicates are skipped so onDestroy unregisters each receiver only once.
		if (!receivers.contains(receiver)) {
			receivers.add(receiver);
		}
	}
}
