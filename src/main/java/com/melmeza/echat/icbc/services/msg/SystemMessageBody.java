/*
 * Holds a system notice as a single string that may begin with the "system::" header, and shows it
 * in a system row with a nickname, a timestamp and the notice text. toShow strips the header for
 * display and for the digest. toSerialized and the parcel keep the raw string, header included.
 */
package com.melmeza.echat.icbc.services.msg;

import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;

/** 
 * 系统消息机制
 *
 */
public class SystemMessageBody extends MessageBody {
  private String           message;

  /**
   * Header that marks a serialized system message; toShow removes it before display.
   */
  public static final String MSG_HEADER = "system::";

  public SystemMessageBody(String message) {
    super();
    this.message = message;
  }

  public int describeContents() {
    return 0;
  }

  public String getMessage() {
    return message;
  }

  public String toShow() {
    String showStr = message;
    // Removes only a leading header, e.g. "system::hello" shows as "hello"; text without the
    // header is shown unchanged.
    if (showStr.startsWith(MSG_HEADER)) {
      showStr = showStr.substring(MSG_HEADER.length());
    }
    return showStr;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(message);
  }

  @Override
  public EMMessage.Type getType() {
    return EMMessage.Type.SYSTEM;
  }

  @Override
  public String getDigest() {
    return toShow();
  }

  public static class Holder extends MessageHolder {
    public TextView tv;
  }

  @Override
  public View getView(ChatActivity activity, View convertView, int position) {
    Holder holder = null;
    // 每次都重新创建视图，不复用 convertView
    if (holder == null) {
      convertView = View.inflate(activity, R.layout.row_message_system, null);
      holder = new Holder();
      holder.isReceived = isReceived();
      holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
      holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
      holder.tv = (TextView) convertView.findViewById(R.id.message_system);
      convertView.setTag(holder);
    }
    holder._PK_ = getEMMessage().getMsgId();

    // The row inflated for this class never looks up a head image view.
    showBaseInfo(activity, position, holder.nicknameView, holder.head_iv, holder.timestamp);

    holder.tv.setText(toShow());
    return convertView;
  }

  @Override
  public String toSerialized(boolean isSend) {
    // Returns the raw string, so any header survives serialization.
    return getMessage();
  }

}
