/*
 * Supplies center-cropped image cells for the grid in a timeline row; each image is loaded by URL
 * at size "200", and each cell is sized from the grid's own layout params.
 */
package com.melmeza.echat.icbc.chatui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

import java.util.List;

/**
 * description：记录中的图片adapter<br>
 */
public class MomentsMeImageAdapter extends BaseAdapter {
	
	List<String> dataList;
	Context context;

	public MomentsMeImageAdapter(Context context, List<String> datas) {
		super();
		dataList = datas;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = new ImageView(context);

		ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
		
		imageView.setAdjustViewBounds(true);

		int w = AbsListView.LayoutParams.FILL_PARENT;
		// Cell height is read from the parent's layout params, so the grid must have them set
		// before cells are created.
		int h = parent.getLayoutParams().height;
		
		// With three or more images, cells take half the grid height; with an odd count the last
		// cell gets the grid's layout width, so with three images the third is as wide as the
		// grid. One or two images keep the full height.
		if(getCount() > 2){
			h = parent.getLayoutParams().height/2;
			
			if(position == getCount() - 1 && getCount() % 2 == 1){
				w = parent.getLayoutParams().width;
			}
		}

		// 显示图片
		String uri = ImageUtils.getImageUrl(dataList.get(position),
			"200");

		ImageLoaderUtils.displayImage(uri,
				imageView, ImageUtils.getMomentDefaultOptions(),
				ImageLoaderParam.getMomentsImageParam());

		imageView.setScaleType(scaleType);
		imageView.setLayoutParams(new AbsListView.LayoutParams(w, h));

		return imageView;
	}
}
