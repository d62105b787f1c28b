/*
 * Wraps a message as a Runnable that shows it as a long toast over the form held by the given
 * MyAppInvHTTPD.
 */
package com.google.appinventor.components.runtime.util;

import android.widget.Toast;

class ShowMessageTask implements Runnable {
    final MyAppInvHTTPD owner;
    final String message;

    ShowMessageTask(MyAppInvHTTPD owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(owner.form, message, Toast.LENGTH_LONG).show();
    }
}
