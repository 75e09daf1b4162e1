/*
 * Shows a record's pictures as image views, one for each path or URL in dataList. The constructor
 * picks a row height from the list size. getView builds each view through newImageView, which
 * sends local paths to showLocalImage for decoding on the spot and everything else to showNetImage
 * for loading by URL at size "200". With more than one image, each view is center-cropped at the
 * fixed height. With a single image, the view is sized to the picture's aspect ratio at that
 * height, and the isFirstReload flag, kept across calls, limits loading of position 0 to the first
 * call.
 */
package com.melmeza.echat.icbc.chatui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.List;

/**
 * description：记录中的图片adapter<br>
 */
public class MomentsImageAdapter extends BaseAdapter {
	/**
	 * Image entries, each a local path or a value passed to ImageUtils.getImageUrl; they are read
	 * by index, so positions must stay inside the list.
	 */
	List<String> dataList;
	Context context;
	private String IMAGE_SIZE;
	int SHOW_IMG_HEIGHT;

	// 是否从新加载
	boolean isFirstReload = true;

	public MomentsImageAdapter(Context context, List<String> datas) {
		super();
		dataList = datas;
		this.context = context;

		// Rows are 80 dp high when there are several images and 140 dp for a lone image; both
		// branches request the "200" image size.
		if (datas.size() > 1) {
			IMAGE_SIZE = "200";
			SHOW_IMG_HEIGHT = MomentsUtils.dip2px(context, 80);
		} else {
			IMAGE_SIZE = "200";
			SHOW_IMG_HEIGHT = MomentsUtils.dip2px(context, 140);
		}
	}

	@Override
	public String getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Position 0 gets a loaded view only on the first call; later calls keep the recycled
		// view, or create an empty image view at SHOW_IMG_HEIGHT when none is given, so the first
		// cell's image is not loaded again.
		if (position == 0) {
			if (isFirstReload) {
				isFirstReload = false;
				convertView = newImageView(position, parent);
			} else {
				if (convertView == null) {
					ImageView img = new ImageView(context);
					img.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT, SHOW_IMG_HEIGHT));
					convertView = img;
				}
			}
		} else {
			// Other positions ignore convertView and always build a new view, so each call starts
			// a new load.
			convertView = newImageView(position, parent);
		}

		return convertView;
	}

	/**
	 * Local entries are decoded on the calling thread before this returns, while network entries
	 * fill the view later.
	 */
	public ImageView newImageView(int position, ViewGroup parent) {
		// 先加载图片
		ImageView imageView = new ImageView(context);
		String file = dataList.get(position);
		if (isLocalFile(file)) {
			showLocalImage(imageView, file);
		} else {
			showNetImage(imageView, ImageUtils.getImageUrl(file, IMAGE_SIZE));
		}

		return imageView;
	}

	private boolean isLocalFile(String file) {
		return file.startsWith("file://") || file.startsWith("/");
	}

	private void showLocalImage(ImageView imageView, String url) {
		EMLog.d("showLocalImage", url);
		// IMAGE_SIZE is parsed and passed as both target width and height; if decoding yields
		// null, the default moment image is used, so the sizing below never sees a null bitmap.
		int size = Integer.parseInt(IMAGE_SIZE);
		Bitmap bitmap = ImageUtils.decodeScaleImage(url, size, size);
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.moment_default_image);

		if (getCount() > 1) {
			// 截取中间区域作为图片

			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, SHOW_IMG_HEIGHT));
			imageView.setImageBitmap(bitmap);

		} else {
			// 整张图片居中
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			// The view height is set to SHOW_IMG_HEIGHT and the width keeps the aspect ratio; for
			// example, a 200 by 100 bitmap with a 280 px row gives k = 2.8 and a 560 by 280 view,
			// and FIT_XY then stretches the bitmap to those bounds.
			float before = height;
			float after = SHOW_IMG_HEIGHT;

			// 1、比例
			float k = after / before;

			// 2、大小
			width *= k;
			height *= k;

			// 3、设置
			imageView
				.setLayoutParams(new AbsListView.LayoutParams(width, height));

			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageBitmap(bitmap);
		}

	}

	private void showNetImage(final ImageView imageView, String url) {
		EMLog.d("showNetImage", url);
		// Several images are center-cropped into full-width cells of the fixed row height.
		if (getCount() > 1) {
			// 截取中间区域作为图片
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, SHOW_IMG_HEIGHT));
			ImageLoaderUtils.displayImage(url, imageView,
				ImageUtils.getMomentDefaultOptions(),
					ImageLoaderParam.getMomentsImageParam());

		} else {
			// 整张图片居中
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// For a single image the size is not known until the download finishes, so
			// onLoadingComplete resizes the view with the same height-ratio rule that
			// showLocalImage uses.
			ImageLoaderService.getInstance().displayImage(url, imageView,
					ImageUtils.getMomentDefaultOptions(),
					new SimpleImageLoadingListener() {

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							int width = loadedImage.getWidth();
							int height = loadedImage.getHeight();

							float before = height;
							float after = SHOW_IMG_HEIGHT;

							// 1、比例
							float k = after / before;

							// 2、大小
							width *= k;
							height *= k;
							EMLog.d("宽高", width + "--" + height);

							// 3、设置
							imageView.setLayoutParams(new AbsListView.LayoutParams(width,
								height));
						}

					},ImageLoaderParam.getMomentsImageParam());

		}
	}
}
