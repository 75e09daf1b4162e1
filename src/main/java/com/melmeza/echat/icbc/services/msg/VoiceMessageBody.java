/*
 * Models a voice chat message: it holds the file name, local path, remote path and duration, and
 * renders the chat-list row for that message. When a row is drawn, getView reuses or inflates a
 * layout for the message direction and sizes the bubble from the duration. It then either writes
 * inline Base64 audio to disk or starts one download per body. A download goes through
 * ensureDownload, which resolves a local path under the voice directory and reports through the
 * body's downloadCallback. The volatile downloading flag links the row-drawing thread to the
 * download callbacks, so repeated redraws do not start a second transfer.
 */
package com.melmeza.echat.icbc.services.msg;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.echat.icbc.EMCallBack;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.chatui.adapter.VoicePlayClickListener;
import com.melmeza.echat.icbc.chatui.dialog.EMMenu;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.HttpPostProgressHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.FileUtils;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.StorageHelper;

import java.io.File;
import java.io.IOException;

public class VoiceMessageBody extends FileMessageBody implements Parcelable{
    private static final String TAG = "VoiceMessageBody";

	/**
	 * Duration of the clip; getView shows it followed by a double-quote mark and feeds it to
	 * getRenderWidth.
	 */
	int length = 0;

	/**
	 * True from just before ensureDownload until a callback fires; volatile because the download
	 * callbacks clear it off the UI thread.
	 */
	private volatile boolean downloading = false;

	/**
	 * Reads fields in the exact order writeToParcel writes them (fileName, localUrl, remoteUrl,
	 * length); the two must change together.
	 */
	private VoiceMessageBody(Parcel in) {
		fileName = in.readString();
		localUrl = in.readString();
		remoteUrl = in.readString();
		length = in.readInt();
	}

	/**
	 * 语音消息body
	 * @param file 语音文件对象
	 * @param length 语音文件长度
	 */
	public VoiceMessageBody(File file, int length) {
		localUrl = file.getAbsolutePath();
		this.fileName = file.getName();
		this.length = length;
		EMLog.d("voicemsg", "create voice, message body for:" + file.getAbsolutePath());
	}

	/**
	 * 生成语音消息body
	 * @param displayName 语音文件名
	 * @param remoteUrl 远程文件地址
	 * @param length 语音文件长度
	 */
	public VoiceMessageBody(String displayName, String remoteUrl, int length) {
		this.fileName = displayName;
		this.remoteUrl = remoteUrl;
		this.length = length;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public String toString() {
		return "voice:" + fileName + ",localurl:" + localUrl + ",remoteurl:" + remoteUrl + ",length:" + length;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileName);
		dest.writeString(localUrl);
		dest.writeString(remoteUrl);
		dest.writeInt(length);
	}

	public static final Creator<VoiceMessageBody> CREATOR = new Creator<VoiceMessageBody>() {
		public VoiceMessageBody createFromParcel(Parcel source) {

			return new VoiceMessageBody(source);
		}

		public VoiceMessageBody[] newArray(int size) {
			return new VoiceMessageBody[size];
		}
	};

	/**
	 * Requires downloadCallback to be set beforehand, since every path ends by calling it. When
	 * the file already exists, onSuccess fires synchronously on the caller's thread; otherwise it
	 * fires later from the download handler.
	 */
	public void ensureDownload(){
		String localpath = getLocalUrl();
		// With no local path, the remote URL is used as a file name relative to the voice
		// directory.
		if(localpath==null || localpath.length()==0){
			File voiceDir = StorageHelper.getInstance().getVoicePath();
			File target = new File(voiceDir.getAbsolutePath() + "/" + getRemoteUrl());
			// Rejects a remote name whose canonical path leaves the voice directory, for example
			// one containing "../", before anything is written.
			if(!isInsideDir(voiceDir, target)){
				this.downloadCallback.onError(1, "Invalid file path.");
				return;
			}
			localpath = target.getAbsolutePath();
		}
		final String remoteurl = FileUtils.getRemoteFileUrl(getRemoteUrl());
		final File localfile = new File(localpath);
		if(localfile.exists()){
			setLocalUrl(localfile.getAbsolutePath());
			this.downloadCallback.onSuccess();
		}else{
			ShortConnection.download(remoteurl,localfile, new HttpPostProgressHandler() {
				@Override
				public void onProgress(long len){
					// Byte counts beyond int range are narrowed by intValue().
					downloadCallback.onProgress(new Long(len).intValue(), "download");
				}

				@Override
				public void onSuccess(OutBean outBean) {
					setLocalUrl(localfile.getAbsolutePath());
					downloadCallback.onSuccess();
				}

				@Override
				public void onError(OutBean outBean) {
					downloadCallback.onError(1, outBean.getStr("ERROR"));
				}
			});
		}

	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. A trailing
	 * separator is appended so that a sibling such as "voice2" does not match "voice". Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.VOICE;
	}

