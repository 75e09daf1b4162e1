/*
 * Checked exception for a missing network connection, adding constructors that attach a cause or
 * set the inherited errorCode.
 */
package com.melmeza.echat.icbc.exceptions;

/**
 * 连接异常
 */
public class EMNetworkUnconnectedException extends EaseMobException {

    private static final long serialVersionUID = 1L;

    public EMNetworkUnconnectedException() {
    }

    public EMNetworkUnconnectedException(String detailMessage) {
        super(detailMessage);
    }

    public EMNetworkUnconnectedException(String detailMessage, Throwable throwable) {
        // The cause is attached through initCause because the base class has no constructor taking
        // one.
        super(detailMessage);
        super.initCause(throwable);
    }

    public EMNetworkUnconnectedException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }
}
