package com.melmeza.echat.icbc.services.msg;

import com.melmeza.echat.icbc.EMCallBack;

/**
 * Base of the message bodies that carry a file (image, voice, ordinary file): the file name, the
 * local path, the remote file id and the file's content inline as base64 (image thumbnails and
 * voice clips travel that way).
 */
public abstract class FileMessageBody extends MessageBody {
	String fileName;
	/**
	 * Path of the file on this device; remoteUrl holds the server's file id.
	 */
	String localUrl;
	String remoteUrl;
	String secret;
	/**
	 * Empty until the file's content is encoded, never null, so it serializes as an empty field.
	 */
	String base64 = "";
	/**
	 * Told the outcome of downloading the remote file.
	 */
	EMCallBack downloadCallback = null;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public String getBase64() {
		return base64;
	}

	public void setBase64(String base64) {
		this.base64 = base64;
	}

	/**
	 * Replaces any earlier callback; only one listener is kept.
	 */
	public void setDownloadCallback(EMCallBack callback) {
		this.downloadCallback = callback;
	}
}
