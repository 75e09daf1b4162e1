package com.melmeza.echat.icbc;

/**
 * 回调接口（返回对象）
 */
public interface EMValueCallBack<T> {
    /**
     * 异步请求成功时调用
     */
    public void onSuccess(T value);

    /**
     * 异步请求失败时调用
     */
    public void onError(int error, String errorMsg);
}
