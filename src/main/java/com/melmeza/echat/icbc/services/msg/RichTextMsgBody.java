/*
 * Shows a link-style chat message whose body is a JSON object, stored with an optional
 * "richtext::" prefix. The constructor parses that JSON once into a Bean, and the getters read it
 * by key (title, text, link, media, mediaBase64). getView builds or reuses a row for the sent or
 * received direction, fills in the title and text, and calls showImg. showImg takes the first
 * image source it finds: a cached PNG named after the message id, then the remote media URL, then
 * the embedded base64 data. Tapping the row opens the link in a web view, and toSerialized puts
 * the prefix back on the stored JSON.
 */
package com.melmeza.echat.icbc.services.msg;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.chatui.dialog.EMMenu;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;
import com.melmeza.echat.icbc.utils.StorageHelper;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;

public class RichTextMsgBody extends MessageBody {
  private static final String TAG = "RichTextMsgBody";
  /**
   * JSON text with the "richtext::" prefix removed; toSerialized adds the prefix back.
   */
  private String              message  = null;
  /**
   * Parsed form of message; every getter below reads one of its fields by key.
   */
  private Bean                msgBean  = null;

  @Override
  public EMMessage.Type getType() {
    return EMMessage.Type.RICHTEXT;
  }

  @Override
  public String getDigest() {
    // Digest is a fixed "[链接]" tag followed by the title, e.g. title "Rates" gives "[链接]Rates".
    return "[链接]" + getTitle();
  }

  public RichTextMsgBody(String message) {
    super();
    this.message = message;
    // Strips the wire prefix so only JSON is parsed, e.g. "richtext::{"title":"A"}" becomes
    // "{"title":"A"}".
    if (this.message.startsWith("richtext::")) {
      this.message = this.message.substring("richtext::".length());
    }

    if (this.message != null) {
      msgBean = JsonUtils.toBean(this.message);
    }
  }

  public String getTitle() {
    return msgBean.getStr("title");
  }

  public String getText() {
    return msgBean.getStr("text");
  }

  public String getLink() {
    return msgBean.getStr("link");
  }

  public String getBase64() {
    return msgBean.getStr("mediaBase64");
  }

  public String getMedia() {
    return msgBean.getStr("media");
  }

  @Override
  public EMMenu.Type[] getMenuTypes() {
    // Long-press menu entries; unlike plain text messages there is no COPY entry.
    return new EMMenu.Type[] { EMMenu.Type.TRANS, EMMenu.Type.COLLECT, EMMenu.Type.DELETE, EMMenu.Type.MORE };
  }

