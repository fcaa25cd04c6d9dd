package com.quasavo.mtestm.util;

import com.quasavo.mtestm.model.MyContact;

import java.util.Comparator;

/**
 * Orders contacts by sortLetters, A to Z, with "#" after every letter.
 */
public class PinyinComparator implements Comparator<MyContact> {

    @Override
    public int compare(MyContact o1, MyContact o2) {
        boolean other1 = "#".equals(o1.sortLetters);
        boolean other2 = "#".equals(o2.sortLetters);
        if (other1 || other2) {
            return Boolean.compare(other1, other2);
        }
        return StringUtil.compare(o1.sortLetters, o2.sortLetters);
    }
}
