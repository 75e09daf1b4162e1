/*
 * Forwards one piece of text to several users as separate rich-text messages. For each id it
 * builds full user ids for the receiver and the logged-in sender, gives the message a new unique
 * id and a blank server id, then saves and sends it.
 */
package com.melmeza.echat.icbc.chatui.user;

import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.services.msg.EMMessageUtils;
import com.melmeza.echat.icbc.services.msg.RichTextMsgBody;
import com.melmeza.echat.icbc.utils.IDUtils;

import java.util.List;

public class MessageForwardManager {

    public static void send(List<String> idList, String content) {
        // An empty list sends nothing, and each id gets its own message and message id.
        for (String id : idList) {
            String fullId = IDUtils.getFullId(id, IDUtils.IDType.TYPE_USER);
            // The sender id is rebuilt on every pass from the current login info.
            String fullMyId = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(),
                    IDUtils.IDType.TYPE_USER);
            EMMessage smsg = EMMessage.createSendMessage();
            smsg.addBody(new RichTextMsgBody(content));
            smsg.setMsgId(EMMessageUtils.getUniqueMessageId());
            // Set to an empty string, not left null.
            smsg.setServerMessageId("");
            smsg.setFrom(fullMyId);
            smsg.setTo(fullId);
            EMChatManager.getInstance().saveAndSendMessage(smsg, false);
        }
    }
}
