package com.melmeza.echat.icbc.utils;

import com.melmeza.echat.icbc.UserName2PinyinUtils;

/**
 * 汉字转拼音（全拼、首字母），交给 UserName2PinyinUtils：汉字取第一个读音（首字按特殊姓氏表），
 * 小写无声调，全拼中ü写作v；其他字符原样保留。
 */
public class Trans2PinYin {
    private static Trans2PinYin instance;

    public static synchronized Trans2PinYin getInstance() {
        if (instance == null) {
            instance = new Trans2PinYin();
        }
        return instance;
    }

    /**
     * 全拼，例如 "张三abc" -> "zhangsanabc"
     */
    public String convertAll(String str) {
        return toQuanpin(str);
    }

    /**
     * 首字母大写，用作通讯录分组，例如 "张三" -> "Z"；
     * 为空或首字符不是字母时返回 "#"
     */
    public String toShouzimuCapital(String str) {
        String shouzimu = toShouzimu(str);
        // Empty input gives no initials and falls through to "#".
        if (shouzimu.length() == 0) {
            return "#";
        }
        char c = Character.toUpperCase(shouzimu.charAt(0));
        // Only ASCII A to Z counts. A digit or other symbol as the first character gives "#".
        if (c >= 'A' && c <= 'Z') {
            return String.valueOf(c);
        }
        return "#";
    }

    /**
     * 全拼，例如 "张三" -> "zhangsan"；pinyin4j 把ü写作 "u:"，这里写作手机键盘输入的v
     */
    public static String toQuanpin(String str) {
        // For example, "lü" comes back as "lu:" and is returned as "lv".
        return UserName2PinyinUtils.toPinyin(str).replace("u:", "v");
    }

    /**
     * 首字母，例如 "张三" -> "zs"
     */
    public static String toShouzimu(String str) {
        return UserName2PinyinUtils.toPinyinHead(str);
    }
}
