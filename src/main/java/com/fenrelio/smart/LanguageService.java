/*
 * Stores a chosen language in SDK preferences under a key built from a SHA-1 hash of the
 * configured user agent plus "_lang". Calls made before onConfigure supplies a config are queued
 * through runWhenReady and replayed in order once it arrives. onConfigure first applies the
 * config's own default language and then replays the queue, so a queued setLanguage call wins over
 * that default. getProvider returns a reader of the stored value, or, before configuration, one
 * that logs an error and returns null.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class LanguageService extends ServiceModule {

    private SdkConfig config = null;
    private List<Runnable> pendingTasks = null;
    private static LanguageService instance;

    public static void setLanguage(String lang) {
        if (getInstance().config != null) {
            applyLanguage(getInstance().config, lang);
        } else {
            // Deferred: the queued lambda re-enters setLanguage, which by then finds the config
            // set and applies it directly.
            getInstance().runWhenReady(() -> setLanguage(lang));
        }
    }

    public static Labeled getProvider() {
        if (getInstance().config != null) {
            return languageProvider(getInstance().config);
        }

        return uninitializedProvider();
    }

    private static Labeled uninitializedProvider() {
        return () -> {
            Logger.logError("Trying to use uninitialized PreferenceServices!");
            Logger.printCallStack();
            return null;
        };
    }

    static LanguageService getInstance() {
        if (instance == null) {
            instance = new LanguageService();
        }
        return instance;
    }

    @Override
    protected void onInitialize(Context context) {
    }

    @Override
    protected void onConfigure(Context context, SdkConfig config) {
        // The config must be stored before the pending tasks run; otherwise each replayed
        // setLanguage would find it null and queue itself again.
        LanguageService.getInstance().config = config;
        applyConfig(config);
        runPendingTasks();
    }

    @Override
    protected void onStop() {
    }

    private void applyConfig(SdkConfig config) {
        applyLanguage(config, config.getSearchQuery());
    }

    @Override
    protected void onRelease(Context context) {
    }

    private void runPendingTasks() {
        if (pendingTasks != null) {
            for (final Runnable task : pendingTasks) {
                task.run();
            }
        }
        // Later runWhenReady calls start a fresh list.
        pendingTasks = null;
    }

    /**
     * Cuts at the first occurrence of the suffix: ("en_US", "_") gives "en". A string without the
     * suffix is returned unchanged.
     */
    private static String removeSuffix(final String s, final String suffix) {
        if (s.contains(suffix)) {
            return s.substring(0, s.indexOf(suffix));
        }
        return s;
    }

    private static String normalize(String lang) {
        // Strips a region part in either form, so "pt-BR" becomes "pt" and "en_US" becomes "en".
        return removeSuffix(removeSuffix(lang, "_"), "-");
    }

    private static String localePrefix(SdkConfig config) {
        String apiKey = config.getUserAgent();
        // The hash prefix gives each user-agent value its own preference key.
        return SdkUtils.sha1(apiKey) + "_";
    }

    private static String languageKey(SdkConfig config) {
        return localePrefix(config) + "lang";
    }

    private static Labeled languageProvider(final SdkConfig config) {
        return () -> SdkPreferences.getInstance().getString(languageKey(config), null);
    }

    private static void applyLanguage(final SdkConfig config, final String lang) {
        String key = languageKey(config);
        if (lang != null) {
            // The check runs on the language as given, and normalization happens only afterwards,
            // so "en-GB" is checked whole but saved as "en".
            if (config.hasRouteFilter(lang)) {
                final String normalized = normalize(lang);
                SdkPreferences.getInstance().putString(key, normalized);
                Logger.logDebug("language set: " + normalized);
            } else {
                Logger.logDebug("language not supported: " + lang);
            }
        } else {
            // A null language records null under the key, which the log reports as the default.
            SdkPreferences.getInstance().putString(key, null);
            Logger.logDebug("language set: default");
        }
    }

    private void runWhenReady(Runnable runnable) {
        if (pendingTasks == null) {
            pendingTasks = new ArrayList<>();
        }
        pendingTasks.add(runnable);
    }
}
