/*
 * Turns text into a lowercase string of initials. Each char above 128 becomes the first letter of
 * its first toneless pinyin reading, and other chars are kept. All non-word characters are then
 * removed. For example, "张三 a-b" becomes "zs a-b" and then "zsab". Chars with no reading are
 * dropped, and null or empty input gives "".
 */
package com.autonavi.love.util;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {

	public static String toPinyin(String str) {
		if (!TextUtils.isEmpty(str)) {
			StringBuffer buffer = new StringBuffer();
			char[] chars = str.toCharArray();
			HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
			format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
			format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			for (int i = 0; i< chars.length; i++) {
				if (chars[i] > 128) { // 非ASCII码
					try {
						String[] py = PinyinHelper.toHanyuPinyinStringArray(chars[i], format);
						if (py != null) {
							// For a character with several readings, only the first reading's
							// initial is used.
							buffer.append(py[0].charAt(0));
						}
					} catch (BadHanyuPinyinOutputFormatCombination e) {
						e.printStackTrace();
					}
				} else {
					buffer.append(chars[i]);
				}
			}
			return buffer.toString().replaceAll("\\W", "").trim();
		} else {
			return "";
		}
	}
}
