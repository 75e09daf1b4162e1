/*
 * Loads, scales, rotates and caches images for the chat app, and builds server addresses for
 * avatars and files. Loading the class first runs initImageLoader and then builds the shared
 * display options, so the global ImageLoader is configured before any getter is used. Local
 * pictures pass through getBitmapOptions, calculateInSampleSize, the decode, readPictureDegree and
 * rotaingImageView inside decodeScaleImage. getScaledImage then writes that result out as a JPEG
 * file. The URL helpers build the icon addresses that removeUserIcon and removeGroupIcon hand to
 * removeImageCache as cache keys.
 */
package com.melmeza.echat.icbc.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.utils.IDUtils.IDType;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;
import com.melmeza.echat.icbc.utils.imageloader.RhImageDiskCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class ImageUtils {
	public final static int SCALE_IMAGE_WIDTH = 640;
	public final static int SCALE_IMAGE_HEIGHT = 960;
	
	/**
	 * Size labels are kept as strings so they can be appended to a "?size=" query as they are; the
	 * 800 one is also parsed to an int by getScaledImage(String).
	 */
	public static final String SCALE_SIZE80 = "80";
	public static final String SCALE_SIZE90 = "90";
	public static final String SCALE_SIZE150 = "150";
	public static final String SCALE_SIZE200 = "200";
	public static final String SCALE_SIZE800 = "800";

	/**
	 * Copies bitmap into a new bitmap whose corners are transparent. A black rounded rectangle is
	 * drawn as an alpha mask, then the source is drawn over it with SRC_IN so its pixels survive
	 * only where the mask is opaque. The input bitmap is not recycled.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundedCornerRadius) {
		// ARGB_8888 is needed because the cut-away corners rely on an alpha channel.
		Bitmap roundedCornerBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(roundedCornerBitmap);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Clears to fully transparent so everything outside the rounded rectangle stays
		// see-through.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(rectF, roundedCornerRadius, roundedCornerRadius,
				paint);

		// SRC_IN keeps source colour only where the destination already has alpha, which is inside
		// the rounded rectangle.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return roundedCornerBitmap;
	}

	/**
	 * Shared option sets built once in the static block; the getters hand out these same
	 * instances.
	 */
	private static DisplayImageOptions defaultOptions;
	private static DisplayImageOptions linkOptions;
	private static DisplayImageOptions userIconOptions;
	private static DisplayImageOptions groupIconOptions;
			
	static {
		// Runs before the options below are built, so the loader is configured as soon as the
		// class loads.
		initImageLoader();
		// RGB_565 uses two bytes per pixel instead of four and drops alpha, which suits opaque
		// photos; EXIF orientation is honoured when decoding.
		defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image)
				.showImageOnLoading(R.drawable.default_image).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build(); 
		linkOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).showImageForEmptyUri(R.drawable.default_link)
				.showImageOnFail(R.drawable.default_link)
				.showImageOnLoading(R.drawable.default_link).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build(); 
		
		// The avatar and group options keep the library's default bitmap config and do not read
		// EXIF orientation.
		userIconOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).showImageForEmptyUri(R.drawable.default_avatar)
				.showImageOnFail(R.drawable.default_avatar)
				.showImageOnLoading(R.drawable.default_avatar)
				.build();
		groupIconOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).showImageForEmptyUri(R.drawable.group_icon)
				.showImageOnFail(R.drawable.group_icon)
				.showImageOnLoading(R.drawable.group_icon)
				.build();
	}
	/**根据指定的路径获得图片，并且按照指定比例压缩
	 * @param pathName 图片路径
	 * @param width 目标宽度
	 * @param height 目标高度
	 * @return
	 */
	public static Bitmap decodeScaleImage(String pathName, int width, int height) {
		// The first pass reads only the image bounds, so the sample size can be chosen without
		// allocating pixels.
		BitmapFactory.Options options = getBitmapOptions(pathName);
		int sample = calculateInSampleSize(options, width, height);
		
		EMLog.d("img", "original wid" + options.outWidth + " original height:" + options.outHeight + " sample:" + sample);
		
		// The second pass decodes the pixels at the chosen subsampling; the result only roughly
		// fits width and height and is not resized to them exactly.
		options.inSampleSize = sample; 
		options.inJustDecodeBounds = false ;
		
		Bitmap sourceBitmap = BitmapFactory.decodeFile(pathName,options);
		
		// Rotation happens after the decode, so the bounds were checked against the unrotated
		// image.
		int digree = readPictureDegree(pathName);
		Bitmap rotateBitmap = null;
		// The rotated copy replaces the source, which is recycled to free its pixels at once; a
		// null decode falls through and null is returned.
		if(sourceBitmap != null && digree != 0){
			rotateBitmap = rotaingImageView(digree, sourceBitmap);
			sourceBitmap.recycle();
		} else 
			rotateBitmap = sourceBitmap;
		
		return rotateBitmap;
	}

	/**
	 * Returns 1 when the image already fits both targets, so images are never enlarged. Otherwise
	 * each axis ratio is rounded and the larger one wins. Example: 3000x2000 into 800x800 gives
	 * round(3.75)=4 and round(2.5)=3, so the sample is 4 and the decode is about 750x500.
	 */
	public static int calculateInSampleSize(Options options,int targetWidth, int targetHeight) {
		final int imageWidth = options.outWidth;
		final int imageHeight = options.outHeight;

		int sample = 1;
		if (targetWidth >= imageWidth && targetHeight >= imageHeight) {

			return sample;
		}

		final int sampleX = Math.round((float) imageWidth / (float) targetWidth);
		final int sampleY = Math.round((float) imageHeight / (float) targetHeight);
		sample = sampleX < sampleY ? sampleY : sampleX;
		return sample;
	}

	/**
	 * The name is the DigestUtils.md5 value of url followed by the requested size, as in
	 * hash_800x800.jpg, so each source and size pair maps to one file in the image directory.
	 */
	public static File getMd5FilePath(String url,int width,int height){
		String fileHash = DigestUtils.md5(url);
		return new File(StorageHelper.getInstance().getImagePath(),fileHash+ "_" + width + "x" + height +".jpg");
	}
	
	/**获取按比例缩小或放大后的图片（此处只有缩小）
	 * @param srcPath 源文件路径
	 * @param toPath 目标文件路径，为空的话则按照md5方式另外生成，不影响原文件
	 * @param width 目标宽度
	 * @param height 目标高度
	 * @param isOverwrite 如果文件已经存在了，是否强制覆盖
	 * @return 缩放后的文件路径，如果源文件不存在，则返回""
	 */
	public static String getScaledImage(String srcPath,String toPath,int width,int height,boolean isOverwrite){	
		// Stays "" when the source file is missing or when any step below throws.
		String filename = "";
		File file = new File(srcPath);
		if(file.exists()){
			// decodeScaleImage may return null for an unreadable file; the resulting exception is
			// caught below and "" is returned.
			Bitmap image = decodeScaleImage(srcPath,width,height);
			try {
				File newFile  = null;
				if(TextUtils.isEmpty(toPath))
					newFile  = getMd5FilePath(srcPath,width,height);
				else
					newFile = new File(toPath);
				
				filename = newFile.getAbsolutePath();
				
				// An existing non-empty file is reused unless isOverwrite is set, so repeated
				// calls with the same source and size do not re-encode. A zero-length leftover
				// file is rewritten.
				if(!newFile.exists() || newFile.length() == 0 || isOverwrite){
					EMLog.d("ImageUtils.getScaledImage","创建文件：" + newFile.getAbsolutePath()+ "," + image.getWidth() + "x" + image.getHeight());
					FileOutputStream out = new FileOutputStream(newFile);
					// Output is JPEG at quality 90 whatever the source format, so any transparency
					// is lost.
					image.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				filename = "";
			}			
		}
		return filename;
	}
	
	/**根据图片文件获取缩放后的图片文件，如果该文件为内部存储文件，则删除原文件
	 * @param srcFile 原文件
	 * @return
	 */
	public static String getScaledImage(String srcFile){
		// Both bounds are 800, so a large picture is subsampled until it roughly fits 800x800.
		String rtnPath = getScaledImage(srcFile, null, Integer.parseInt(ImageUtils.SCALE_SIZE800),Integer.parseInt(ImageUtils.SCALE_SIZE800), false);
		// The source is deleted only when scaling succeeded and produced a different path, so a
		// failed scale, or a source that already is the scaled file, is kept.
		if(!TextUtils.isEmpty(rtnPath) && !rtnPath.equals(srcFile)){
			// 原文件如果是内部存储文件，则删除原文件
			if(StorageHelper.isStoragePath(srcFile)){
				ImageUtils.deleteTempImage(srcFile);
			}
		}
		return rtnPath;
	}	
	
	/**根据图片路径获取长宽相同的指定大小的图片路径
	 * @param url 源图片路径
	 * @param size 图片大小
	 * @return 100x100.jpeg
	 */
	public static String getScaledImage(String url,int size){
		return getScaledImage(url,null,size,size,false);
	}
	
	public static String getScaledImage(String url,String targetUrl,int size){
		return getScaledImage(url,targetUrl,size,size,false);
	}
	
	public static String getScaledImage(String url,int width,int height){
		return getScaledImage(url,null,width,height,false);
	}

	 /**
	  * Hands the file at fileName to ImageLoaderService under url, then removes it through
	  * deleteTempImage. Any exception is logged and leaves the file in place, and the stream is
	  * closed in every case.
	  */
	 public static void copyFileToImageLoader(String url,String fileName,ImageLoaderParam param) {
		 
		 FileInputStream inputStream = null;
		 try {
			inputStream = new FileInputStream(fileName);
			ImageLoaderService.getInstance().save(url, inputStream,null,param);
			inputStream.close();
			ImageUtils.deleteTempImage(fileName);
		 } catch(Exception e){
			 EMLog.d("ImageUtils", e.toString());
		 }finally{
			 IOUtils.closeQuietly(inputStream);
		 }
		 
	 }
	 
	 public static void deleteTempImage(String url) {
		 // Only paths that StorageHelper.isStoragePath accepts are deleted; any other path is left
		 // alone, and the result of delete is ignored.
		 if(!StorageHelper.isStoragePath(url))
			 return;
		 File file = new File(url);
		 file.delete();
	 }
	  
    /**
     * 获取屏幕分辨率
     * @param ac
     * @return 分辨率
     */
    public static DisplayMetrics getScreenMetrics(Activity ac) {
        DisplayMetrics dm = new DisplayMetrics();
        ac.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

   /**
    * Maps the EXIF orientation tag to a rotation in degrees. A missing tag, a flipped or
    * transposed orientation, and an unreadable file all yield 0.
    */
   public static int readPictureDegree(String path) {
	int degree = 0;
	try {
		   ExifInterface exifInterface = new ExifInterface(path);
		   int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		   switch(orientation){
			   case ExifInterface.ORIENTATION_ROTATE_90:
				   degree = 90;
				   break;
			   case ExifInterface.ORIENTATION_ROTATE_180:
				   degree = 180;
				   break;
			   case ExifInterface.ORIENTATION_ROTATE_270:
				   degree = 270;
				   break;
		   }
	  } catch (IOException e) {
		   e.printStackTrace();
	  }
	return degree;
   }
	   
   /**
    * Returns a new bitmap rotated by angle with filtering on; for 90 or 270 the width and height
    * swap. The input is left alive, so the caller owns it, as decodeScaleImage shows by recycling
    * it.
    */
   public static Bitmap rotaingImageView(int angle , Bitmap bitmap) {
       //旋转图片 动作
       Matrix matrix = new Matrix();
       matrix.postRotate(angle);
       // 创建新的图片
       Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
               bitmap.getWidth(), bitmap.getHeight(), matrix, true);
       return resizedBitmap;
   }
   
   /**
    * With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
    * outHeight, so this stays cheap even for large files.
    */
   public static Options getBitmapOptions(String pathName){
	   Options options = new Options();
	   options.inJustDecodeBounds = true;
	   BitmapFactory.decodeFile(pathName,options);
	   return options;
   }
   
   /**
    * The same avatar address with a size query that asks for the 800 version.
    */
   public static String getUserBigIconUrl(String userCode){
	   return	getIconUrl(userCode, IDType.TYPE_USER) + "?size=" + ImageUtils.SCALE_SIZE800;
   }
   
   public static String getUserIconUrl(String userCode){
	   return getIconUrl(userCode, IDType.TYPE_USER);
   }
   
   public static String getGroupIconUrl(String id){
	   return getIconUrl(id, IDType.TYPE_GROUP);
   }
   
   public static String getAppIconUrl(String id){
	   return getIconUrl(id, IDType.TYPE_APP);
   }
   
   
   public static String getImageUrl(String id) {
	   return getImageUrl(id, "");
   }
   
   public static String getAppImageUrl(String id) {
	   return getImageUrl(id, "90x90");
   }
   
   /**
    * Strips a "?size=" suffix and then everything up to the last slash, so a/b/abc?size=80 gives
    * abc. A null url gives "", and a value with neither part is returned unchanged.
    */
   public static String getImageId(String url) {
	   String fileId = url;
	   if (url == null){
		   fileId = "";
	   }
	   
	   if (fileId.contains("?size="))
		   fileId = fileId.substring(0, fileId.indexOf("?size="));
	   
	   if (fileId.contains("/"))
		   fileId = fileId.substring(fileId.lastIndexOf("/") + 1);
	   
	   EMLog.d("ImageUtils", url + " ---> " + fileId);
	   return fileId;
   }
   
   public static String getLocalImageUrl(String path) {
	   if (!path.startsWith("file://")) {
		   path = "file://" + path;
	   }
	   
	   return path;
   }
   
   public static Uri getLocalUri(String path) {
	   if(path.startsWith("file://")){
		   path = path.substring(("file://").length());
	   }	   
	   return Uri.parse(path);
   }
   
   /**
    * Appends the size as a "?size=" query only when it is non-empty, so getImageUrl(id) and a null
    * size both give the plain address.
    */
   public static String getImageUrl(String id, String size) {

	   String url = FileUtils.getRemoteFileUrl(id);
	   if (size != null && !TextUtils.isEmpty(size)) {
		   url +=  "?size=" + size;
	   }
	   return url;   	   
   }
   
   
   /**
    * Prefixed ids pick their own type whatever iType says. A u__, g__ or a__APP^ prefix is
    * stripped and the rest is resolved again as a user, group or app, and that result replaces the
    * server base. Unprefixed ids follow iType; any other type returns
    * ServiceContext.getHttpServer() alone.
    */
   public static String getIconUrl(String id, IDType iType) {
	   String avatorUrl = ServiceContext.getHttpServer();
	   String userCode = id;
	   if (userCode.startsWith("u__")){
		   userCode = userCode.substring("u__".length());
		   avatorUrl = getIconUrl(userCode, IDType.TYPE_USER);
	   } else if (userCode.startsWith("g__")){
		   userCode = userCode.substring("g__".length());
		   avatorUrl = getIconUrl(userCode,IDType.TYPE_GROUP);
	   } else if (userCode.startsWith("a__APP^")){
		   userCode = userCode.substring("a__APP^".length());
		   avatorUrl = getIconUrl(userCode,IDType.TYPE_APP);
	   } else if(IDType.TYPE_USER == iType) {
		   // Everything from the first underscore on is dropped, so 12345_x is treated as 12345.
		   if (!TextUtils.isEmpty(userCode) && userCode.contains("_")){
			   userCode = userCode.substring(0, userCode.indexOf("_"));
		   }
		   
		   // Spreads avatars over 80 folders using Lang.to(userCode, 0) modulo 80. If that value
		   // is 12345, the folder is 25 and the file is 12345_adjust.jpg.
		   int fileCount= Lang.to(userCode, 0) % 80;	   
		   avatorUrl +=  EChatApp.getInstance().getString(R.string.user_icon_url) + fileCount + "/" + userCode + "_adjust.jpg";
	   }	   
	   else if(IDType.TYPE_GROUP == iType) {
		   avatorUrl += "file/GROUP_" + userCode + ".jpg";
	   }
	   else if(IDType.TYPE_APP == iType) {
		   avatorUrl += "file/APP_" + userCode + ".jpg";
	   }
	   
	   return avatorUrl;
			   
   }
   
   
   public static DisplayImageOptions getLinkOptions() {
	   return linkOptions;
   }
   
   public static DisplayImageOptions getDefaultOptions() {
	   return defaultOptions;
   }
   
	/**
	 * Builds a fresh instance on each call, with caching only and no placeholder images.
	 */
	public static DisplayImageOptions getNullOptions() {
		return new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisk(true).build();
	}

	/**
	 * Rounds corners at display time through RoundedBitmapDisplayer rather than with
	 * getRoundedCornerBitmap.
	 */
	public static DisplayImageOptions getRoundedOptions(int cornerRadiusPixels) {
		 return new DisplayImageOptions.Builder()
		 .cacheInMemory(true)
		 .cacheOnDisk(true)
		 .displayer(new RoundedBitmapDisplayer(cornerRadiusPixels))
		 .build();
	}
	
	public static DisplayImageOptions getMomentDefaultOptions() {
		 return new DisplayImageOptions.Builder()
		 .cacheInMemory(true)
		 .cacheOnDisk(true)
		 .showImageForEmptyUri(R.drawable.moment_default_image)
		 .showImageOnFail(R.drawable.moment_default_image)
		 .showImageOnLoading(R.drawable.moment_default_image)
		 .considerExifParams(true)
		 .bitmapConfig(Bitmap.Config.RGB_565)
		 .build(); 
	}
	
	public static DisplayImageOptions getUserImageOptions() {
		return userIconOptions;
	}
	
	public static DisplayImageOptions getGroupImageOptions() {
		 return groupIconOptions;
	}
   
   /**
    * PNG is lossless, so the quality of 100 has no effect and alpha is kept.
    */
   public static byte[] bitmap2Bytes(Bitmap bm) {
	   ByteArrayOutputStream baos = new ByteArrayOutputStream();
	   bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
	   return baos.toByteArray();
   }
   
   /**
    * Configures the global ImageLoader for the app context. Lower thread priority lets loading
    * yield to the UI, LIFO loads the most recently requested image first, memory holds one cached
    * size per URI, and the disk cache is a RhImageDiskCache rooted at the image directory.
    */
   public static void initImageLoader()
	{
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
				EChatApp.getInstance().getBaseContext());
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024); // 50 Mb
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.defaultDisplayImageOptions(ImageUtils.getDefaultOptions());
		config.diskCache(new RhImageDiskCache(StorageHelper.getInstance()
				.getImagePath()));
		
		config.writeDebugLogs();

		ImageLoader.getInstance().isInited();
		ImageLoader.getInstance().init(config.build());
	}
   
   public static void removeUserIcon(String userCode)
   {
	   String uri = getUserIconUrl(userCode);
	   removeImageCache(uri);
   }
   
   public static void removeGroupIcon(String groupCode)
   {
	   String uri = getGroupIconUrl(groupCode);
	   removeImageCache(uri);
   }
   
   /**
    * Evicts the uri from both the memory and the disk cache, so the next display fetches it again;
    * MemoryCacheUtils drops every cached size for it.
    */
   public static void removeImageCache(String uri)
   {
		  MemoryCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getMemoryCache());
		  DiskCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getDiskCache());	  
   }
   
   /**
    * 显示缓存，如果有缓存的话
    * @param imageView
    * @param uri
    * @param param
    * @return true 使用了缓存，false 没有使用缓存
    */
   public static boolean showImageLoaderCache(ImageView imageView,String uri,ImageLoaderParam param) {
		// Looks up the uri through ImageLoaderService with param. On a hit the view is set
		// straight from the cached file and true is returned; otherwise the view is left as it is
		// and false is returned.
		File cachedImageOnDisc;
		boolean isUseCache = true;
		if( (cachedImageOnDisc = ImageLoaderService.getInstance().findInCache(uri, param)) == null)
			isUseCache = false;
		else{
			Uri localUri = ImageUtils.getLocalUri(cachedImageOnDisc.getAbsolutePath());
			imageView.setImageURI(localUri);
		}
		return isUseCache;
   }
   
   /**
    * Adding 0.5 before truncating rounds to the nearest value for positive input. At density 2.0,
    * 10.3 dp gives 20.6 + 0.5 = 21.1, so 21 px.
    */
   public static int dip2px(float dpValue) {
	   final float scale = EChatApp.getInstance().getResources().getDisplayMetrics().density;
	   return (int) (dpValue * scale + 0.5f);
   }
   
   
   /**
    * The inverse of dip2px with the same rounding: at density 3.0, 40 px gives 13.33 + 0.5, so 13
    * dp.
    */
   public static int px2dip(float pxValue) {
	   final float scale = EChatApp.getInstance().getResources().getDisplayMetrics().density;
	   return (int) (pxValue / scale + 0.5f);
   }
   

	
	
}
