/*
 * Sets up the process on start: installs a crash handler, publishes the application object through
 * static fields, then starts the chat SDK helper, service info, language and image loader in that
 * order and caches the screen metrics. Other code reaches it through getInstance() for screen
 * sizes, the cache path, the app version, logout and the shared Handler. A crash is written to a
 * timestamped log file and toasted, and then the process ends; writeErrorLog(String) writes other
 * messages to a separately prefixed file. Logging out sends an ECHAT_LOGOUT broadcast with
 * optional extras.
 */
package com.melmeza.echat.icbc.chatui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.melmeza.echat.icbc.EMCallBack;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.Album.common.LocalImageHelper;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.DeviceUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.StorageHelper;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;

import org.apache.commons.io.IOUtils;

public class EChatApp extends Application {

	private static final String TAG = "EChatApp";
	public static final String LOG_OTHER_NAME_PREFIX = "LOG_OTHER_NAME_PREFIX";

	/**
	 * Both static references are assigned in onCreate and stay null until then; DemoHXSDKModel,
	 * ThemeManager and initImageLoader read the instance.
	 */
	public static Context applicationContext;
	private static EChatApp instance;

	private DisplayMetrics displayMetrics;

	public static String FRIENDS_SORT_TYPE = "LETTER";

	/**
	 * Computed once when the class loads, from the external storage root plus a trailing slash.
	 */
	public final static String LOG_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/log/";

	public static DemoHXSDKHelper hxSDKHelper = null;
	/**
	 * Created while the application object is constructed, so posted work runs on that thread;
	 * onTerminate drops all of its pending messages.
	 */
	private Handler globalHandler = new Handler();

	public Handler getGlobalHandler() {
		return globalHandler;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "======" + Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
		// Installed first so that a failure anywhere in the rest of start-up already reaches the
		// handler below.
		Thread.setDefaultUncaughtExceptionHandler(handler);

		// The instance must be set before the rest of start-up, since
		// ThemeManager.setLanguageConfig and initImageLoader read it.
		applicationContext = this;
		instance = this;

		hxSDKHelper = new DemoHXSDKHelper();
		hxSDKHelper.onInit(applicationContext);

		ServiceContext.initBaseInfo(applicationContext);

		// The saved language is only read when DemoHXSDKHelper reports a login, so this runs after
		// the helper has been created.
		ThemeManager.instance().setLanguageConfig();
		init();
	}

	private void init() {
		initImageLoader(getApplicationContext());
		LocalImageHelper.init(this);
		// Screen metrics are cached once here; the width and height getters read this object and
		// fail on a null reference if called before onCreate.
		if (displayMetrics == null) {
			displayMetrics = getResources().getDisplayMetrics();
		}

	}

