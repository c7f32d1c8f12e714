/*
 * Shows a themed alert with an upper-cased title, the given message and a single OK button. The
 * three-argument form passes no callback, and the four-argument form runs its callback when OK is
 * tapped.
 */
package com.velvono.xert.UI;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.velvono.xert.pro.R;

public class AlertUtils {
    public static void okDialog(Context context,String title,String message) {
        okDialog(context,title,message,null);
    }
    public static void okDialog(Context context,String title,String message,Runnable okTapped) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        builder.setTitle(title.toUpperCase());
        builder.setMessage(message);
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // With no callback, tapping OK only dismisses the dialog.
                if (okTapped!=null)
                    okTapped.run();
            }
        });

        builder.show();
    }
}
