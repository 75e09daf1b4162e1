/*
 * Bean subclass that exposes a group member's code and name as typed accessors over the CODE and
 * NAME keys.
 */
package com.melmeza.echat.icbc.services;

import com.melmeza.echat.icbc.services.base.Bean;

public class GroupMember extends Bean {
	public static final String CODE = "CODE";
	public static final String NAME = "NAME";
	
	public GroupMember() {
		super();
	}
	
	public String getCode() {
		return getStr(CODE);
	}
	
	public void setCode(String code) {
		set(CODE, code);
	}
	
	public String getName() {
		return getStr(NAME);
	}
	
	public void setName(String name) {
		set(NAME, name);
	}

	
	
}
