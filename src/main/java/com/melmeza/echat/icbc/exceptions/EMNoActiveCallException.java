package com.melmeza.echat.icbc.exceptions;

/**
 * 当前没有进行中的通话
 */
public class EMNoActiveCallException extends EaseMobException {

    /**
     * Serialization version for this exception; it adds no fields.
     */
    private static final long serialVersionUID = 1L;
}
