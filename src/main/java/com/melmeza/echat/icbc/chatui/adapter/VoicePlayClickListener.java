package com.melmeza.echat.icbc.chatui.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.services.msg.VoiceMessageBody;
import com.melmeza.echat.icbc.utils.EMLog;

import java.io.File;

/**
 * 点击语音气泡播放语音。同一时间只播放一条：isPlaying / currentPlayListener 记录正在播放的那条，
 * 再点同一条则停止；播放中的消息编号记在 ChatActivity.playMsgId，列表刷新时据此显示播放动画。
 */
public class VoicePlayClickListener implements View.OnClickListener {

	private static final String TAG = "VoicePlayClickListener";

	private EMMessage message;
	private VoiceMessageBody voiceBody;
	private ImageView voiceIconView;
	private ImageView iv_read_status;
	private AnimationDrawable voiceAnimation = null;
	private MediaPlayer mediaPlayer = null;
	private ChatActivity activity;
	private BaseAdapter adapter;

	/**
	 * Static, so the state is shared by all voice rows: only one message plays at a time.
	 */
	public static boolean isPlaying = false;
	public static VoicePlayClickListener currentPlayListener = null;

	/**
	 * @param message 语音消息
	 * @param voiceIconView 语音图标
	 * @param iv_read_status 未听标志
	 * @param adapter 消息列表的 adapter
	 * @param activity 聊天界面
	 * @param username 会话对象
	 */
	public VoicePlayClickListener(EMMessage message, ImageView voiceIconView, ImageView iv_read_status, BaseAdapter adapter,
			ChatActivity activity, String username) {
		this.message = message;
		this.voiceBody = (VoiceMessageBody) message.getBody();
		this.iv_read_status = iv_read_status;
		this.adapter = adapter;
		this.voiceIconView = voiceIconView;
		this.activity = activity;
	}

	public void stopPlayVoice() {
		if (voiceAnimation != null) {
			voiceAnimation.stop();
		}
		// The static icon is restored here because showAnimation swapped in the animated one.
		if (message.getDirect() == EMMessage.Direct.RECEIVE) {
			voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing);
		} else {
			voiceIconView.setImageResource(R.drawable.chatto_voice_playing);
		}
		// The player is released here and nulled, so every playback needs a new MediaPlayer.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		isPlaying = false;
		activity.playMsgId = null;
		// Rows are redrawn so the one that was playing drops its animation.
		adapter.notifyDataSetChanged();
	}

	public void playVoice(String filePath) {
		// A missing file returns silently and leaves playMsgId and isPlaying unchanged.
		if (!(new File(filePath).exists())) {
			return;
		}
		// Set before preparing so the list can mark this row as playing; cleared again if playback
		// fails.
		activity.playMsgId = message.getMsgId();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlayVoice();
				}
			});
			// isPlaying and currentPlayListener are set only after prepare succeeds, so a failed
			// prepare never becomes the current player.
			isPlaying = true;
			currentPlayListener = this;
			mediaPlayer.start();
			showAnimation();

			// 接收的语音第一次播放后去掉未听标志
			if (message.getDirect() == EMMessage.Direct.RECEIVE && !message.isListened()) {
				if (iv_read_status != null) {
					iv_read_status.setVisibility(View.INVISIBLE);
				}
				EMChatManager.getInstance().setMessageListened(message);
			}
		} catch (Exception e) {
			EMLog.e(TAG, "play voice failed: " + filePath, e);
			activity.playMsgId = null;
			isPlaying = false;
		}
	}

	private void showAnimation() {
		if (message.getDirect() == EMMessage.Direct.RECEIVE) {
			voiceIconView.setImageResource(R.drawable.voice_from_icon);
		} else {
			voiceIconView.setImageResource(R.drawable.voice_to_icon);
		}
		Drawable drawable = voiceIconView.getDrawable();
		// Only an AnimationDrawable can be started; any other drawable is shown without animation.
		if (drawable instanceof AnimationDrawable) {
			voiceAnimation = (AnimationDrawable) drawable;
			voiceAnimation.start();
		}
	}

	@Override
	public void onClick(View v) {
		if (isPlaying) {
			// 再点正在播放的这条：停止
			if (activity.playMsgId != null && activity.playMsgId.equals(message.getMsgId())) {
				currentPlayListener.stopPlayVoice();
				return;
			}
			// Another message is playing: it is stopped before this one starts.
			currentPlayListener.stopPlayVoice();
		}
		String localUrl = voiceBody.getLocalUrl();
		if (localUrl != null && new File(localUrl).exists()) {
			playVoice(localUrl);
		} else {
			// 接收的语音还在下载（或解码）中
			Toast.makeText(activity, "语音正在下载，请稍后点击", Toast.LENGTH_SHORT).show();
		}
	}
}
