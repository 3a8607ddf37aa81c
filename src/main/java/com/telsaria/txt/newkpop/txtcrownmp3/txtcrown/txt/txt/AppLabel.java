/*
 * Gives the app's label, looked up by resource id when the manifest names a resource and loaded
 * through the package manager otherwise.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.content.Context;

/**
 * The app's label as the manifest gives it.
 */
final class AppLabel {

    private AppLabel() {
    }

    // 0 when the manifest gives the label as plain text.
    static int getResourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static CharSequence getText(Context context, int resId) {
        // A label written as plain text has id 0, and getText would throw for id 0, so it goes to
        // loadLabel instead.
        if (resId > 0) {
            return context.getText(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
    }
}
