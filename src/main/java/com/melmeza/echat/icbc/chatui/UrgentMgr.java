/*
 * Runs a numbered list of one-off tasks, each once, and records progress in KeyValueMgr as the
 * index of the last task started. The constructor reads that index; executeUrgent first saves the
 * list's last index and then runs every task after the stored one. A task that fails writes the
 * old index back, so it runs again on a later call.
 */
package com.melmeza.echat.icbc.chatui;

import com.melmeza.echat.icbc.mail.service.MelmezaMailMgr;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.EMLog;

import java.util.ArrayList;
import java.util.List;

public class UrgentMgr {

	private final static String TAG = UrgentMgr.class.getSimpleName();
	// 防止重复执行。采用版本号的方式来保证。
	private final Object mLock = new Object();
	/**
	 * Index in getUrgentList of the last task already run; -1 means none has run, so every task
	 * runs.
	 */
	private long urgentVersion = -1;    // 保存的版本号
	private long expectedVersion = -1;  // 期望的版本号

	public static final String URGENT_METHOD_VERSION = UrgentMgr.class.getSimpleName() + "_URGENT_METHOD_VERSION";
	private UrgentMgr() {
		synchronized (mLock) {
			this.urgentVersion = KeyValueMgr.getValue(
					URGENT_METHOD_VERSION, -1L);
			EMLog.d(TAG, "构造UrgentMgr，取得版本号："+urgentVersion);
		}
	}

	public static UrgentMgr newInstance() {
		return new UrgentMgr();
	}

	/**
	 * Tasks are identified by their position, so new ones must be appended; inserting or
	 * reordering would skip some tasks or repeat others.
	 */
	private List<IUrgent> getUrgentList() {
		List<IUrgent> urgetList = new ArrayList<>();

		// 任务1
		urgetList.add(new IUrgent() {
			@Override
			public void execute() {
				String[] showBox = new String[]{"INBOX", "SENT", "TRASH"};
				MelmezaMailMgr.getInstance().getMissMail(showBox, new CmdCallback() {

					@Override
					public void onSuccess(OutBean bean) {

					}

					@Override
					public void onError(OutBean bean) {
						// 出错时恢复原来的版本号，下次重新执行。
						saveVersion(urgentVersion);
					}
				});
			}
		});

		return urgetList;
	}

	private void saveVersion(long currentVersion){
		synchronized (mLock) {
			EMLog.d(TAG, "重置版本号："+currentVersion);
			KeyValueMgr.saveValue(URGENT_METHOD_VERSION, currentVersion);
		}
	}

	public void executeUrgent(){
		new Thread(){
			public void run() {
				try{
					List<IUrgent> urgetList = getUrgentList();
					// Saved before the loop runs, e.g. with one task and a stored -1, this saves 0
					// and runs task 0; with a stored 0, the loop runs nothing.
					expectedVersion = urgetList.size() - 1;
					saveVersion(expectedVersion);
					for(long i = urgentVersion + 1; i < urgetList.size(); i++){
						IUrgent urgent = urgetList.get((int)i);
						urgent.execute();
					}
				}catch (Exception e){

				}
			}
		}.run();
	}


	public interface IUrgent{
		void execute();
	}

}
