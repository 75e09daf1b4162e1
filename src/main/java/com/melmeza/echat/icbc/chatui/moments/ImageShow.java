/*
 * Renders a feed's pictures into a GridLayout of ImageViews or into a single ImageView, sizing
 * each view and choosing where its bitmap comes from. show() first resets the grid through init(),
 * then passes up to nine entries to loadPic. loadPic decodes local paths directly and sends other
 * values to showNetImage, which tries the image loader's disk cache before any network request.
 * isSingle, set in init(), picks between the fixed square multi-picture layout and the
 * aspect-preserving single layout. While isFling is true, no network load is started.
 */
package com.melmeza.echat.icbc.chatui.moments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ImageViewActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.io.File;
import java.util.Arrays;

/**
 * 图片显示
 */
public class ImageShow {

    private MomentsBaseActivity activity;
    private String[] files;
    private boolean isFling;
    private Bean feedBean;
    private ImageLoaderParam param;
    private GridLayout gridLayout;
    private ImageView pic_single;

    private boolean isSingle;                               //是否为单图
    private float SINGLE_MAX_HEIGHT;                        //单图显示的最大高度 px
    private int MULTI_MAX_HEIGHT;                           //多图显示的最大高度 px
    private String GET_HEIGHT;                              //获取图片的高度 px

    public ImageShow(MomentsBaseActivity activity, String[] files, GridLayout gridLayout, ImageView pic_single, boolean isFling, Bean feedBean, ImageLoaderParam param) {
        this.activity = activity;
        this.files = files;
        this.gridLayout = gridLayout;
        this.pic_single = pic_single;
        this.isFling = isFling;
        this.feedBean = feedBean;
        this.param = param;
    }

