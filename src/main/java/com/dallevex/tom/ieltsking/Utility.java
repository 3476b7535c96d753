/*
 * Holds a static helper for one-off alerts. The OK button has no listener, so tapping it only
 * closes the dialog.
 */
package com.dallevex.tom.ieltsking;

import android.app.AlertDialog;
import android.content.Context;

public class Utility
{
    /**
     * Shows the message in an alert with an OK button that dismisses it.
     */
    public static void ShowMessageBox(Context context, String message)
    {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
    }
}
