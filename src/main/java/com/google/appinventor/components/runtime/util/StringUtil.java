/*
 * Static string helpers: Base64 using the platform default charset, lowercase hex digests via
 * MessageDigest, substitution of backslash-number placeholders from a YailList, and regex match
 * lists with 1-based positions.
 */
package com.google.appinventor.components.runtime.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    /**
     * NO_WRAP keeps the encoded output on a single line.
     */
    public static String base64Encode(String original) {
        return Base64.encodeToString(original.getBytes(), Base64.NO_WRAP);
    }
    public static String base64Decode(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT));
    }
    private static char[] HEX_DIGITS = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    public static String md5(String original) {
        return hash(original, "MD5");
    }
    public static String sha1(String original) {
        return hash(original, "SHA-1");
    }
    public static String sha256(String original) {
        return hash(original, "SHA-256");
    }
    /**
     * Returns null when the algorithm is unknown, because the exception is swallowed. Each byte
     * becomes two hex chars, high nibble first, so 0x3f gives "3f".
     */
    public static String hash(String original, String algorithm) {
        String result = null;
        try {
            MessageDigest alg = MessageDigest.getInstance(algorithm);
            alg.update(original.getBytes());
            byte[] bytes = alg.digest();
            char[] hash = new char[bytes.length * 2];
            int k = 0;
            for (byte b : bytes) {
                // On a byte, >>> first sign-extends it to int, so the & 0xf mask is what keeps the
                // index in 0..15. For -1 the shift gives 0x0fffffff, and masking leaves 15.
                hash[k++] = HEX_DIGITS[b >>> 4 & 0xf];
                hash[k++] = HEX_DIGITS[b & 0xf];
            }
            result = new String(hash);
        } catch (Exception e) {
        }
        return result;
    }
    
    /**
     * Replaces "\N" with the Nth list item (1-based) and copies the text between matches. With
     * params ["Bob"], "Hi \1!" becomes "Hi Bob!". Out-of-range numbers such as "\0" or "\5" stay
     * as written.
     */
    public static String replaceList(String template, YailList params) {
        StringBuilder buf = new StringBuilder();
        int end = 0;
        int n = params.size();
        Matcher m = Pattern.compile("\\\\\\d+").matcher(template);
        while (m.find()) {
            // A digit run too long for an int makes parseInt throw.
            int k = Integer.parseInt(template.substring(m.start() + 1, m.end()));
            if (m.start() > 0) {
                buf.append(template.substring(end, m.start()));
                if (k > 0 && k <= n) {
                    buf.append(params.getString(k - 1));
                } else {
                    buf.append(m.group());
                }
                end = m.end();
            } else {
                // An out-of-range match at index 0 appends nothing and leaves end at 0. The next
                // match's prefix, or the final whole-template append, then includes it literally.
                if (k > 0 && k <= n) {
                    buf.append(params.getString(k - 1));
                    end = m.end();
                }
            }
        }
        if (end != 0) {
            buf.append(template.substring(end));
        } else {
            buf.append(template);
        }
        return buf.toString();
    }
    
    public static YailList matchesList(String text, String regex) {
        List result = new ArrayList();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            result.add(text.substring(m.start(), m.end()));
        }
        return YailList.makeList(result);
    }

    /**
     * Start and end are shifted to 1-based, and end stays exclusive. For example, matching "b" in
     * "abc" gives [2, 3].
     */
    public static YailList matchesIndexList(String text, String regex) {
        List result = new ArrayList();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            result.add(
                YailList.makeList(new Object[] {m.start() + 1, m.end() + 1}));
        }
        return YailList.makeList(result);
    }
}
