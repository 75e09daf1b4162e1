/*
 * Creates, finds and removes file records stored through FileDao, each tied to a business record
 * by a client service ID and a data ID. Records built from a local path get a new UUID as FILE_ID,
 * and display URLs prefer the local file over the server copy. The mail helpers fix the service ID
 * to cc_open_mail.
 */
package com.melmeza.echat.icbc.services.file;

import android.net.Uri;
import android.text.TextUtils;

import com.melmeza.echat.icbc.dao.FileDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.Lang;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileMgr{

	
	public static Bean getFileFromPath(String path, String id, String clientServId, int sort) {
		File file = new File(path);
		// FILE_NAME and DIS_NAME both start as the file name. FILE_SIZE is 0 when no file exists
		// at the path, since File.length() gives 0 for a missing file, and S_MTIME is the creation
		// time.
		return new Bean().set(FileBean.FILE_ID, Lang.getUUID())
						 .set(FileBean.FILE_NAME, file.getName())
						 .set(FileBean.DIS_NAME, file.getName())
						 .set(FileBean.CLIENT_SERV_ID, clientServId)
						 .set(FileBean.CLIENT_DATA_ID, id)
						 .set(FileBean.FILE_PATH, file.getAbsolutePath())
						 .set(FileBean.FILE_SIZE, file.length())
						 .set(FileBean.FILE_SORT, sort)
						 .set(FileBean.S_MTIME, DateUtils.getCurrentTime(null));
	}

	public static String getUrlFormBean(Bean bean, String size) {
		// 优先使用本地文件，本地没有则使用SERV_FILE_ID的图片地址，
		// 否则使用FILE_ID的图片地址
		String url = "";
		// A null bean yields an empty string.
		if(bean != null) {
			String servFileId = bean.getStr(FileBean.SERV_FILE_ID);
			String filePath 	=  bean.getStr(FileBean.FILE_PATH);
			File file 			= new File(filePath);
			// Example: if the local file is missing and SERV_FILE_ID is s1, the result is the
			// image URL for s1 at the given size; with neither, FILE_ID is used.
			if(FileMgr.isLocal(bean)) {
				url = Uri.fromFile(file).toString();
			} else if (!TextUtils.isEmpty(servFileId)){
				url = ImageUtils.getImageUrl(servFileId, size);
			} else{
				url = ImageUtils.getImageUrl(bean.getStr(FileBean.FILE_ID), size);
			}
		}

		return url;
	}
	
	public static void sortList(List<Bean> list) {
		// Sorts ascending by FILE_SORT. Collections.sort is stable, so equal sort values keep
		// their incoming order.
		Collections.sort(list, new Comparator<Bean>() {
			@Override
			public int compare(Bean lhs, Bean rhs) {
				// 升序
				return lhs.getInt(FileBean.FILE_SORT) - rhs.getInt(FileBean.FILE_SORT);
			}
		});
	}

	public static boolean isOnline(Bean imgBean) {
		return imgBean.isNotEmpty(FileBean.SERV_FILE_ID);
	}
	
	public static boolean isLocal(Bean imgBean) {
		File file = new File(imgBean.getStr(FileBean.FILE_PATH));
		return file.exists();
	}

	/**
	 * Finds the record by tempId and gives it the new path. When that record has a checksum, every
	 * record with the same checksum, itself included, gets the same path, so copies of one file
	 * share a single local file.
	 */
	public static void saveFilePath(String tempId, String path) {
		Bean bean = FileDao.newInstance().find(tempId);
		if(bean != null) {
			FileDao.newInstance().save(new Bean().set(FileBean.FILE_ID, bean.getStr(FileBean.FILE_ID))
						  						 .set(FileBean.FILE_PATH, path));
			if(bean.isNotEmpty(FileBean.FILE_CHECKSUM)) {
				String md5 = bean.getStr(FileBean.FILE_CHECKSUM);
				SqlBean sb = new SqlBean().and(FileBean.FILE_CHECKSUM, md5);
				List<Bean> tempList = FileDao.newInstance().finds(sb);
				for(Bean temp : tempList) {
					FileDao.newInstance().save(new Bean().set(FileBean.FILE_ID, temp.getStr(FileBean.FILE_ID))
							  						 .set(FileBean.FILE_PATH, path));
				}
			}
		} 
	}
	/**
	 * 根据路径获取File对象
	 * @param id 邮件id
	 */
	public static Bean getMailFileFromPath(String path, String id, int sort) {
		return getFileFromPath(path, id, "cc_open_mail", sort);
	}

	public static List<Bean> getList(String clientServId, String clientDataId) {
		// The SQL orders by FILE_SORT and then newest S_MTIME; the stable in-memory sort below
		// keeps that newest-first order among equal FILE_SORT values.
		SqlBean sb = new SqlBean().and(FileBean.CLIENT_SERV_ID, clientServId)
								  .and(FileBean.CLIENT_DATA_ID, clientDataId)
								  .orders(String.format("%s asc, %s desc", FileBean.FILE_SORT, FileBean.S_MTIME));
		List<Bean> list = FileDao.newInstance().finds(sb);
		sortList(list);
		return list;
	}

	public static void delete(String clientServId, String clientDataId) {
		SqlBean sb = new SqlBean().and(FileBean.CLIENT_SERV_ID, clientServId)
				.and(FileBean.CLIENT_DATA_ID, clientDataId);
		FileDao.newInstance().delete(sb);
	}
	
	public static List<Bean> getListForMail (String mailId) {
		return getList("cc_open_mail", mailId);
	}

	public static void deleteFilesFromMail(String mailId) {
		delete("cc_open_mail", mailId);
	}

	public static void batchSave(List<Bean> files) {
		FileDao.newInstance().batchSave(files);
	}

	public static void save(Bean file) {
		FileDao.newInstance().save(file);
	}
}
