/*
 * Handler for server events, which LongConnection.onEvent picks by category.
 */
package com.melmeza.echat.icbc.services.connection;

import com.melmeza.echat.icbc.services.base.Bean;

public interface RhEventListener {
	void onEvent(String category, Bean bean);
}
