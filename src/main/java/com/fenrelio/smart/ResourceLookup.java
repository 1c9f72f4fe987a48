package com.fenrelio.smart;

import android.content.Context;

/**
 * Looks string and icon resources up by their resource names.
 */
final class ResourceLookup {

    private ResourceLookup() {
    }

    /**
     * The string resource of that name, or the name itself when there is none.
     */
    static String getLocalizedString(Context context, String name) {
        int id = name != null ? context.getResources().getIdentifier(name, "string", context.getPackageName()) : 0;
        return id != 0 ? context.getString(id) : name;
    }

    /**
     * The drawable resource of that name, or 0 when there is none.
     */
    static int getIconResId(Context context, String name) {
        return name != null ? context.getResources().getIdentifier(name, "drawable", context.getPackageName()) : 0;
    }
}
