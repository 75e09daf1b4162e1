/*
 * Reads the calendar table; select returns only rows whose S_FLAG equals "1".
 */
package com.melmeza.echat.icbc.dao;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import java.util.List;

public class CalendarDao extends BaseDao {

    @Override
    public String getTableName() {
        return "calendar";
    }

    public List<Bean> select() {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("S_FLAG", "1");
        return finds(sqlBean);
    }
}
