/*
 * Limits Java deserialization to listed data classes. ObjectInputStream calls resolveClass for
 * each class descriptor before loading it, and any name that is not listed, and not in the
 * gnu.math package, aborts the read with InvalidClassException.
 */
package com.google.appinventor.components.runtime.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

// 读取推送数据：只接受 Object 数组、文本、数字、布尔值、列表和它们的数组，其他类一律拒绝
class DataObjectInputStream extends ObjectInputStream {
    static final List<String> DATA_CLASSES = Arrays.asList(
            "java.lang.Object", "java.lang.String", "java.lang.Boolean", "java.lang.Character",
            "java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Short",
            "java.lang.Byte", "java.lang.Double", "java.lang.Float",
            "java.math.BigInteger", "java.math.BigDecimal",
            "java.util.ArrayList", "java.util.Arrays$ArrayList", YailList.class.getName(),
            "gnu.lists.FString", "gnu.lists.AbstractCharVector", "gnu.lists.SimpleVector");

    DataObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        if (!name.matches("\\[+[ZBCSIJFD]")) {
            name = name.replaceAll("^\\[+L(.*);$", "$1");
            // Kawa 的数字类型
            if (!name.startsWith("gnu.math.") && !DATA_CLASSES.contains(name))
                throw new InvalidClassException(desc.getName(), "不接受的数据类型");
        }
        return super.resolveClass(desc);
    }
}
