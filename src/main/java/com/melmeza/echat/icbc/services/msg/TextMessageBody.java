/*
 * Holds a plain text chat message, and its raw string serves unchanged as the digest, the
 * serialized form and the parcel content. getView reuses or inflates a sent or received row and
 * renders emoticons through SmileUtils. When the text starts with an http or https scheme, the
 * whole text becomes one clickable span that opens in the web view. CREATOR and the private Parcel
 * constructor rebuild the body from the single string that writeToParcel writes.
 */
package com.melmeza.echat.icbc.services.msg;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.chatui.dialog.EMMenu;
import com.melmeza.echat.icbc.chatui.utils.SmileUtils;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;

public class TextMessageBody extends MessageBody implements Parcelable {
  private static final String TAG     = "TextMessageBody";

  /**
   * Raw text as sent or received; emoticon codes in it are turned into images only at display
   * time.
   */
  String                      message;

  public String getMessage() {
    return message;
  }

  public TextMessageBody(String bodyStr) {
    message = bodyStr;
  }

  @Override
  public String toString() {

    // Debug form wraps the text in quotes, e.g. hello gives txt:"hello".
    return "txt:\"" + message + "\"";

  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(message);
  }

  /**
   * Parcelable factory; the Parcel constructor reads back only the message string, the one value
   * writeToParcel writes.
   */
  public static final Parcelable.Creator<TextMessageBody> CREATOR = new Parcelable.Creator<TextMessageBody>() {
                                                                    public TextMessageBody createFromParcel(Parcel in) {
                                                                      return new TextMessageBody(in);
                                                                    }

                                                                    public TextMessageBody[] newArray(int size) {
                                                                      return new TextMessageBody[size];
                                                                    }
                                                                  };

  /**
   * Private, so a body is rebuilt from a parcel only through CREATOR.
   */
  private TextMessageBody(Parcel in) {
    message = in.readString();
  }

  @Override
  public EMMessage.Type getType() {
    return EMMessage.Type.TXT;
  }

  @Override
  public String getDigest() {
    return getMessage();
  }

  @Override
  public EMMenu.Type[] getMenuTypes() {
    // Same entries as rich-text messages, with COPY added at the front.
    return new EMMenu.Type[] { EMMenu.Type.COPY, EMMenu.Type.TRANS, EMMenu.Type.COLLECT, EMMenu.Type.DELETE,
        EMMenu.Type.MORE };
  }

  public static class Holder extends MessageBody.MessageHolder {
    public TextView tv;
  }

  public View getView(final ChatActivity activity, View convertView, final int position) {
    Holder holder = null;
    // Reuses only a row built by this class for the same direction, since sent and received rows
    // inflate different layouts.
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
        convertView = View.inflate(activity, R.layout.row_received_message, null);
      } else {
        convertView = View.inflate(activity, R.layout.row_sent_message, null);
      }

      holder = new Holder();
      holder.isReceived = isReceived();
      holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
      holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
      holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
      holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
      holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
      holder.tv = (TextView) convertView.findViewById(R.id.tv_chatcontent);
      holder.more_select_box = (ImageView) convertView.findViewById(R.id.more_select_box);
      convertView.setTag(holder);
    }
    // Records which message this row now shows.
    holder._PK_ = getEMMessage().getMsgId();

    showBaseInfo(activity, position, holder.nicknameView, holder.head_iv, holder.timestamp);
    // 显示发送状态
    showSendStatus(activity, holder.staus_iv, holder.pb);

    // 消息文本
    Spannable span = SmileUtils.getSmiledText(activity, getMessage());
    // Plain characters of the span, used both to test the scheme and as the URL and title handed
    // to the web view.
    final String text = span.toString();
    if (text.startsWith("http://") || text.startsWith("https://")) {
      span.setSpan(new ClickableSpan() {
        @Override
        public void onClick(View widget) {
          OpenUrlUtils.open(activity, WebviewParam.toParam(text, "详细内容", text, WebviewParam.getTypeFromMessage(getEMMessage())));
        }
      }, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 链接加下划线并可点击
    }
    // SPANNABLE buffer type keeps the spans; the link movement method hands taps to the clickable span.
    holder.tv.setText(span, TextView.BufferType.SPANNABLE);
    holder.tv.setMovementMethod(LinkMovementMethod.getInstance());
    // Long press on the text view opens the message menu for this position.
    setOnLongClickListener(activity, holder.tv, position);
    return convertView;
  }

  @Override
  public String toSerialized(boolean isSend) {
    return getMessage();
  }

}
