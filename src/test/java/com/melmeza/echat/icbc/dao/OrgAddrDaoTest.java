package com.melmeza.echat.icbc.dao;

import android.app.Application;

import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * 组织通讯录 DAO 经 BaseDao 在 SQLite 上的保存（合并而非重复或整行覆盖）、条件、排序分页和删除
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrgAddrDaoTest {

    /**
     * Every user is OTYPE 3 under d1, so only SORT tells them apart in the ordered queries.
     */
    private static Bean user(String id, String name, int sort) {
        return new Bean().set("ID", id).set("NAME", name).set("ENAME", name.toLowerCase())
                .set("OTYPE", 3).set("ODEPT", "d1").set("PID", "d1").set("DEPT_NAME", "Office")
                .set("SORT", sort);
    }

    private static List<String> ids(List<Bean> list) {
        List<String> ids = new ArrayList<String>();
        for (Bean bean : list) {
            ids.add(bean.getStr("ID"));
        }
        return ids;
    }

    @Test
    public void saveQueryAndDeleteThroughBaseDao() {
        // The DAO reads EChatApp.applicationContext, so it must be set before the DAO is built.
        EChatApp.applicationContext = RuntimeEnvironment.getApplication();
        OrgAddrDao dao = new OrgAddrDao();
        // Clear rows left by earlier runs, since the counts below are exact.
        dao.clear();

        dao.save(user("u1", "Li Lei", 9));
        dao.save(user("u2", "Han Meimei", 10));
        dao.save(user("u3", "Lin Tao", 2));
        // a department whose English name matches the search text
        dao.save(new Bean().set("ID", "d2").set("NAME", "Dept Two").set("ENAME", "li department")
                .set("OTYPE", 2).set("ODEPT", "d1").set("SORT", 50));

        // saving an existing key updates only the given fields: no second row, other fields kept
        dao.save(new Bean().set("ID", "u1").set("UF_FLAG", "1"));
        Bean u1 = OrgAddrDao.get("u1");
        assertEquals("Li Lei", u1.getStr("NAME"));
        assertEquals("1", u1.getStr("UF_FLAG"));
        assertEquals(9, u1.getInt("SORT"));
        // Four rows: three users and d2. The partial save of u1 added none.
        assertEquals(4, dao.finds(null).size());
        // Only u1 has UF_FLAG 1.
        assertEquals(Arrays.asList("u1"), ids(dao.findCommon()));

        // the like conditions are or-ed inside one group, and-ed with OTYPE = 3
        assertEquals(Arrays.asList("u1", "u3"), ids(dao.search("li")));
        // a raw _WHERE_ fragment ("and ...") with order, limit and page
        assertEquals(Arrays.asList("u1"), ids(dao.findLocal("Li%")));

        // ordering is numeric and the page is an offset after ordering: SORT 10, 9, 2 -> page 2 of 1 is u1
        SqlBean page = new SqlBean().and("OTYPE", "3").desc("SORT").limit(1).page(2);
        assertEquals(Arrays.asList("u1"), ids(dao.finds(page)));
        // "10" is passed as a string, but the comparison is numeric: 9 and 2 pass. A text
        // comparison would drop "9", since "9" sorts after "10".
        SqlBean older = new SqlBean().and("OTYPE", 3).andLT("SORT", "10");
        assertEquals(Arrays.asList("u1", "u3"), ids(dao.finds(older)));

        // rows under d1 that are not common contacts (UF_FLAG null counts as "not 1"), then its depts
        dao.delData("d1");
        // u2 and u3 go (UF_FLAG null), as does the department d2; u1 stays as a common contact.
        assertEquals(Arrays.asList("u1"), ids(dao.finds(null)));

        // del keeps the row but drops it from the common contacts
        dao.del("u1");
        assertEquals(0, dao.findCommon().size());
        assertNotNull(OrgAddrDao.get("u1"));

        // delete returns the number of rows removed: 1, then 0 once the row is gone.
        assertEquals(1, dao.delete("u1"));
        assertNull(OrgAddrDao.get("u1"));
        assertEquals(0, dao.delete("u1"));
    }
}
