/*
 * Gives callers a support-library AlertDialog builder for the given context.
 */
package com.google.appinventor.components.runtime;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class Notifier {
    public static AlertDialog.Builder alertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }
}
