/*
 * Shows a swipeable full-screen gallery of the image URLs passed in the starting Intent, with a
 * "current/total" page counter. Each page is inflated by the pager adapter and filled by
 * loadBigImage, which keeps a ViewHolder in the page's tag and shows a thumbnail or blank
 * placeholder while the full image downloads with a progress ring. When sender names are supplied,
 * a long press opens a menu to forward, save or favourite the image. Forwarding stores the image
 * in msgBean before opening ForwardActivity; the broadcast receiver registered in onCreate later
 * reads msgBean to send it to users, groups or a task.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.chatui.favorites.FavoritesActivity;
import com.melmeza.echat.icbc.chatui.user.ForwardActivity;
import com.melmeza.echat.icbc.chatui.widget.CircleProgressView;
import com.melmeza.echat.icbc.chatui.widget.TouchImageView;
import com.melmeza.echat.icbc.services.FavoritesManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.HttpPostProgressHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.jobTask.TaskMomentsServices;
import com.melmeza.echat.icbc.utils.CameraHelper;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.StorageHelper;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageViewActivity extends BaseActivity {

	public static final String IMAGE_FROM_USER = "IMAGE_FROM_USER";
	public static final String FILE_URL = "FILE_URL";
	public static final String SMALL_FILE_URL = "SMALL_FILE_URL";
	public static final String INDEX = "INDEX";
	public static  final String IMAGE_PARAM_TYPE_KEY = "IMAGE_PARAM_TYPE_KEY";
	public static final String CONVERSATION_ID = "CONVERSATION_ID";

	/**
	 * Sender per page, parallel to fileUrls by index; may be null or shorter, in which case
	 * forwarding and favouriting fall back to an empty author.
	 */
	private String[] fromUser;
	private String[] fileUrls;
	/**
	 * Thumbnail URLs read by the same index as fileUrls, so when present they must be at least as
	 * long.
	 */
	private String[] smallFileUrls;
	private TextView totalPage;
	private TextView currentPage;
	private ImageLoaderParam loaderParam;
	private  boolean hasSmallFile = false;

  /**
   * Image waiting to be forwarded; doTrans fills it and the receiver reads it once ForwardActivity
   * broadcasts the chosen targets.
   */
  private Bean msgBean = new Bean().set("author", "").set("img", "");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageview);

		totalPage = (TextView) findViewById(R.id.totalPage);
		currentPage = (TextView) findViewById(R.id.currentPage);
		Intent intent=getIntent();

		fromUser = intent.getStringArrayExtra(IMAGE_FROM_USER);
		fileUrls = intent.getStringArrayExtra(FILE_URL);
		smallFileUrls = intent.getStringArrayExtra(SMALL_FILE_URL);
		// Zero-based page to open first; defaults to 0.
		int index=intent.getIntExtra(INDEX, 0);
		IMAGE_PARAM_TYPE  type = (IMAGE_PARAM_TYPE) intent.getSerializableExtra(IMAGE_PARAM_TYPE_KEY);
		String conversationId = intent.getStringExtra(CONVERSATION_ID);

		if (type != null){
			// A given type picks a matching loader parameter set; without one the default set is
			// used.
			loaderParam = getImageParam(type,conversationId);
		} else {
			loaderParam =  ImageLoaderParam.getDefaultImageParam();
		}

		// FILE_URL must be present, since its length is read here; an out-of-range start page
		// falls back to the first page, e.g. index 7 with 5 URLs opens page 0.
		if (index >= fileUrls.length) {
			index= 0;
		}
		// Thumbnails are used only when the array exists and is non-empty.
		hasSmallFile = smallFileUrls != null && smallFileUrls.length > 0;

		ViewPager mViewPager=(ViewPager)findViewById(R.id.id_viewpager);
		// Keeps one page on each side alive, so neighbours are already loading when the user
		// swipes.
		mViewPager.setOffscreenPageLimit(1);
		PagerAdapter mAdapter=new PagerAdapter() {
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = View.inflate(container.getContext(),
						R.layout.row_imageview, null);
				// The position doubles as the view id, and instantiateItem returns the page
				// itself, which is what isViewFromObject compares against.
				page.setId(position);
				loadBigImage(position, page);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
									Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return fileUrls.length;
			}
		};
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(index);
		// The counter is one-based, e.g. start index 2 of 5 URLs shows "3" and "/5".
		showPageNumber(index + 1);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				showPageNumber(position + 1);
			}
		});
		// Listens for ForwardActivity's result so the image saved in msgBean can be sent once
		// targets are chosen.
		registerReceiver("ACTION_FORWARD_USER_OR_GROUP_OR_TASK", receiver);

	}


	private void doCollect(String imageUrl,String from) {
		// Favourites entry of TYPE "img" whose CONTENT holds the sender, the URL and an empty
		// base64 field.
		Bean data = new Bean().set("TYPE", "img");
		Bean content = new Bean();
		content.set("author", from);
		content.set("img", imageUrl);
		content.set("base64", "");
		data.set("CONTENT", content);
		FavoritesManager.sava(this, data);
		showShortMsg("收藏成功");
	}



	private void doSavePhone(String imageUrl) {
		// The millisecond timestamp gives each saved copy its own file name in the camera folder.
		final File file = new File(StorageHelper.getInstance().getRealCameraPath(), "cochat_" + System.currentTimeMillis() + ".jpg");
		ShortConnection.download(imageUrl, file, new HttpPostProgressHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				showLongMsg("图片已保存至" + file.getParent() + "/文件夹");
				// Asks the gallery to pick up the new file so it appears in the album straight
				// away.
				CameraHelper.refreshAlbum(file);
			}

			@Override
			public void onError(OutBean outBean) {
				showLongMsg(outBean.getRealErrorMsg() );
			}

			@Override
			public void onProgress(long percent) {
			}
		});
	}

	private void doTrans(String imageUrl,String from) {
	  // Must run before ForwardActivity starts, because the receiver reads msgBean only after the
	  // user picks targets there.
	  msgBean.set("author", from).set("img", imageUrl);
		startActivity(new Intent(this, ForwardActivity.class));
	}

  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      List<String> userList = intent.getStringArrayListExtra(ForwardActivity.userIds);
      List<String> groupList = intent.getStringArrayListExtra(ForwardActivity.groupIds);
      String taskId = intent.getStringExtra("taskId");

      // Only one target kind is handled per broadcast: a user list wins over a group list, which
      // wins over a non-empty task id.
      if (userList != null) {
        FavoritesActivity.send_re(msgBean, userList);
      } else if (groupList != null) {
        FavoritesActivity.send_re(msgBean, groupList);
      } else if (StringUtils.isNotEmpty(taskId)) {
        // Task sharing posts a feed entry whose IMAGES field is the single image URL.
        Bean saveBean = new Bean().set("TASK_ID", taskId).set("IMAGES", msgBean.getStr("img"));
        new TaskMomentsServices(taskId).sendFeed(saveBean, new ShortConnHandler() {
          @Override
          public void onSuccess(OutBean outBean) {
            showShortMsg(getString(R.string.task_share_success));
          }

          @Override
          public void onError(OutBean outBean) {
            showShortMsg(getString(R.string.task_share_fail));
          }
        });
      }
    }
  };


	private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// The ViewHolder lives on the page root set in loadBigImage; the menu appears only if
			// the image view's parent carries that tag.
			View vParent = (View) v.getParent();
			if (vParent.getTag() != null) {
				final ViewHolder holder = (ViewHolder) vParent.getTag();
				final String imageUrl = holder.imageUrl;
				List<CommonMenuItem> menuList = new ArrayList<>();
				menuList.add(CommonMenuItem.create("TRANS", "发送给朋友"));
				menuList.add(CommonMenuItem.create("SAVE_TO_PHONE", "保存到手机"));
				menuList.add(CommonMenuItem.create("COLLECT", "收藏"));
				final CommonMenuDialog dialog = new CommonMenuDialog(ImageViewActivity.this, menuList);
				dialog.itemClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
						if (menuItem == null) {
							return;
						}
						switch (menuItem.getCode()) {
							case "TRANS":
								// The sender comes from fromUser at the page index, or is empty
								// when that array is too short.
								if (holder.position < fromUser.length) {
									doTrans(imageUrl, fromUser[holder.position]);
								} else {
									doTrans(imageUrl, "");
								}
								break;
							case "SAVE_TO_PHONE":
								doSavePhone(imageUrl);
								break;
							case "COLLECT":
								if (holder.position < fromUser.length) {
									doCollect(imageUrl, fromUser[holder.position]);
								} else {
									doCollect(imageUrl, "");
								}
								break;
						}
					}
				});
			}
			// Returning true consumes the long press so the single-tap close handler does not also
			// fire.
			return true;
		}
	};

	/**
	 * Fills one pager page: creates and tags its ViewHolder on first use, then starts the
	 * full-size download with listeners that drive the placeholder and the progress ring.
	 */
	private void loadBigImage(final int position, View view) {
		ViewHolder tempHolder;
		tempHolder = (ViewHolder) view.getTag();
		if (tempHolder == null) {
			tempHolder = new ViewHolder();
			view.setTag(tempHolder);
			tempHolder.position = position;
			tempHolder.loadingView = view.findViewById(R.id.loadingView);
			tempHolder.loadingMsgview = (TextView) view.findViewById(R.id.loadingView_msg);
			tempHolder.loadingViewImage = (CircleProgressView) view.findViewById(R.id.loadingView_loading);
			tempHolder.imageView = (TouchImageView) view.findViewById(R.id.touchImageView);
			// A single tap anywhere on the image closes the gallery with a fade.
			tempHolder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			});
		}
		String imgUrl = fileUrls[position];
		// A page already bound to this URL is left alone, so re-instantiating it starts no second
		// download.
		if (imgUrl.equals(tempHolder.imageUrl)) {
			return;
		}
		tempHolder.loadingView.setVisibility(View.VISIBLE);
		if (fromUser != null && fromUser.length > 0) {//不设置fromUser,说明没有提供发送者信息，没有转发功能
			tempHolder.imageView.setOnLongClickListener(longClickListener);
		}

		tempHolder.imageUrl = imgUrl;
		final ViewHolder finalTempHolder = tempHolder;

		ImageLoaderService.getInstance().displayImage(tempHolder.imageUrl, tempHolder.imageView, ImageUtils.getNullOptions(), new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				// While the full image downloads, the thumbnail at the same index is loaded
				// synchronously as a placeholder; a missing thumbnail shows the default image.
				if(hasSmallFile){
					//加载小图
					Bitmap bitmap = ImageLoaderService.getInstance().loadImageSync( smallFileUrls[position], ImageUtils.getDefaultOptions(), loaderParam);
					if (bitmap == null){
						((ImageView) view).setImageResource(R.drawable.default_image);
					} else {
						((ImageView) view).setImageBitmap(bitmap);
					}
				} else {
					//没有小图，黑屏显示
					((ImageView) view).setImageResource(R.drawable.transparent);
				}
			}
			@Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// Failure and completion both hide the progress overlay; a failed page keeps
				// whatever placeholder it was showing.
				finalTempHolder.loadingView.setVisibility(View.INVISIBLE);
			}
			@Override public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				finalTempHolder.loadingView.setVisibility(View.INVISIBLE);
			}
			@Override public void onLoadingCancelled(String imageUri, View view) {}
		}, new ImageLoadingProgressListener() {
			@Override public void onProgressUpdate(String imageUri, View view, int current, int total) {
				// Once every byte has arrived the overlay is hidden and a broadcast with action
				// "ss" is sent.
				if (current >= total) {
					finalTempHolder.loadingView.setVisibility(View.INVISIBLE);
					Intent intent = new Intent();
					intent.setAction("ss");
					sendBroadcast(intent);
				} else {
					// Percent is truncated, e.g. 512 of 2048 bytes gives 25, shown as "25%" and
					// set on the ring.
					int percent = (int) ((float) (current * 100) / (float) total);
					finalTempHolder.loadingMsgview.setText(percent + "%");
					finalTempHolder.loadingView.setVisibility(View.VISIBLE);
					finalTempHolder.loadingViewImage.setProgress(percent);
				}
			}
		},loaderParam);
	}

	/**
	 * Per-page view cache kept in the page's tag; imageUrl records the last URL bound so
	 * loadBigImage can skip reloading it.
	 */
	private class ViewHolder {
		TouchImageView imageView;
		View loadingView;
		TextView loadingMsgview;
		CircleProgressView loadingViewImage;
		String imageUrl;
		int position;
	}

	/**
	 * Takes a one-based page number; the total is always recomputed from fileUrls.
	 */
	private void showPageNumber(int page) {
		totalPage.setText("/" + fileUrls.length);
		currentPage.setText(page + "");
	}

	/**
	 * Maps the caller's image source to a loader parameter set; only CHAT uses conversationId, and
	 * any unlisted value gets the default set.
	 */
	public static ImageLoaderParam getImageParam(IMAGE_PARAM_TYPE type ,String conversationId){
		ImageLoaderParam loaderParam ;
		switch (type){
			case MOMENTS:
				loaderParam = ImageLoaderParam.getMomentsImageParam();
				break;
			case CHAT:
				loaderParam = ImageLoaderParam.getChatImageParam(conversationId);
				break;
			case ICON:
				loaderParam = ImageLoaderParam.getIconImageParam();
				break;
			case FAVORITES:
				loaderParam = ImageLoaderParam.getFavoritesImageParam();
				break;
			case DEFAULT:
				loaderParam = ImageLoaderParam.getDefaultImageParam();
				break;
			case TASK:
				loaderParam = ImageLoaderParam.getTaskImageParam();
				break;
			default:
				loaderParam = ImageLoaderParam.getDefaultImageParam();
		}
		return  loaderParam;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes with the same fade as a tap, and the key event is still passed on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	public enum IMAGE_PARAM_TYPE {
		DEFAULT,MOMENTS,CHAT,ICON,FAVORITES,TASK;
	}
}
