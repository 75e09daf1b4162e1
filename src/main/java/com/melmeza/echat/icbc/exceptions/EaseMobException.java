/*
 * Base checked exception whose error code stays -1 unless a subclass sets it.
 */
package com.melmeza.echat.icbc.exceptions;

/**
 * 异常基类
 */
public class EaseMobException extends Exception{

    private static final long serialVersionUID = 1L;
    protected int errorCode = -1;

    public EaseMobException() {}

    public EaseMobException(String detailMessage) {
        super(detailMessage);
    }
}
