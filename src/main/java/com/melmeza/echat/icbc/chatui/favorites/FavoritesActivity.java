package com.melmeza.echat.icbc.chatui.favorites;

import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.services.msg.EMMessageUtils;
import com.melmeza.echat.icbc.services.msg.ImageMessageBody;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;

import java.util.List;

/**
 * 收藏。Only its sending of a saved picture is present here.
 */
public class FavoritesActivity extends BaseActivity {

    /**
     * Sends a saved picture (the favourite's CONTENT: img = its URL, base64 = its thumbnail, may
     * be empty) as an image message to each id, one message per recipient. Bare ids are user
     * codes; ids that carry a type prefix (a group's "g__...") are used as they are.
     */
    public static void send_re(Bean content, List<String> ids) {
        String fullMyId = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(),
                IDUtils.IDType.TYPE_USER);
        for (String id : ids) {
            String toId = id;
            if (IDUtils.getType(id) == null) {
                toId = IDUtils.getFullId(id, IDUtils.IDType.TYPE_USER);
            }
            // The picture is already on the server, so the body carries only its file id and no
            // local file: it is sent without a new upload.
            ImageMessageBody body = new ImageMessageBody();
            body.setRemoteUrl(ImageUtils.getImageId(content.getStr("img")));
            body.setBase64(content.getStr("base64"));
            EMMessage msg = EMMessage.createSendMessage();
            msg.addBody(body);
            msg.setMsgId(EMMessageUtils.getUniqueMessageId());
            msg.setServerMessageId("");
            msg.setFrom(fullMyId);
            msg.setTo(toId);
            EMChatManager.getInstance().saveAndSendMessage(msg, false);
        }
    }
}
