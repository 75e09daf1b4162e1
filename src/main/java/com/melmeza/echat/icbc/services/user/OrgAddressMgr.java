/*
 * Serves the organisation address book. It decides whether a department's children come from local
 * SQLite tables or from the server. It mirrors server-side contact changes into OrgAddrDao,
 * OrgAddPrivateDao and OrgAddressAttentionOrgDao, and searches contacts locally or remotely.
 * Server calls go through ShortConnection with anonymous ShortConnHandler objects, and their
 * results are passed on to a CmdCallback, a ShortConnHandler or an Android Handler as numbered
 * messages. State shared between calls lives in KeyValueMgr: append stores the strategy that find
 * later reads, along with modification-time watermarks that the next incremental sync sends back.
 * The login info's ODEPT_CODE, which dataIncrementNoFile can overwrite, is the default root for
 * find and findLocal.
 */
package com.melmeza.echat.icbc.services.user;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.UserName2PinyinUtils;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.lock.DateUtil;
import com.melmeza.echat.icbc.dao.OrgAddPrivateDao;
import com.melmeza.echat.icbc.dao.OrgAddrDao;
import com.melmeza.echat.icbc.dao.OrgAddressAttentionOrgDao;
import com.melmeza.echat.icbc.services.EMContact;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.CmdCallbackUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.Trans2PinYin;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * 功能简述: 组织通讯录服务类
 */
public class OrgAddressMgr {
    private static final String TAG = "OrgAddressMgr";
    /**
     * Service id shared by append and findRemoteByName.
     */
    private static final String SERV_ID = "CC_ADDRESS_LIST_FIND";

    /**
     * Dictionary id passed to ShortConnection.dict by findRemoteByPID.
     */
    private static final String DICT_ID = "@com.rh.cochat.serv.AddressDict";

    /**
     * Strategy value under which find reads nodes of the login user's own organisation from local
     * storage.
     */
    private static final String ORG = "org";
    /**
     * Strategy value under which find always asks the server; an empty or unset strategy is
     * treated the same way.
     */
    private static final String NONE = "none";

    public static int OTYPE_DEPT = 2;
    /**
     * Same value as the literal "3" that findNewLocalByName filters OTYPE on.
     */
    public static int OTYPE_USER = 3;
    /**
     * DEPT_TYPE value that findLocal puts into SUBCHILD instead of CHILD; it is public and not
     * final, so an assignment elsewhere changes that split.
     */
    public static int DTYPE_ORG = 2;
    /**
     * 功能简述: 取登录用户的机构编码
     *
     * @return String
     */
    private static String getODeptCode() {
        // Reads the session's login info on every call, so a later change to ODEPT_CODE, such as
        // the one dataIncrementNoFile makes, takes effect at once.
        return EMSessionManager.getLoginInfo().getStr("ODEPT_CODE");
    }

/**
	 * 功能简述: 由组织通讯录策略, 决定是取本地还是调用后台服务
	 * @param deptBean 当前节点
	 * @param handler 回调
	 * @return void
	 */
	public static void find(Bean deptBean, ShortConnHandler handler) {
		//取通讯录数据的策略
		String strategy = KeyValueMgr.getValue(KeyValueMgr.ORG_ADDR_STRATEGY) ;
		
		// Chooses between findRemoteByPID and findLocal; it stays false for any strategy other
		// than none, empty or org, and such calls go to findLocal with pid unused.
		boolean doFetchServer = false ;
		String pid = null ;
		//如果从未设置过策略，默认从后台接口获取通讯录数据
		if(NONE.equals(strategy) || StringUtils.isEmpty(strategy)) {
			//取根节点
			doFetchServer = true ;
			// A null deptBean means the root, taken as the login user's organisation code.
			if(deptBean == null){
				pid = getODeptCode() ;
			}else{
				pid = deptBean.getStr("ID") ;
			}
		}
		//按机构同步的方式从本地数据库取数据
		else if(ORG.equals(strategy)) {
			//从本地取范围为登录用户的机构
			String odeptCode = getODeptCode() ;
			if(deptBean == null) {
				pid = odeptCode ;
				// With no node given, the root is looked up in the local table; a null result
				// means the organisation was never synchronised, and the root is then fetched from
				// the server by its code.
				deptBean = OrgAddrDao.get(pid) ;
			}
			
			//根节点未经同步的情况
			if(deptBean == null) {
				doFetchServer = true ;
			}else{
				//下级机构非当前登录用户所处机构
				if(!deptBean.equals("ODEPT", odeptCode)){
					doFetchServer = true ;
					pid = deptBean.getStr("ID");
				}
			}
		}
		
		//从服务端取数据
		if(doFetchServer) {
			// pid is the login organisation code when no node was given, otherwise the node's ID.
			findRemoteByPID(pid, handler);
		}
		//从本地库取数据
		else {
			//在本地数据库按deptBean的ID取下级节点
			findLocal(deptBean, handler) ;
		}
	}
	