	@Override
	public String getDigest() {
		return this.getString(R.string.voice);
	}

	@Override
	public EMMenu.Type[] getMenuTypes() {
		return new EMMenu.Type[] {EMMenu.Type.DELETE,EMMenu.Type.MORE};
	}

	private final static int render_min = 28;//最小状态的版本界面宽度，单位dip
	private final static float socills[] = {3,2.5f,2,1.5f};//四个区间的增长率，点每提高增长一次渲染宽度增加为 数组中的值。
	/**
	 * Returns the bubble width in pixels: a 28 dip base plus a piecewise-linear amount that grows
	 * more slowly in each later band. For example, length 15 gives 28 + 3*8 + 5*2.5 = 64.5,
	 * truncated to 64 dip; length 5 gives 28 + 9 = 37. Lengths up to 2 stay at 28.
	 */
	private int getRenderWidth(Context ctx,int length){
		int total = render_min;
		float last[] = socills;
		if(length>2){
			if(length<10){
				//区间2~10 第1区间，增长3
				total += last[0]*(length-2);
			}else if(length<20){
				// 第二个区间 v（10） * socills[0] + v(20)*socills[1];
				total = (int)(total + last[0]*8 + (length-10)*last[1]);
			}else if(length<30){
				//第三区间 v（10） * socills[0] + v(20)*socills[1]+第三区间*socill3
				total = (int)(total + last[0]*8 + last[1]*10 + (length-20)*last[2]);
			}else if(length<40){
				//第四
				total = (int)(total + last[0]*8 + last[1]*10 + last[2]*10 + (length-30)*last[3]);
			}else{
				//任意数据的宽度渲染 长度+上面的第四区间的最大值
				total = (int)(total + last[0]*8 + last[1]*10 + last[2]*10 + last[3]*10);
				// Past 40, each extra unit adds 1 dip, so length 45 gives 112 + 5 = 117 dip.
				total+=length - 40;//加上超出的部分
			}
		}
		return MomentsUtils.dip2px(ctx, total);
	}
	/**
	 * 更新聊天界面语音播放
	 */

	@Override
	public View getView(final ChatActivity context, View convertView, final int position) {
		Holder holder;
		if(convertView!=null && convertView.getTag()!=null && convertView.getTag() instanceof Holder){
			//视图对象可以重用，check是否二次打开
			holder = (Holder) convertView.getTag();
			// Sent and received rows use different layouts, so a holder is reused only when its
			// direction matches; otherwise a fresh view is inflated.
			if(holder.isReceived==isReceived()){
				EMLog.d(TAG,"view 对象重用成功。");
			}else{
				convertView = null;
				holder=null;
			}
		}else{
			//视图对象不可以重用
			holder=null;
		}
		if(holder==null){
			//初始 布局
			if(isReceived()){
				convertView  = View.inflate(context, R.layout.row_received_voice, null);
			}else{
				convertView  = View.inflate(context, R.layout.row_sent_voice,null);
			}

			holder = new Holder();
			holder.isReceived = isReceived();
			//初始视图
			holder.nicknameView =(TextView) convertView.findViewById(R.id.tv_nickname);
			holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
			holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
			holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);

			holder.iv = ((ImageView) convertView.findViewById(R.id.iv_voice));
			holder.iv_voice_ll=(LinearLayout) convertView.findViewById(R.id.iv_voice_parent);
			holder.tv = (TextView) convertView.findViewById(R.id.tv_length);
			holder.iv_read_status = (ImageView) convertView.findViewById(R.id.iv_unread_voice);
			holder.empty_text=(TextView) convertView.findViewById(R.id.empty_text);
			holder.more_select_box =(ImageView) convertView.findViewById(R.id.more_select_box);
			convertView.setTag(holder);
		}
		// Set on every bind, including reused views, so the holder always names the message it
		// currently shows.
		holder._PK_ = getEMMessage().getMsgId();

		//显示基础信息
		showBaseInfo(context, position, holder.nicknameView, holder.head_iv, holder.timestamp);

		final VoiceMessageBody voiceBody = (VoiceMessageBody) getEMMessage().getBody();
		holder.tv.setText(voiceBody.getLength() + "\"");
		ViewGroup.LayoutParams lp = holder.empty_text.getLayoutParams();
		lp.width = getRenderWidth(context,voiceBody.getLength());
		holder.empty_text.setLayoutParams(lp);

