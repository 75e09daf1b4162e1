/*
 * Ignores a null payload. For any other payload it calls TagManager.getAddData(null), whatever the
 * payload contains, and the tagsDao field is not used in this code.
 */
package com.melmeza.echat.icbc.services.user;

import com.melmeza.echat.icbc.dao.AddressTagsDao;
import com.melmeza.echat.icbc.services.TagManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.connection.AbstractRhEventListener;

public class TagEventListener extends AbstractRhEventListener {
	private AddressTagsDao tagsDao = new AddressTagsDao();
	public static final String EVENT_NAME = "TAGS";

	@Override
	public void onEvent(final Bean datas) {
		if (datas == null) {
			return;
		}
		
		TagManager.getAddData(null);
	}
}
