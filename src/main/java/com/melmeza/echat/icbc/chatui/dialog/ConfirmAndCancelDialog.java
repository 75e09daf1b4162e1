package com.melmeza.echat.icbc.chatui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;

/**
 * @description 确认/取消对话框，创建时即显示；各 set 方法返回自身，可链式调用。
 * 取消按钮默认关闭对话框；确认按钮的监听器自己负责 dismiss。
 */
public class ConfirmAndCancelDialog {

    private AlertDialog dialog;
    private TextView contentView;
    private TextView confirmBtn;
    private TextView cancelBtn;

    public ConfirmAndCancelDialog(Activity activity) {
        this.dialog = new AlertDialog.Builder(activity).create();
        // show() must come first: AlertDialog installs its own content when it is first shown,
        // which would replace a view set before that.
        dialog.show();
        View view = View.inflate(activity, R.layout.confirm_and_cancel_dialog, null);
        // The view is attached before the buttons are looked up, so the constructor returns with
        // the dialog already visible and the cancel button wired.
        dialog.setContentView(view);
        contentView = (TextView) view.findViewById(R.id.dialog_content);
        confirmBtn = (TextView) view.findViewById(R.id.btn_confirm);
        cancelBtn = (TextView) view.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public ConfirmAndCancelDialog setContentText(String text) {
        contentView.setText(text);
        return this;
    }

    /**
     * Adds an extra view under the message text.
     */
    public void addContentView(View view) {
        ViewGroup parent = (ViewGroup) contentView.getParent();
        // Each view goes directly below the message, so with two calls the later view sits above
        // the earlier one.
        parent.addView(view, parent.indexOfChild(contentView) + 1);
    }

    public ConfirmAndCancelDialog setConfirmText(String text) {
        confirmBtn.setText(text);
        return this;
    }

    public ConfirmAndCancelDialog setCancelText(String text) {
        cancelBtn.setText(text);
        return this;
    }

    /**
     * An unparsable color falls back to red, as in the menu dialogs.
     */
    public ConfirmAndCancelDialog setConfirmTextColor(String color) {
        confirmBtn.setTextColor(CommonMenuItem.parseColor(color));
        return this;
    }

    public ConfirmAndCancelDialog setConfirmListener(View.OnClickListener listener) {
        confirmBtn.setOnClickListener(listener);
        return this;
    }

    /**
     * Replaces the default close-on-cancel; the listener then dismisses the dialog itself.
     */
    public ConfirmAndCancelDialog setCancelListener(View.OnClickListener listener) {
        cancelBtn.setOnClickListener(listener);
        return this;
    }

    public ConfirmAndCancelDialog hideCancelBtn() {
        cancelBtn.setVisibility(View.GONE);
        return this;
    }

    public void dismiss() {
        // Does nothing once dismissed, so the cancel default and a confirm listener may both call
        // it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