	/**
	 * 功能简述: 以编制为根节点下钻
     * @param bean 当前bean
     * @param context Context
     * @param cmdCallback CmdCallback
     * @param is 是否显示等待进度
	 * @return void
	 */
	public static void findNext(final Bean bean,final Context context, final CmdCallback cmdCallback, final boolean is) {
		// The request and the optional loading dialog are started from a new thread; both
		// callbacks close the dialog even when is was false.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bean b = new Bean();
				b.put("PID", bean.getStr("ID")) ;
				b.put("NAME", bean.getStr("NAME")) ;
				b.put("CATEGORY_TYPE", bean.getStr("CATEGORY_TYPE")) ;

				// N defaults to 1 when the node has none.
				b.put("N", bean.get("N", 1)) ;
				
				if(is){
					((BaseActivity)context).showLoadingDlg(context.getString(R.string.loading));
				}
				// context must be a BaseActivity, because both callbacks cast it to close the
				// dialog before forwarding to cmdCallback.
				ShortConnection.doAct("CC_ORG_ADDRESS_EXPAND", "getFullData", b, new ShortConnHandler() {
					@Override
					public void onSuccess(OutBean results) {
						((BaseActivity)context).cancelLoadingDlg();

						cmdCallback.onSuccess(results);
					}
					
					@Override
					public void onError(OutBean outBean) {
						((BaseActivity)context).cancelLoadingDlg();
						cmdCallback.onError(outBean);
					}
				});
			}
		}).start();
	}
	
	/**
	 * 功能简述: 在本地sqlite里取指定节点的下级节点
	 * @param deptBean 当前节点
	 * @param handler 回调接口
	 * @return void
	 */
	private static void findLocal(Bean deptBean, ShortConnHandler handler){
		// Any exception from the lookup or the query is logged and reported through
		// handler.onError with its message, so callers handle local and remote failures the same
		// way.
		try {
	        String pid = null ;
			//PID
			if(deptBean == null){
				pid = getODeptCode() ;
				// The root row is fetched only for its NAME below, and may be null if it was never
				// synchronised.
				deptBean = OrgAddrDao.get(pid) ;
			}else{
				pid = deptBean.getStr("ID") ;
			}
			SqlBean sqlBean = new SqlBean() ;
			// Children are rows whose PID equals the node's ID, ordered by SORT.
			sqlBean.and("PID", pid) ;
			sqlBean.orders("SORT") ;
	
			OrgAddrDao dao = new OrgAddrDao();
			List<Bean> ret = dao.finds(sqlBean);

			List<Bean> sub_child = new ArrayList<Bean>();
			List<Bean> child = new ArrayList<Bean>();
			// Example: rows with DEPT_TYPE 2, 1, 2 give two entries in SUBCHILD and one in CHILD,
			// each list keeping SORT order.
			for(Bean deptAndOrg : ret){
                if(deptAndOrg.getInt("DEPT_TYPE") == DTYPE_ORG){
                    sub_child.add(deptAndOrg);
                }else{
                    child.add(deptAndOrg);
                }
			}

			//仿服务端调用方式，设置CHILD和SUBCHILD
			OutBean outBean = new OutBean();
			outBean.set("CHILD", child) ;
			outBean.set("SUBCHILD", sub_child) ;
		
			// ODEPT_FULL_NAME is an empty string when the current node was not found locally.
			if(deptBean != null) {
				outBean.set("ODEPT_FULL_NAME", deptBean.getStr("NAME")) ;
			} else {
				outBean.set("ODEPT_FULL_NAME", "");
            }
			handler.onSuccess(outBean);
			
		}catch (Exception e) {
			EMLog.e(TAG, e.getMessage(), e) ;
			handler.onError(new OutBean().setError(e.getMessage())) ;
		}
	}
	
	/**
	 * 功能简述: 由当前节点编码，从后台取下级列表
	 * @param deptBeanID 节点编码
	 * @param handler 回调接口
	 * @return void
	 */
	private static void findRemoteByPID(String deptBeanID, ShortConnHandler handler) {
		// 从服务端获取数据
		Bean b = new Bean().set("NODE", deptBeanID);
		// The handler receives the dictionary response directly; nothing is stored locally.
		ShortConnection.dict(DICT_ID, b, handler);
	}
	
	
	/**
	 * 功能简述: 生成EMContact类的所需信息
     * Bean转EMContact内容
	 * @param bean bean
	 * @return EMContact
	 */
	public static EMContact toEMContact(Bean bean){
		// ID fills both code and id, and the row's PID is exposed as DEPT_CODE; the other columns
		// are copied under the EMContact keys set below.
		EMContact emContact = new EMContact();
		emContact.setCode(bean.getStr("ID"));
		emContact.setId(bean.getStr("ID"));
		emContact.setName(bean.getStr("NAME"));
		emContact.setUfFlag(bean.getInt("UF_FLAG"));
		emContact.set("DEPT_NAME",bean.getStr("DEPT_NAME"));
		emContact.set("DEPT_CODE",bean.getStr("PID"));
		emContact.set("USER_OFFICE_PHONE",bean.getStr("OPHONE"));
		emContact.set("USER_EMAIL", bean.getStr("EMAIL"));
		emContact.set("USER_POST", bean.getStr("POST"));
		emContact.set("USER_MOBILE", bean.getStr("MOBILE"));
		emContact.set("USER_EN_NAME", bean.getStr("ENAME"));
		emContact.set("USER_SHORT_NAME", bean.getStr("SNAME"));

		return emContact;
	}
	
	/**
	 * 功能简述: 同步组织通讯录数据
	 * @param cmdCallback 回调接口
	 * @return void
	 */
	public static void append(final CmdCallback cmdCallback){
		// Watermark from the last sync that changed anything; the server returns rows changed
		// since then.
		String lastModifyTime = KeyValueMgr.getValue(KeyValueMgr.ORG_ADDR_LASTMODIFIED) ;
		Bean inBean = new Bean() ;
		inBean.set("lastModifyTime", lastModifyTime) ;
		
		ShortConnection.doAct(SERV_ID, "append", inBean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean results) {
				//保存两次同步间增量数据
				List<Bean> lst = results.getDataList() ;
				// Changed rows are saved first; the strategy saved next is written on every
				// success, and it decides how find resolves nodes from then on.
				if(lst != null && lst.size() > 0) batchSave(lst) ;
				//保存本次取的数据的存储策略
				KeyValueMgr.saveValue(KeyValueMgr.ORG_ADDR_STRATEGY, results.getStr("STORE_STRATEGY")) ;
				
				//删除人员
				List<String> delCodes = results.getList("_DEL_CODES") ;
				// _DEL_CODES may be absent; each code present is removed from OrgAddrDao through
				// delete.
				if(delCodes != null) {
					for(String id : delCodes) {
						OrgAddressMgr.delete(id) ;
					}
				}
				
				//保存本次同步的最后时间
				if((lst != null && lst.size() > 0) || (delCodes != null && delCodes.size() > 0)) {
					// The watermark moves only when rows were saved or deleted, so an empty
					// response keeps the previous time.
					KeyValueMgr.saveValue(KeyValueMgr.ORG_ADDR_LASTMODIFIED, results.getStr("lastModifyTime")) ;
				}
				
				CmdCallbackUtils.success(cmdCallback, results) ;
			}
			
			@Override
			public void onError(OutBean outBean) {
				CmdCallbackUtils.error(cmdCallback, outBean) ;
			}
		});
	}
	
	/**
	 * 功能简述: 添加联系人到通讯录中
	 * @param bean bean
     * @param context Context
     * @param os Handler
	 * @return void
	 */
	public static void addContact(final Bean bean,final Context context, final Handler os){
		// Message 21 goes out before the request; if bean is null, nothing else is sent.
		if(os != null){
			os.sendEmptyMessage(21);
		}
		if(bean != null){
			// The request carries a copy of bean plus CT_UID set to its ID, so the caller's bean
			// is left unchanged until success.
			Bean parmeBean = new Bean(bean);
			parmeBean.set("CT_UID", bean.getStr("ID"));

			ShortConnection.doAct("CC_CT_CONTACT", "addContact", parmeBean, new ShortConnHandler() {
				
				@Override
				public void onSuccess(OutBean results) {
					OrgAddrDao dao = new OrgAddrDao();
					//设置成已添加的标记
					bean.set("UF_FLAG", "1");
					bean.set("SNAME", UserName2PinyinUtils.toPinyinHead(bean.getStr("NAME")));
					bean.set("ENAME", UserName2PinyinUtils.toPinyin(bean.getStr("NAME")));
					dao.save(bean);
                    Log.i("tag", "成功") ;
					if(os != null){
						Message msg = new Message();
						// Message 22 carries the updated bean; 118 follows only on success.
						msg.what = 22;
						msg.obj = bean;

						os.sendMessage(msg);
						os.sendEmptyMessage(118);
					}
				}

				@Override
				public void onError(OutBean results) {
                    Log.i("tag", "失败") ;
					if(os != null){
						Message msg = new Message();
						// On failure message 22 is still sent, with the unchanged bean but without
						// 118.
						msg.what = 22;
						msg.obj = bean;

						os.sendMessage(msg);
					}
				}
			});
		}
	}
	
	/**
	 * Builds a string from Trans2PinYin.toShouzimu applied to each character in turn; an empty
	 * name gives an empty string, and a null name throws.
	 */
	public static String getSname(String name){
		char[] hzs = name.toCharArray();
		String retStr = "";
		for(int i=0;i<name.length();i++){
			String singleChar = ""+hzs[i];
			singleChar = Trans2PinYin.toShouzimu(singleChar);
			retStr += singleChar;
		}
		return retStr;
	}


	/**
	 * os must not be null, because both callbacks send on it without a check.
	 */
	public static void addContacts(String deptID, final Handler os){
		Bean parmeBean = new Bean();
		parmeBean.set("DEPT_ID", deptID);
		parmeBean.set("CURR_SSIC_ID", EMSessionManager.getLoginInfo().getStr("LOGIN_NAME"));

		//传入关联机构，返回此机构以及其子机构及其员工信息
		ShortConnection.doAct("CC_CT_CONTACT", "addContactStru", parmeBean, new ShortConnHandler() {
			
			@Override
			public void onSuccess(OutBean results) {
				List<Bean> contains = results.getList("CONTACTS");
				OrgAddrDao dao = new OrgAddrDao();
				//同步到本地，此用户下多了N个联系人，N=contains.size
				dao.batchSave(contains);
				os.sendEmptyMessage(0);
                Log.i("tag", "成功") ;
			}

			@Override
			public void onError(OutBean results) {
				os.sendEmptyMessage(1);
                Log.i("tag", "失败") ;
			}
		});
	}

	/**
	 *
	 * 功能简述: 删除联系人
	 * @param bean 联系人
	 * @param cmdCallback 回调接口
	 * @param context Context
	 * @return void
	 */
	public static void delContacts(final Bean bean, final CmdCallback cmdCallback,
								   final Context context){
		// context must be a BaseActivity, because success casts it to show a message.
		Bean parmeBean = new Bean(bean);
		parmeBean.set("CT_UID", bean.getStr("ID"));

		ShortConnection.doAct("CC_CT_CONTACT", "deleteContact", parmeBean, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean results) {
				//同步删除本地联系人
				OrgAddrDao dao = new OrgAddrDao();
				// The local row is removed only after the server confirms the deletion; on error
				// local data is left as it is.
				dao.del(bean.getStr("ID"));
				((BaseActivity) context).showShortMsg("删除成功");
				cmdCallback.onSuccess(results) ;
                Log.i("tag", "成功") ;
			}

			@Override
			public void onError(OutBean results) {
				cmdCallback.onError(results) ;
                Log.i("tag", "失败") ;
			}
		});
	}
	/**
	 * Incremental contact sync keyed by the COMMEN_LASTMODIFIED watermark: deletions in DELS are
	 * applied first, then CONTACTS are saved, then the new S_MTIME is stored. cmdCallback may be
	 * null.
	 */
	public static void syncContacts(final CmdCallback cmdCallback){//增量更新联系人
		Bean bean = new Bean();
		bean.set("S_MTIME", KeyValueMgr.getValue(KeyValueMgr.COMMEN_LASTMODIFIED));
		ShortConnection.doAct("CC_CT_CONTACT", "queryContact", bean, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean results) {
				OrgAddrDao dao = new OrgAddrDao();
				String dels = results.getStr("DELS");
				// DELS is a comma-separated list of IDs; for example "u1,u2" deletes u1 and then
				// u2.
				for(String del:dels.split(",")){
					dao.del(del);
				}
				List<Bean> lst = results.getList("CONTACTS");
				dao.batchSave(lst);
				String s_mtime = results.getStr("S_MTIME");
				// Unlike append, this watermark is stored on every success, even when nothing
				// changed.
				KeyValueMgr.saveValue(KeyValueMgr.COMMEN_LASTMODIFIED,s_mtime);

				if(cmdCallback != null){
					cmdCallback.onSuccess(results) ;
				}
			}

			@Override
			public void onError(OutBean results) {
				if(cmdCallback != null){
					cmdCallback.onError(results) ;
				}
			}
		});
	}



    /**
     * Creates a new DAO for each call; append uses this method and delete for its incremental rows
     * and deleted codes.
     */
    public static void batchSave(List<Bean> lst) {
    	OrgAddrDao dao = new OrgAddrDao();
    	dao.batchSave(lst);
    }

	public static void delete(String id) {
    	OrgAddrDao dao = new OrgAddrDao();
    	dao.delete(id) ;
    }
	
	/**
	 * 功能简述: 直接联网调用后台, 得到组织通讯录列表
	 * @param findStr 过滤字符串
	 * @param shortConnHolder 回调接口
	 * @return void
	 */
	public static void findRemoteByName(String findStr , ShortConnHandler shortConnHolder){
		// Asks for the first page of 20 results ordered by USER_EN_NAME; later pages are not
		// requested here.
		Bean queryBean = new Bean() ;
		// 排序条件
		queryBean.put("_ORDER_", "USER_EN_NAME");
		// 是否查询全公司
		queryBean.put("_COCHAT_", "true").put("_FINDSTR_", findStr) ;
		queryBean.put("_PAGE_", new Bean().put("NOWPAGE", 1).put("SHOWNUM", 20)) ;
		ShortConnection.doAct(SERV_ID, "query", queryBean, shortConnHolder) ;
	}
	
	/**
	 * 功能简述: 本地sqlite检索
     * 按姓名，办公电话，手机，英文名，email进行模糊检索
	 * @param findStr 过滤字符串
	 * @return List<Bean>
	 */
	public static List<Bean> findLocalByName(String findStr){
		// All five columns are matched against the same findStr, and no limit is set, so every
		// matching row is returned.
		SqlBean sql = new SqlBean() ;
		sql.andLike("NAME", findStr).orLike("OPHONE", findStr) ;
		sql.orLike("MOBILE", findStr).orLike("ENAME", findStr).orLike("EMAIL", findStr) ;
		OrgAddrDao dao = new OrgAddrDao();
		List<Bean> ret = dao.finds(sql) ;
		
		return ret ;
	}
	/**
	 * 根据user_code从后台取联系人完整信息并存到本地
	 * @param user_code 用户编码
	 * @param hand 回调Handler
	 */
	public static void findUser(String user_code,final Handler hand){
		// An empty code sends nothing, not even message 13.
		if (!StringUtils.isEmpty(user_code)){
			Bean param = new Bean() ;
			param.put("CT_UID", user_code);
			ShortConnection.doAct("CC_CT_CONTACT", "queryContactFull", param, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean results) {
                    // COMM_INFO is marked with SEC_FLAG "1" and saved to OrgAddrDao, then saved to
                    // OrgAddPrivateDao; message 12 follows both saves, and 13 reports an error.
                    Bean commoninfo = results.getBean("COMM_INFO") ;
                    OrgAddrDao ooo = new OrgAddrDao();
                    commoninfo.set("SEC_FLAG","1");
                    ooo.save(commoninfo);

                    Bean privateinfo = results.getBean("COMM_INFO") ;
                    OrgAddPrivateDao dao = new OrgAddPrivateDao();
                    dao.save(privateinfo);
                    hand.sendEmptyMessage(12);
                }

                @Override
                public void onError(OutBean results) {
                    Log.i("OrgAddressMgr",results.getRealErrorMsg());
                    hand.sendEmptyMessage(13);
                }
            }) ;
		}
	}
	
	/**
	 * 根据user_code判断在本地通讯录中是否有 没有就取下来放到本地
	 * @param user_code 用户编码，逗号分隔
	 * @param hand 回调Handler
	 * @param activity 显示等待框的界面
	 */
	public static void findUsers(String user_code,final Handler hand,final BaseActivity activity){
		if (!StringUtils.isEmpty(user_code)){
			String[] users = user_code.split(",");
			// Codes already in OrgAddrDao are dropped only when more than one code is given; a
			// single code is always requested. Example: "A,B,C" with B stored locally requests A
			// and C, joined again by Lang.arrayJoin.
			if(users.length > 1){
				List<String> new_users = new ArrayList<String>();
				for(String u : users){
					Bean b = OrgAddrDao.get(u);
					if(b == null)
						new_users.add(u);
				}
				user_code = Lang.arrayJoin(new_users);
				// When every code is already local, 12 is sent at once, with no request and no
				// loading dialog.
				if(StringUtils.isEmpty(user_code)){
					hand.sendEmptyMessage(12);
					return;
				}
			}
			// The loading dialog is opened before the request, so activity must be non-null by
			// this point.
			activity.showLoadingDlg("");
			Bean param = new Bean() ;
			param.put("CT_UID", user_code);
			ShortConnection.doAct("CC_CT_CONTACT", "queryContactComm", param, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean results) {

                    //存通讯录sqlite
                    List<Bean> getnonetworkcontacts= results.getList("AddressList");
                    OrgAddrDao dao = new OrgAddrDao();
                    // Returned AddressList rows are saved to OrgAddrDao before 12 is sent.
                    dao.batchSave(getnonetworkcontacts);
                    hand.sendEmptyMessage(12);
                }

                @Override
                public void onError(OutBean results) {
                    // On failure the loading dialog opened above is closed and the handler
                    // receives 13.
                    Log.i("OrgAddressMgr",results.getRealErrorMsg());
                    activity.cancelLoadingDlg();
                    hand.sendEmptyMessage(13);
                }
            }) ;
		}
	}
	
	
	/**
	 * 本地检索用户，按姓名、英文名、email、部门名模糊匹配
	 * @param findStr 过滤字符串
	 * @return List<Bean>
	 */
	public static List<Bean> findNewLocalByName(String findStr){
		// OTYPE "3" equals OTYPE_USER, so department rows are excluded.
		SqlBean sql = new SqlBean();
		sql.and("OTYPE" , "3");//只搜索用户
		sql.andLike("NAME", findStr).orLike("ENAME", findStr).orLike("EMAIL", findStr).orLike("DEPT_NAME",findStr);
		// The first attempt reads one page of at most 100 rows.
		sql.limit(100);
		sql.page(1);
		OrgAddrDao dao = new OrgAddrDao();
		 List<Bean> ret = dao.finds(sql) ;
		 // When the paged query finds nothing, the same filter is run again with no limit or page
		 // set.
		 if(ret == null || ret.size() == 0){
			 SqlBean sql2 = new SqlBean();
			 sql2.and("OTYPE" , "3");//只搜索用户
			 sql2.andLike("NAME", findStr).orLike("ENAME", findStr).orLike("EMAIL", findStr).orLike("DEPT_NAME", findStr); 
			 ret = dao.finds(sql2) ;
		 }
		 return ret;
	}

    public static List<Bean> findNewLocalCompanyByName(String findstr) {
        SqlBean sql = new SqlBean() ;
        // Only rows whose DATA_SOURCE is "expand" are searched, and they are matched on NAME
        // alone.
        sql.and("DATA_SOURCE" , "expand");
        sql.andLike("NAME", findstr);
        OrgAddrDao dao = new OrgAddrDao();
        return  dao.finds(sql);
    }

    public static void search(String  _FINDSTR_, int number, final CmdCallback cmdCallback) {
        Bean bean = new Bean();
        bean.set("N",number);
        bean.set("_FINDSTR_", _FINDSTR_);
        // Sends the search text and count N to the server and forwards both outcomes unchanged;
        // nothing is stored.
        ShortConnection.doAct("CC_ORG_ADDRESS_EXPAND", "searchUser", bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                    cmdCallback.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                    cmdCallback.onError(outBean) ;
            }
        });
    }
    public static void searchMail(String _FINDSTR_,final CmdCallback cmdCallback) {
        Bean bean = new Bean();
        bean.set("_FINDSTR_",_FINDSTR_);
        // Follows the same forwarding pattern as search, against the mail-recipient service.
        ShortConnection.doAct("CC_OPEN_MAIL_RECIPIENT", "getMailRecipientList", bean, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                cmdCallback.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                cmdCallback.onError(outBean) ;
            }
        });
    }

    /**
     * Returns two strings. Index 0 joins every attention-organisation ID with commas, and index 1
     * joins their lastModifyTime values in the same order, so the nth entries pair up. Example:
     * rows (X, t1) and (Y, t2) give ["X,Y", "t1,t2"].
     */
    public static List<String> getIdAndTime() {
        OrgAddressAttentionOrgDao dao = new OrgAddressAttentionOrgDao();
        List<Bean> li = dao.finds(null);
        List<String> ids = new ArrayList<String>();
        List<String> times = new ArrayList<String>();
        for (Bean bean : li) {
            String id = bean.getStr("ID");
            String last_time = bean.getStr("lastModifyTime");
            ids.add(id);
            times.add(last_time);
        }
        List<String> data = new ArrayList<String>();
        data.add(Lang.listJoin(ids, ","));
        data.add(Lang.listJoin(times, ","));
        return data;
    }

    /**
     * Each pass runs on a new thread, finds local rows lacking private address data and requests
     * them through syncAdressData. A successful pass calls syncAdressDatas again, so passes repeat
     * until no rows remain, the activity is finishing, or a request fails.
     */
    public static void syncAdressDatas(final Activity activity){

        new Thread(new Runnable(){

            @Override
            public void run() {
                // Checked at the start of each pass, so finishing the activity stops the chain.
                if(activity == null || activity.isFinishing())
                    return;
                List<Bean> ll = OrgAddrDao.getHaveNOAdressData();
                if(ll!=null&&ll.size()>0){
                    final List<String> newlist = new ArrayList<String>();
                    for(Bean b : ll){
                        newlist.add(b.getStr("ID"));
                    }
                    if(newlist.size() !=0)
                        OrgAddressMgr.syncAdressData(Lang.arrayJoin(newlist,","), new CmdCallback() {
                            @Override
                            public void onSuccess(OutBean outBean) {
                                EMLog.e(TAG,"成功100+");
                                syncAdressDatas(activity);
                            }

                            @Override
                            public void onError(OutBean outBean) {
                                EMLog.e(TAG,outBean.getRealErrorMsg());
                            }
                        });
                }
            }
        }).start();
    }
    /**
     * 根据user_code去关注机构人物 请求附加数据
     * @param userCode 用户编码，逗号分隔
     * @param cmdCallback 回调接口
     */
    public static void syncAdressData(String userCode, final CmdCallback cmdCallback) {
        Bean param = new Bean() ;
        // userCode is a comma-separated list of IDs, sent as CT_UID.
        param.set("CT_UID", userCode);
        ShortConnection.doAct("CC_CT_CONTACT", "queryContactPrivate", param, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> ll = outBean.getList("AddressList");
                if(ll != null && ll.size()>0){
                    OrgAddrDao dao = new OrgAddrDao();
                    for(Bean bb : ll){
                        // Only rows that already exist in OrgAddrDao get SEC_FLAG "1"; returned
                        // rows with no local match are not added there.
                        Bean zz = OrgAddrDao.get(bb.getStr("ID"));
                        if(zz != null){
                            zz.set("SEC_FLAG","1");
                            dao.save(zz);
                        }
                    }
                }
                OrgAddPrivateDao dao = new OrgAddPrivateDao();
                // Every returned row, matched or not, is saved to OrgAddPrivateDao before the
                // callback runs.
                dao.batchSave(ll);
                cmdCallback.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e(TAG,outBean.getRealErrorMsg());
                cmdCallback.onError(outBean);
            }
        });
    }

    /**
     * 请求后台 获取公共通讯录关注机构
     * @param handler 回调Handler
     * @param is_add_fav 随加载消息一起发出的标记
     */
    public static void dataIncrementNoFile(final Handler handler,final boolean is_add_fav){
        // Message 2, with is_add_fav as its obj, is sent before any work starts.
        final Message msg = new Message();
        msg.obj = is_add_fav;
        msg.what = 2;
        handler.sendMessage(msg);
        // IS_FIRST_UPDATE is set to "1" before the request, whatever its outcome.
        KeyValueMgr.saveValue("IS_FIRST_UPDATE", "1");
        new OrgAddrDao();
        Bean param = new Bean() ;
        // Each getIdAndTime call reads the attention table again; the two calls send the stored
        // IDs and their times in matching order.
        param.put("ORG_ID", getIdAndTime().get(0));//上次更新的ID集
        param.put("lastModifyTime", getIdAndTime().get(1));//上次更新的时间
        Log.i("", param.toString());
        ShortConnection.doAct("CC_ORG_ADDRESS_EXPAND", "getIncrementData", param, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean results) {
                //存sqlite
                List<Bean> get = results.getList("_ATTENTION_ORG_");
                OrgAddressAttentionOrgDao dao1 = new OrgAddressAttentionOrgDao();
                // The attention table is cleared and replaced by the returned list, so the next
                // request sends these IDs and times.
                dao1.clear();
                dao1.batchSave(get);
                KeyValueMgr.saveValue("ISFIRSTLOAD", "notfirstloaded");
                // A returned current organisation replaces ODEPT_CODE in the login info, which
                // changes the root that find and findLocal use.
                if (results.isNotEmpty("_CURRENT_ORG_ID_")) {
                    EMSessionManager.getLoginInfo().set("ODEPT_CODE", results.get("_CURRENT_ORG_ID_")) ;
                }
                Message msg = new Message();
                // 1 reports success here and 3 reports failure.
                msg.what = 1;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(OutBean results) {
                Message msg = new Message();
                msg.what = 3;
                handler.sendMessage(msg);
            }
        });
    }
    /**
     * 请求后台 获取公共通讯录数据
     * @param handler 回调Handler
     * @param is_add_fav 随加载消息一起发出的标记
     */
    public static void dataIncrement(final Handler handler,final boolean is_add_fav){
        // Same message sequence as dataIncrementNoFile, but the response names a file that is
        // streamed with JsonReader instead of being loaded into an OutBean.
        final Message msg1 = new Message();
        msg1.obj = is_add_fav;
        msg1.what = 2;
        handler.sendMessage(msg1);
        KeyValueMgr.saveValue("IS_FIRST_UPDATE", "1");
        final OrgAddrDao dao = new OrgAddrDao();
        Bean param = new Bean() ;
        param.put("ORG_ID", getIdAndTime().get(0));//上次更新的ID集
        param.put("lastModifyTime", getIdAndTime().get(1));//上次更新的时间
        Log.i("", param.toString());
        // The response body is read from the file at FILE_PATH, not from results.
        ShortConnection.doBigDataAct("CC_ORG_ADDRESS_EXPAND", "getIncrementData", param, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean results) {//成功的时候读文件
                JsonReader reader = null;
                List<Bean> attentionOrgs = new ArrayList<Bean>();
                Log.i("","***OK");
                Log.i("date",DateUtil.date2Str(new Date()));

                try{
                    FileInputStream ins = new FileInputStream(results.getStr("FILE_PATH"));

                    reader = new JsonReader(new InputStreamReader(ins, "UTF-8"));

                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        // Each string in _DEL_CODES may hold several codes separated by commas,
                        // and each code is deleted from OrgAddrDao.
                        if (name.equals("_DEL_CODES")) {// 删除人员编码
                            reader.beginArray();
                            while (reader.hasNext()) {
                                String codes = reader.nextString();
                                for (String user : codes.split(",")) {
                                    dao.delete(user);
                                }
                            }
                            reader.endArray();
                        } else if (name.equals("_DATA_") ) {// 增量人员信息
                            reader.beginArray();
                            List<Bean> mOrgAddrLst = new ArrayList<Bean>();
                            while (reader.hasNext()) {
                                reader.beginObject();
                                Bean bean = new Bean();
                                while (reader.hasNext()) {
                                    String name1 = reader.nextName();
                                    // Every field of an entry is read with nextString; a null
                                    // value is skipped. An object or array value throws and ends
                                    // the whole parse; entries already saved in earlier batches
                                    // stay saved.
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.nextNull();
                                        continue;
                                    }
                                    String itemvalue = reader.nextString();
                                    System.out.println(name1 + ":" + itemvalue);
                                    bean.set(name1, itemvalue);
                                }
                                // Rows from this sync are tagged "2", unlike the "1" that findUser
                                // and syncAdressData set.
                                bean.set("SEC_FLAG", "2");//普通份通讯录
                                mOrgAddrLst.add(bean);
                                // Entries are flushed every 10000 through batchSaveEfficient, and
                                // any remainder goes through batchSave. Example: 25000 entries
                                // give two flushes of 10000, then one batchSave of 5000.
                                if (mOrgAddrLst.size() >= 10000) {
                                    dao.batchSaveEfficient(mOrgAddrLst);
                                    mOrgAddrLst.clear();
                                }
                                reader.endObject();
                            }
                            if (mOrgAddrLst.size() > 0) {
                                dao.batchSave(mOrgAddrLst);
                                mOrgAddrLst.clear();
                            }
                            // attentionOrgs is filled by the _ATTENTION_ORG_ branch, so the
                            // attention table is replaced here only when that key came before
                            // _DATA_ in the file; otherwise the parsed organisations are not
                            // saved.
                            if(attentionOrgs.size() > 0){
                                OrgAddressAttentionOrgDao org_dao = new OrgAddressAttentionOrgDao();
                                List<Bean> list = org_dao.finds(null);
                                if(list != null){
                                    for(Bean b : list){
                                        org_dao.delete(b.getStr("ID"));
                                    }
                                }
                                org_dao.batchSave(attentionOrgs);
                            }
                            System.out.print("" + attentionOrgs.toString());
                            // ISFIRSTLOAD is set once the _DATA_ array has been read.
                            KeyValueMgr.saveValue("ISFIRSTLOAD", "notfirstloaded");
                            reader.endArray();
                        }else if(name.equals("_ATTENTION_ORG_")){
                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.beginObject();
                                Bean bean = new Bean();
                                while (reader.hasNext()) {
                                    String name2 = reader.nextName();
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.nextNull();
                                        continue;
                                    }
                                    String itemvalue2 = reader.nextString();
                                    System.out.println(name2 + ":" + itemvalue2);
                                    bean.set(name2, itemvalue2);
                                }
                                attentionOrgs.add(bean);
                                reader.endObject();
                            }
                            reader.endArray();
                        }else{
                            // Any other key's value is read with nextString, which accepts strings
                            // and numbers; an object, array, boolean or null there throws and ends
                            // the parse.
                            reader.nextString();
                        }
                    }
                    reader.endObject();
                    reader.close();
                }catch (Exception e){
                    // Parse errors are only logged; message 1 is still sent afterwards, and rows
                    // saved before the error remain saved.
                    Log.i("error", e.toString(), e);
                }finally {
                    // Closes the reader even when parsing threw; after a normal close, this second
                    // close causes no error.
                    IOUtils.closeQuietly(reader);
                }
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(OutBean results) {
                // On request failure nothing is read or changed locally, and 3 is sent.
                Log.i("error", results.toString());
                Message msg = new Message();
                msg.what = 3;
                handler.sendMessage(msg);
            }
        });
    }

}
