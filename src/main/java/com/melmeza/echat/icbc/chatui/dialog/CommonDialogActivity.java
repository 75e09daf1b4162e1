package com.melmeza.echat.icbc.chatui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * @description 顶部全宽对话框，内容为传入的布局，创建时即显示；高度可在内容高度与全屏之间切换
 */
public class CommonDialogActivity {

    private AlertDialog dialog;
    private View contentView;

    public CommonDialogActivity(Activity activity, int layoutResId) {
        this.dialog = new AlertDialog.Builder(activity).create();
        dialog.setCanceledOnTouchOutside(true);
        // The window must exist before the custom content replaces the dialog's own layout.
        dialog.show();
        contentView = View.inflate(activity, layoutResId, null);
        dialog.setContentView(contentView);

        Window window = dialog.getWindow();
        // AlertDialog windows refuse the soft keyboard unless these flags are cleared, and the
        // content holds an input field.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Full width, white, pinned to the top; the height follows the content until setFullHeight
        // or setHeight changes it.
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setGravity(Gravity.TOP);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public View findViewById(int id) {
        return contentView.findViewById(id);
    }

    /**
     * Gives callers access to the dialog, for example to add their own dismiss or cancel
     * listeners.
     */
    public AlertDialog getAlertDialog() {
        return dialog;
    }

    /**
     * 占满屏幕高度
     */
    public void setFullHeight() {
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * @param height 高度（像素）
     */
    public void setHeight(int height) {
        // Keeps the full width and changes only the height.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);
    }

    public void dismiss() {
        // Does nothing when the dialog is already closed, so calling it twice is harmless.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
