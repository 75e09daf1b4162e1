/*
 * Sends check-code requests to the CC_MSG_VALIDATE service, either to resend a code for a login
 * token or to validate an entered code.
 */
package com.melmeza.echat.icbc.services;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;

public class LoginValidateMgr {
	private static final String CC_MSG_VALIDATE = "CC_MSG_VALIDATE";
	
	/**重新发送验证码
	 * @param ssicId 登录时返回的TOKEN
	 */
	public static void resendCheckCode(String ssicId, ShortConnHandler handler) {
		Bean params = new Bean().set("SSIC_ID", ssicId);
		ShortConnection.doAct(CC_MSG_VALIDATE, "resendCheckCode", params, handler);
	}
		
	
	/**验证验证码
	 * @param params 包含SSIC_ID,US_CODE,CHECK_CODE
	 */
	public static void validateCheckCode(Bean params, ShortConnHandler handler) {
		if (params == null) {
			params = new Bean();
		}
		
		// Device entries are merged flat into the caller's Bean, so keys with the same name are
		// overwritten; a null params gets a new Bean.
		params.putAll(EMSessionManager.getInstance().createDeviceInfoMap());
		
		ShortConnection.doAct(CC_MSG_VALIDATE, "validateCheckCode", params, handler);		
	}
}
