/*
 * Background job behind postDataAsync. It packs the action, the screen name and the separately
 * serialized value into a three-element array and posts it through postData.
 */
package com.google.appinventor.components.runtime.util;

class SendDataTask implements Runnable {
    final MyAppInvHTTPD httpd;
    final String action;
    final String screen;
    final Object value;

    SendDataTask(MyAppInvHTTPD httpd, String action, String screen, Object value) {
        this.httpd = httpd;
        this.action = action;
        this.screen = screen;
        this.value = value;
    }

    @Override
    public void run() {
        // Serializing the value on its own gives the same layout pollServer reads back: action,
        // screen, then value bytes deserialized separately.
        try {
            Object[] data = new Object[] {
                action,
                screen,
                httpd.serialize(value)
            };
            httpd.postData(data);
        } catch (Exception e) {
            // A serialization failure reports the value itself, not the exception message.
            httpd.showMessage("编码数据失败：" + value);
        }
    }
}
