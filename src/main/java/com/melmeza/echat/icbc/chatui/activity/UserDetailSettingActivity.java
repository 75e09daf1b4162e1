package com.melmeza.echat.icbc.chatui.activity;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;

import com.melmeza.echat.icbc.services.EMContact;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;

/**
 * 联系人设置页；其他界面借用它把联系人存进手机通讯录。
 */
public class UserDetailSettingActivity extends BaseActivity {

	private static final String TAG = "UserDetailSettingActivity";

	/**
	 * 把联系人存入手机通讯录：姓名、手机（USER_MOBILE）、办公电话（USER_OFFICE_PHONE）、邮箱、部门和职位，
	 * 空的字段不写。保存成功后隐藏 saveBtn（为 null 时不处理）。
	 */
	public static void saveToLocalContact(Activity activity, EMContact contact, View saveBtn) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// This insert must stay first. Every data row below points to it by back reference 0, the
		// id produced by ops index 0. Null account type and name leave the contact tied to no
		// account.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());
		// The name row is always written, even when the name is empty.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, contact.getName())
				.build());
		if (StringUtils.isNotEmpty(contact.getMobile())) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, contact.getMobile())
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE)
					.build());
		}
		if (StringUtils.isNotEmpty(contact.getOfficePhone())) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, contact.getOfficePhone())
					.withValue(Phone.TYPE, Phone.TYPE_WORK)
					.build());
		}
		if (StringUtils.isNotEmpty(contact.getEmail())) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.DATA, contact.getEmail().trim())
					.withValue(Email.TYPE, Email.TYPE_WORK)
					.build());
		}
		// Department and post share one organization row. It is written when either is present,
		// and the other value may then be empty.
		if (StringUtils.isNotEmpty(contact.getDeptName()) || StringUtils.isNotEmpty(contact.getPost())) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
					.withValue(Organization.COMPANY, contact.getDeptName())
					.withValue(Organization.TITLE, contact.getPost())
					.withValue(Organization.TYPE, Organization.TYPE_WORK)
					.build());
		}
		// If applyBatch throws, the error is only logged and saveBtn stays visible.
		try {
			activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			if (saveBtn != null) {
				saveBtn.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			EMLog.e(TAG, e.getMessage(), e);
		}
	}
}
