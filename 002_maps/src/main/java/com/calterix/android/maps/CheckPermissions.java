/*
 * Checks at runtime whether the app or its caller holds the INTERNET permission, and if not, shows
 * an alert titled MapView whose OK button only dismisses it. Nothing is blocked, because the check
 * only informs the user.
 */
package com.calterix.android.maps;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

class CheckPermissions {

    private static boolean checkPermission(Context context, String perm) {
        // True only when the result is PERMISSION_GRANTED.
        return (context.checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
    }

    private static void showDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("MapView")
               .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                   }
               });
        builder.setMessage(message);
        // The dialog needs a context that can show windows, such as an Activity.
        builder.create().show();
    }

    public static void checkPermissions(Context context) {
        if (!checkPermission(context, Manifest.permission.INTERNET)) {
            showDialog(context, "PLEASE ADD PERMESSION '" + Manifest.permission.INTERNET + "'");
        }
    }

}
