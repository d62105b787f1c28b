/*
 * Listener for the acknowledge button. Its click does nothing itself, so pressing it just lets the
 * AlertDialog close as its buttons do by default.
 */
package com.google.appinventor.components.runtime.util;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final DisconnectDialog dialog;

    DismissClickListener(DisconnectDialog d) {
        dialog = d;
    }

    @Override
    public void onClick(DialogInterface ignore, int id) { }
}
