package com.melmeza.echat.icbc.chatui.dialog;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;

/**
 * @description 批量添加联系人时的进度对话框：转圈、提示文字和取消按钮，创建时即显示。
 * 只能用取消按钮关闭；取消按钮默认关闭对话框，设置监听器后由监听器负责 dismiss。
 */
public class AddContactDialog {

    private AlertDialog dialog;
    private TextView contentView;
    private TextView cancelBtn;

    public AddContactDialog(BaseActivity activity) {
        this.dialog = new AlertDialog.Builder(activity).create();
        // Back key and outside taps do not close it; only the cancel button or dismiss does.
        dialog.setCancelable(false);
        // The window must exist before the custom content replaces the dialog's own layout.
        dialog.show();
        View view = View.inflate(activity, R.layout.add_contact_dialog, null);
        dialog.setContentView(view);
        contentView = (TextView) view.findViewById(R.id.add_contact_content);
        cancelBtn = (TextView) view.findViewById(R.id.add_contact_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public AddContactDialog setContentText(String text) {
        contentView.setText(text);
        return this;
    }

    public AddContactDialog setCancelListener(View.OnClickListener listener) {
        // This replaces the default listener, so the new one must call dismiss itself.
        cancelBtn.setOnClickListener(listener);
        return this;
    }

    public void dismiss() {
        // Does nothing when the dialog is already closed, so calling it twice is harmless.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
