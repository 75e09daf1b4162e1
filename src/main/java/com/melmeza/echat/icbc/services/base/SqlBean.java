package com.melmeza.echat.icbc.services.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 查询条件对象，DAO 把它交给 BaseDao 拼出 select / delete 语句。条件都放在 Bean 的键里：
 * <ul>
 * <li>{@link #SELECT} "_SELECT_"：查询的列，如 "count(*) as _COUNT_"，为空时查全部列；</li>
 * <li>{@link #WHERE} "_WHERE_"：以 " and " 开头的条件片段，值用 ? 占位，直接接在 "where 1=1" 之后；
 * 也可以直接 set 一段写好的条件；</li>
 * <li>{@link #WHERE_VALUES} "_WHERE_VALUES_"：与 _WHERE_ 中的 ? 一一对应的值（List&lt;Object&gt;）；</li>
 * <li>{@link #ORDER} "_ORDER_"：order by 之后的内容；</li>
 * <li>{@link #SHOWNUM} "SHOWNUM"：最多返回的行数；{@link #NOWPAGE} "NOWPAGE"：页码，从 1 开始，
 * 与 SHOWNUM 一起得到 offset = (NOWPAGE - 1) * SHOWNUM。</li>
 * </ul>
 * and* 方法各加一个条件，or* 方法把条件用 or 并到前一个条件里，
 * 如 andLike("NAME", s).orLike("ENAME", s) 得到 " and (NAME like ? or ENAME like ?)"。
 */
public class SqlBean extends Bean {

    private static final long serialVersionUID = 1L;

    public static final String SELECT = "_SELECT_";
    public static final String WHERE = "_WHERE_";
    public static final String WHERE_VALUES = "_WHERE_VALUES_";
    public static final String ORDER = "_ORDER_";
    public static final String SHOWNUM = "SHOWNUM";
    public static final String NOWPAGE = "NOWPAGE";

    /** 条件组：组内以 or 连接，组间以 and 连接 */
    private List<List<String>> conds = new ArrayList<List<String>>();
    /**
     * Kept parallel to conds: entry i holds the values for the ?s of group i, in the same order.
     */
    private List<List<Object>> condValues = new ArrayList<List<Object>>();

    public SqlBean() {
        super();
    }

    /**
     * 以一个 Bean 的每个键值作为相等条件
     */
    public SqlBean(Bean bean) {
        super();
        if (bean != null) {
            for (Map.Entry<Object, Object> entry : bean.entrySet()) {
                // Each entry becomes an "= ?" condition, in the bean's iteration order.
                and(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }

    public SqlBean selects(String select) {
        set(SELECT, select);
        return this;
    }

    public SqlBean and(String key, Object value) {
        return addCond(key + " = ?", value);
    }

    /**
     * 不等于；值为 null 的行也算不等于
     */
    public SqlBean andNot(String key, Object value) {
        // The null branch is needed because "<> ?" is never true for a null column, so those rows
        // would drop out.
        return addCond("(" + key + " is null or " + key + " <> ?)", value);
    }

    public SqlBean andLT(String key, Object value) {
        return addCond(key + " < ?", value);
    }

    public SqlBean andGTE(String key, Object value) {
        return addCond(key + " >= ?", value);
    }

    public SqlBean andNotNull(String key) {
        return addCond(key + " is not null");
    }

    public SqlBean andIn(String key, Object... values) {
        StringBuilder sb = new StringBuilder(key).append(" in (");
        for (int i = 0; i < values.length; i++) {
            // One ? per value, e.g. three values give "key in (?,?,?)".
            sb.append(i == 0 ? "?" : ",?");
        }
        sb.append(")");
        // The array spreads into addCond's varargs, so each value is bound on its own.
        return addCond(sb.toString(), values);
    }

    /**
     * 模糊匹配，值前后加 %
     */
    public SqlBean andLike(String key, String value) {
        return addCond(key + " like ?", "%" + value + "%");
    }

    /**
     * 模糊匹配，用 or 并到前一个条件里
     */
    public SqlBean orLike(String key, String value) {
        // With no group to join, the first or* acts as an and*.
        if (conds.isEmpty()) {
            return andLike(key, value);
        }
        int last = conds.size() - 1;
        // Appending to both lists at the same index keeps each ? next to its value.
        conds.get(last).add(key + " like ?");
        condValues.get(last).add("%" + value + "%");
        // WHERE is rebuilt whole after every change, so _WHERE_ and _WHERE_VALUES_ always match
        // conds.
        buildWhere();
        return this;
    }

    /**
     * 排序，如 "SORT" 或 "TIME_MILLIS DESC"，替换已有的排序
     */
    public SqlBean orders(String orders) {
        set(ORDER, orders);
        return this;
    }

    /**
     * 追加一个升序排序列
     */
    public SqlBean asc(String key) {
        return addOrder(key + " asc");
    }

    /**
     * 追加一个降序排序列
     */
    public SqlBean desc(String key) {
        return addOrder(key + " desc");
    }

    public SqlBean limit(int count) {
        set(SHOWNUM, count);
        return this;
    }

    public SqlBean page(int page) {
        set(NOWPAGE, page);
        return this;
    }

    private SqlBean addOrder(String order) {
        String old = getStr(ORDER).trim();
        set(ORDER, old.length() == 0 ? order : old + ", " + order);
        return this;
    }

    private SqlBean addCond(String cond, Object... values) {
        List<Object> list = new ArrayList<Object>();
        for (Object value : values) {
            list.add(value);
        }
        List<String> group = new ArrayList<String>();
        group.add(cond);
        conds.add(group);
        condValues.add(list);
        buildWhere();
        return this;
    }

    /**
     * Each group adds " and " plus its conditions, e.g. [A = ?] and [B like ?, C like ?] give "
     * and A = ? and (B like ? or C like ?)". Values are gathered group by group in the same order.
     */
    private void buildWhere() {
        StringBuilder where = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        for (int i = 0; i < conds.size(); i++) {
            List<String> group = conds.get(i);
            where.append(" and ");
            // The parentheses keep the or inside its group, since and binds tighter than or.
            if (group.size() > 1) {
                where.append("(");
            }
            for (int j = 0; j < group.size(); j++) {
                if (j > 0) {
                    where.append(" or ");
                }
                where.append(group.get(j));
            }
            if (group.size() > 1) {
                where.append(")");
            }
            values.addAll(condValues.get(i));
        }
        set(WHERE, where.toString());
        set(WHERE_VALUES, values);
    }
}