	/**
	 * Configures the global ImageLoader: one cached size per image in memory, disk files named by
	 * an MD5 hash of the image URI, the newest queued request served first, and downloads that
	 * time out after 5 seconds to connect and 5 to read. It passes the instance field, so it must
	 * run after onCreate has assigned it.
	 */
	public static void initImageLoader(Context context) {
		// This configuration tuning is custom. You can tune every option, you
		// may tune some of them,
		// or you can create default configuration by
		// ImageLoaderConfiguration.createDefault(this);
		// method.
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		config.threadPriority(Thread.NORM_PRIORITY);
		config.denyCacheImageMultipleSizesInMemory();
		// The int cast happens before the division, e.g. a 256 MB heap gives 268435456 / 4 =
		// 67108864 bytes.
		config.memoryCacheSize((int) Runtime.getRuntime().maxMemory() / 4); // 内存缓存占最大可用内存的四分之一
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(100 * 1024 * 1024); // 最大缓存空间100MB
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.imageDownloader(new BaseImageDownloader(instance, 5 * 1000, 5 * 1000));

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config.build());
	}

	public String getCachePath() {
		File cacheDir;
		// "mounted" is the external storage mounted state; otherwise the internal cache directory
		// is used, and the directory is created when absent.
		if (Environment.getExternalStorageState().equals("mounted")) {
			cacheDir = getExternalCacheDir();
		} else {
			cacheDir = getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir.getAbsolutePath();

	}

	public int getWindowWidth() {
		return displayMetrics.widthPixels;
	}

	public int getWindowHeight() {
		return displayMetrics.heightPixels;
	}

	/**
	 * Integer division, e.g. a 1080-pixel width gives 540 here and 270 from getQuarterWidth.
	 */
	public int getHalfWidth() {
		return getWindowWidth() / 2;
	}

	public int getQuarterWidth() {
		return getWindowWidth() / 4;
	}

	public static EChatApp getInstance() {
		return instance;
	}

	public static DemoHXSDKHelper getHxSDKHelper() {
		return hxSDKHelper;
	}

	public void logout(final EMCallBack callback) {
		hxSDKHelper.logout(callback);
	}

	public void gotoLoginActivity(final EMCallBack callback) {
		gotoLoginActivity(callback, false, null, null);
	}

	/**
	 * Logs out without a callback, so the callback given here is told of success as soon as the
	 * broadcast is sent, independent of how logout ends.
	 */
	public void gotoLoginActivity(final EMCallBack callback, boolean showMsg, String message, String deviceName) {
		logout(null);

		Intent intent = new Intent();
		intent.setAction(ECHAT_LOGOUT);
		// Each extra is added only when set: showMsg as the int 1 when requested, deviceName and
		// message only when non-empty.
		if (showMsg) {
			intent.putExtra("showMsg", 1);
		}
		if (StringUtils.isNotEmpty(deviceName)) {
			intent.putExtra("deviceName", deviceName);
		}
		if (StringUtils.isNotEmpty(message)) {
			intent.putExtra("message", message);
		}
		sendBroadcast(intent);

		if (callback != null) {
			callback.onSuccess();
		}
	}

	public String getVersion() {
		// The resource string is the fallback returned when the package lookup fails.
		String st = getResources().getString(R.string.Version_number_is_wrong);
		PackageManager pm = getPackageManager();
		try {
			PackageInfo packinfo = pm.getPackageInfo(getPackageName(), 0);
			st = packinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return st;
	}

	public static final String ECHAT_LOGOUT = "echat.logout";

	/**
	 * Held only by apps signed as this one: the app's own broadcasts carry it, so no other app
	 * reaches its receivers or hears what they are sent.
	 */
	public static final String BROADCAST_PERMISSION = "com.melmeza.echat.icbc.permission.BROADCAST";

	/**
	 * Writes the crash log, then logs and toasts the message; the finally block kills the process
	 * and exits with status 10 even if any of those steps throws.
	 */
	Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				writeErrorLog(ex);
				Log.e(TAG, ex.getMessage(), ex);
				ToastUtils.longMsg(ex.getMessage());
			} finally {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(10);
			}
		}
	};

	protected void writeErrorLog(final Throwable ex) {

		// run() is called directly, so the log is written on the calling thread and is finished
		// before the crash handler kills the process.
		new Thread() {

			@Override
			public void run() {
				FileOutputStream fos = null;
				PrintStream ps = null;
				File dir = StorageHelper.getInstance().getLogPath();
				// One file per crash, named by the current time to the millisecond and opened in
				// append mode; the device header lines come before the stack trace.
				File logFile = new File(dir, String.format("%s.txt", getCurrentDateString()));
				Log.d(TAG, "======" + dir.getAbsolutePath());

				try {
					fos = new FileOutputStream(logFile, true);
					ps = new PrintStream(fos);
					ps.append("系统时间：").append(DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
					//手机品牌/型号
					ps.append("\n设备类型：").append(DeviceUtils.getDeviceName());
					//设备号		
					ps.append("\n设备号：").append(DeviceUtils.getUUID(EChatApp.getInstance()));
					//Android版本信息
					ps.append("\nAndroid版本：").append(DeviceUtils.getReleaseVersion());
					//App版本
					ps.append("\nApp版本：").append(getVersion()).append("\n");
					ex.printStackTrace(ps);
					fos.close();

				} catch (Exception e) {
					EMLog.e(TAG, e.getMessage(), e);
				} finally {
					IOUtils.closeQuietly(ps);
					IOUtils.closeQuietly(fos);
				}

			}
		}.run();

	}

	/**
	 * Writes a message with the same device header to a file named LOG_OTHER_NAME_PREFIX, an
	 * underscore and the millisecond timestamp; it runs on the calling thread because run() is
	 * invoked directly.
	 */
	public void writeErrorLog(final String message) {
		new Thread() {
			@Override
			public void run() {
				FileWriter fw = null;
				File dir = StorageHelper.getInstance().getLogPath();
				File logFile = new File(dir,
						String.format("%s_%s.txt", LOG_OTHER_NAME_PREFIX, getCurrentDateString()));
				Log.d(TAG, "======" + dir.getAbsolutePath());
				StringBuilder sb = new StringBuilder();
				sb.append("系统时间：").append(DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
				//手机品牌/型号
				sb.append("\n设备类型：").append(DeviceUtils.getDeviceName());
				//设备号		
				sb.append("\n设备号：").append(DeviceUtils.getUUID(EChatApp.getInstance()));
				//Android版本信息
				sb.append("\nAndroid版本：").append(DeviceUtils.getReleaseVersion());
				//App版本
				sb.append("\nApp版本：").append(getVersion()).append("\n");
				sb.append(message);
				try {
					// FileWriter without the append flag replaces any file of the same name.
					fw = new FileWriter(logFile);
					fw.write(sb.toString());

				} catch (Exception e) {
					EMLog.e(TAG, e.getMessage(), e);
				} finally {
					IOUtils.closeQuietly(fw);
				}
			}
		}.run();
	}

	private static String getCurrentDateString() {
		// The pattern yields 17 digits, so two logs written in the same millisecond share a file
		// name.
		return DateUtils.getCurrentTime("yyyyMMddHHmmssSSS");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (globalHandler != null) {
			// A null token removes every pending callback and message.
			globalHandler.removeCallbacksAndMessages(null);
		}
	}

}
