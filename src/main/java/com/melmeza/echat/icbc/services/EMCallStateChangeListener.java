/*
 * Callback contract for call progress: implementers get each CallState change together with a
 * CallError value from the two nested enums.
 */
package com.melmeza.echat.icbc.services;

public interface EMCallStateChangeListener {
	/**
	 * 呼叫状态
	 */
	public enum CallState{
		IDLE, CONNECTING, RINGING, ANSWERING, CONNECTED, ACCEPTED, DISCONNNECTED, PAUSING};
	
	/**
	 * 呼叫错误类型
	 *
	 */
	public enum CallError{
			ERROR_BUSY, 
			ERROR_TRANSPORT, 
			ERROR_INAVAILABLE, 
			ERROR_NORESPONSE, 
            ERROR_NONE,
            REJECTED;
	}
	public void onCallStateChanged(CallState callState, CallError error);
}
