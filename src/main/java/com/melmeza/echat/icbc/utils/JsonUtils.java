package com.melmeza.echat.icbc.utils;

import android.util.Log;

import com.melmeza.echat.icbc.services.base.Bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON 与 Bean / List 互转。JSON 对象转为 Bean，数组转为 List（其中的对象为 Bean），数字和布尔保持原类型
 * （Integer、Long、Double、Boolean），null 值转为 null；反向同理，嵌套的 Map 和集合转为嵌套的 JSON。
 */
public class JsonUtils {

    private static final String TAG = "JsonUtils";

    /**
     * 解析 JSON 对象文本，无法解析时返回 null
     */
    public static Bean toBean(String json) {
        // Any exception from parsing or conversion is logged and turns into null, so callers must
        // check for null rather than catch.
        try {
            return toBean(new JSONObject(json));
        } catch (Exception e) {
            Log.e(TAG, "toBean: " + e.getMessage());
            return null;
        }
    }

    public static Bean toBean(JSONObject json) {
        Bean bean = new Bean();
        // Nested objects and arrays are converted recursively, so the Bean holds no org.json
        // types.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            bean.put(key, fromJsonValue(json.opt(key)));
        }
        return bean;
    }

    /**
     * 解析 JSON 数组文本，为空或无法解析时返回空列表
     */
    public static List<Bean> toBeanList(String json) {
        try {
            return toBeanList(new JSONArray(json));
        } catch (Exception e) {
            Log.e(TAG, "toBeanList: " + e.getMessage());
            return new ArrayList<Bean>();
        }
    }

    @SuppressWarnings("unchecked")
    public static List<Bean> toBeanList(JSONArray array) {
        // The cast is unchecked. Elements that are not JSON objects stay numbers, strings or
        // lists, and fail only when read as a Bean.
        return (List<Bean>) (List<?>) toList(array);
    }

    private static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJsonValue(array.opt(i)));
        }
        return list;
    }

    private static Object fromJsonValue(Object value) {
        // JSONObject.NULL becomes a real null, so callers need only one null check.
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return toBean((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value;
    }

    public static String toJson(Map<?, ?> map) {
        return toJSONObject(map).toString();
    }

    public static String toJson(List<?> list) {
        return toJSONArray(list).toString();
    }

    public static String mapsToJson(Map<?, ?> map) {
        return toJson(map);
    }

    public static JSONObject toJSONObject(Map<?, ?> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            try {
                // String.valueOf lets any key type through: the key 1 becomes "1" and a null key
                // becomes "null". An entry that put refuses, such as NaN, is logged and left out,
                // and the rest are kept.
                json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            } catch (JSONException e) {
                Log.e(TAG, "toJSONObject: " + e.getMessage());
            }
        }
        return json;
    }

    public static JSONArray toJSONArray(Collection<?> list) {
        JSONArray array = new JSONArray();
        for (Object item : list) {
            array.put(toJsonValue(item));
        }
        return array;
    }

    private static Object toJsonValue(Object value) {
        // Null is checked first because it matches no instanceof test below, and toString would
        // fail on it.
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof Map) {
            return toJSONObject((Map<?, ?>) value);
        } else if (value instanceof Collection) {
            return toJSONArray((Collection<?>) value);
        } else if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) {
                array.put(toJsonValue(item));
            }
            return array;
        } else if (value instanceof Number || value instanceof Boolean || value instanceof String
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        // Any other object, such as an enum or a date, is written as its toString() text.
        return value.toString();
    }
}
