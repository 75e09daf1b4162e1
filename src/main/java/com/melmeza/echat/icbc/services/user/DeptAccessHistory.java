/*
 * Plain holder pairing a department bean with its result data, a list position and a query flag.
 */
package com.melmeza.echat.icbc.services.user;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;

public class DeptAccessHistory {
	public OutBean data;
	public Bean dept;
	public int position = 0;
	public boolean isQuery = false;
}
