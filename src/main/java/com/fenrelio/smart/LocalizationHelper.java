/*
 * Turns a localization key into display text from Android string resources. Known navigation and
 * movement keys map to fixed resources, and any other key is lower-cased and looked up through
 * ResourceLookup. A null key is returned unchanged. One shared DefaultTranslator instance is held
 * in a static field and handed out by getTranslator.
 */
package com.fenrelio.smart;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class LocalizationHelper {
    static interface Translator {
        String translate(@NonNull Context context, @Nullable String localizationKey);
    }

    public static class DefaultTranslator implements Translator {
        public String translate(@NonNull Context context, @Nullable String localizationKey) {
            // Checked first because switching on a null String throws a NullPointerException.
            if(localizationKey != null) {
                // Matching is case-sensitive: "Elevator" misses the elevator case and goes to the
                // default branch, which looks it up as "elevator".
                switch (localizationKey) {
                    case "elevator":
                        localizationKey = context.getString(R.string.elevator);
                        break;
                    case "escalator":
                        localizationKey = context.getString(R.string.escalator);
                        break;
                    case "stairs":
                        localizationKey = context.getString(R.string.stairs);
                        break;
                    case "continue":
                    // These three keys share one resource, so continue, waypoint and destination
                    // show the same text.
                    case "waypoint":
                    case "destination":
                        localizationKey = context.getString(R.string.sp_continue);
                        break;
                    case "enter":
                        localizationKey = context.getString(R.string.sp_enter);
                        break;
                    case "go":
                        localizationKey = context.getString(R.string.sp_go);
                        break;
                    case "go_downwards":
                        localizationKey = context.getString(R.string.sp_go_down);
                        break;
                    case "go_upwards":
                        localizationKey = context.getString(R.string.sp_go_up);
                        break;
                    case "turn_left":
                        localizationKey = context.getString(R.string.sp_turn_left);
                        break;
                    case "turn_right":
                        localizationKey = context.getString(R.string.sp_turn_right);
                        break;
                    case "turn_sharp_left":
                        localizationKey = context.getString(R.string.sp_turn_sharp_left);
                        break;
                    case "turn_sharp_right":
                        localizationKey = context.getString(R.string.sp_turn_sharp_right);
                        break;
                    case "turn_slight_left":
                        localizationKey = context.getString(R.string.sp_turn_slight_left);
                        break;
                    case "turn_slight_right":
                        localizationKey = context.getString(R.string.sp_turn_slight_right);
                        break;
                    default: // try to localize string
                        // Only this branch lower-cases the key. What comes back for a name with no
                        // matching resource depends on ResourceLookup.
                        localizationKey = ResourceLookup.getLocalizedString(context, localizationKey.toLowerCase());
                        break;
                }
            }
            return localizationKey;
        }
    }


    private static Translator translator = new DefaultTranslator();
    /**
     * Returns the same instance on every call; within this class the field is assigned only where
     * it is declared.
     */
    public static Translator getTranslator() {
        return translator;
    }
}
