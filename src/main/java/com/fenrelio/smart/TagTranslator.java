/*
 * Turns tag lists into a pipe-separated keyword string, using a JSON resource that holds a "tags"
 * map per language. The resource is read synchronously under JUnit and asynchronously otherwise,
 * so translate returns "" until it has loaded. An unknown language, a malformed language entry or
 * a missing tag falls back to the raw tag text.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class TagTranslator {
    private JSONObject translations;

    TagTranslator(final Context context) {
        loadTranslations(context);
    }

    private void loadTranslations(final Context context) {
        if (SdkUtils.isJUnitPresent()) {
            // Loading synchronously in tests makes translations available right after
            // construction.
            translations = ResourceLoader.readRawJsonObject(context, R.raw.tag_to_keyword_translations);
            logVersion();
        } else {
            ResourceLoader.loadRawJsonObjectAsync(context, R.raw.tag_to_keyword_translations, jsonObject -> {
                // Assigned from the callback; translate calls before this point return "".
                translations = jsonObject;
                logVersion();
            });
        }
    }

    private void logVersion() {
        try {
            Logger.logDebug("Tag translations: " + translations.getString("version"));
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    String translate(String language, String[] tags) {
        if (tags == null || translations == null) {
            return "";
        }

        if (translations.has(language)) {
            JSONObject fabricConf = null;
            try {
                fabricConf = translations.getJSONObject(language).getJSONObject("tags");
            } catch (JSONException e) {
                Logger.logException(e);
            }

            if (fabricConf != null) {
                StringBuilder result = new StringBuilder();

                for (int i = 0; i < tags.length; i++) {
                    String tag = tags[i];
                    try {
                        String v = fabricConf.getString(tag);
                        result.append(v);
                        // With tags ["a","b"], a→"x|" and b→"y" give "x|y" with no doubled pipe,
                        // and a→"x" also gives "x|y". The last tag gets no added separator.
                        if (!v.endsWith("|") && i < tags.length - 1) {
                            result.append("|");
                        }
                    } catch (JSONException | NullPointerException e) {
                        // A tag missing from the map makes getString throw, so the raw tag is used
                        // instead.
                        result.append(tag);
                        if (i < tags.length - 1) {
                            result.append("|");
                        }
                    }
                }

                return result.toString();
            } else {
                Logger.logError("Erroneous R.raw.tag_to_keyword_translations");
                // A language entry without a usable "tags" object is logged and the raw tags are
                // joined.
                return TextUtils.join("|", tags);
            }
        } else {
            return TextUtils.join("|", tags);
        }
    }
}
