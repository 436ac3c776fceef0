package com.alviza.android.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Sort keys for Chinese names: each Han character becomes its pinyin, e.g. "张三" gives "zhang san".
 */
public class PinyinKeyGenerator {
    private static final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    static {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /**
     * @param separate put a space after each syllable, so that syllables sort one by one
     */
    public static String generateKey(String name, boolean separate) {
        if (name == null) {
            return "";
        }
        StringBuilder key = new StringBuilder();
        for (char c : name.toCharArray()) {
            String[] pinyin = null;
            try {
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                LogUtils.verboseWithException("Bad pinyin format", e);
            }
            if (pinyin != null && pinyin.length > 0) {
                key.append(pinyin[0]);
                if (separate) {
                    key.append(' ');
                }
            } else {
                key.append(c);
            }
        }
        return key.toString().trim();
    }
}
