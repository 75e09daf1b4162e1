/*
 * Holds the settings for opening a web view page: the target's id, name and kind, the URL and
 * title, header and share-menu flags, a watermark text and count, and whether a loading circle is
 * shown. The static toParam factories fill one from an app definition, from an id plus an
 * IDUtils.IDType, from a raw int type code, or from title, URL and watermark values.
 * getTypeFromMessage maps a message's chat type to the same CommTypeUtils codes that are stored in
 * type. Any field a factory does not set keeps its default below.
 */
package com.melmeza.echat.icbc.services.webview;

import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.app.EMAppDef;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.IDUtils;

public class WebviewParam {

    public String appId = null;
    /**
     * Holds a CommTypeUtils code and stays NULL (-1) unless a factory sets it. The
     * title/URL/watermark factory never sets it.
     */
    public int type = CommTypeUtils.NULL;
    public String appName = null;
    public String title = null;
    public String url = null;

    public boolean hideHeader = false;
    public boolean displayShareMenu = true;
    public String waterMarker = "";
    public int markerNum = 0;
    public boolean showCircleLoading = true;

    /**
     * Reads ACCESS_URL, HIDE_HEADER and DISPLAY_SHARE from the app definition and uses the app's
     * name as both appName and title. The watermark and loading fields keep their defaults.
     */
    public static WebviewParam toParam(EMAppDef app) {
        WebviewParam param = new WebviewParam();
        param.url = app.getStr("ACCESS_URL");
        param.appId = app.getId();
        param.appName = app.getName();
        param.hideHeader = app.getBoolean("HIDE_HEADER");
        param.type = CommTypeUtils.APP;
        param.title = app.getName();
        param.displayShareMenu = app.getBoolean("DISPLAY_SHARE");
        return param;
    }

    public static WebviewParam toParam(EMAppDef app, String url) {
        // Builds the param from the app first, then replaces its ACCESS_URL with the given url.
        WebviewParam param = toParam(app);
        param.url = url;
        return param;
    }

    /**
     * Returns null for any idType other than APP, USER or GROUP, including a null idType. For USER
     * and GROUP the title stays null, whereas the int overload copies appName into it.
     */
    public static WebviewParam toParam(String appId, String appName, String url, IDUtils.IDType idType) {

        WebviewParam param = null;
        
        if (idType == IDUtils.IDType.TYPE_APP) {
            EMAppDef app = AppDefMgr.instance().getAppInCache(appId);
            // An app missing from the cache gets a plain param carrying the given id and name.
            if (app != null) {
                param = toParam(app);
            } else {
                param = new WebviewParam();
                param.appId = appId;
                param.appName = appName;
                param.type = CommTypeUtils.APP;
            }
        } else if (idType == IDUtils.IDType.TYPE_USER) {
            param = new WebviewParam();
            param.appId = appId;
            param.appName = appName;
            param.type = CommTypeUtils.USER;
        } else if (idType == IDUtils.IDType.TYPE_GROUP) {
            param = new WebviewParam();
            param.appId = appId;
            param.appName = appName;
            param.type = CommTypeUtils.GROUP;
        }
        
        // The null check is needed because an unmatched id type leaves param null. When a param
        // exists, the given url always wins, even over a cached app's ACCESS_URL.
        if (param != null) {
            param.url = url;
        }
        return param;
    }	
    
	/**
	 * Stores the int code without checking it and does not look in the app cache, so hideHeader
	 * and displayShareMenu keep their defaults.
	 */
	public static WebviewParam toParam(String appId, String appName, String url, int idType) {

		WebviewParam param = new WebviewParam();
		param.appId = appId;
		param.appName = appName;
		param.url = url;
		param.type = idType;
		param.title = appName;
		return param;
	}	
    
    /**
     * appId stays null and type stays NULL (-1); the title fills both appName and title.
     */
    public static WebviewParam toParam(String title, String url ,String waterMarker,int markerNum,boolean showCircleLoading) {
        WebviewParam param = new WebviewParam();
        param.appName = title;
        param.title = title;
        param.url = url;
        param.waterMarker = waterMarker;
        param.markerNum = markerNum;
        param.showCircleLoading = showCircleLoading;
        return param;
    }
	
	/**
	 * A null message, or a chat type other than the three checked, yields NULL (-1). For example,
	 * a GroupChat message gives GROUP (2).
	 */
	public static int getTypeFromMessage(EMMessage msg) {
		
		int type = CommTypeUtils.NULL;
		if(msg != null){
	    	if (msg.getChatType() == EMMessage.ChatType.Chat) {
	        	type = CommTypeUtils.USER;
	        } else if (msg.getChatType() == EMMessage.ChatType.GroupChat) {
	        	type = CommTypeUtils.GROUP;
	        } else if (msg.getChatType() == EMMessage.ChatType.AppChat) {
	        	type = CommTypeUtils.APP;
	        }		
		}
		
		return type;
	}
}
