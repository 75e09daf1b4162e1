/*
 * Turns raw events into calls to the subclass's onEvent(Bean), passing the event's "datas" bean.
 * It also offers a static helper that builds a system message from a JSON field and hands it to
 * the conversation manager.
 */
package com.melmeza.echat.icbc.services.connection;

import com.melmeza.echat.icbc.services.EMConversationManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.services.msg.SystemMessageBody;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.JsonUtils;

public abstract class AbstractRhEventListener implements RhEventListener {
	protected String logTag = getClass().getSimpleName();

	@Override
	final public void onEvent(String category, Bean event) {
		// A null event is dropped quietly. Any exception from the subclass is logged and
		// swallowed, so one failing handler does not propagate.
		if (event == null) {
			return;
		}
		try {

			Bean datas = event.getBean("datas");
			onEvent(datas);
		} catch (Exception e) {
			EMLog.e(logTag, e.getMessage(),e);
		}

	}

	// 获取_data的参数对应的对象
	protected Bean getDataBean(Bean datas) {
		// _DATA holds a JSON string that is parsed into a Bean.
		return JsonUtils.toBean(datas.getStr("_DATA"));
	}

	public abstract void onEvent(Bean datas);


	public static void sendMsg(Bean datas){
		sendMsg(datas,"_MSG");
	}

	/**
	 * 推入事件 业务通知
	 *
	 * @param datas
	 */
	public static void sendMsg(Bean datas, String msgTag) {
		// Does nothing unless the tag's value is non-empty. The parsed JSON must contain
		// from.fullId, to.fullId, id, timeMillis and body.
		if (!datas.isEmpty(msgTag)) {
			Bean msgData = JsonUtils.toBean(datas.getStr(msgTag));
			EMMessage msg = new EMMessage();
			msg.setFrom(msgData.getBean("from").getStr("fullId"));
			msg.setTo(msgData.getBean("to").getStr("fullId"));
			// The same id is used as both the local and the server message id.
			msg.setMsgId(msgData.getStr("id"));
			msg.setMsgTime(msgData.getLong("timeMillis"));
			msg.setServerMessageId(msgData.getStr("id"));
			SystemMessageBody body = new SystemMessageBody(msgData.getStr("body"));
			msg.addBody(body);
			EMConversationManager.getInstance().addMessage(msg, true, true);
		}
	}
}
