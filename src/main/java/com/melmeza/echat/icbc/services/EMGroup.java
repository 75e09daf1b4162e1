/*
 * Wraps a key-value Bean as a chat group record, reading and writing fields by the string keys
 * declared below. Members are stored as two parallel comma-joined strings, USERS for codes and
 * NAMES for names. getMembers parses them once into a cached list. removeMember edits that cache
 * and updateMembers writes it back to both strings. reloadMembers drops the cache so the next read
 * parses the stored strings again.
 */
package com.melmeza.echat.icbc.services;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.Trans2PinYin;

import java.util.ArrayList;
import java.util.List;

public class EMGroup extends Bean {

	public static final String GROUP_CODE = "GROUP_CODE";
	public static final String GROUP_NAME = "GROUP_NAME";
	public static final String EN_NAME = "EN_NAME";
	public static final String GROUP_MEMO = "GROUP_MEMO";
	public static final String GROUP_TYPE = "GROUP_TYPE";      //分组类型
	public static final String GROUP_SORT = "GROUP_SORT";
	public static final String TOP_CHAT = "TOP_CHAT";
	public static final String MTYPE = "MTYPE";                //维护方式
	public static final String USERS = "USERS";
	public static final String NAMES = "NAMES";
	public static final String S_USER = "S_USER";
	public static final String S_MTIME = "S_MTIME";
	public static final String GU_ALERT = "GU_ALERT";
	
	public static final String IS_PUBLIC = "IS_PUBLIC";
	public static final String MAX_USERS = "MAX_USERS";
	public static final String MEMBERS_ONLY = "MEMBERS_ONLY";
	public static final String ALLOW_INVITES = "ALLOW_INVITES";   //2禁止，其他值允许

	public static final String ADMINS = "ADMINS";
	public static final String ADMIN_NAMES = "ANAMES";
	public static final String GU_PUBLISHER = "GU_PUBLISHER";

	public static final String REFRESH_CONVERSATION = "_REFRESH_CONVERSATION";

	//分类
	public static int GROUP_TYPE_DEPT = 1;
	public static int GROUP_TYPE_CUST = 9;
	public static int GROUP_TYPE_TEMP = 10;

	public EMGroup(Bean bean) {
		super(bean);
	}

	/**
	 * Member cache shared by the synchronized member methods; null means the stored strings have
	 * not been parsed yet.
	 */
	private List<GroupMember> _members = null;

	public EMGroup(String groupId) {
		setCode(groupId);
	}

	public void setCode(String gid) {
		set(GROUP_CODE, gid);
	}

	public String getCode()
	{
		return getStr(GROUP_CODE);
	}

	public String getName()
	{
		return getStr(GROUP_NAME);
	}

	public void setName(String name)
	{
		set(GROUP_NAME, name);
	}

	public int getType()
	{
		return getInt(GROUP_TYPE);
	}

	public int getManageType()
	{
		// An empty MTYPE counts as manage type 1, while isSystemGroup and isOrganizationGroup
		// treat it as neither 3 nor 2.
		return StringUtils.isEmpty(getStr(MTYPE))?1:getInt(MTYPE);
	}

	public void setMtype(int mtype)
	{
		set(MTYPE, mtype);
	}

	/**
	 * [设置分组类型]
	 */
	public void setType(int val)
	{
		set(GROUP_TYPE, val);
	}

	public int getSort()
	{
		return getInt(GROUP_SORT);
	}

	public void setSort(int val)
	{
		set(GROUP_SORT, val);
	}

	public boolean isTopCat()
	{
		return getBoolean(TOP_CHAT);
	}

	public void setTopChat(boolean val)
	{
		setBoolean(TOP_CHAT, val);
	}

	public String getMemo()
	{
		return getStr(GROUP_MEMO);
	}

	public void setMemo(String memo)
	{
		set(GROUP_MEMO, memo);
	}

	/**
	 * Rebuilds both strings from the cached list in one pass, so position i in USERS always
	 * matches position i in NAMES.
	 */
	private void updateMembers(){
		List<GroupMember> list = getMembers();
		String[] users = new String[list.size()];
		String[] names = new String[list.size()];
		
		int index = 0;
		for(GroupMember gm : list){
			users[index] = gm.getCode();
			names[index] = gm.getName();
			index++;
		}
		
		set(USERS, Lang.arrayJoin(users, ","));
		set(NAMES, Lang.arrayJoin(names, ","));
		
	}	

	public boolean containsMember(String userId)
	{
		List<GroupMember> list = getMembers();
		for (GroupMember member : list)
		{
			// Matches on the member's "CODE" field against userId.
			if (member.equals("CODE", userId))
			{
				return true;
			}
		}
		return false;
	}


