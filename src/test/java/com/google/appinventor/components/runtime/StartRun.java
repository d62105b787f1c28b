/*
 * Runs ReplForm once against the push server named by push.server for a set time. It prints each
 * toast, dialog and started intent as the main looper handles them, then lists every regular file
 * under the files directory with its size in bytes.
 */
package com.google.appinventor.components.runtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

// The start run (see README), not part of the plain test run: starts ReplForm with -Dcode,
// polls -Dpush.server for -Dseconds, and prints what the app shows and the files it holds.
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    @Test
    public void run() throws Exception {
        ActivityController<ReplForm> controller = Robolectric.buildActivity(ReplForm.class,
                new Intent().putExtra("code", System.getProperty("code"))).setup();
        ReplForm form = controller.get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int toasts = 0;
        Dialog dialog = null;
        // seconds defaults to 30; every 100 ms, pending main-looper tasks run one at a time so
        // each new toast or dialog prints right after the task that made it.
        for (long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 30); System.currentTimeMillis() < end; Thread.sleep(100)) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                // Comparing counts rather than text means two identical toasts both print.
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts++;
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                }
                // A dialog prints when the latest one changes by identity: title, message, then
                // positive and optional negative labels, e.g. dialog: T | M | OK, Cancel.
                if (ShadowDialog.getLatestDialog() != dialog) {
                    AlertDialog shown = (AlertDialog) (dialog = ShadowDialog.getLatestDialog());
                    System.out.println("dialog: "
                            + ((TextView) shown.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText() + " | "
                            + ((TextView) shown.findViewById(android.R.id.message)).getText() + " | "
                            + ReplFormTest.button(shown, DialogInterface.BUTTON_POSITIVE)
                            + (ReplFormTest.button(shown, DialogInterface.BUTTON_NEGATIVE) == null ? ""
                                    : ", " + ReplFormTest.button(shown, DialogInterface.BUTTON_NEGATIVE)));
                }
            }
            // Drains every recorded activity start, such as the install intent, printing action,
            // data URI and type.
            for (Intent i; (i = shadowOf(form).getNextStartedActivity()) != null; )
                System.out.println("intent: " + i.getAction() + " " + i.getData() + " " + i.getType());
        }
        Path files = form.getFilesDir().toPath();
        try (Stream<Path> all = Files.walk(files)) {
            // Paths print relative to the files directory, e.g. dir/f2.txt 6.
            for (Path f : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator)
                System.out.println(files.relativize(f) + " " + Files.size(f));
        }
        // Destroying runs onDestroy, which stops both servers and frees port 8001.
        controller.destroy();
    }
}
