/*
 * Checks StringUtil: Base64 of UTF-8 text and back again, MD5, SHA-1 and SHA-256 hex digests of
 * abc, placeholders filled from a YailList, and regex matches returned as texts or as index pairs.
 */
package com.google.appinventor.components.runtime.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {
    @Test
    public void base64RoundTrip() {
        assertEquals("5L2g5aW9IGFi", StringUtil.base64Encode("你好 ab"));
        assertEquals("你好 ab", StringUtil.base64Decode(StringUtil.base64Encode("你好 ab")));
    }

    @Test
    public void digests() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtil.md5("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", StringUtil.sha1("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", StringUtil.sha256("abc"));
        // An unknown algorithm name gives null rather than throwing.
        assertNull(StringUtil.hash("abc", "NO-SUCH"));
    }

    @Test
    public void replaceList() {
        YailList params = YailList.makeList(new Object[] {"x", 2});
        // \1 and \2 take x and 2; there is no third item, so \3 stays as written.
        assertEquals("x and 2, \\3", StringUtil.replaceList("\\1 and \\2, \\3", params));
        // \0 does not name an item, since placeholders count from 1, so it is left in place.
        assertEquals("\\0x", StringUtil.replaceList("\\0\\1", params));
    }

    @Test
    public void matches() {
        assertEquals(Arrays.asList("1", "22", "333"), StringUtil.matchesList("a1b22c333", "\\d+"));
        // The digit 1 sits at zero-based index 1 and gets 2,3: a one-based start and one past the
        // one-based end; 333 at zero-based 6-8 gives 7,10.
        assertEquals(Arrays.asList(Arrays.asList(2, 3), Arrays.asList(4, 6), Arrays.asList(7, 10)),
                StringUtil.matchesIndexList("a1b22c333", "\\d+"));
        assertEquals(0, StringUtil.matchesList("abc", "\\d+").size());
        // No match gives an empty list in both forms, not null.
        assertEquals(0, StringUtil.matchesIndexList("abc", "\\d+").size());
    }
}
