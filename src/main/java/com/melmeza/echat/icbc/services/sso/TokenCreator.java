/*
 * Obtains an OAuth access token with the authorization-code flow on a background thread. auth
 * first POSTs to the auth endpoint with the device id, the current session token and the client
 * id, then reads "code" from the JSON reply. It next exchanges that code at the token endpoint
 * through getUserToken. Both requests go through sendRequest, which returns null after redirecting
 * to the login screen on HTTP 401, and auth maps each null or failed result to an error callback.
 * The callback runs on the worker thread, not the UI thread.
 */
package com.melmeza.echat.icbc.services.sso;

import android.util.Log;

import com.melmeza.echat.icbc.chatui.DemoHXSDKHelper;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.HttpResBean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.HttpClientProvider;
import com.melmeza.echat.icbc.utils.CmdCallbackUtils;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 *  oauth认证的授权客户端。先获取授权码，再用授权码换取token。
 */

public class TokenCreator {

	public static final String CLIENT_ID = "client_id";
	// 认证地址 1
	private final static String URL_AUTH = "rh-auth/AuthServ";
	// 认证地址 2
	private final static String URL_TOKEN = "rh-auth/TokenServ";
	// OAuth认证服务器地址
	private String oauthHost = "";

	private static final String TAG = "TokenCreator";



	public TokenCreator(String oauthUrl) {
		if(!oauthUrl.endsWith("/")){
			oauthUrl += "/";
		}
		oauthHost = oauthUrl;
	}

	private String getAuthUrl(String clientId) {
		StringBuilder result = new StringBuilder();
		result.append(oauthHost).append(URL_AUTH);
		// Uses "&" only when the host string already carries a query part; otherwise it starts the
		// query with "?".
		if( result.indexOf("?") > 0 ) {
			result.append("&");
		} else {
			result.append("?");
		}
		
		result.append("device=").append(ServiceContext.getUUID());
		result.append("&token=").append(DemoHXSDKHelper.getInstance().getToken());
		result.append("&").append(CLIENT_ID).append("=").append(clientId);
		result.append("&redirect_uri=").append("null");
		result.append("&response_type=").append("code");
		return result.toString();
	}

	// 通过code获取token ,先获取code。
	/**
	 * @param callback
	 *            获取token结果 [登陆验证获取token]
	 */
	public void auth(final String clientId, final CmdCallback callback) {

		// Network calls run off the calling thread; the callback result arrives asynchronously.
		new Thread(){
			@Override
			public void run() {
				String url = getAuthUrl(clientId);
				OutBean outbean = sendRequest(url);
				if (outbean != null) {
					if (outbean.isOk()) {
						String code = outbean.getStr("code");
						// A successful reply without a code is still reported as an error, so the
						// token request is never sent with an empty code.
						if (StringUtils.isEmpty(code)) {
							CmdCallbackUtils.error(callback, "AuthCode is empty.");
						} else {
							OutBean tokenBean = getUserToken(clientId, code);
							if (tokenBean == null) {
								CmdCallbackUtils.error(callback, "Invalid auth code.");
							} else if (tokenBean.isOk()) {
								CmdCallbackUtils.success(callback, tokenBean);
							}else{
								CmdCallbackUtils.error(callback, tokenBean);
							}
						}
					} else {
						CmdCallbackUtils.error(callback, outbean);						
					}
				}else{
					CmdCallbackUtils.error(callback, "Invalid Request.");

				}
			}
		}.start();
	}

	private final static String GRANT_TYPE = "grant_type";
	private final static String GRANT_VALUE = "authorization_code";
	private final static String CLIENT_SECRET = "client_secret";
	private final static String CLIENT_SECRET_VALUE = "n";
	private final static String CODE = "code";
	private final static String REDIRECT_URI = "redirect_uri";
	private final static String REDIRECT_URI_VALUE = "null";

	/**
	 * All parameters travel in the query string; the POST itself has no body.
	 */
	private String getTokenUrl(String clientId, String code) {
		StringBuilder url = new StringBuilder();
		url.append(oauthHost).append(URL_TOKEN);
		if (url.indexOf("?") > 0) {
			url.append("&");
		} else {
			url.append("?");
		}
		url.append(GRANT_TYPE).append("=").append(GRANT_VALUE);
		url.append("&").append(CLIENT_ID).append("=").append(clientId);
		url.append("&").append(CLIENT_SECRET).append("=").append(CLIENT_SECRET_VALUE);
		url.append("&").append(CODE).append("=").append(code);
		url.append("&").append(REDIRECT_URI).append("=").append(REDIRECT_URI_VALUE);
		return url.toString();
	}

	//获取usertoken
	private OutBean getUserToken(String clientId, String code) {
		OutBean out = new OutBean();
		try {			
			String url = getTokenUrl(clientId, code);
			OutBean response = sendRequest(url);
			if( response == null ) {
				return null;
			} else if( !response.isOk() ) {
				return response;
			}
			Log.i(TAG, "getUserToken result ==> ok");
			out.copyFrom(response);
			out.setOk();

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			out.setError(e.getMessage());
		}
		return out;
	}

	/**
	 * A 2xx-style OK reply is parsed as JSON into the bean. A 401 sends the user to login and
	 * returns null. Any other status becomes an error holding the raw body, and an exception
	 * becomes an error holding its message.
	 */
	private OutBean sendRequest(String url) {
		OutBean out = new OutBean();
		try{
			HttpClientProvider cp = new HttpClientProvider();
			cp.createHttpClient();

			Map<String,String> headers = new HashMap<String,String>();
			headers.put("Content-Type", "application/x-www-form-urlencoded");
			HttpResBean hb = cp.doPost(url,null,headers);
			String content = hb.getHttpContent();
			Log.i(TAG, "Response=====> status " + hb.getStatusCode());
			if( hb.isHttpOk() ) {
				out.copyFrom(JsonUtils.toBean(content));
				out.setOk();
			} else if(hb.getStatusCode()==401){
				//auth路线401异常，跳转到登录页面
				EChatApp.getInstance().gotoLoginActivity(null,true,null,null);
				return null;
			} else {
				out.setError(content);
			}
		}catch(Exception e){
			out.setError(e.getMessage());
			Log.e(TAG, e.getMessage(), e);
		}
		return out;
	}
}
