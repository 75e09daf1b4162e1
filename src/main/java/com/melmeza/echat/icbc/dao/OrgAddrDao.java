/*
 * Reads and updates organisation address entries in the OrgAddressList table by building SqlBean
 * filters on columns such as OTYPE, UF_FLAG and SEC_FLAG. Every list lookup here calls the
 * overridden finds, so a non-null result comes back sorted by SORT, largest first. Several lookups
 * first read a page of up to 100 rows and, when that page is empty, repeat the search without a
 * limit. findMeODept needs a login Bean to be held by EMSessionManager.
 */
package com.melmeza.echat.icbc.dao;

import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrgAddrDao extends BaseDao {

    @Override
    public String getTableName() {
        return "OrgAddressList";
    }

    public static Bean get(String id) {
        OrgAddrDao oaDao = new OrgAddrDao();
        return oaDao.find(id);
    }

    /**
     * Reads the first page of up to 100 entries with OTYPE 3 and SEC_FLAG 2. Only when that page
     * is empty does it run the same filter again without a limit and append those rows.
     */
    public static List<Bean> getHaveNOAdressData() {
        OrgAddrDao oaDao = new OrgAddrDao();
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("OTYPE", "3");
        sqlBean.and("SEC_FLAG", "2");
        sqlBean.limit(100);
        sqlBean.page(1);
        List<Bean> list = oaDao.finds(sqlBean);
        if (list.size()==0){
            SqlBean sqlBean2 = new SqlBean();
            sqlBean2.and("OTYPE", "3");
            sqlBean2.and("SEC_FLAG", "2");
            list.addAll(oaDao.finds(sqlBean2));
        }
        return list;
    }

    /**
     * 返回所有特别关心的人员列表
     */
    public static List<Bean> findAttentions() {
        OrgAddrDao oaDao = new OrgAddrDao();
        SqlBean sqlBean = new SqlBean();
        // Only rows whose DATA_SOURCE is 'expand' count, so attention flags from any other source
        // are left out.
        sqlBean.and("IS_ATTENTION_FLAG", "1");
        sqlBean.and("DATA_SOURCE", "expand");
        return oaDao.finds(sqlBean);
    }

    /**
     * 返回常用人员列表
     */
    public List<Bean> findCommon() {
        OrgAddrDao oaDao = new OrgAddrDao();
        SqlBean sqlBean = new SqlBean();
        // A common contact is a person entry (OTYPE 3) with UF_FLAG 1. del removes one from this
        // list by clearing that flag.
        sqlBean.and("UF_FLAG", "1");
        sqlBean.and("OTYPE", "3");
        return oaDao.finds(sqlBean);
    }

    /**
     * 判断是否是常用联系人
     */
    public boolean hasContact(String id) {
        OrgAddrDao oaDao = new OrgAddrDao();
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("UF_FLAG", "1");
        sqlBean.and("OTYPE", "3");
        sqlBean.and("ID", id);
        List<Bean> list = oaDao.finds(sqlBean);

        // A person who exists but is not marked common gives false, because all three conditions
        // must match.
        return list.size() > 0;
    }

    /**
     * The first query takes people whose UF_FLAG is not 3 and matches findStr with LIKE against
     * name, English name, email and department. findStr is the whole pattern there, so any %
     * wildcards must come from the caller.
     */
    public List<Bean> findLocal(String findStr) {
        OrgAddrDao oaDao = new OrgAddrDao();
        SqlBean sqlBean = new SqlBean();
        // 转义单引号，避免拼接的SQL被破坏
        String escaped = findStr == null ? null : findStr.replace("'", "''");
        // The escaped text goes inside each quoted LIKE pattern, so O'Brien is written as
        // 'O''Brien'. The first page is capped at 100 rows ordered by SORT.
        sqlBean.set("_WHERE_", "and UF_FLAG <> '3' and OTYPE = '3' and ( NAME like '" + escaped + "' or ENAME like '" + escaped + "' or EMAIL like '" + escaped + "' or DEPT_NAME like '" + escaped + "')");
        sqlBean.limit(100).orders("SORT").page(1);

        List<Bean> list = oaDao.finds(sqlBean);
        // When nothing matches, it falls back to an unlimited search on OTYPE 3 alone. This drops
        // the UF_FLAG condition and passes the raw findStr to the SqlBean LIKE helpers.
        if (list == null || list.size() == 0) {
            SqlBean sql2 = new SqlBean();
            sql2.and("OTYPE", "3");
            sql2.andLike("NAME", findStr).orLike("ENAME", findStr).orLike("EMAIL", findStr).orLike("DEPT_NAME", findStr);
            list = oaDao.finds(sql2);

        } else {
            list = oaDao.finds(sqlBean);
        }
        return list;
    }

    /**
     * Follows the same two steps as findLocal. The first query uses the SqlBean LIKE helpers with
     * a descending SORT order and is capped at the first 100 rows.
     */
    public List<Bean> search(String findStr) {
        OrgAddrDao oaDao = new OrgAddrDao();
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("OTYPE", "3");
        sqlBean.andLike("NAME", findStr).orLike("ENAME", findStr).orLike("EMAIL", findStr).orLike("DEPT_NAME", findStr);
        sqlBean.desc("SORT");
        sqlBean.limit(100);
        sqlBean.page(1);

        List<Bean> list = oaDao.finds(sqlBean);
        // An empty first page leads to the same filter run without a limit or ordering clause.
        // finds still sorts that result by SORT.
        if (list == null || list.size() == 0) {
            SqlBean sql2 = new SqlBean();
            sql2.and("OTYPE", "3");
            sql2.andLike("NAME", findStr).orLike("ENAME", findStr).orLike("EMAIL", findStr).orLike("DEPT_NAME", findStr);
            list = oaDao.finds(sql2);

        } else {
            list = oaDao.finds(sqlBean);
        }
        return list;
    }

    /**
     * Sorts in place by the integer SORT value, largest first, and leaves a null list alone. For
     * example, SORT values 2, 9 and 5 end up as 9, 5, 2.
     */
    public void sort(List<Bean> list) {
        if (list != null) {
            Collections.sort(list, new Comparator<Bean>() {
                @Override
                public int compare(Bean bean1, Bean bean2) {
                    return bean2.getInt("SORT")-bean1.getInt("SORT");
                }

            });
        }
    }

    /**
     * All list queries in this class pass through here, so callers receive rows already ordered by
     * sort().
     */
    @Override
    public List<Bean> finds(SqlBean queryBean) {
        List<Bean> list = super.finds(queryBean);
        sort(list);
        return list;
    }



    /**
     * Takes a person off the common list by blanking UF_FLAG and saving, rather than deleting the
     * row. An unknown id does nothing.
     */
    public void del(String id) {
        OrgAddrDao oaDao = new OrgAddrDao();
        Bean bean = oaDao.find(id);
        if (bean != null) {
            bean.set("UF_FLAG","");
            oaDao.save(bean);
        }

    }

    /**
     * Under the given ODEPT, first deletes every entry whose UF_FLAG is not 1, then every OTYPE 2
     * entry. As a result, UF_FLAG 1 entries of other types are kept.
     */
    public void delData(String id) {
        OrgAddrDao oaDao = new OrgAddrDao();

        SqlBean sqlBean = new SqlBean();
        sqlBean.and("ODEPT", id);
        sqlBean.andNot("UF_FLAG","1");
        oaDao.delete(sqlBean);

        SqlBean sql = new SqlBean();
        sql.and("ODEPT", id);
        sql.and("OTYPE", 2);
        oaDao.delete(sql);
    }

    /**
     * Looks up the entry whose id equals ODEPT_CODE in the current login Bean.
     */
    public static  Bean findMeODept() {
        OrgAddrDao oaDao = new OrgAddrDao();
        Bean loginInfo = EMSessionManager.getLoginInfo();
        return oaDao.find(loginInfo.getStr("ODEPT_CODE"));
    }

    /**
     * Returns the direct children of pid and never returns null, so callers can iterate without a
     * check.
     */
    public static List<Bean> findChildAttentions(String pid) {
        OrgAddrDao dao = new OrgAddrDao();
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("PID",pid);
        List<Bean> list = dao.finds(sqlBean);

        return list==null?new ArrayList<Bean>():list;
    }
}
