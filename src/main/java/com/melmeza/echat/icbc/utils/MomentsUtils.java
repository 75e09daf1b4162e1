/*
 * Static helpers for the moments feature. They read the logged-in user's code and name from the
 * session and turn raw HashMap records into Bean objects with some keys renamed. They also save
 * and read a last-modified timestamp through the key-value store, convert between dp and px, and
 * start the image viewer or a user's moments page through Intents. setText links a TextView to
 * OpenUrlUtils.open when its text parses as a URL. Most lookups catch exceptions and fall back to
 * an empty string or zero.
 */
package com.melmeza.echat.icbc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ImageViewActivity;
import com.melmeza.echat.icbc.chatui.moments.MomentsMeActivity;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MomentsUtils {

	private static final String TAG = "MomentsUtils";

	/**
	 * Action codes whose values 10 to 13 only need to differ from each other; nothing in this
	 * class reads them.
	 */
	public static final int REFRESH = 10;
	public static final int NEXTPAGE = 11;
	public static final int REFRESH_ONE = 12;
	public static final int DELETE = 13;

	public static final String SHARED_FILE_NAME = "shared_app";
	public static final String SINGLE_IMAGE_SIZE = "200";
	public static final String MULTI_IMAGE_SIZE = "200";

	public static final int RESULT_CODE_FROM_SHARE = 91;
	public static final int RESULT_CODE_FROM_CHANGECOVER = 94;
	public static final int RESULT_CODE_FROM_DETAIL = 95;
	public static final int RESULT_CODE_FROM_MESSAGE = 96;

	public enum ShareType {
		word, photo, link, def
	}

	/**
	 * Walks up from view through its ancestors until one has the given id, and returns that view,
	 * or null once the walk passes the top without a match. Each parent is cast to ViewGroup, so
	 * the walk relies on every parent it reaches being a ViewGroup.
	 */
	public static View getParent(int id, View view) {
		if (view == null) {
			return null;
		}
		if (view.getId() != id) {
			return getParent(id, (ViewGroup) view.getParent());
		}
		return view;
	}

	public static boolean showMomentsLocalCache(ImageView imgview, String fileId) {
		return ImageUtils.showImageLoaderCache(imgview, fileId,
				ImageLoaderParam.getMomentsImageParam());
	}

	/**
	 * Returns an empty string instead of throwing when there is no login info or reading it fails;
	 * the exception is only logged at debug level.
	 */
	public static String getUserCode() {
		String userCode = "";
		try {
			userCode = EMSessionManager.getLoginInfo().getCode();
		} catch (Exception ex) {
			EMLog.d(TAG, ex.toString());
		}
		return userCode;
	}

	public static String getUserName() {
		String userName = "";
		try {
			userName = EMSessionManager.getLoginInfo().getName();
		} catch (Exception e) {
			EMLog.d(TAG, e.toString());
		}
		return userName;
	}

	/**
	 * RGB_565 uses two bytes per pixel instead of four for ARGB_8888, which halves memory for
	 * images that need no alpha.
	 */
	public static Bitmap getBitmapFromFilePath2(String filePath) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		return BitmapFactory.decodeFile(filePath, opt);
	}

	/**
	 * Wraps the map in a Bean, then renames its keys through fomartBean.
	 */
	public static Bean hashMapToBean(HashMap oldMap) {
		Bean b = new Bean(oldMap);
		b = fomartBean(b);
		return b;
	}

	/**
	 * Converts each map in turn, so the result has the same size and order as oList.
	 */
	public static List<Bean> hashMapToBean(List<HashMap> oList) {
		List<Bean> newList = new ArrayList<Bean>();
		for (HashMap oldMap : oList) {
			Bean newBean = hashMapToBean(oldMap);
			newList.add(newBean);
		}
		return newList;
	}

	/**
	 * Moves each listed key to a key with an underscore in front, e.g. TEXT becomes _TEXT, and
	 * removes the original. The Bean is changed in place and returned. A key that was absent is
	 * still set under its new name with whatever b.get returned for it.
	 */
	public static Bean fomartBean(Bean b) {
		String[] keys = { "TEXT", "TO", "TO_NAME", "FROM", "FROM_NAME" };
		for (String key : keys) {
			b.set("_" + key, b.get(key));
			b.remove(key);
		}
		return b;
	}

	/**
	 * Returns 0 when nothing has been saved yet; setLastMoidfy writes the same key.
	 */
	public static long getLastMoidfy() {
		return KeyValueMgr.getValue(KeyValueMgr.MOMENTS_LASTMODIFIED, 0L);
	}

	public static void setLastMoidfy(long lastMoidfy) {
		KeyValueMgr.saveValue(KeyValueMgr.MOMENTS_LASTMODIFIED, lastMoidfy);
	}

	/**
	 * Parses a yyyy-MM-dd HH:mm:ss string into epoch milliseconds; on any exception it logs the
	 * input and returns 0.
	 */
	public static long getLongTime(String strTime) {
		long retLong = 0;
		try {
			retLong = DateUtils.StringToDate(strTime, "yyyy-MM-dd HH:mm:ss").getTime();
		} catch (Exception e) {
			EMLog.e(TAG, strTime + "转换为long类型时间出错");
		}
		return retLong;
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest integer: 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Example: 5 px at density 1.5 gives 3.33 + 0.5, truncated to 3 dp.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Builds three arrays indexed like fileId: full-size URLs, URLs at smallImageSize, and
	 * fromUser repeated once per image. It passes them with index to ImageViewActivity. context
	 * must be an Activity, because it is cast to one for the fade transition.
	 */
	public static void toImageViewActivity(Context context, String[] fileId,
			int index, String smallImageSize,
			ImageViewActivity.IMAGE_PARAM_TYPE fromWhere, String fromUser) {
		String[] fileUrl = new String[fileId.length];
		String[] smallFileUrl = new String[fileId.length];
		String[] fromUserArray = new String[fileId.length];
		int i = 0;
		for (String fId : fileId) {
			String furl = ImageUtils.getImageUrl(fId);
			String smallfurl = ImageUtils.getImageUrl(fId, smallImageSize);
			fileUrl[i] = furl;
			smallFileUrl[i] = smallfurl;
			fromUserArray[i] = fromUser;
			i++;
		}

		Intent imgViewIntent = new Intent(context, ImageViewActivity.class);
		imgViewIntent.putExtra("FILE_URL", fileUrl);
		imgViewIntent.putExtra("INDEX", index);
		imgViewIntent.putExtra("SMALL_FILE_URL", smallFileUrl);
		imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY",
				fromWhere);
		imgViewIntent.putExtra("IMAGE_FROM_USER",
				fromUserArray);
		context.startActivity(imgViewIntent);
		((Activity) context).overridePendingTransition(R.anim.fade_in,
				R.anim.fade_out);
	}

	public static void toMomentsMeActivity(Context context, String userCode,
			String userName) {
		Intent momentsMeViewIntent = new Intent(context, MomentsMeActivity.class);
		momentsMeViewIntent.putExtra("USER_CODE", userCode);
		momentsMeViewIntent.putExtra("USER_NAME", userName);
		context.startActivity(momentsMeViewIntent);
	}

	/**
	 * True when java.net.URL accepts the string, which needs a protocol it recognises such as http
	 * or https; plain words give false.
	 */
	public static boolean isUrl(String str) {
		boolean flag = false;
		try {
			new URL(str);
			flag = true;
		} catch (MalformedURLException e) {
			flag = false;
		}
		return flag;
	}

	public static void setText(final Activity context, TextView tv,
			final String text) {
		// URL text gets padding, a gray background and a click handler that opens it through
		// OpenUrlUtils as a MOMENTS web page. Other text is only set and shown, so a listener or
		// background set on this view earlier stays in place.
		if (isUrl(text)) {
			tv.setPadding(10, 0, 10, 10);
			tv.setBackgroundResource(R.color.gray_backgroud);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebviewParam param = WebviewParam.toParam("MOMENTS", "",
							text, CommTypeUtils.MOMENTS);
					OpenUrlUtils.open(context, param);
				}
			});
		}
		tv.setText(text);
		tv.setVisibility(View.VISIBLE);
	}

}
