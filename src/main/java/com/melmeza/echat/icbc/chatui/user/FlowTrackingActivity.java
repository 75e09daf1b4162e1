/*
 * Shows a process trace list and plays its voice attachments. initListview turns the "parambean"
 * map into a Bean via JSON, keeps serverUrl as the file base and gives the _DATA_ list to
 * FlowTrackingAdapter. After layout, the side line view is resized to the list's measured height.
 * playAndAnimation plays one voice clip at a time: it stops any current clip, animates the tapped
 * icon and streams the file named by the icon's tag; on completion it calls itself with null to
 * reset the icon.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.widget.HaveHeightListView;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FlowTrackingActivity extends BaseActivity {
	private FlowTrackingAdapter adapter;
	private List<Bean> list = null;
	private HaveHeightListView flow_track;
	private TextView textView;
	private Bean bean;
	private MediaPlayer mediaPlayer;
	private ImageView voice;
	private AnimationDrawable voiceAnimation;
	private String fileUrl = "";
	private TextView title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flow_tracking);
		setBarTitle(R.string.process_trace);
		flow_track = (HaveHeightListView) findViewById(R.id.flow_list);
		initListview();
		textView = (TextView) findViewById(R.id.xian_shu);
		
		// Posted so it runs after layout, when the list height can be measured.
		flow_track.post(new Runnable() {
			@Override
			public void run() {
				ViewGroup.LayoutParams params = textView.getLayoutParams();
				params.height = flow_track.getListViewHeight();
				textView.setLayoutParams(params);
			}
		});

	}

	private void initListview() {
		// The map goes to JSON and then to Bean. On failure a message is shown and no adapter is
		// set.
		String json = JsonUtils.toJson((HashMap) getIntent().getSerializableExtra("parambean"));
		try {
			JSONObject object = new JSONObject(json);
			bean = JsonUtils.toBean(object);
		} catch (Exception e) {
			showShortMsg("数据转换错误");
			return;
		}
		// The conversion succeeded, so bean holds the passed data here.
		fileUrl = bean.getStr("serverUrl");
		Log.i("fileUrl", bean.getStr("serverUrl"));
		list = bean.getList("_DATA_");
		// A missing _DATA_ yields an empty list, so the adapter always gets a non-null list.
		if (list == null) {
			list = new ArrayList<Bean>();
		}
		adapter = new FlowTrackingAdapter(this, 1, list);
		flow_track.setAdapter(adapter);
	}

	public void playAndAnimation(ImageView voiceIconView) {
		// The null call comes from the completion listener. It stops the animation and resets the
		// icon set by an earlier non-null call.
		if (voiceIconView == null) {
			voiceAnimation.stop();
			voice.setImageResource(R.drawable.chatfrom_voice_playing_f3);
		} else {
			if (voice != null) {
				voice.setImageResource(R.drawable.chatfrom_voice_playing_f3);
			}
			// Stops the clip still playing so that only one clip sounds at a time.
			if (voiceAnimation != null && voiceAnimation.isRunning()) {
				voiceAnimation.stop();
				mediaPlayer.stop();
			}
			voice = voiceIconView;
			voice.setImageResource(R.drawable.voice_from_icon);
			voiceAnimation = (AnimationDrawable) voice.getDrawable();
			voiceAnimation.start();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			try {
				// With no serverUrl, this tap only shows a message and stores a fallback base for
				// later taps; nothing is played.
				if (StringUtils.isEmpty(fileUrl)) {
					showShortMsg("servUrl为空");
					fileUrl = "http://172.16.0.1:81/";
				}else
				{
					// The path gets exactly one slash: base "x/" + "file/a" and base "x" +
					// "/file/a" both give "x/file/a".
					if(fileUrl.endsWith("/")){
						mediaPlayer.setDataSource(fileUrl+"file/"+voiceIconView.getTag().toString());
					}else
					{
						mediaPlayer.setDataSource(fileUrl+"/file/"+voiceIconView.getTag().toString());
					}
					// prepare blocks until the stream is ready, and any exception in this block is
					// silently caught.
					mediaPlayer.prepare();
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							// The player is released and cleared, so the next tap creates a fresh
							// one.
							mediaPlayer.release();
							mediaPlayer = null;
							playAndAnimation(null);
						}
					});
					mediaPlayer.start();	
				}
			} catch (Exception e) {
			}
		}
	}
}
