/*
 * Starts the task on a new, unpooled thread and returns at once.
 */
package com.google.appinventor.components.runtime.util;

public class AsynchUtil {
    // 在新线程中执行
    public static void runAsynchronously(Runnable call) {
        new Thread(call).start();
    }
}
