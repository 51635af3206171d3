/*
 * Orders contact entries by sortLetters, with "#" after every other key, which matches the last
 * slot of SideBar.LETTERS.
 */
package com.quaralia.mobileoa.utils;

import com.quaralia.mobileoa.model.MOASortModel;

import java.util.Comparator;

/**
 * 按拼音首字母排序，"#"排在最后
 */
public class PinyinComparator implements Comparator<MOASortModel> {

    @Override
    public int compare(MOASortModel o1, MOASortModel o2) {
        if ("#".equals(o1.getSortLetters()) && !"#".equals(o2.getSortLetters())) {
            return 1;
        }
        if ("#".equals(o2.getSortLetters()) && !"#".equals(o1.getSortLetters())) {
            return -1;
        }
        // When both keys are "#" or neither is, plain string order applies, e.g. "A" before "B";
        // sortLetters must be non-null here.
        return o1.getSortLetters().compareTo(o2.getSortLetters());
    }
}
