/*
 * Calls pollServer repeatedly on the running thread, checking the worker's stopped flag before
 * each call.
 */
package com.google.appinventor.components.runtime.util;

class PollTask implements Runnable {
    final MyAppInvHTTPD httpd;

    PollTask(MyAppInvHTTPD httpd) {
        this.httpd = httpd;
    }

    @Override
    public void run() {
        while (!httpd.stopped)
            httpd.pollServer();
    }
}
