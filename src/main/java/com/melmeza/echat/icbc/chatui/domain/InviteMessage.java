package com.melmeza.echat.icbc.chatui.domain;

/**
 * 好友邀请消息：谁（from）在什么时候（time）因为什么（reason）发来的，处于什么状态（status）
 */
public class InviteMessage {

	/**
	 * Only setters are declared; nothing in this class reads the fields back.
	 */
	private String from;

	private long time;

	private String reason;

	private InviteMesageStatus status;

	public void setFrom(String from) {
		this.from = from;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setStatus(InviteMesageStatus status) {
		this.status = status;
	}

	public enum InviteMesageStatus {
		/** 被邀请 */
		BEINVITEED,
		/** 对方同意了自己的请求 */
		BEAGREED
	}
}
