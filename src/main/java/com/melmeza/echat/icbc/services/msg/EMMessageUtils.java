/*
 * Static helpers for chat messages: they make time-based message ids, check that the local files a
 * media message points to exist and are non-empty before sending, and find a display name for a
 * conversation id. Id generation uses one atomic value shared by all callers, so ids handed out by
 * this class rise strictly within a process. The file check and the name lookup keep no state. The
 * name lookup sends the id to the group, contact or app registry by its type and falls back to the
 * bare id.
 */
package com.melmeza.echat.icbc.services.msg;

import com.melmeza.echat.icbc.EMCallBack;
import com.melmeza.echat.icbc.services.EMContact;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.EMGroup;
import com.melmeza.echat.icbc.services.EMGroupManager;
import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.app.EMAppDef;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.IDUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class EMMessageUtils
{
    private static final String TAG = EMMessageUtils.class.getSimpleName();

    /**
     * Holds the last millisecond value used for an id and only moves forward; compareAndSet lets
     * concurrent callers share it without a lock.
     */
    private static final AtomicLong lastIdTime = new AtomicLong();

    /**
     * get unique message id
     * 
     * @return
     */
    public static String getUniqueMessageId()
    {

        // Hex of the current millisecond time, raised past the last value handed out so that two
        // calls in the same millisecond still give different ids.
        long now = System.currentTimeMillis();
        long prev;
        long next;
        do
        {
            // This is read again on each pass because another thread may move the value between
            // get and compareAndSet; the swap then fails and the loop retries.
            prev = lastIdTime.get();
            // Example: with now 1000 and prev 1000 from a call in the same millisecond, next is
            // 1001; if the clock reads 990 while prev is 1000, next is still 1001.
            next = Math.max(now, prev + 1);
        } while (!lastIdTime.compareAndSet(prev, next));
        // The leading '-' is part of the id, e.g. time 0x18c2f3a4b5e gives "-18c2f3a4b5e".
        return '-' + Long.toHexString(next);
    }

    /**
     * check message for send preparing
     * 
     * @return 0 if ok, -1012 if a file is missing, -1011 if a file is empty
     */
    public static int checkMessageError(EMMessage message)
    {

        // Only file, image, voice and video messages are checked, and any other type falls through
        // to 0. Each branch casts the body to its own class to read the local path, and the first
        // failing check decides the code.
        if (message.getType() == EMMessage.Type.FILE)
        {
            String filePath = ((NormalFileMessageBody) message.getBody()).getLocalUrl();
            File file = new File(filePath);
            if (!file.exists())
            {
                EMLog.e(TAG, "file doesn't exists:" + filePath);
                return -1012;
            } else if (file.length() == 0)
            {
                EMLog.e(TAG, "file size is 0:" + filePath);
                return -1011;
            }
        } else if (message.getType() == EMMessage.Type.IMAGE)
        {
            String filePath = ((ImageMessageBody) message.getBody()).getLocalUrl();
            File file = new File(filePath);
            if (!file.exists())
            {
                EMLog.e(TAG, "image doesn't exists:" + filePath);
                return -1012;
            } else if (file.length() == 0)
            {
                EMLog.e(TAG, "image size is 0:" + filePath);
                return -1011;
            }

        } else if (message.getType() == EMMessage.Type.VOICE)
        {
            String filePath = ((VoiceMessageBody) message.getBody()).getLocalUrl();
            File file = new File(filePath);
            if (!file.exists())
            {
                EMLog.e(TAG, "voice file doesn't exists:" + filePath);
                return -1012;
            } else if (file.length() == 0)
            {
                EMLog.e(TAG, "voice file size is 0:" + filePath);
                return -1011;
            }

        } else if (message.getType() == EMMessage.Type.VIDEO)
        {
            String filePath = ((VideoMessageBody) message.getBody()).getLocalUrl();
            String fileThumbPath = ((VideoMessageBody) message.getBody()).getLocalThumb();

            // The video is checked before its thumbnail, so a missing video reports -1012 even if
            // the thumbnail is bad too; both files must exist and be non-empty to pass.
            File videoFile = new File(filePath);
            File thumbFile = new File(fileThumbPath);
            if (!videoFile.exists())
            {
                EMLog.e(TAG, "video file doesn't exists:" + filePath);
                return -1012;
            }
            if (videoFile.length() == 0)
            {
                EMLog.e(TAG, "video file size is 0:" + filePath);
                return -1011;
            }
            if (!thumbFile.exists())
            {
                EMLog.e(TAG, "video thumb image doesn't exists:" + fileThumbPath);
                return -1012;
            }
            if (thumbFile.length() == 0)
            {
                EMLog.e(TAG, "video thum image size is 0:" + fileThumbPath);
                return -1011;
            }

        }
        return 0;
    }

    /**
     * 异步回调的预留入口，目前不做任何处理
     */
    public static void asyncCallback(final EMCallBack call, final int errorCode, final String errStr)
    {

    }

    /**
     * 聊天消息上获取昵称
     */
    public static String getNickname(String chatterId)
    {
        // chatterId carries both a type and a bare id; the type picks the registry, and the bare
        // id is the lookup key.
        IDUtils.IDType type = IDUtils.getType(chatterId);
        // Stays null, and null is returned, when the type is not group, user or app.
        String name = null;
        String id = IDUtils.getId(chatterId);
        if (type == IDUtils.IDType.TYPE_GROUP)
        {
            EMGroup group = EMGroupManager.getGroupForConversatioin(id);
            // When no entry exists, the bare id is returned as the label instead of null.
            if (group == null)
            {
                return id;
            }
            name = group.getName();
        } else if (type == IDUtils.IDType.TYPE_USER)
        {
            EMContact contact = EMContactManager.getContactForConversation(id);
            if (contact == null)
            {
                return id;
            }
            name = contact.getNick();
        } else if (type == IDUtils.IDType.TYPE_APP)
        {
            EMAppDef def = AppDefMgr.instance().getAppForConversation(id);
            if (def == null)
            {
                return id;
            }
            name = def.getName();
        }
        return name;
    }

}
