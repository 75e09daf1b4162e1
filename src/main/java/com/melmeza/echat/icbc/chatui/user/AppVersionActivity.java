/*
 * Shows the app's release notes and lets the user download and install a newer package. onResume
 * calls init, which asks the CC_APP_PACKAGE service for Android packages. resolve caches the
 * response, sorts the packages newest first, and fills the latest entry plus up to two history
 * entries. Tapping the install button either opens a non-.apk URL in a web view or downloads the
 * .apk, with onProgress broadcasting each percent to progressReceiver, which drives the round
 * progress bar. The static isLoading and Loading_Percent fields carry download state across
 * activity instances, so a reopened screen shows the progress instead of the button.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.widget.RoundProgressBar;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.HttpPostProgressHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;
import com.melmeza.echat.icbc.utils.StorageHelper;
import com.melmeza.echat.icbc.utils.ToastUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppVersionActivity extends BaseActivity {

    Button Upgrade;
    private RoundProgressBar roundProgressBar;
    /**
     * Latest package after sorting, set by resolve. It stays null until a response arrives, in
     * which case installClick falls back to the server's default package path.
     */
    private Bean versionBean = null;
    /**
     * True when the latest package's PKG_VERSION string equals the running app's version exactly;
     * this is a plain string match, so "1.0" and "1.0.0" count as different.
     */
    private boolean isnew = false;
    /**
     * Broadcast action used both to register progressReceiver in onCreate and by onProgress when
     * sending, so the two uses must stay identical.
     */
    private String progressChange = "progressChange";
    /**
     * Static, so the flag and the percent below outlive this activity instance: leaving and
     * reopening the screen during a download still shows the bar at the last percent.
     */
    private static boolean isLoading = false;
    private static long Loading_Percent = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_version);
        setBarTitle(getString(R.string.update_version));
        roundProgressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
        Upgrade = (Button) findViewById(R.id.Upgrade);
        registerReceiver(progressChange, progressReceiver);
    }

    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Percent sent by onProgress under the "ssss" extra; it is 0 when the extra is absent.
            final long percent  = intent.getLongExtra("ssss", 0);
            // A visible bar is updated in place, while a GONE bar goes through setProgressChange
            // on the UI thread, which decides whether to show it. An INVISIBLE bar matches neither
            // check, yet the percent is still recorded below.
            if (roundProgressBar.getVisibility() == View.VISIBLE) {
                roundProgressBar.setProgress((int) percent);
            }
            if (roundProgressBar.getVisibility() == View.GONE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressChange((int)percent);
                    }
                });
            }

            // Stored so onResume and showLatestVersion can restore the bar, for example at 42
            // after the screen is reopened mid-download.
            Loading_Percent = percent;
        }
    };

    /**
     * Shows the bar at the given percent only while the activity is not finishing and isLoading is
     * false; otherwise it hides the bar and brings back the install button.
     */
    private void setProgressChange(int percent) {
        if (!isFinishing() && !isLoading) {
            roundProgressBar.setVisibility(View.VISIBLE);
            roundProgressBar.setProgress(percent);
        } else {
            roundProgressBar.setVisibility(View.GONE);
            Upgrade.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Errors are swallowed so teardown completes even if unregistering the receiver fails.
        try {
            unregisterReceiver(progressReceiver);
            stopScreenStateUpdate();
        } catch (Exception e) {
        }
    }

    /**
     * Fills the top card from the newest package and sets up the button. While a download runs,
     * the button is left untouched and the bar is restored from Loading_Percent instead.
     */
    private void showLatestVersion(Bean bean) {
        TextView version = findViewById(R.id.bumen_me_first);
        version.setText(String.format("版本\t%s\t,\t%s", bean.getStr("PKG_VERSION"), bean.getStr("PKG_SIZE")));
        TextView time = findViewById(R.id.bumen_me2_first);
        time.setText(bean.getStr("PUB_TIME"));
        TextView app_version_detil = (TextView)findViewById(R.id.app_version_detil);
        app_version_detil.setText(bean.getStr("PKG_DESC"));
        isnew = bean.getStr("PKG_VERSION").equals(EChatApp.getInstance().getVersion());
        if (!isLoading) {
            Upgrade.setVisibility(View.VISIBLE);
            // Grey "installed" styling when up to date, blue install styling otherwise. Both share
            // installClick, which handles the up-to-date case with a toast.
            if (isnew) {
                Upgrade.setTextColor(getResources().getColor(R.color.common_botton_bar_gray));
                Upgrade.setText(getString(R.string.uninstall));
                Upgrade.setBackgroundResource(R.drawable.installed_border);
            } else {
                Upgrade.setTextColor(getResources().getColor(R.color.common_botton_bar_blue));
                Upgrade.setText(getString(R.string.install));
                Upgrade.setBackgroundResource(R.drawable.version_press);
            }
            Upgrade.setOnClickListener(installClick);
        } else {
            roundProgressBar.setVisibility(View.VISIBLE);
            roundProgressBar.setProgress((int) Loading_Percent);
        }

    }

    /**
     * Fills the first history panel from the second-newest package, with no version check or
     * button logic.
     */
    private void showHistoryOne(Bean bean) {
        TextView version = findViewById(R.id.history_one);
        version.setText(bean.getStr("PKG_VERSION"));
        TextView time = findViewById(R.id.history_one_time);
        time.setText(bean.getStr("PUB_TIME"));
        TextView detil = findViewById(R.id.history_one_detil);
        detil.setText(bean.getStr("PKG_DESC"));
    }

    /**
     * Fills the second history panel from the third-newest package, with the same fields as
     * showHistoryOne.
     */
    private void showHistoryTwo(Bean bean) {
        TextView version = findViewById(R.id.history_two);
        version.setText(bean.getStr("PKG_VERSION"));
        TextView time = findViewById(R.id.history_two_time);
        time.setText(bean.getStr("PUB_TIME"));
        TextView detil = findViewById(R.id.history_two_detil);
        detil.setText(bean.getStr("PKG_DESC"));
    }

    /**
     * Caches the raw response under VERSION_DETIL before touching any views; sorting and rendering
     * are then posted with runOnUiThread.
     */
    private void resolve(OutBean outBean) {
        Log.i("onSuccess", outBean.toString());
        KeyValueMgr.saveValue(KeyValueMgr.VERSION_DETIL, outBean.toString());
        final List<Bean> list = outBean.getDataList();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The arguments are passed as (rhs, lhs), so the sort is descending: versions 1.2,
                // 1.10, 1.9 end up ordered 1.10, 1.9, 1.2.
                Collections.sort(list, new Comparator<Bean>() {
                    @Override
                    public int compare(Bean lhs, Bean rhs) {
                        return compareVersion(rhs.getStr("PKG_VERSION"), lhs.getStr("PKG_VERSION"));
                    }
                });
                // Index 0 becomes the latest card and versionBean, and indices 1 and 2 reveal the
                // two history panels; later entries are ignored. An empty list leaves every panel
                // unchanged and versionBean null.
                for (int i = 0; i < list.size(); i++) {
                    if (i == 0) {
                        showLatestVersion(list.get(0));
                        versionBean = list.get(0);

                    } else if (i == 1) {
                        findViewById(R.id.his_one).setVisibility(View.VISIBLE);
                        showHistoryOne(list.get(1));
                    } else if (i == 2) {
                        findViewById(R.id.his_two).setVisibility(View.VISIBLE);
                        showHistoryTwo(list.get(2));
                    }
                }
            }
        });
    }

    /**
     * Compares dotted versions part by part, padding the shorter one with "0": "1.2" vs "1.2.0"
     * gives 0, and "1.10" vs "1.9" is positive because 10 > 9 numerically.
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = i < pa.length ? pa[i].trim() : "0";
            String sb = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                c = Long.valueOf(sa).compareTo(Long.valueOf(sb));
            } catch (NumberFormatException e) {
                c = sa.compareTo(sb);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Requests the package list for PKG_TYPE Android behind a loading dialog. The dialog is closed
     * on both outcomes, and on failure the server's error message is shown.
     */
    private void init() {
        showLoadingDlg("");
        final Bean bean = new Bean();
        bean.put("PKG_TYPE", "Android");
        ShortConnection.doAct("CC_APP_PACKAGE", "appUpdate", bean, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                cancelLoadingDlg();
                resolve(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                showLongMsg(outBean.getRealErrorMsg());
                Log.i("outBean", outBean.toString());
            }
        });

    }

    /**
     * Runs on every return to the screen, so the list is refetched each time. During a download
     * the bar replaces the button; otherwise both stay hidden until showLatestVersion reveals the
     * button.
     */
    @Override
    protected void onResume() {
        super.onResume();
        init();
        if (isLoading) {
            Upgrade.setVisibility(View.GONE);
            roundProgressBar.setVisibility(View.VISIBLE);
            roundProgressBar.setProgress((int) Loading_Percent);
        } else {
            roundProgressBar.setVisibility(View.GONE);
            Upgrade.setVisibility(View.GONE);
        }
    }

    View.OnClickListener installClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isnew) {  // 是最新的
                ToastUtils.shortMsg("已是最新版本");
            } else {
                Upgrade.setVisibility(View.GONE);
                roundProgressBar.setVisibility(View.VISIBLE);
                roundProgressBar.setProgress(0);
                // The URL is the latest package's PKG_URL. When that is null or empty, it is the
                // HTTP server address plus "app/install/cochat.apk", with a slash added if the
                // address lacks one, so "base" becomes "base/app/install/cochat.apk".
                String remoteUrl = "";
                if(null != versionBean){
                    remoteUrl = versionBean.getStr("PKG_URL");
                }
                if (null == remoteUrl || remoteUrl.length() == 0) {
                    remoteUrl = ServiceContext.getHttpServer();

                    if (!remoteUrl.endsWith("/")) {
                        remoteUrl += "/";
                    }
                    remoteUrl += "app/install/cochat.apk";
                }
                // Only URLs ending in ".apk" are downloaded; anything else is treated as a page
                // and opened in the in-app web view.
                if (!remoteUrl.endsWith(".apk")) {
                    WebviewParam param = new WebviewParam();
                    param.appId = "";
                    param.type = CommTypeUtils.NULL;
                    param.url = remoteUrl;
                    param.appName = getString(R.string.verify_page_name);
                    OpenUrlUtils.open(AppVersionActivity.this, param);
                } else {
                    // Every download targets the same file, cochat.apk, in StorageHelper's file
                    // directory.
                    final String localFile = StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/cochat.apk";
                    ShortConnection.download(remoteUrl, new File(localFile), new HttpPostProgressHandler() {

                        @Override
                        public void onProgress(long percent) {
                            // Set before each broadcast so that a reopened screen knows a download
                            // is under way.
                            isLoading = true;
                            Log.i("progress", percent + "");
                            Intent intent = new Intent();
                            intent.putExtra("ssss", percent);
                            intent.setAction(progressChange);
                            sendBroadcast(intent);
                        }

                        @Override
                        public void onSuccess(OutBean outBean) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    roundProgressBar.setVisibility(View.GONE);
                                    Upgrade.setVisibility(View.VISIBLE);
                                }
                            });
                            // Once the download finishes, a view intent with the Android package
                            // MIME type hands the saved file to the system installer.
                            isLoading = false;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(localFile)), "application/vnd.android.package-archive");
                            startActivity(intent);
                        }

                        @Override
                        public void onError(OutBean outBean) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Clearing isLoading lets the next visit show the button again
                                    // rather than a stalled bar.
                                    isLoading = false;
                                    roundProgressBar.setVisibility(View.GONE);
                                    Upgrade.setVisibility(View.VISIBLE);
                                    ToastUtils.shortMsg("网络中断,请检查您的网络后重新下载");
                                }
                            });
                        }
                    });
                }
            }
        }
    };
}