		holder.iv_voice_ll.setOnClickListener(new VoicePlayClickListener(getEMMessage(), holder.iv, holder.iv_read_status, context.getAdapter(), context, context.getToChatObjId()));
		setOnLongClickListener(context, holder.iv_voice_ll, position);
		
		 // Only the row whose message id matches the activity's playMsgId, while playback is
		 // active, gets the animated drawable; every other row is reset to the static icon, which
		 // clears animation left over from a recycled view.
		 if (context.playMsgId != null && context.playMsgId.equals(getEMMessage().getMsgId()) && VoicePlayClickListener.isPlaying) {
			 if (getEMMessage().getDirect() == EMMessage.Direct.RECEIVE) {
				 holder.iv.setImageResource(R.drawable.chatfrom_voice_playing_f3);
	            } else {
	            	holder.iv.setImageResource(R.drawable.chatto_voice_playing_f3);
	            }
			 	Drawable drawable = holder.iv.getDrawable();
	            if (drawable instanceof AnimationDrawable) {
	                AnimationDrawable voiceAnimation = (AnimationDrawable) drawable;
	                voiceAnimation.start();
	            }
		 }else{
			 if (getEMMessage().getDirect() == EMMessage.Direct.RECEIVE) {
				 holder.iv.setImageResource(R.drawable.chatfrom_voice_playing);
	            } else {
	            	holder.iv.setImageResource(R.drawable.chatto_voice_playing);
	            }
		 }
		
		if (getEMMessage().getDirect() == EMMessage.Direct.RECEIVE) {
            if (getEMMessage().isListened()) {
                // 隐藏语音未听标志
            	holder.iv_read_status.setVisibility(View.INVISIBLE);
            } else {
            	holder.iv_read_status.setVisibility(View.VISIBLE);
            }
        }

		//转换语音文件
		if(voiceBody.getBase64().length()>0){
			transFromBase64(voiceBody);
		}else{
			downloadVoiceFile(voiceBody, holder.pb, context);
		}

		showSendStatus(context, holder.staus_iv, holder.pb);
		return convertView;

	}
	
	 public static class Holder extends MessageHolder {
        public ImageView iv;
        public LinearLayout iv_voice_ll;
        public TextView tv;
        public TextView empty_text;
        public ImageView iv_read_status;
    }

	/**
	 * Stores the file as <msgId>.aac under the voice directory when no local path is set, and
	 * records that path on the body. The file is decoded only if it does not yet exist, so redraws
	 * skip the rewrite.
	 */
	private void transFromBase64(final VoiceMessageBody voiceBody){
		File voicefile;
		String localUrl = voiceBody.getLocalUrl();
		if(localUrl==null || localUrl.length()==0){
			voicefile = new File(StorageHelper.getInstance().getVoicePath().getAbsolutePath() + "/" + getEMMessage().getMsgId()+".aac");
			voiceBody.setLocalUrl(voicefile.getAbsolutePath());
		}else{
			voicefile = new File(localUrl);
		}

		if(!voicefile.exists()){
			String audio64 = voiceBody.getBase64();
			Lang.base64ToFile(audio64,voicefile);
		}

	}

	/**
	 * Starts at most one download per body. The progress bar shows while the download runs, and on
	 * success the adapter is refreshed on the UI thread so the row redraws with the local file.
	 */
	private void downloadVoiceFile(final VoiceMessageBody voiceBody,final ProgressBar pb,final ChatActivity activity){
		if((localUrl==null || localUrl.length()==0) && !voiceBody.downloading){
			pb.setVisibility(View.VISIBLE);
			voiceBody.setDownloadCallback(new EMCallBack(){

				@Override
				public void onSuccess() {
					voiceBody.downloading = false;
					activity.runOnUiThread(new Runnable() {

						public void run() {
							pb.setVisibility(View.INVISIBLE);
							activity.getAdapter().notifyDataSetChanged();
						}
					});


				}

				@Override
				public void onProgress(int progress, String status) {

				}

				@Override
				public void onError(int code, String message) {
					voiceBody.downloading = false;
					activity.runOnUiThread(new Runnable() {

						public void run() {
							pb.setVisibility(View.INVISIBLE);
						}
					});

				}
			});
			// Set before ensureDownload because an already-present file makes onSuccess run
			// synchronously and clear the flag; setting it afterwards would leave it stuck at
			// true.
			voiceBody.downloading = true;
			voiceBody.ensureDownload();
		}

	}

	/**
	 * Produces "audio::aac::<length>::<base64>::<remoteUrl>"; forReceive is not used.
	 */
	@Override
	public String toSerialized(boolean forReceive) {
		String url = this.getRemoteUrl();
		int size = this.getLength();
		String base64 = this.getBase64();
		return "audio::"+"aac::"+size+"::"+base64+"::"+url;
	}
}
