/*
 * Represents an image chat message. It holds the picture's local path, remote url and thumbnail
 * url, passes between components as a Parcelable, and renders itself as a chat row. getView reuses
 * or inflates a Holder and picks a thumbnail from one of four sources: the cached thumbnail file,
 * a base64 string, a download from the remote url, or the local original. It then shows the send
 * status. A sent row still in CREATE calls sendPictureMessage, which moves the status to
 * INPROGRESS under a lock. While a message is INPROGRESS, a per-message Timer kept in getTimers()
 * copies msg.progress onto the row until the status becomes SUCCESS or FAIL. Images whose aspect
 * ratio is above kSpecialRate get a rescaled copy and a fixed 200×120 or 120×200 thumbnail.
 */
package com.melmeza.echat.icbc.services.msg;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.echat.icbc.EMCallBack;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.chatui.activity.ImageViewActivity;
import com.melmeza.echat.icbc.chatui.dialog.EMMenu;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMConversation;
import com.melmeza.echat.icbc.services.EMMessageManager;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.HttpPostProgressHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.StorageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;

public class ImageMessageBody extends FileMessageBody implements Parcelable {

    private static final String TAG = "ImageMessageBody";

    /**
     * Rebuilds bodies through the private Parcel constructor, so that constructor's read order
     * must match writeToParcel field for field.
     */
    public static final Parcelable.Creator<ImageMessageBody> CREATOR = new Parcelable.Creator<ImageMessageBody>() {
        @Override
        public ImageMessageBody createFromParcel(Parcel in) {
            return new ImageMessageBody(in);
        }

        @Override
        public ImageMessageBody[] newArray(int size) {
            return new ImageMessageBody[size];
        }
    };

    /**
     * Url of the server-side thumbnail. It is written to and read from the Parcel and shown by
     * toString.
     */
    String            thumbnailUrl;
    /**
     * Width and height are set only by the Parcel constructor in this class; getWidth and
     * getHeight return them.
     */
    int               width;
    int               height;

    /**
     * Not written to the Parcel, so a body rebuilt from a Parcel has this back at null.
     */
    String            thumbnailSecret     = null;

    /**
     * Also left out of the Parcel, so a body rebuilt from a Parcel reports false here.
     */
    private boolean   sendOriginalImage;

    /**
     * Constant last field that toSerialized appends after the local url.
     */
    private final static String IMG_SIZE = "30";

    public static int kSpecialRate = 5; //aspect ratio above which an image counts as extra wide or tall

    /**
     * View holder stored as the row's tag. iv shows the thumbnail and tv the upload or download
     * percentage; the other views come from MessageHolder.
     */
    public static class Holder extends MessageHolder {
        public ImageView iv;
        public TextView  tv;
    }

