/*
 * Provides an ArrayList of objects with factories that copy items from a list or an array, plus a
 * getter that renders one item as text.
 */
package com.google.appinventor.components.runtime.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class YailList extends ArrayList<Object> {
    public static YailList makeList(List<?> items) {
        YailList list = new YailList();
        list.addAll(items);
        return list;
    }

    public static YailList makeList(Object[] items) {
        return makeList(Arrays.asList(items));
    }

    // 第 i 项（从 0 开始）的文本
    public String getString(int i) {
        // String.valueOf turns a null item into the text null rather than throwing.
        return String.valueOf(get(i));
    }
}
