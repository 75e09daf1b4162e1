/*
 * Feeds the photo-picking grid used when sharing, holding the chosen image files plus a trailing
 * null entry that marks the add button. Chosen photos show a scaled thumbnail and a delete button
 * that removes the entry and refreshes the grid. Tapping a photo opens ImageViewActivity on all
 * chosen photos, starting at the tapped one.
 */
package com.melmeza.echat.icbc.chatui.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.ImageViewActivity;
import com.melmeza.echat.icbc.utils.ImageUtils;

import java.util.List;

/**
 * 分享时的选择照片
 */
public class MomentsSharePhotoAdapter extends BaseAdapter {

	List<String> dataList;
	BaseActivity context;

	public final int MAX = 9;

	public MomentsSharePhotoAdapter(BaseActivity context, List<String> dataList) {
		super();
		this.dataList = dataList;
		// Appends the null add-button entry to the caller's own list, so that list grows by one;
		// the code below expects this entry to stay last.
		this.dataList.add(null);
		this.context = context;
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		// 加载布局
		convertView = LayoutInflater.from(context).inflate(
			R.layout.row_moments_share_image, null);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.image);

		// 非添加按钮时显示已选图片
		if (!isAddBtn(position)) {
			// The thumbnail comes from the 200-size scaled copy and is shown through its local
			// URI.
			String file200 = ImageUtils.getScaledImage(getItem(position), 200);
			imageView.setImageURI(ImageUtils.getLocalUri(file200));
			// 加载删除按钮
			Button deleteView = (Button) convertView.findViewById(R.id.delete);
			deleteView.setVisibility(View.VISIBLE);
			deleteView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					delete(position);
				}
			});

			// 显示图片、供预览功能
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Preview needs at least one photo besides the add entry; the array skips the
					// last entry, so two photos give two URLs, with INDEX set to the tapped
					// position.
					if (dataList.size() > 1) {
						String[] imgArr = new String[MomentsSharePhotoAdapter.this.dataList
								.size() - 1];
						for (int i = 0; i < MomentsSharePhotoAdapter.this.dataList
								.size() - 1; i++) {
							String file800 = ImageUtils
								.getScaledImage(MomentsSharePhotoAdapter.this.dataList
										.get(i));
							imgArr[i] = ImageUtils.getLocalImageUrl(file800);
						}

						Intent imgViewIntent = new Intent(
							MomentsSharePhotoAdapter.this.context,
								ImageViewActivity.class);
						imgViewIntent.putExtra("FILE_URL", imgArr);
						imgViewIntent.putExtra("INDEX", position);
						imgViewIntent
							.putExtra("IMAGE_PARAM_TYPE_KEY",
								ImageViewActivity.IMAGE_PARAM_TYPE.MOMENTS);
						context.startActivity(imgViewIntent);
						context.overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
					}

				}
			});
		}

		return convertView;
	}

	/**
	 * Only the null entry counts as the add button.
	 */
	public boolean isAddBtn(int position) {
		return getItem(position) == null;
	}

	/**
	 * Removing by position shifts later photos down; notifyDataSetChanged rebuilds the rows so
	 * their captured positions match the list again.
	 */
	private void delete(int position) {
		dataList.remove(position);
		notifyDataSetChanged();
	}
}
