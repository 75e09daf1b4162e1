package com.melmeza.echat.icbc.chatui.activity;

import android.os.Bundle;

import com.melmeza.echat.icbc.R;

/**
 * 退出群聊确认：底部弹出的操作框，"退出"以 RESULT_OK 返回，"取消"或点击空白处直接关闭。
 */
public class ExitGroupDialog extends AlertDialog {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		create(savedInstanceState, R.layout.exit_group_dialog, R.id.btn_exit);
	}
}