    public ImageMessageBody() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: fileName, localUrl, remoteUrl,
     * thumbnailUrl, width, height.
     */
    private ImageMessageBody(Parcel in) {
        fileName = in.readString();
        localUrl = in.readString();
        remoteUrl = in.readString();
        thumbnailUrl = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    /**
     * Records only the path and name. For example, a file /x/a.jpg gives localUrl "/x/a.jpg" and
     * fileName "a.jpg"; the remote url, size and thumbnail stay unset.
     */
    public ImageMessageBody(File file) {
        localUrl = file.getAbsolutePath();
        fileName = file.getName();
        EMLog.d("imagemsg", "create image message body for:" + file.getAbsolutePath());
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    @Override
    public String toString() {
        return "image:" + fileName + ",localurl:" + localUrl + ",remoteurl:" + remoteUrl + ",thumbnial:" + thumbnailUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the Parcel constructor. A new field must be written here
        // and read there at the same position.
        dest.writeString(fileName);
        dest.writeString(localUrl);
        dest.writeString(remoteUrl);
        dest.writeString(thumbnailUrl);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public void setThumbnailSecret(String thumbnailSecret) {
        this.thumbnailSecret = thumbnailSecret;
    }

    public String getThumbnailSecret() {
        return this.thumbnailSecret;
    }

    /**
     * Send out original image size
     */
    public void setSendOriginalImage(boolean sendOriginalImage) {
        this.sendOriginalImage = sendOriginalImage;
    }

    /**
     * Return true if send original image size
     */
    public boolean isSendOriginalImage() {
        return this.sendOriginalImage;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public EMMessage.Type getType() {
        return EMMessage.Type.IMAGE;
    }

    @Override
    public String getDigest() {
        // The conversation preview shows the localized picture label rather than the file name.
        return getString(R.string.picture);
    }

    @Override
    public EMMenu.Type[] getMenuTypes() {
        return new EMMenu.Type[] { EMMenu.Type.TRANS, EMMenu.Type.COLLECT, EMMenu.Type.DELETE, EMMenu.Type.MORE };
    }

    @Override
    @TargetApi(12)
    public View getView(final ChatActivity activity, View contentView, int position) {
        // A recycled row is reused only if its tag is a Holder built for the same direction,
        // because sent and received messages inflate different layouts. Otherwise a new row is
        // inflated and its views are looked up once.
        Holder message_holder = null;
        if (contentView != null && contentView.getTag() != null && contentView.getTag() instanceof Holder) {
            message_holder = (Holder) contentView.getTag();
            if (message_holder.isReceived == isReceived()) {
                EMLog.d(TAG,"view 对象重用成功。");
            } else {
                message_holder = null;
            }
        }

        if (message_holder == null) {
            if (isReceived()) {
                contentView = View.inflate(activity, R.layout.row_received_picture, null);
            } else {
                contentView = View.inflate(activity, R.layout.row_sent_picture, null);
            }
            message_holder = new Holder();
            message_holder.isReceived = isReceived();
            message_holder.nicknameView = (TextView) contentView.findViewById(R.id.tv_nickname);
            message_holder.head_iv = (ImageView) contentView.findViewById(R.id.iv_userhead);
            message_holder.timestamp = (TextView) contentView.findViewById(R.id.timestamp);
            message_holder.iv = ((ImageView) contentView.findViewById(R.id.iv_sendPicture));
            message_holder.tv = (TextView) contentView.findViewById(R.id.percentage);
            message_holder.pb = (ProgressBar) contentView.findViewById(R.id.progressBar);
            message_holder.staus_iv = (ImageView) contentView.findViewById(R.id.msg_status);
            message_holder.more_select_box = (ImageView) contentView.findViewById(R.id.more_select_box);
            contentView.setTag(message_holder);
        }
        final Holder finalHolder = message_holder;
        // _PK_ records which message this holder currently shows. The progress timer compares it
        // with its own message id to notice that the row was rebound.
        finalHolder._PK_ = getEMMessage().getMsgId();
        // With this id tag on the image view, the async download callback can drop its result when
        // the view now shows another message.
        finalHolder.iv.setTag(R.id.iv_sendPicture, getEMMessage().getMsgId());
        showBaseInfo(activity, position, finalHolder.nicknameView, finalHolder.head_iv, finalHolder.timestamp);
        finalHolder.pb.setTag(position);
        this.setOnLongClickListener(activity, finalHolder.iv, position);
        // Tapping opens the image viewer over every IMAGE message of the current conversation, in
        // conversation order, starting at the tapped image.
        finalHolder.iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EMConversation conversation = EMChatManager.getInstance().getConversation(activity.getToChatObjId());
                List<EMMessage> conversationMessages = conversation.getAllMessages();
                List<String> imgIdArray = new ArrayList();
                int defaultOpenIndex = 0;
                ArrayList<String> msgFromList = new ArrayList<String>();
                Iterator<EMMessage> iterator = conversationMessages.iterator();
                while (iterator.hasNext()) {
                    EMMessage currentMsg = iterator.next();
                    if (currentMsg.getType() != EMMessage.Type.IMAGE) {
                        continue;
                    }
                    if (getEMMessage().getMsgId().equals(currentMsg.getMsgId())) {
                        // The index is the number of images already collected. For example, with
                        // [text, image A, text, image B] and B tapped, imgIdArray holds only A at
                        // this point, so the index is 1.
                        defaultOpenIndex = imgIdArray.size();
                    }
                    // A message of type IMAGE is taken to carry an ImageMessageBody; the cast
                    // throws for any other body class.
                    ImageMessageBody imgBody = (ImageMessageBody) currentMsg.getBody();
                    String fileId = imgBody.getRemoteUrl();
                    imgIdArray.add(fileId);
                    msgFromList.add(currentMsg.getFrom());
                }

                // Each remote id becomes a full url through ImageUtils.getImageUrl. imageUrls and
                // msgFromList keep the same order, so the viewer can pair each picture with its
                // sender.
                String[] imageUrls = new String[imgIdArray.size()];
                for (int i = 0; i < imgIdArray.size(); i++) {
                    imageUrls[i] = ImageUtils.getImageUrl(imgIdArray.get(i));
                }
                Intent imgViewIntent = new Intent(activity, ImageViewActivity.class);
                imgViewIntent.putExtra("FILE_URL", imageUrls);
                imgViewIntent.putExtra("INDEX", defaultOpenIndex);
                imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY", ImageViewActivity.IMAGE_PARAM_TYPE.CHAT);
                imgViewIntent.putExtra("CONVERSATION_ID", conversation.getCode());
                imgViewIntent.putExtra("IMAGE_FROM_USER", msgFromList.toArray(new String[msgFromList.size()]));
                activity.startActivity(imgViewIntent);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        // Thumbnail source in order of priority: the cached thumbnail file for this message id,
        // then base64 data when the local original is missing, then a download from the remote
        // url. If the local original still exists, the thumbnail is built from it instead.
        String localFilePath = this.getLocalUrl();
        final File localThumb = getLocalThumb();
        if (localThumb.exists()) {
            this.setImageViewMetric(activity, finalHolder.iv);
            finalHolder.iv.setImageURI(ImageUtils.getLocalUri(localThumb.getAbsolutePath()));
        } else {
            if (localFilePath == null || !new File(localFilePath).exists()) {
                if (getBase64() != null && getBase64().length() > 0) {
                    this.showImageViewWithBase64(activity, this.getBase64(), finalHolder.iv);
                } else {
                    String remoteFilePath = getRemoteUrl();
                    if (!remoteFilePath.startsWith("http://")) {
                        remoteFilePath = ImageUtils.getImageUrl(remoteFilePath);
                    }
                    // Every remote thumbnail request carries size=200, and the response is saved
                    // straight into the local thumbnail file.
                    remoteFilePath = remoteFilePath + "?size=200";
                    showImageViewWithURL(activity,remoteFilePath, finalHolder.iv, finalHolder.tv);
                }
            } else {
                showLocalImage(activity, finalHolder.iv, localFilePath);
            }
        }
        EMMessage msg = getEMMessage();
        // Progress and status indicators are handled only for messages this user sent.
        if (!isReceived()) {
            // Any status other than SUCCESS, FAIL and INPROGRESS falls to sendPictureMessage,
            // which starts sending only when the status is CREATE.
            switch (msg.status) {
                case SUCCESS:
                    finalHolder.pb.setVisibility(View.GONE);
                    finalHolder.tv.setVisibility(View.GONE);
                    if (finalHolder.staus_iv != null) {
                        finalHolder.staus_iv.setVisibility(View.GONE);
                    }
                    break;
                case FAIL:
                    finalHolder.pb.setVisibility(View.GONE);
                    finalHolder.tv.setVisibility(View.GONE);
                    finalHolder.staus_iv.setVisibility(View.VISIBLE);
                    break;
                case INPROGRESS:
                    finalHolder.staus_iv.setVisibility(View.GONE);
                    finalHolder.pb.setVisibility(View.VISIBLE);
                    finalHolder.tv.setVisibility(View.VISIBLE);
                    // Allows at most one poller per message id, so rebinding the row during an
                    // upload does not stack a second timer. The timer removes its own entry when
                    // it stops.
                    if (!getTimers().containsKey(getEMMessage().getMsgId())) {
                        // set a timer
                        Timer timer = new Timer();
                        getTimers().put(getEMMessage().getMsgId(), timer);
                        // Polls every 500 ms, starting at once, and mirrors msg.progress onto the
                        // row. It cancels itself when the status becomes SUCCESS or FAIL, or when
                        // the row has been rebound to another message.
                        timer.schedule(new TimerTask() {
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Removing the id frees the slot, so a later getView for
                                        // this message, once it is visible again, can start a new
                                        // poller.
                                        if (!getEMMessage().getMsgId().equals(finalHolder._PK_)) {
                                            timer.cancel();
                                            getTimers().remove(getEMMessage().getMsgId());
                                            return;
                                        }
                                        finalHolder.pb.setVisibility(View.VISIBLE);
                                        finalHolder.tv.setVisibility(View.VISIBLE);
                                        // The text comes straight from msg.progress; for example,
                                        // 42 shows as "42%".
                                        finalHolder.tv.setText(getEMMessage().progress + "%");
                                        if (getEMMessage().status == EMMessage.Status.SUCCESS) {
                                            finalHolder.pb.setVisibility(View.GONE);
                                            finalHolder.tv.setVisibility(View.GONE);
                                            timer.cancel();
                                            getTimers().remove(getEMMessage().getMsgId());
                                        } else if (getEMMessage().status == EMMessage.Status.FAIL) {
                                            finalHolder.pb.setVisibility(View.GONE);
                                            finalHolder.tv.setVisibility(View.GONE);
                                            finalHolder.staus_iv.setVisibility(View.VISIBLE);
                                            activity.showLongMsg(activity.getString(R.string.send_fail)
                                                    + activity.getString(R.string.connect_failuer_toast));
                                            timer.cancel();
                                            getTimers().remove(getEMMessage().getMsgId());
                                        }
                                    }
                                });
                            }
                        }, 0, 500);
                    }
                    break;
                default:
                    sendPictureMessage(activity, finalHolder.tv, finalHolder.pb, finalHolder.staus_iv);
            }
        }
        return contentView;
    }

