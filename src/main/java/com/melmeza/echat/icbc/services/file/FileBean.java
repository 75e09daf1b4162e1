/*
 * Column keys for file record Beans. FileMgr reads and writes these names, finds a record's owner
 * by the CLIENT_SERV_ID and CLIENT_DATA_ID pair, and orders records by FILE_SORT and then S_MTIME.
 */
package com.melmeza.echat.icbc.services.file;

import com.melmeza.echat.icbc.services.base.Bean;

public class FileBean extends Bean {
	public static final String FILE_ID     	     = "FILE_ID";
	public static final String FILE_NAME         = "FILE_NAME";
	public static final String DIS_NAME          = "DIS_NAME";
	public static final String FILE_CAT          = "FILE_CAT";
	public static final String FILE_PATH         = "FILE_PATH";
	public static final String S_MTIME           = "S_MTIME";
	public static final String FILE_SIZE         = "FILE_SIZE";
	
	public static final String CLIENT_SERV_ID    = "CLIENT_SERV_ID";           // 记录是哪个客户端业务
	public static final String CLIENT_DATA_ID    = "CLIENT_DATA_ID";           // 记录是客户端业务的那个ID
	
	/**
	 * A non-empty value makes FileMgr treat the file as online, and it builds image URLs from it
	 * before falling back to FILE_ID.
	 */
	public static final String SERV_FILE_ID      = "SERV_FILE_ID";
	public static final String UPLOAD_ERROR_MSG  = "UPLOAD_ERROR_MSG";         // 记录上传错误信息
	public static final String FILE_SORT		 = "FILE_SORT";		           // 记录排序ID
	public static final String FILE_CHECKSUM     = "FILE_CHECKSUM";            // 记录校验值
}
