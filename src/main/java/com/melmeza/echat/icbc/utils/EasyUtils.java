package com.melmeza.echat.icbc.utils;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class EasyUtils {
    private static final String TAG = "EasyUtils";

    /**
     * SSL上下文：信任所有证书（服务器可用自签名证书）。
     * @return 创建失败时返回null
     */
    public static SSLContext getSSLContext() {
        TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers: no client certificate is offered.
            context.init(null, trustAll, new java.security.SecureRandom());
            return context;
        } catch (Exception e) {
            EMLog.e(TAG, "create SSLContext error: " + e.getMessage());
            // Callers have to handle a null context.
            return null;
        }
    }
}
