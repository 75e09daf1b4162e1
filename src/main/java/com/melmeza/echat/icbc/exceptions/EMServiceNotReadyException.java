package com.melmeza.echat.icbc.exceptions;

/**
 * 服务未就绪
 */
public class EMServiceNotReadyException extends EaseMobException {

    /**
     * Serialization version for this exception; it adds no fields.
     */
    private static final long serialVersionUID = 1L;
}
