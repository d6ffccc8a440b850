/*
 * Shows one toast at a time: the previous toast is cancelled before a new one is made, so rapid
 * calls replace it rather than queue.
 */
package com.normebex.labeled.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    private Toast toast;

    public void show(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public void show(Context context, String text, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, duration);
        toast.show();
    }
}
