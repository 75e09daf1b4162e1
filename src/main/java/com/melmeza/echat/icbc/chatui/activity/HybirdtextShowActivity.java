/*
 * Shows one stored mixed message, found by the id passed in INTENT_MESSAGE_ID: its title in two
 * places, the send time with the sender name, the text, and one image per image id. Each image is
 * loaded from a URL built from its id and resized to the screen width minus a margin, keeping its
 * aspect ratio. Tapping an image opens the full image viewer at that image's position, with all of
 * the message's images available to it.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.EMMessageManager;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.services.msg.HybirdTextMsgBody;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.Date;

/**
 * 显示混合消息
 */
public class HybirdtextShowActivity extends BaseActivity {

	public static final String INTENT_MESSAGE_ID = "INTENT_MESSAGE_ID";
	// 混合消息：标题,时间,发送人,内容,图片地址
	private TextView title;
	private TextView time_name;
	private TextView content;
	private LinearLayout img_container;
	private TextView title_top;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hybirdtext_show);
		initView();
		doUI();
	}

	private void doUI() {
		// The id must name a stored message whose body is a HybirdTextMsgBody, or the cast fails.
		String message_id = getIntent().getStringExtra(INTENT_MESSAGE_ID);
		final EMMessage msg = EMMessageManager.getInstance().getMessage(message_id);
		HybirdTextMsgBody body = (HybirdTextMsgBody) msg.getBody();
		title.setText(body.getTitle());
		title_top.setText(body.getTitle());
		// Time and sender nickname share one line, separated by a space.
		time_name.setText((DateUtils.getTimestampString(new Date(msg.getMsgTime())) + " " + msg.getFromNickname()));
		content.setText(body.getContent());
		String[] imgIDs = body.getImgIDs();
		if (imgIDs != null) {
			// Both arrays are built before any view, because every image's click handler passes
			// them whole to the viewer together with its own index, so the viewer can page through
			// all images.
			final String[] imgs = new String[imgIDs.length];
			final String[] fromUsers = new String[imgIDs.length];
			for (int i = 0; i < imgIDs.length; i++) {
				imgs[i] = ImageUtils.getImageUrl(imgIDs[i]);
				// Every entry holds the same sender, keeping this array the same length as imgs.
				fromUsers[i] = msg.getFrom();
			}
			for (int i = 0; i < imgs.length; i++) {
				 String uri = imgs[i];
				final ImageView img = (ImageView) View.inflate(this, R.layout.hybirdtext_show_img, null);
				View spacer = new View(this);
				// A 20 px spacer is added before each image, including the first.
				spacer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 20));
				img_container.addView(spacer);
				img_container.addView(img);
				// Copied to a final local so each click handler keeps its own image's position.
				final int index = i;
				ImageLoaderService.getInstance().displayImage(uri, img, ImageUtils.getRoundedOptions(10), new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						LayoutParams params = view.getLayoutParams();
						DisplayMetrics dm = ImageUtils.getScreenMetrics(HybirdtextShowActivity.this);
						params.width = dm.widthPixels - MomentsUtils.dip2px(HybirdtextShowActivity.this, 32);
						// Height follows the bitmap's aspect ratio; the float cast keeps 300/400
						// from becoming 0. With a 1080 px screen and a 96 px margin, width is 984,
						// and a 400 by 300 bitmap gets height 0.75 × 984 = 738.
						params.height = (int) (((float)loadedImage.getHeight()/loadedImage.getWidth()) * params.width);
						view.setLayoutParams(params);
					}
				}, ImageLoaderParam.getChatImageParam(msg.getConversationChatter()));
				
				// The viewer gets the full URL and sender arrays plus this image's index, and
				// opens with a fade transition.
				img.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(HybirdtextShowActivity.this, ImageViewActivity.class);
						intent.putExtra("FILE_URL", imgs);
						intent.putExtra("INDEX", index);
						intent.putExtra("IMAGE_PARAM_TYPE_KEY", ImageViewActivity.IMAGE_PARAM_TYPE.CHAT);
						intent.putExtra("IMAGE_FROM_USER", fromUsers);
						startActivity(intent);
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
				});
			}
		}
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		time_name = (TextView) findViewById(R.id.time_name);
		content = (TextView) findViewById(R.id.content);
		img_container = (LinearLayout) findViewById(R.id.img_container);
		title_top = (TextView) findViewById(R.id.title_top);
	}
}