    /**
     * Runs at the start of every show(). It recomputes the pixel limits from dp and picks the
     * layout mode from the file count. It also empties and hides every grid child, so pictures
     * from an earlier show() on the same grid do not stay visible.
     */
    private void init() {
        SINGLE_MAX_HEIGHT = MomentsUtils.dip2px(activity, 140);
        MULTI_MAX_HEIGHT = MomentsUtils.dip2px(activity, 80);
        if (files != null && files.length > 1) {
            isSingle = false;
            GET_HEIGHT = "200";
        } else {
            isSingle = true;
            GET_HEIGHT = "200";
        }
        // Every child is cast to ImageView, so the grid must hold only ImageViews.
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            ImageView pic = (ImageView) gridLayout.getChildAt(i);
            if(pic.getDrawable()!=null){
                pic.setImageDrawable(null);
            }
            pic.setVisibility(View.GONE);
        }
    }

    /**
     * 显示图片
     */
    public void show() {
        init();
        EMLog.d("渲染图片", Arrays.toString(files));
        if (files != null && files.length > 0) {
            pic_single.setVisibility(View.GONE);
            gridLayout.setVisibility(View.VISIBLE);
            int len = files.length;
            // At most nine pictures are laid out, so with twelve files only indexes 0 to 8 appear.
            // The grid needs at least that many children, because getChildAt returns null past its
            // end.
            for (int i = 0; i < len && i < 9; i++) {
                final int finalI=i;
                final ImageView pic = (ImageView) gridLayout.getChildAt(i);
                pic.setVisibility(View.VISIBLE);
                loadPic(pic, files[i]);
                // The per-picture bean carries the feed OWNER and this picture's value as IMAGES,
                // which makes openMenuDialog save it as an image favorite.
                final Bean bean=new Bean();
                bean.set("OWNER", feedBean.getStr("OWNER"));
                bean.set("IMAGES", files[i]);
                pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The loader parameter's category picks the viewer type: "S__TASK" opens
                        // it as TASK, anything else as MOMENTS. The whole files array and this
                        // index are passed, so the viewer starts on the tapped picture.
                        if(param.getCategory().equals("S__TASK")){
                            MomentsUtils.toImageViewActivity(activity, files, finalI, "200", ImageViewActivity.IMAGE_PARAM_TYPE.TASK,bean.getStr("OWNER"));
                        }else{
                            MomentsUtils.toImageViewActivity(activity, files, finalI, "200", ImageViewActivity.IMAGE_PARAM_TYPE.MOMENTS,bean.getStr("OWNER"));
                        }
                    }
                });
                pic.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        activity.openMenuDialog(MomentsBaseActivity.COLLECT,null,bean);
                        return true;
                    }
                });
            }
        } else if (files != null && files.length == 1) {
            gridLayout.setVisibility(View.GONE);
            pic_single.setVisibility(View.VISIBLE);
            loadPic(pic_single, files[0]);
        } else {
            gridLayout.setVisibility(View.GONE);
            pic_single.setVisibility(View.GONE);
        }
    }

    /**
     * 加载图片  1.加载已经存在的图片  2.加载网络图片
     */
    private void loadPic(ImageView imageView, String url) {
        if (isLocalFile(url)) {
            showLocalImage(imageView, url);
        } else {
            showNetImage(imageView, url);
        }
    }

    private boolean isLocalFile(String url) {
        return url.startsWith("file://") || url.startsWith("/");
    }

    /**
     * 展示本地图片
     */
    private void showLocalImage(ImageView imageView, String url) {
        // Decoding is bounded to 200 by 200. If it fails, the moment_default_image resource is
        // used instead, so bitmap is non-null below.
        Bitmap bitmap = ImageUtils.decodeScaleImage(url, 200, 200);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.moment_default_image);
        }
        if (!isSingle) {
            doMultiPicPix(imageView);
            imageView.setImageBitmap(bitmap);
        } else {
            doSinglePicPix(imageView, bitmap.getWidth(), bitmap.getHeight());
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * 从磁盘缓存中加载图片
     * @param imageView 图片
     * @param url 地址
     * @return 是否读到缓存
     */
    public boolean showLocalCache(ImageView imageView, String url) {
        // Returns false when the image loader has no cached file for this url and these
        // parameters, leaving the view untouched. For a single picture, the size comes from the
        // cached file's outWidth and outHeight, so the view is sized before the image is set.
        boolean isRead = true;
        File findFile = ImageLoaderService.getInstance().findInCache(url, param);
        if (findFile == null) {
            isRead = false;
        } else {
            if (!isSingle) {
                doMultiPicPix(imageView);
            } else {
                BitmapFactory.Options opts = ImageUtils.getBitmapOptions(findFile.getAbsolutePath());
                doSinglePicPix(imageView, opts.outWidth, opts.outHeight);
            }
            imageView.setImageURI(ImageUtils.getLocalUri(findFile.getAbsolutePath()));
        }
        return isRead;
    }

    /**
     * 展示网络图片
     */
    private void showNetImage(final ImageView imageView, String url) {
        // The url is rewritten with GET_HEIGHT before the cache lookup, so the cache and the
        // network use the same sized address.
        url = ImageUtils.getImageUrl(url, GET_HEIGHT);
        if (!showLocalCache(imageView, url)) {
            if (!isSingle) {
                doMultiPicPix(imageView);
                if (!isFling) {
                    ImageLoaderService.getInstance().displayImage(url, imageView, ImageUtils.getNullOptions(), param);
                }
            } else {
                if (!isFling) {
                    // The single view can only be sized once the real bitmap arrives, so
                    // onLoadingComplete applies its width and height before the default handling
                    // runs.
                    ImageLoaderService.getInstance().displayImage(url, imageView, ImageUtils.getNullOptions(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, android.view.View view, Bitmap loadedImage) {
                            doSinglePicPix(imageView, loadedImage.getWidth(), loadedImage.getHeight());
                            super.onLoadingComplete(imageUri, view, loadedImage);
                        }
                    }, param);
                } else {
                    // During a fling the single view gets a square SINGLE_MAX_HEIGHT placeholder,
                    // and no request is made.
                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    layoutParams.width = (int) SINGLE_MAX_HEIGHT;
                    layoutParams.height = (int) SINGLE_MAX_HEIGHT;
                    imageView.setLayoutParams(layoutParams);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            }
        }
    }

    /**
     * 单图的缩放方式，压缩图片到指定的高度: SINGLE_MAX_HEIGHT
     */
    private void doSinglePicPix(ImageView imageView, int w, int h) {
        // Scales the view so its height becomes SINGLE_MAX_HEIGHT while the width keeps the aspect
        // ratio. If 140dp is 280px, a 400 by 200 bitmap gives sc 1.4 and a 560 by 280 view.
        // Because the field is a float, the division stays in floating point.
        float sc = SINGLE_MAX_HEIGHT / h;
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = (int) (w * sc);
        layoutParams.height = (int) (h * sc);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * 多图的缩放方式 80dp
     */
    private void doMultiPicPix(ImageView imageView) {
        // Every grid picture is a fixed MULTI_MAX_HEIGHT square, and CENTER_CROP fills it by
        // cropping the longer side.
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = MULTI_MAX_HEIGHT;
        layoutParams.height = MULTI_MAX_HEIGHT;
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
}
