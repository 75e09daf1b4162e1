/*
 * Converts Chinese names to lowercase, toneless pinyin, either as a full spelling or as initials.
 * A static table, filled once from a raw resource when the class loads, maps a surname character
 * to a fixed spelling. Both public methods check the first character against that table before
 * falling back to pinyin4j for each character.
 */
package com.melmeza.echat.icbc;

import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.commons.io.IOUtils;

/**
 * 联系人姓名转拼音工具
 */
public class UserName2PinyinUtils {
	// 特殊姓氏（多音字）对应的拼音
	private static Map<String, String> SPEC_LAST_NAME = new ConcurrentHashMap<String, String>();

	static {
		loadSpecialWords();
	}

	/**
	 * 从raw资源读取特殊姓氏表，每行格式：姓,拼音
	 */
	private static void loadSpecialWords() {
		InputStream is = null;
		try {
			is = EChatApp.getInstance().getResources()
					.openRawResource(R.raw.sln);
			// 读取到List中
			List<String> lines = IOUtils.readLines(is, "UTF-8");
			for (String s : lines) {
				String[] values = s.split(",");
				// Only the first two comma-separated fields are kept, and a surname repeated in
				// the file keeps the last spelling read.
				SPEC_LAST_NAME.put(values[0], values[1]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(is);
		}

	}

	/**
	 * 汉字转成拼音
	 * 
	 * @param name
	 * @return
	 */
	public static String toPinyin(String name) {
		if (StringUtils.isEmpty(name)) {
			return "";
		}

		String result = "";
		String ln = name.substring(0, 1);
		// When the first character is in the table, its spelling replaces pinyin4j's reading and
		// only the rest of the name is converted.
		String lnp = SPEC_LAST_NAME.get(ln);
		try {
			if (lnp == null) {
				result = stringToPinyin(name);
			} else {
				String lastStr = name.substring(ln.length());
				result = lnp + stringToPinyin(lastStr);
			}
		} catch (Exception e) {
		}
		// Any exception leaves result empty, since it is assigned only after a conversion
		// completes, so failures yield an empty string rather than a partial one.
		return result;
	}

	/**
	 * 汉字转成拼音首字母
	 * 
	 * @param src
	 * @return
	 */
	public static String toPinyinHead(String src) {
		if (StringUtils.isEmpty(src)) {
			return "";
		}

		String ln = src.substring(0, 1);
		String lnp = SPEC_LAST_NAME.get(ln);
		boolean beginSec = false;
		char[] chars = src.toCharArray();
		StringBuilder sb = new StringBuilder();
		if (lnp != null && lnp.length() > 0) {
			sb.append(lnp.charAt(0));
			beginSec = true;
		}
		int i = 0;
		try {
			for (char c : chars) {
				i++;
				// When the surname initial already came from the table, the first character is
				// skipped so that initial is not appended twice.
				if (beginSec && i == 1) {
					continue;
				}
				String chs = toPinyin(c);
				if (chs != null && chs.length() > 0) {
					sb.append(chs.charAt(0));
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
		}
		return sb.toString();
	}

	private static String stringToPinyin(String str)
			throws BadHanyuPinyinOutputFormatCombination {
		char[] chars = str.toCharArray();
		StringBuilder sb = new StringBuilder();
		for (char c : chars) {
			// ASCII字符原样保留，其余字符转拼音
			if (c < 128) {
				sb.append(c);
			} else {
				sb.append(toPinyin(c));
			}
		}
		return sb.toString();
	}

	private static String toPinyin(char name)
			throws BadHanyuPinyinOutputFormatCombination {
		HanyuPinyinOutputFormat fmt = new HanyuPinyinOutputFormat();
		fmt.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		fmt.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		String[] strs = PinyinHelper.toHanyuPinyinStringArray(name, fmt);
		// pinyin4j returns every reading of a polyphonic character and only the first is used; a
		// character with no reading is kept as itself.
		return strs != null && strs.length > 0 ? strs[0] : String.valueOf(name);
	}
}
