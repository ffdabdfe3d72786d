/*
 * Compares strings with the java.text Collator for Locale.CHINA, so sorting follows that locale's
 * collation rules rather than raw char order.
 */
package com.dorlenor.redbean.mobile.cache.sqlite;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders names as a Chinese reader expects: Chinese names by their pinyin.
 */
public class PinyinComparator implements Comparator<String> {
    private final Collator collator = Collator.getInstance(Locale.CHINA);

    @Override
    public int compare(String s1, String s2) {
        return collator.compare(s1, s2);
    }
}
