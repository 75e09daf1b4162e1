/*
 * Starts the system camera or gallery picker from a BaseActivity and turns the chosen picture into
 * a copy scaled within 800 by 800 in the app's image directory. openCamera stores its target in
 * the static cameraFile, and getCameraFilePath, called once the camera result arrives, reads that
 * same field, so only the latest capture is tracked. On the gallery path, the result Intent goes
 * to getAlbumFilePath, which resolves its Uri to a file path before scaling. getCropPhoto supplies
 * a crop target path, and refreshAlbum asks the media scanner to index a file.
 */
package com.melmeza.echat.icbc.utils;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;

import java.io.File;

/**
 * 封装了调用系统相机及从图库中获取本地图片文件的功能
 *
 */
public final class CameraHelper
{
	
	public static final String TAG = "CameraHelper";
	
    /**
     * These constants are passed as the request code to startActivityForResult, so the caller's
     * onActivityResult can tell the camera result from the two album results apart.
     */
    public static final int RESULT_CODE_FROM_CAMERA = 1111;
    public static final int RESULT_CODE_FROM_ALBUM = 1112;
    public static final int RESULT_CODE_FROM_ALBUM_TWO = 1113;
    
    /**
     * Shared between openCamera and getCameraFilePath; each new openCamera call overwrites it.
     */
    private static File cameraFile;
    
    /**
     * 打开相机
     */
    public static void openCamera(BaseActivity activity)
	{
	    cameraFile = new File(StorageHelper.getInstance().getRealCameraPath(), "IMG_" + DateUtils.getCurrentTime("yyyyMMdd_HHmmss") + ".jpg");
        // The parent directories are created up front because the camera app writes straight into
        // this path.
        if (!cameraFile.getParentFile().exists())
        	cameraFile.getParentFile().mkdirs();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full image to cameraFile instead of returning
        // only a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        activity.startActivityForResult(intent, RESULT_CODE_FROM_CAMERA);	
	}
    
    public static String getCameraFilePath()
    {
    	String rtnPath = "";
    	// Returns "" when no capture was started or the camera wrote no file, as when the user
    	// cancels. Otherwise the scaled copy keeps the original's name in the image directory.
    	if(cameraFile != null && cameraFile.exists())
    	{
	        int size800 = Integer.parseInt("800");
	        File toPath = new File(StorageHelper.getInstance().getImagePath() ,cameraFile.getName());
	        rtnPath = ImageUtils.getScaledImage(cameraFile.getAbsolutePath(), toPath.getAbsolutePath(), size800, size800, true);
	        // The original photo is broadcast for a media scan so that it shows up in the gallery.
	        refreshAlbum(cameraFile);
    	}
    	return rtnPath;
    }

    /**
     * 打开相册
     */
    public static void openAlbum(BaseActivity activity)
	{
        openAlbum(activity, RESULT_CODE_FROM_ALBUM);
	}
    
    public static void openAlbum(BaseActivity activity, int requestCode)
	{
    	Intent intent;
        //判断sdk版本，为了不同版本能对相册进行适配
        if(Build.VERSION.SDK_INT < 19) 
        {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } 
        else 
        {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        activity.startActivityForResult(intent, requestCode);
	}  
    
    public static String getAlbumFilePath(BaseActivity activity, Intent data)
    {
    	String rtnPath = "";
    	
        Uri uri = data.getData();
        if(uri != null) 
        {
            // Takes the DATA column of the first row. If that column is absent the path stays "",
            // and a null cursor falls back to the Uri's own path.
            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
            if(cursor != null) 
            {
                if (cursor.moveToFirst())
                {
                    int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (columnIndex >= 0)
                        rtnPath = cursor.getString(columnIndex);
                }
                cursor.close();
            }
            else
            {
            	rtnPath = uri.getPath();
            }
        }
        
        int size800 = Integer.parseInt("800");
        // Colons and whitespace in the file name become underscores; for example "IMG 1:2.jpg"
        // becomes "IMG_1_2.jpg".
        File toPath = new File(StorageHelper.getInstance().getImagePath() ,new File(rtnPath).getName().replaceAll("[:\\s]", "_"));
        return ImageUtils.getScaledImage(rtnPath, toPath.getAbsolutePath(), size800, size800, true);
    }
    
	public static File getCropPhoto()
	{
		// Only the path is returned with its directory created; the file itself is not created
		// here. The millisecond timestamp keeps successive names apart.
		File cropFile = new File(StorageHelper.getInstance().getRealCameraPath() + "/crop/", "crop_" + System.currentTimeMillis() + ".png");
        if (!cropFile.getParentFile().exists())
        	cropFile.getParentFile().mkdirs();    
		return cropFile;
	}
	
    public static void refreshAlbum(File file)
    {
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        // Uses the application context, so no activity is needed.
        EChatApp.getInstance().getApplicationContext().sendBroadcast(intent);
    }
}