    /**
     * Builds the thumbnail for a local original and shows it. If either side is more than
     * kSpecialRate times the other, the image is scaled so its short side is 400 px and saved as a
     * compressed copy that replaces localUrl. The fixed thumbnail is then cut from that copy. For
     * example, 4000×500 has ratio 8 > 5, so rate is 0.8, the copy is 3200×400, and the thumbnail
     * is its top-left 200×120. Other images go through ImageUtils.getScaledImage with 200.
     */
    private void showLocalImage(Context context, ImageView iv, String localFilePath) {

        BitmapFactory.Options options = ImageUtils.getBitmapOptions(localFilePath);
        float width = options.outWidth;
        float height = options.outHeight;
        if((width / height) > kSpecialRate){ //big width
            // Both sides use the same rate, so the copy keeps the original aspect ratio.
            float rate = 400f/height;
            height = height * rate;
            width= width * rate;
            saveSpecialImage(localFilePath, (int)width, (int)height, rate);
            // Passing null makes saveLocalThumbSpecial decode the current localUrl. That is the
            // 400 px copy, or the original if saving the copy failed.
            saveLocalThumbSpecial(true, null);
        } else if ((height / width) > kSpecialRate) { //big height
            float rate = 400f/width;
            height = height * rate;
            width= width * rate;
            saveSpecialImage(localFilePath, (int)width, (int)height, rate);
            saveLocalThumbSpecial(false, null);
        } else {
            ImageUtils.getScaledImage(localFilePath, getLocalThumbPath(), 200);
        }

        this.setImageViewMetric(context, iv);
        iv.setImageURI(ImageUtils.getLocalUri(getLocalThumbPath()));
    }

