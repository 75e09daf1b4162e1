/*
 * Looks up a phone number in the device contacts through the PhoneLookup filter URI and reports
 * the outcome as one of four integer codes, without reading any row of the result.
 */
package com.melmeza.echat.icbc.chatui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.melmeza.echat.icbc.chatui.Album.common.StringUtils;

public class AddressUtil {

	// 0: empty number, 1: not in contacts, 2: found in contacts, 3: lookup failed
	public static int hasAddress(String number, Context context) {

		if (!StringUtils.isEmpty(number)) {
			try {

				String[] PHONES_PROJECTION = new String[] {
						"_id", "number", "display_name",
						"type", "label" };

				ContentResolver resolver = context.getContentResolver();
				Cursor cursor = resolver
						.query(Uri.withAppendedPath(
								ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
								number), PHONES_PROJECTION, null, null, null);

				// Only the row count matters; a null cursor would throw on getCount and, like any
				// other query failure, end in code 3.
				return cursor.getCount() == 0 ? 1 : 2;
			} catch (Exception e) {

			}
			return 3;
		}
		return 0;
	}
}
