/*
 * Sets up the web page's navigation bar from a parameter bean: it sets the title text and turns a
 * "menus" list into a right-side button that opens a menu. renderMenu makes its view changes on
 * the UI thread, converts each menu bean into a CommonMenuItem and picks one of three dialog
 * styles by Type. Each style reports the chosen item back to the page by loading a javascript:
 * URL. That URL calls window.rhCallback with "menu:" plus the item code and the item as a bean,
 * and then the dialog is dismissed.
 */
package com.melmeza.echat.icbc.chatui.webview;

import android.view.View;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.dialog.CommonBottomMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.chatui.dialog.CommonTopRightMenuDialog;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.EMLog;

import java.util.ArrayList;
import java.util.List;

public class MenuPlugin extends BasePluginImpl {
	
	public enum Type {
		TOP, CENTER, BOTTOM
	};
	
	/**
	 * Created lazily under lock in instance(); the field is also public, so it can be read
	 * directly.
	 */
	public static MenuPlugin instance;
	private static final Object lock = new Object();
	
	public static MenuPlugin instance() {
		if (instance != null) {
			return instance;
		}
		synchronized (lock) {
			if (instance != null) {
				return instance;
			}
			instance = new MenuPlugin();
			return instance;
		}
	}
	
	public void renderMenu(final MelmezaWebViewActivity activity, final Bean param, final Type type) {
		EMLog.d("----", param.toString());
		final TextView title = (TextView) activity.findViewById(R.id.title);
		// The title changes only when naviTitle is non-empty; otherwise the current text stays.
		if (param.isNotEmpty("naviTitle")) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					title.setText(param.getStr("naviTitle"));
				}
			});
			
		}
		final View rightBtn = activity.findViewById(R.id.right_image);
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		// The right button is hidden when "menus" is empty or missing, and also when the list has
		// no entries. With two entries, for example, two items are built, the button is shown and
		// its menu is wired for the given type.
		if (param.isNotEmpty("menus")) {
			List<Bean> menus = param.getList("menus");
			final List<CommonMenuItem> menuItemList = new ArrayList<>();
			for (Bean bean : menus) {
				menuItemList.add(beanToMenu(bean));
			}
			if (menus.size() > 0) {
				rightBtn.setVisibility(View.VISIBLE);
				switch (type) {
				case TOP:
					renderTopMenu(activity, rightBtn, menuItemList);
					break;
				case CENTER:
					renderCenterMenu(activity, rightBtn, menuItemList);
					break;
				case BOTTOM:
					renderBottomMenu(activity, rightBtn, menuItemList);
					break;
				}
				
			} else {
				rightBtn.setVisibility(View.GONE);
			}
		} else {
			rightBtn.setVisibility(View.GONE);
		}
			}
	});
	}
	
	/**
	 * Builds a new CommonMenuDialog on every click, showing the item list captured when the menu
	 * was rendered.
	 */
	private void renderCenterMenu(final MelmezaWebViewActivity activity, View clickView, final List<CommonMenuItem> menuItemList) {
		clickView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final CommonMenuDialog dialog = new CommonMenuDialog(activity, menuItemList);
				dialog.itemClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A clicked view without a CommonMenuItem tag skips the page callback, but
						// the dialog is still dismissed.
						CommonMenuItem menu = (CommonMenuItem) v.getTag();
						if (menu != null) {
							activity.loadUrl("javascript:window.rhCallback('menu:" + menu.getCode() + "', " + menuToBean(menu) + ");");
						}
						dialog.dismiss();
					}
				});
			}
		});
	}
	
	private void renderBottomMenu(final MelmezaWebViewActivity activity, View clickView, final List<CommonMenuItem> menuItemList) {
		clickView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same flow as the center style, with the bottom-sheet dialog class.
				final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(activity, menuItemList);
				dialog.itemClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CommonMenuItem menu = (CommonMenuItem) v.getTag();
						if (menu != null) {
							activity.loadUrl("javascript:window.rhCallback('menu:" + menu.getCode() + "', " + menuToBean(menu) + ");");
						}
						dialog.dismiss();
					}
				});
			}
		});
	}
	
	private void renderTopMenu(final MelmezaWebViewActivity activity, View clickView, final List<CommonMenuItem> menuItemList) {
		// Unlike the other two styles, this dialog is built once at render time, with the button
		// passed for both view arguments. This class sets no click listener on the button.
		final CommonTopRightMenuDialog dialog = new CommonTopRightMenuDialog(activity, clickView, clickView, menuItemList);
		dialog.itemClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonMenuItem menu = (CommonMenuItem) v.getTag();
				if (menu != null) {
					activity.loadUrl("javascript:window.rhCallback('menu:" + menu.getCode() + "', " + menuToBean(menu) + ");");
				}
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Inverse of beanToMenu: the code goes to eventName and the name to title, so the page gets
	 * back the same keys it sent.
	 */
	private Bean menuToBean(CommonMenuItem menuItem) {
		return new Bean().set("eventName", menuItem.getCode()).set("title", menuItem.getName());
	}
	
	private CommonMenuItem beanToMenu(Bean bean) {
		return CommonMenuItem.create(bean.getStr("eventName"), bean.getStr("title"));
	}
	
}
