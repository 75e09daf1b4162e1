/*
 * Holds a command message: an action string plus optional string parameters, with no visible chat
 * row. It crosses a Parcel by writing the action and then the map. The private Parcel constructor,
 * used by CREATOR, reads them back in the same order. Both the serialized and the string forms
 * expose only the action.
 */
package com.melmeza.echat.icbc.services.msg;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.melmeza.echat.icbc.chatui.activity.ChatActivity;

import java.util.HashMap;

public class CmdMessageBody extends MessageBody implements Parcelable{
	public String action;
	public HashMap<String, String> params;
	public CmdMessageBody(String action, HashMap<String, String> params) {
		this.action = action;
		this.params = params;
	}
	/**
	 * params stays null with this constructor.
	 */
	public CmdMessageBody(String action) {
		this.action = action;
	}
	@Override
	public String toString() {
		return "cmd:\"" + action + "\"";
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeMap(params);
    }
    public static final Creator<CmdMessageBody> CREATOR = new Creator() {
        @Override
        public CmdMessageBody createFromParcel(Parcel source) {
            return new CmdMessageBody(source);
        }

        @Override
        public CmdMessageBody[] newArray(int size) {
            return new CmdMessageBody[size];
        }
    };

    /**
     * Fields must be read in the same order writeToParcel writes them: action first, then the map.
     */
    private CmdMessageBody(Parcel source) {
        action = source.readString();
        params = source.readHashMap(null);
    }

    @Override
    public EMMessage.Type getType() {
        return EMMessage.Type.CMD;
    }

    @Override
    public String getDigest() {
        return "";
    }

    @Override
    public View getView(ChatActivity activity, View convertView, int position) {
        // No row view is built for commands; callers receive null.
        return null;
    }

    @Override
    public String toSerialized(boolean willStore) {
        // Only the action is serialized; params are left out.
        return action;
    }
}
