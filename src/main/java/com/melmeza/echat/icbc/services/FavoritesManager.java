/*
 * Sends save and delete requests for favourites to CC_COMM_FAVORITES and, on success, updates the
 * local favourites and tag tables to match.
 */
package com.melmeza.echat.icbc.services;

import android.content.Context;
import android.os.Handler;

import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.dao.FavoritesDao;
import com.melmeza.echat.icbc.dao.FavoritesTagDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FavoritesManager {
	public static void sava(final Context context, Bean favortesbean) {
		// CLIENT_ID and CREATE_TIME come from two separate clock reads, so they can differ by a
		// millisecond.
		favortesbean.set("CLIENT_ID", System.currentTimeMillis());
		favortesbean.set("CREATE_TIME", System.currentTimeMillis());
		// Requires a logged-in user; the call throws if getLoginInfo() returns null.
		favortesbean.set("OWNER", EMSessionManager.getLoginInfo().getCode());
		SimpleDateFormat sdfTwo = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		Date date = new Date();
		favortesbean.set("TIME", sdfTwo.format(date));
		ShortConnection.doAct("CC_COMM_FAVORITES", "save", favortesbean,
				new ShortConnHandler() {
					@Override
					public void onSuccess(OutBean outBean) {
						FavoritesDao favoritesDao = new FavoritesDao();
						// The local table stores the server's _DATA_ Bean, not the Bean that was
						// sent.
						favoritesDao.save(outBean.getBean("_DATA_"));

					}

					// The error path casts context to BaseActivity, so callers must pass one.
					@Override
					public void onError(OutBean outBean) {
						((BaseActivity) context).showShortMsg("收藏失败");

					}
				});
	}

	public static void del(final String id, final Handler handler) {
		Bean param = new Bean();
		param.put("ID", id);
		ShortConnection.doAct("CC_COMM_FAVORITES", "delete", param,
				new ShortConnHandler() {
					@Override
					public void onSuccess(OutBean outBean) {
						// Tags are removed before the favourite row, and the handler receives
						// message 1 only after both deletions. A failed request does not notify
						// the handler.
						FavoritesTagDao.deltag(id);
						FavoritesDao favoritesDao = new FavoritesDao();
						favoritesDao.deleteById(id);
						handler.sendEmptyMessage(1);
					}

					@Override
					public void onError(OutBean outBean) {

					}
				});
	}
}
