/*
 * Opens a system settings screen, trying more and more general screens until one starts, and
 * reports whether any did.
 */
package com.normebex.labeled.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class SettingsUtils {
    /**
     * Version code M is API level 23.
     */
    public static boolean isAtLeastMarshmallow() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    // Attempt to open the app specific settings screen
    public static boolean openAppSettings(Context context) {
        // A null action skips the screen the caller would choose and starts at this app's details
        // page.
        return openSettingsScreen(context, null);
    }

    // Open a app settings screen with fallback options
    public static boolean openSettingsScreen(Context context, String action) {
        boolean opened = false;
        // startActivity throws when no activity handles the intent, so each attempt is wrapped and
        // a failure moves on to the next.
        if (action != null) {
            try {
                context.startActivity(new Intent(action));
                opened = true;
            } catch (Exception ignored) { }
        }
        if (!opened) {
            try {
                // The package URI selects this app's own details page; if that fails, the list of
                // all applications is tried, then the general application settings.
                Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(i);
                opened = true;
            } catch (Exception ignored) {
                try {
                    context.startActivity(
                            new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"));
                    opened = true;
                } catch (Exception ignored2) {
                    try {
                        context.startActivity(
                                new Intent("android.settings.APPLICATION_SETTINGS"));
                        opened = true;
                    } catch (Exception ignored3) { }
                }
            }
        }
        // False only when every attempt threw.
        return opened;
    }
}
