package com.melmeza.echat.icbc.services.jobTask;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.GaoDeMapActivity;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.chatui.moments.ChangeCoverActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.MomentsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the task (工作圈) and moments screens, the chat and the mail attachments.
 */
public class TaskUtils {

    /**
     * 文件后缀（小写） -> 图标资源。A suffix that is not here has no own icon; callers then fall back
     * to the generic file icon.
     */
    public static final Bean fileType = new Bean();

    static {
        // Only picture suffixes are registered, all sharing the picture icon; lookups must use the
        // lowercase suffix, since "JPG" has no entry.
        for (String suffix : new String[]{"jpg", "jpeg", "png", "gif", "bmp"}) {
            fileType.set(suffix, R.drawable.app_attach_file_icon_pic);
        }
    }

    /**
     * 在地图上查看位置（只看，不发送）
     */
    public static void openLocation(Activity activity, double latitude, double longitude, String address) {
        Intent intent = new Intent(activity, GaoDeMapActivity.class);
        intent.putExtra(GaoDeMapActivity.KEY_LATITUDE, latitude);
        intent.putExtra(GaoDeMapActivity.KEY_LONGITUDE, longitude);
        intent.putExtra(GaoDeMapActivity.KEY_ADDRESS, address);
        // Hides the save/send action, since the map is only viewed here.
        intent.putExtra(GaoDeMapActivity.SAVE_HIDE_FLAG, true);
        activity.startActivity(intent);
    }

    /**
     * The server answered that the task no longer exists (DELETE). The task is marked deleted
     * locally, the user is told, and the task screen closes on confirm. May be called from a
     * network callback thread.
     */
    public static void showDeleteInfo(final Activity activity, final String taskId) {
        // Runs on the calling thread, before the hop to the UI thread.
        TaskService.instance().delete(taskId);
        // Dialogs must be built on the UI thread, and this method may be called from a network
        // callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
                dialog.setContentText("该工作事务已被删除或您已不是其成员。")
                        .hideCancelBtn()
                        .setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Closes the task screen, since the task it shows is gone.
                                activity.finish();
                            }
                        });
            }
        });
    }

    /**
     * 点击封面：菜单“更换封面”，打开更换封面界面；结果以 94 回到 activity 的 onActivityResult
     */
    public static void coverClick(ImageView cover, final Activity activity) {
        List<CommonMenuItem> menuItems = new ArrayList<CommonMenuItem>();
        menuItems.add(CommonMenuItem.create("CHANGE_COVER", "更换封面"));
        final CommonMenuDialog dialog = new CommonMenuDialog(activity, menuItems);
        dialog.itemClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Each menu row carries its CommonMenuItem as the view's tag.
                CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                if ("CHANGE_COVER".equals(menuItem.getCode())) {
                    Intent intent = new Intent(activity, ChangeCoverActivity.class);
                    // The result returns to activity.onActivityResult with the request code
                    // RESULT_CODE_FROM_CHANGECOVER (94).
                    activity.startActivityForResult(intent, MomentsUtils.RESULT_CODE_FROM_CHANGECOVER);
                }
            }
        });
    }
}
