// Stand-in for com.amap.api.location.core.AMapLocException of the AMap location SDK (not served by
// any registry): the error state carried by each AMapLocation, error code 0 meaning none.
package com.amap.api.location.core;

public class AMapLocException extends Exception {
    public static final int ERROR_CODE_NONE = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION = 1;
    public static final int ERROR_CODE_PERMISSION = 2;

    private final int errorCode;

    public AMapLocException() {
        this("", ERROR_CODE_NONE);
    }

    public AMapLocException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