	public synchronized void removeMember(String userCode){
		List<GroupMember> list = getMembers();
		
		GroupMember gm = null;
		int count = list.size();
		// The break is needed because count is fixed before the loop, so continuing after a
		// removal would read past the shortened list. Only the first matching member is removed.
		for(int i = 0; i < count; i++){
			gm = list.get(i);
			if(gm.getCode().equals(userCode)){
				list.remove(gm);
				break;
			}
		}
		
		// Runs even when no member matched, rewriting USERS and NAMES from the cache.
		updateMembers();
	}
	
	public synchronized List<GroupMember> getMembers()
	{
		if (_members != null)
		{
			// Returns the cached list itself, so removals made through it change what later calls
			// see.
			return _members;
		}
		
		_members = new ArrayList<GroupMember>();
		
		String[] aCode = getStr(USERS).split(",");
		String[] aName = getStr(NAMES).split(",");
		
		if(aCode.length != aName.length)
		{
			// On a length mismatch an empty list is cached and returned, and it stays empty until
			// reloadMembers is called.
			return _members;
		}
		
		int count = aCode.length;
		
		for(int i = 0; i < count; i++)
		{
			String sCode = aCode[i].trim();
			
			if(StringUtils.isEmpty(sCode))
			{
				continue;
			}
			
			String sName = aName[i].trim();
			
			// Strips list brackets from the first and last entries. For example, USERS "[a,b]" and
			// NAMES "[A,B]" split into "[a","b]" and "[A","B]", which gives members a/A and b/B.
			if(i == 0 && sCode.startsWith("["))
			{
				sCode = sCode.substring(1);
				sName = sName.substring(1);
			}
			
			if(i == count - 1 && sCode.endsWith("]"))
			{
				sCode = sCode.substring(0, sCode.length() - 1);
				sName = sName.substring(0, sName.length() - 1);
			}
			
			GroupMember added = new GroupMember();
			
			added.setCode(sCode);
			added.setName(sName);
			
			_members.add(added);
		}
		
		return _members;
	}

	public synchronized void reloadMembers()
	{
		_members = null;
		
	}

	public boolean isPublic() {
		return getBoolean(IS_PUBLIC);
	}

	public void setPublic(boolean isPublic){
		setBoolean(IS_PUBLIC, isPublic);
	}
	
	public boolean isAllowInvites() {
		// Any value other than 2, including an unset field read as its int, allows invites.
		return getInt(ALLOW_INVITES) != 2;
	}

	public boolean isMembersOnly() {
		return getBoolean(MEMBERS_ONLY);
	}

	public int getMaxUsers() {
		return getInt(MAX_USERS);
	}
	
	public void setMaxUsers(int maxUsers){
		set(MAX_USERS, maxUsers);
	}

	public int getAffiliationsCount() {
		return getMembers().size();
	}
	
	public boolean isMsgBlocked() {
		return false;
	}

	public boolean isMsgAlert() {
		// Alerts are on unless GU_ALERT holds 2.
		return getInt(GU_ALERT) != 2;
	}

	public void setMsgBlocked(boolean isMsgBlocked) {
		setBoolean(GU_ALERT, !isMsgBlocked);
	}

	@Override
	public String toString(){
		// Joins the name, the English name and the pinyin initials of the name with two spaces
		// between each.
		return getName()+"  "+getStr(EN_NAME)+"  "+Trans2PinYin.toShouzimu(getName());
	}

	public void copyGroup(EMGroup group) {
		// Leaves _members as it is, so call reloadMembers afterwards to see the copied member
		// strings.
		copyFrom(group);
	}

	public String getAdmins() {
		return getStr(ADMINS);
	}

	public String getAdminNames() {
		return getStr(ADMIN_NAMES);
	}

	public void setAdmins(String admins){
		set(ADMINS, admins);
	}

	public boolean isAdmin(String userId){
		// A group with no admins listed treats every user as an admin.
		if(isEmpty(ADMINS)){
			return true;
		}else{
			// The commas around both sides force whole-entry matches. With admins "u1,u12", user
			// "u1" finds ",u1," and is an admin. User "u2" does not, even though "u12" contains
			// "u2".
			String admins = ","+getAdmins()+",";
			return admins.indexOf(","+userId+",") >= 0;
		}
	}

	public boolean isSystemGroup(){//判断是否是系统自动产生的群
		return StringUtils.isNotEmpty(getStr(EMGroup.MTYPE)) && getStr(EMGroup.MTYPE).equals("3");
	}

	public boolean isOrganizationGroup(){//判断是否是组织架构群
		return StringUtils.isNotEmpty(getStr(EMGroup.MTYPE)) && getStr(EMGroup.MTYPE).equals("2");
	}
}
