/*
 * Callbacks reporting a cloud operation's success, error message, or integer progress.
 */
package com.melmeza.echat.icbc.cloud;

public interface CloudOperationCallback {
    void onSuccess(String msg);

    void onError(String msg);

    void onProgress(int value);
}
