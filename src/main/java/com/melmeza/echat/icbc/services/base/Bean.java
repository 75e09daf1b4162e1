package com.melmeza.echat.icbc.services.base;

import com.melmeza.echat.icbc.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据对象：以键值对保存一条记录或一次请求/应答的数据，值可以是字符串、数字、布尔、嵌套的 Bean 或 Bean 列表。
 * 主键放在 "_PK_" 下。取值方法在键不存在时返回空值（""、0、false、空 Bean、空列表），不返回 null。
 */
public class Bean extends HashMap<Object, Object> {

    private static final long serialVersionUID = 1L;

    private static final String KEY_ID = "_PK_";

    public Bean() {
        super();
    }

    /**
     * 以主键构造
     */
    public Bean(String id) {
        super();
        setId(id);
    }

    /**
     * 复制另一个 Map 的全部键值（浅复制）
     */
    public Bean(Map<?, ?> map) {
        super(map);
    }

    public String getId() {
        return getStr(KEY_ID);
    }

    public Bean setId(String id) {
        super.put(KEY_ID, id);
        return this;
    }

    /**
     * 设置值，返回自身以便连写
     */
    public Bean set(Object key, Object value) {
        super.put(key, value);
        return this;
    }

    /**
     * 同 set，返回自身以便连写
     */
    @Override
    public Bean put(Object key, Object value) {
        super.put(key, value);
        return this;
    }

    /**
     * 布尔值保存为 1（真）或 2（假）
     */
    public Bean setBoolean(Object key, boolean value) {
        // True is stored as 1 and false as 2. getBoolean reads 1 as true and 2 (anything but "1")
        // as false.
        super.put(key, value ? 1 : 2);
        return this;
    }

    /**
     * 取值，键不存在或值为 null 时返回默认值；默认值的类型决定返回值的类型（字符串、整数、长整数、浮点、布尔）。
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Object key, T defaultValue) {
        Object obj = get(key);
        if (obj == null) {
            return defaultValue;
        }
        // With a null default the raw value is returned as is. Because the cast is unchecked, a
        // wrong type fails only where the caller uses it.
        if (defaultValue == null || defaultValue.getClass().isInstance(obj)) {
            return (T) obj;
        }
        // An empty value gives the default, so "" with default 5 returns 5.
        if (obj.toString().length() == 0) {
            return defaultValue;
        }
        Object value;
        if (defaultValue instanceof String) {
            value = getStr(key);
        } else if (defaultValue instanceof Integer) {
            value = getInt(key);
        } else if (defaultValue instanceof Long) {
            value = getLong(key);
        } else if (defaultValue instanceof Double) {
            value = getDouble(key);
        } else if (defaultValue instanceof Boolean) {
            value = getBoolean(key);
        } else {
            value = obj;
        }
        return (T) value;
    }

    public String getStr(Object key) {
        Object obj = get(key);
        if (obj == null) {
            return "";
        }
        return obj.toString();
    }

    public int getInt(Object key) {
        Object obj = get(key);
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        // Values that are not numbers are parsed as long and then narrowed, so a value outside int
        // range wraps.
        return (int) getLong(key);
    }

    public long getLong(Object key) {
        Object obj = get(key);
        if (obj == null) {
            return 0;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        String str = obj.toString().trim();
        if (str.length() == 0) {
            return 0;
        }
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            // Decimal text is truncated, so "12.7" gives 12. Non-numeric text throws
            // NumberFormatException.
            return (long) Double.parseDouble(str);
        }
    }

    public double getDouble(Object key) {
        Object obj = get(key);
        if (obj == null) {
            return 0;
        }
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        String str = obj.toString().trim();
        if (str.length() == 0) {
            return 0;
        }
        return Double.parseDouble(str);
    }

    /**
     * 布尔值：true 或 "true"（不区分大小写）或 1（"1"）为真，其余为假。
     */
    public boolean getBoolean(Object key) {
        Object obj = get(key);
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        String str = getStr(key);
        // Only "true" (any case) and "1" count as true; the number 2 and other text give false.
        return "true".equalsIgnoreCase(str) || "1".equals(str);
    }

    /**
     * 取嵌套对象；键不存在时返回空 Bean。值是普通 Map 时包装成 Bean 并放回。
     */
    public Bean getBean(Object key) {
        Object obj = get(key);
        if (obj == null) {
            return new Bean();
        }
        if (obj instanceof Bean) {
            return (Bean) obj;
        }
        if (obj instanceof Map) {
            Bean bean = new Bean((Map<?, ?>) obj);
            // The wrapped Bean replaces the Map, so changes made through the returned Bean stay in
            // this one. The copy is shallow.
            super.put(key, bean);
            return bean;
        }
        // Any other type here throws ClassCastException.
        return (Bean) obj;
    }

    /**
     * 取列表；键不存在时返回空列表。
     */
    @SuppressWarnings("rawtypes")
    public List getList(Object key) {
        Object obj = get(key);
        if (obj == null) {
            return new ArrayList<Object>();
        }
        // A value that is not a List throws ClassCastException. The element type is never checked.
        return (List) obj;
    }

    /**
     * 删除一个键，返回自身以便连写
     */
    @Override
    public Bean remove(Object key) {
        super.remove(key);
        return this;
    }

    public boolean contains(Object key) {
        return containsKey(key);
    }

    /**
     * 值为 null 或空字符串时为空
     */
    public boolean isEmpty(Object key) {
        return getStr(key).length() == 0;
    }

    public boolean isNotEmpty(Object key) {
        return !isEmpty(key);
    }

    /**
     * 按字符串比较某个键的值
     */
    public boolean equals(Object key, Object value) {
        // This overloads Object.equals and does not override it. null compares as "", so a missing
        // key equals null, and the number 1 equals "1".
        return getStr(key).equals(value == null ? "" : value.toString());
    }

    /**
     * 复制：不给键时复制全部键值，给出键时只复制这些键中存在的。
     */
    public Bean copyOf(String... keys) {
        Bean bean = new Bean();
        if (keys == null || keys.length == 0) {
            // This is a shallow copy; nested Beans and lists are shared with this Bean.
            bean.putAll(this);
        } else {
            for (String key : keys) {
                if (containsKey(key)) {
                    // A key that is present with a null value is copied as null.
                    bean.set(key, get(key));
                }
            }
        }
        return bean;
    }

    /**
     * 把另一个 Map 的全部键值复制进来，已有的键被覆盖
     */
    public Bean copyFrom(Map<?, ?> map) {
        if (map != null) {
            putAll(map);
        }
        return this;
    }

    /**
     * 只复制给出的键中对方存在的
     */
    public Bean copyFrom(Map<?, ?> map, String[] keys) {
        if (map != null) {
            // keys must not be null when map is not null.
            for (String key : keys) {
                if (map.containsKey(key)) {
                    super.put(key, map.get(key));
                }
            }
        }
        return this;
    }

    /**
     * JSON 文本，可用 JsonUtils.toBean 解析回来
     */
    @Override
    public String toString() {
        // toString returns JSON, so logging or concatenating a Bean serializes every nested value.
        return JsonUtils.toJson(this);
    }
}