  /**
   * Fills iv from the first usable source: a non-empty cached PNG, else the media URL loaded
   * asynchronously, else the base64 payload; with none of them the view is left as it was.
   */
  public void showImg(final ImageView iv) {
    final String imgUrl = getMedia();
    final File localFile = getLocalFile();
    final String msgId = getEMMessage().getMsgId();
    // Tags the view with this message id so the async callback can tell whether a recycled row now
    // shows another message.
    iv.setTag(R.id.img, msgId);
    // A zero-length file counts as missing, so an empty cache file falls through to the URL or
    // base64 source.
    if (localFile.exists() && localFile.length() != 0L) {
      Bitmap bitmap = ImageLoaderService.getInstance().loadImageSync("file://" + localFile.getAbsolutePath(),
          ImageLoaderParam.getChatImageParam(getEMMessage().getConversationChatter()));
      iv.setImageBitmap(bitmap);
    } else if (StringUtils.isNotEmpty(imgUrl)) {
      ImageLoaderService.getInstance().loadImage(imgUrl, new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
          // Runs even when loadedImage is null, which clears whatever bitmap a reused row still
          // showed, but only while the view still shows this message.
          if (Objects.equals(iv.getTag(R.id.img), msgId)) {
            iv.setImageBitmap(loadedImage);
          }
          if (loadedImage != null) {
            try {
              // Saves the downloaded image as lossless PNG at the message's cache path, so later
              // calls take the first branch.
              loadedImage.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(localFile.getAbsolutePath()));
            } catch (Exception e) {
              EMLog.d(TAG, e.toString());
            }
          }
        };
      }, ImageLoaderParam.getChatImageParam(getEMMessage().getConversationChatter()));
    } else if (StringUtils.isNotEmpty(getBase64())) {
      // Writes the embedded data into the same cache file and then loads it like a cached image,
      // so later calls find the file and skip this branch.
      Lang.base64ToFile(getBase64(), getLocalFile());

      Bitmap bitmap = ImageLoaderService.getInstance().loadImageSync("file://" + localFile.getAbsolutePath(),
          ImageLoaderParam.getChatImageParam(getEMMessage().getConversationChatter()));
      iv.setImageBitmap(bitmap);
    }
  }

  /**
   * Path is the app image directory plus "<msgId>.png", so each message has one cache file shared
   * by all three sources in showImg.
   */
  public File getLocalFile() {
    String localFilePath = StorageHelper.getInstance().getImagePath().getAbsolutePath() + "/" + getEMMessage().getMsgId() + ".png";
    return new File(localFilePath);
  }

  /**
   * View holder for rich-text rows, stored in the row's tag so getView can reuse it.
   */
  public static class Holder extends MessageBody.MessageHolder {
    public RelativeLayout rl_container;
    public TextView       title;
    public TextView       content;

    public ImageView      img;
  }

  @Override
  public View getView(final ChatActivity activity, View convertView, final int position) {
    Holder holder = null;
    // Reuses only a row built by this class for the same direction; sent and received rows use
    // different layouts, so a mismatch forces a fresh inflate.
    if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof Holder) {
      holder = (Holder) convertView.getTag();
      if (holder.isReceived == isReceived()) {
        EMLog.d(TAG, "view 对象重用成功。");
      } else {
        holder = null;
      }
    }
    if (holder == null) {
      if (isReceived()) {
        convertView = View.inflate(activity, R.layout.row_received_richtext, null);
      } else {
        convertView = View.inflate(activity, R.layout.row_sent_richtext, null);
      }

      holder = new RichTextMsgBody.Holder();
      holder.isReceived = isReceived();
      holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
      holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
      holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
      holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
      holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
      holder.rl_container = (RelativeLayout) convertView.findViewById(R.id.tv_chatcontent);
      holder.title = (TextView) convertView.findViewById(R.id.title);
      holder.content = (TextView) convertView.findViewById(R.id.content);
      holder.img = (ImageView) convertView.findViewById(R.id.img);
      holder.more_select_box = (ImageView) convertView.findViewById(R.id.more_select_box);

      convertView.setTag(holder);
    }
    // Records which message this row now shows.
    holder._PK_ = getEMMessage().getMsgId();

    showBaseInfo(activity, position, holder.nicknameView, holder.head_iv, holder.timestamp);

    // 链接消息显示
    holder.title.setText(getTitle());
    holder.content.setText(getText());
    showImg(holder.img);

    // The listener is set again on every bind so a reused row opens this message's link; the chat
    // id and type come from the activity's current chatter id.
    holder.rl_container.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        String fullId = activity.getToChatObjId();
        String chatId = IDUtils.getId(fullId);
        String name = activity.getToChatObjName();
        String url = getLink();
        IDUtils.IDType chatterType = IDUtils.getType(fullId);
        OpenUrlUtils.open(activity, WebviewParam.toParam(chatId, name, url, chatterType));
      }
    });

    setOnLongClickListener(activity, holder.rl_container, position);

    // 显示发送状态
    showSendStatus(activity, holder.staus_iv, holder.pb);

    return convertView;
  }

  @Override
  public String toSerialized(boolean isSend) {
    // A null or empty message serializes to the bare prefix "richtext::".
    if (StringUtils.isNotEmpty(message)) {
      return "richtext::" + message;
    } else {
      return "richtext::";
    }

  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

  }

}
