/*
 * Shows a short toast with the given text; call it from a thread with a looper, normally the main
 * thread.
 */
package com.garlator.dyrz.utils;

import android.content.Context;
import android.widget.Toast;

public class T {
    public static void showShort(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