    /**
     * Decodes the full original, scales it by rate and writes it as JPEG at quality 60 to a cache
     * file from ImageUtils.getMd5FilePath, keyed by path and target size. localUrl changes only
     * after the JPEG has been written; write failures are just logged.
     */
    private void saveSpecialImage(String localFilePath, int width, int height, float rate){
        Bitmap bitmapOrg = BitmapFactory.decodeFile(localFilePath);
        Matrix matrix = new Matrix();
        matrix.postScale(rate, rate);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
                bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
        FileOutputStream fos = null;
        try {
            File cacheFile = ImageUtils.getMd5FilePath(localFilePath,width,height);
            fos = new FileOutputStream(cacheFile);
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            this.setLocalUrl(cacheFile.getAbsolutePath());
            // The original is deleted only when it lies inside the app's image directory, so files
            // picked from elsewhere stay where they are. Deleting after setLocalUrl keeps the body
            // from pointing at a removed file.
            if(localFilePath.startsWith(StorageHelper.getInstance().getImagePath().getAbsolutePath())){
                File f = new File(localFilePath);
                f.delete();
            }
        } catch (Exception e) {
            EMLog.d(TAG, e.toString());
        } finally {
            IOUtils.closeQuietly(fos);
        }

    }

    /**
     * Draws bm unscaled at the origin of a 200×120 (wide) or 120×200 (tall) bitmap, so the
     * thumbnail is the top-left crop of bm. It is written as JPEG at quality 60 to the thumbnail
     * path. bm, or the file at localUrl when bm is null, must decode, because its config is
     * copied.
     */
    private void saveLocalThumbSpecial(boolean isBigWidth, Bitmap bm){
        if(bm == null){
            bm = BitmapFactory.decodeFile(this.getLocalUrl());
        }
        int alterBitmapWidth,alterBitmapHeight;
        if(isBigWidth){
            alterBitmapWidth = 200;
            alterBitmapHeight = 120;
        } else {
            alterBitmapWidth = 120;
            alterBitmapHeight = 200;
        }
        Bitmap alterBitmap = Bitmap.createBitmap(alterBitmapWidth, alterBitmapHeight, bm.getConfig());
        Canvas canvas = new Canvas(alterBitmap);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);

