/*
 * Turns a string into lowercase pinyin without tones, with ü written as v, converting one
 * character at a time through pinyin4j. Characters with no reading, and any that make the library
 * throw, are copied unchanged, and null input gives an empty string.
 */
package com.veltadex.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * 汉字转拼音（小写、无声调），非汉字原样保留
 */
public class CnToSpellUtil {

	public static String cnToSpell(String chinese) {
		if (chinese == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		for (char c : chinese.toCharArray()) {
			String[] arr = null;
			try {
				arr = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				arr = null;
			}
			if (arr != null && arr.length > 0) {
				// A character with several readings takes the first one listed. Syllables are
				// joined with no separator, e.g. 北京 becomes beijing.
				sb.append(arr[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
