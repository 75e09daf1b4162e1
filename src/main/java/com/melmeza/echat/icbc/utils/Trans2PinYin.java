package com.melmeza.echat.icbc.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（全拼、首字母）。汉字取第一个读音，小写无声调，ü写作v；
 * 其他字符原样保留。
 */
public class Trans2PinYin {
    private static Trans2PinYin instance;

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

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
        if (shouzimu.length() == 0) {
            return "#";
        }
        char c = Character.toUpperCase(shouzimu.charAt(0));
        if (c >= 'A' && c <= 'Z') {
            return String.valueOf(c);
        }
        return "#";
    }

    /**
     * 全拼，例如 "张三" -> "zhangsan"
     */
    public static String toQuanpin(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            String pinyin = toPinyin(c);
            if (pinyin != null) {
                sb.append(pinyin);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 首字母，例如 "张三" -> "zs"
     */
    public static String toShouzimu(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            String pinyin = toPinyin(c);
            if (pinyin != null) {
                sb.append(pinyin.charAt(0));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 单个汉字的拼音（多音字取第一个读音），不是汉字时返回null
     */
    private static String toPinyin(char c) {
        if (c < 128) {
            return null;
        }
        try {
            String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
                return pinyins[0];
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return null;
    }
}
