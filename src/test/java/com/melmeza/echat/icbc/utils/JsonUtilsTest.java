package com.melmeza.echat.icbc.utils;

import android.app.Application;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * JSON 与 Bean 互转（org.json 来自 Android，所以用 Robolectric）以及 OutBean 的应答约定
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonUtilsTest {

    @Test
    public void nestedBeansAndListsSurviveRoundTrip() {
        List<Bean> likes = new ArrayList<Bean>();
        // These values are above Integer.MAX_VALUE (2147483647), so they must come back as Long.
        likes.add(new Bean().set("USER_CODE", "u1").set("TIME_MILLIS", 1700000000123L));
        likes.add(new Bean().set("USER_CODE", "u2").set("TIME_MILLIS", 1700000000456L));
        // The id given here must survive as getId() after the round trip.
        Bean feed = new Bean("f1")
                .set("TEXT", "你好, \"world\"")
                .set("LAST_MODIFIED", 1700000000789L)
                .set("VISIBLE_RANGE", 2)
                .set("DELETE", true)
                .set("LIKE_USERS", likes)
                .set("POSITION", new Bean().set("address", "北京").set("latitude", 39.9));

        Bean back = JsonUtils.toBean(JsonUtils.toJson(feed));

        assertEquals("f1", back.getId());
        assertEquals("你好, \"world\"", back.getStr("TEXT"));
        // The class is checked as well as the value: a long must not come back as Integer or
        // Double. A small int such as 2 must stay Integer.
        assertEquals(Long.class, back.get("LAST_MODIFIED").getClass());
        assertEquals(1700000000789L, back.getLong("LAST_MODIFIED"));
        assertEquals(Integer.class, back.get("VISIBLE_RANGE").getClass());
        assertEquals(2, back.getInt("VISIBLE_RANGE"));
        assertEquals(Boolean.TRUE, back.get("DELETE"));
        assertTrue(back.getBoolean("DELETE"));

        List<Bean> backLikes = back.getList("LIKE_USERS");
        assertEquals(2, backLikes.size());
        assertTrue(backLikes.get(1) instanceof Bean);
        assertEquals("u2", backLikes.get(1).getStr("USER_CODE"));
        assertEquals(1700000000456L, backLikes.get(1).getLong("TIME_MILLIS"));

        Bean position = back.getBean("POSITION");
        assertEquals("北京", position.getStr("address"));
        // A delta of 0 requires the double to come back exact.
        assertEquals(39.9, position.getDouble("latitude"), 0);

        // toString is JSON too (task screens pass beans between activities that way)
        assertEquals(back, JsonUtils.toBean(back.toString()));
        // a JSON array of objects comes back as a list of beans
        List<Bean> list = JsonUtils.toBeanList(JsonUtils.toJson(likes));
        // This compares the beans field by field through Bean.equals.
        assertEquals(likes, list);
        // An empty string gives an empty list, not null. Text that is no JSON object gives a null
        // bean.
        assertTrue(JsonUtils.toBeanList("").isEmpty());
        assertNull(JsonUtils.toBean("<html>"));
    }

    @Test
    public void outBeanConventionsOnParsedReplies() {
        OutBean list = new OutBean(JsonUtils.toBean(
                "{\"_MSG_\":\"OK,\",\"_TIME_\":\"0.01\",\"_DATA_\":[{\"ID\":\"a\"},{\"ID\":\"b\",\"N\":3}]}"));
        assertTrue(list.isOk());
        assertFalse(list.isError());
        assertEquals(2, list.getDataList().size());
        assertEquals(3, list.getDataList().get(1).getInt("N"));

        // Without _MSG_ a reply is neither ok nor error. _PK_ becomes the id of the data bean.
        OutBean one = new OutBean(JsonUtils.toBean("{\"_DATA_\":{\"GROUP_CODE\":\"g1\",\"_PK_\":\"g1\"}}"));
        assertFalse(one.isError());
        assertFalse(one.isOk());
        assertEquals("g1", ((Bean) one.getData()).getId());
        assertEquals("g1", one.getBean("_DATA_").getStr("GROUP_CODE"));

        OutBean error = new OutBean(JsonUtils.toBean(
                "{\"_MSG_\":\"ERROR,需要绑定设备,请验证\",\"NEED_BINDING\":1,\"USER_MOBILE\":\"138\"}"));
        assertTrue(error.isError());
        assertFalse(error.isOk());
        // Only the first "ERROR," is cut off. "ERROR,需要绑定设备,请验证" keeps its later comma.
        assertEquals("需要绑定设备,请验证", error.getRealErrorMsg());
        // NEED_BINDING is a number here, where the connection test sends true.
        assertEquals(1, error.getInt("NEED_BINDING"));

        OutBean local = new OutBean().setError("超时");
        assertTrue(local.isError());
        assertEquals("超时", local.getRealErrorMsg());
        assertTrue(new OutBean().setOk("done").isOk());
        // A new OutBean has an empty data list, not null.
        assertTrue(new OutBean().getDataList().isEmpty());
    }
}
