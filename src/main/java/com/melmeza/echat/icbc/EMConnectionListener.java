package com.melmeza.echat.icbc;

/**
 * 连接状态监听器
 * 
 */
public interface EMConnectionListener {
	/**
	 * 连接断开时回调
	 */
	public void onDisconnected(int errorCode);
	
	/**
	 * 正在连接中
	 */
	public void onConnecting(String progress);
	
	/**
	 * 已连接
	 */
	public void onConnected();
}
