/*
 * Builds and shows a non-cancelable alert saying the connection was lost. showDisconnectDialog
 * posts it to the UI thread, and the reconnect flag decides whether a relaunch button appears.
 */
package com.google.appinventor.components.runtime.util;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;

import com.google.appinventor.components.runtime.Notifier;

class DisconnectDialog implements Runnable {
    final MyAppInvHTTPD owner;
    final boolean reconnect;

    DisconnectDialog(MyAppInvHTTPD owner, boolean reconnect) {
        this.owner = owner;
        this.reconnect = reconnect;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = Notifier.alertDialogBuilder(owner.form);
        AlertDialog dialog = builder.create();
        dialog.setTitle("提示");
        dialog.setCancelable(false);
        dialog.setMessage(new SpannableString(Html.fromHtml("连接已断开，请重新连接")));
        // With reconnect, the positive button relaunches the app and the acknowledge button moves
        // to the negative slot. Without it, acknowledge is the only button and takes the positive
        // slot.
        if (reconnect) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "重新连接", new RelaunchClickListener(this));
        }
        dialog.setButton(
                reconnect?DialogInterface.BUTTON_NEGATIVE:DialogInterface.BUTTON_POSITIVE,
                "知道了",
                new DismissClickListener(this));
        dialog.show();
    }
}
