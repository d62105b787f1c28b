/*
 * Restarts the app when the user picks reconnect. It schedules the package's launch intent with
 * AlarmManager about 100 ms ahead, then finishes the form and exits the process so the alarm can
 * start a fresh one.
 */
package com.google.appinventor.components.runtime.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

class RelaunchClickListener implements DialogInterface.OnClickListener {
    final DisconnectDialog dialog;

    RelaunchClickListener(DisconnectDialog d) {
        dialog = d;
    }

    @Override
    public void onClick(DialogInterface ignore, int id) {
        AlarmManager mgr = (AlarmManager)dialog.owner.form.getSystemService(Context.ALARM_SERVICE);
        // Any failure while building or scheduling the intent is swallowed. The form still
        // finishes and the process exits, just without a scheduled relaunch.
        try {
            Intent intent = dialog.owner.form.getPackageManager().getLaunchIntentForPackage(dialog.owner.form.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent restartIntent = PendingIntent.getActivity(dialog.owner.form, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent); // 100毫秒钟之后重启程序
        } catch (Exception e) { }
        dialog.owner.form.finish();
        System.exit(0);
    }
}
