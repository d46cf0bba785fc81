package com.selratia.adham_slimane;

import android.content.Context;

/**
 * The app's own name, shared when there is nothing else to share.
 */
final class AppUtils {
    private AppUtils() {
    }

    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
