/*
 * Gives every plugin one shared check that throws a RuntimeException naming any empty parameter.
 */
package com.melmeza.echat.icbc.chatui.webview;

import com.melmeza.echat.icbc.services.base.Bean;

public class BasePluginImpl {
    protected void assertNotEmpty(Bean param, String itemCode) {
        if (param.isEmpty(itemCode)){
            throw new RuntimeException(itemCode + " can't be empty.");
        }
    }
}