        Matrix matrix = new Matrix();
        matrix.setScale(1f, 1f);
        canvas.drawBitmap(bm, 0, 0, paint);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(getLocalThumbPath());
            alterBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
        } catch (Exception e) {
            EMLog.d(TAG, e.toString());
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    private File getLocalThumb() {
        return new File(getLocalThumbPath());
    }

    /**
     * The path depends only on the message id, so the thumbnail is found again on later binds and
     * in recycled rows. For example, id "m1" gives <image dir>/m1_thumb200.jpg. The body must
     * already be attached to its message.
     */
    private String getLocalThumbPath() {
        return StorageHelper.getInstance().getImagePath().getAbsolutePath() + "/"
                + getEMMessage().getMsgId() + "_thumb200.jpg";
    }

    /**
     * Turns the base64 data into this message's thumbnail and shows it. Dimensions for the aspect
     * test come from the file at getLocalUrl. For extra wide or tall images, the decoded bitmap is
     * cropped into the fixed special thumbnail. Otherwise the base64 content is written to the
     * thumbnail file unchanged.
     */
    private void showImageViewWithBase64(Context context, final String base64Str, ImageView iv) {
        BitmapFactory.Options options = ImageUtils.getBitmapOptions(getLocalUrl());
        float width = options.outWidth;
        float height = options.outHeight;
        if((width / height) > kSpecialRate){ //big width
            saveLocalThumbSpecial(true, Lang.base64ToBitmap(base64Str));
        } else if ((height / width) > kSpecialRate) { //big height
            saveLocalThumbSpecial(false, Lang.base64ToBitmap(base64Str));
        } else {
            Lang.base64ToFile(base64Str, getLocalThumb());
        }
        this.setImageViewMetric(context, iv);
        iv.setImageURI(ImageUtils.getLocalUri(getLocalThumbPath()));
    }

    /**
     * Sizes the image view from the thumbnail file's pixel size. The longer side is scaled to 140
     * dp. A ratio above kSpecialRate then gets a fixed 140×84 or 84×140 dp box; otherwise the
     * scaled size is used. For example, where 140 dp is 420 px, a 200×150 thumbnail gets rate 2.1
     * and a 420×315 px view. FIT_XY stretches the bitmap to fill that box exactly.
     */
    private void setImageViewMetric(Context context, ImageView view) {
        BitmapFactory.Options options = ImageUtils.getBitmapOptions(getLocalThumbPath());

        float width = options.outWidth;
        float height = options.outHeight;

        //scale first
        int maxLength = MomentsUtils.dip2px(context, 140f);

        float rate;
        if(width > height ) {
            rate = maxLength / width;
        } else {
            rate = maxLength / height;
        }
        width = width * rate;
        height = height * rate;

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if((height / width) > kSpecialRate){ //big height
            params.width = MomentsUtils.dip2px(context, 84f);
            params.height = MomentsUtils.dip2px(context, 140f);
        } else if((width / height) > kSpecialRate){ //big width
            params.width = MomentsUtils.dip2px(context, 140f);
            params.height = MomentsUtils.dip2px(context, 84f);

        } else {
            params.width = (int) width;
            params.height = (int) height;
        }
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setLayoutParams(params);
    }

    /**
     * Downloads the url straight into this message's thumbnail file while tv shows the percentage,
     * hiding it once progress reaches 100.
     */
    private void showImageViewWithURL(Context context, String uri, final ImageView iv, final TextView tv){
        EMLog.d(TAG,"远程图片渲染," + uri);
        ShortConnection.download(uri, getLocalThumb(), new HttpPostProgressHandler() {
            @Override
            public void onProgress(long progress) {
                tv.setText(progress + "%");
                if (progress >= 100.0D) {
                    tv.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(OutBean outBean) {
                // The view may have been recycled for another message during the download. The
                // thumbnail file stays saved either way, so the next bind of this message takes it
                // from the cache.
                if (!getEMMessage().getMsgId().equals(iv.getTag(R.id.iv_sendPicture))) {
                    return;
                }
                setImageViewMetric(context, iv);
                iv.setImageURI(ImageUtils.getLocalUri(getLocalThumbPath()));
            }

            @Override
            public void onError(OutBean outBean) {

            }
        });
    }
    /**
     * Starts the upload for a message still in CREATE and prepares the row to show 0%. The
     * callbacks set the final status, which the INPROGRESS poller also watches, and they touch
     * views only through runOnUiThread.
     */
    private void sendPictureMessage(final ChatActivity activity, final TextView tv, final ProgressBar pb, final ImageView staus_iv) {
        try {
            EMLog.d(TAG, "-----------------:::::IMAGE::::::" + this.getFileName());
            staus_iv.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
            tv.setVisibility(View.VISIBLE);
            tv.setText("0%");
            final EMMessage msg = getEMMessage();
            // The status check and the switch to INPROGRESS happen together under the message's
            // lock. Two binds of the same message therefore cannot both pass the CREATE check and
            // send twice.
            synchronized (msg) {
                if (msg.status != EMMessage.Status.CREATE) {
                    return;
                }
                msg.status = EMMessage.Status.INPROGRESS;
            }
            EMChatManager.getInstance().sendMessage(msg, new EMCallBack() {
                @Override
                public void onTimeout(String messageId) {
                    msg.status = EMMessage.Status.FAIL;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            pb.setVisibility(View.GONE);
                            tv.setVisibility(View.GONE);
                            staus_iv.setVisibility(View.VISIBLE);
                        }
                    });
                    // A timeout marks the message FAIL, so the polling timer stops as well.
                    super.onTimeout(messageId);
                }

                public void onError(int code, String error) {
                    msg.status = EMMessage.Status.FAIL;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            pb.setVisibility(View.GONE);
                            tv.setVisibility(View.GONE);
                            staus_iv.setVisibility(View.VISIBLE);
                            activity.showLongMsg(activity.getString(R.string.send_fail)
                                    + activity.getString(R.string.connect_failuer_toast));
                        }
                    });

                }

                // Each progress report updates the percentage text on the UI thread; the message
                // status is left unchanged.
                public void onProgress(final int progress, String status) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            tv.setText(progress + "%");
                        }
                    });
                }

                public void onSuccess() {
                    // The status is set before updateMessage, so the update carries SUCCESS.
                    msg.status = EMMessage.Status.SUCCESS;
                    EMMessageManager.getInstance().updateMessage(msg);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            pb.setVisibility(View.GONE);
                            tv.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } catch (Exception e) {
            EMLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Serializes as "img::remoteUrl::base64::localUrl::size"; the local url is left empty when requested.
     */
    @Override
    public String toSerialized(boolean makeEmptyLocalUrl) {
        // For example, remote "r", base64 "b" and local "/p.jpg" give "img::r::b::/p.jpg::30", and
        // with makeEmptyLocalUrl true, "img::r::b::::30". StringBuilder appends a null remote url
        // or base64 as "null".
        String localUrl = this.getLocalUrl();
        if (makeEmptyLocalUrl) {
            localUrl = "";
        }
        StringBuilder result = new StringBuilder();
        result.append("img::").append(getRemoteUrl()).append("::").append(getBase64()).append("::").append(localUrl)
                .append("::").append(IMG_SIZE);
        return result.toString();
    }
}
