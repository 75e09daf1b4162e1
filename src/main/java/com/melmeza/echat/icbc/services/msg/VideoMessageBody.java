package com.melmeza.echat.icbc.services.msg;

/**
 * Body of a video message: the clip (the file of {@link FileMessageBody}) and a thumbnail picture.
 * The app makes no video messages and no body string parses to one, so there is no concrete kind.
 */
public abstract class VideoMessageBody extends FileMessageBody {
	/**
	 * Path of the thumbnail picture on this device; there is no setter here.
	 */
	String localThumb;

	public String getLocalThumb() {
		return localThumb;
	}
}
