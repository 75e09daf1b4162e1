/*
 * Receives a command's outcome: an OutBean on success or error.
 */
package com.melmeza.echat.icbc.services.base;

public interface CmdCallback {
	public void onSuccess(OutBean data);

	public void onError(OutBean error);
}
