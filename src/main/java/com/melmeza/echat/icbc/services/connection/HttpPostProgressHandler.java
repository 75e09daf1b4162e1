/*
 * Adds to ShortConnHandler a callback that reports POST progress as a long count.
 */
package com.melmeza.echat.icbc.services.connection;

/**
 * POST请求进度处理接口
 * 
 */
public interface HttpPostProgressHandler extends ShortConnHandler
{
	public void onProgress(long progress);
}
