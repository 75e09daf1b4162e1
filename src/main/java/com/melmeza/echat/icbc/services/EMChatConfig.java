/*
 * Holds process-wide chat settings: a static debug flag and domain, plus a lazily created
 * singleton that keeps the application context handed over by loadConfig.
 */
package com.melmeza.echat.icbc.services;

import android.content.Context;

public class EMChatConfig {

    public static boolean debugMode;
    static String DOMAIN = "acme.example";

    public String APPKEY = null;

    private static EMChatConfig instance = null;

    public static EMChatConfig getInstance() {
        if (instance == null)
            instance = new EMChatConfig();
        return instance;
    }

    Context applicationContext = null;

    /**
     * Called from EMChat.init; it always returns true, so init's configuration check passes once
     * the context is stored.
     */
    boolean loadConfig(Context appContext) {
        applicationContext = appContext;
        return true;
    }

    public String getDomain() {
        return DOMAIN;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    void setEnv(EMEnvMode model) {
    }


    public static enum EMEnvMode {
        EMDevMode, EMSandboxMode, EMProductMode
    }

    public String getStorageUrl(){
        return "";
    }
}
