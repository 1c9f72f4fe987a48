package com.fenrelio.smart;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Static front of the search: the repository searched by the search sheet, the configured
 * suggestions and non-searchable CSS classes, and the listeners that run while search is active.
 */
final class SearchManager {
    private static SuggestionSearch provider = null;
    private static List<MapItem> suggestionQueries = new ArrayList<>();
    private static String[] cssClasses = new String[0];
    private static final Set<LifecycleListener> listeners = new CopyOnWriteArraySet<>();
    private static boolean active = false;

    private SearchManager() {
    }

    static void initProvider(Context context) {
        provider = new SuggestionSearch(context.getApplicationContext());
    }

    /**
     * A suggestion that does not parse is logged and left out.
     */
    static void configure(Context context, SdkConfig config) {
        List<MapItem> queries = new ArrayList<>();
        JSONArray suggestions = config.getSearchSuggestions();
        for (int i = 0; i < suggestions.length(); i++) {
            try {
                queries.add(SuggestionQuery.from(context, suggestions.getJSONObject(i)));
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        suggestionQueries = queries;
        cssClasses = config.getNonSearchableCssClasses();
    }

    static void activate() {
        active = true;
        for (LifecycleListener listener : listeners) {
            listener.onStart();
        }
    }

    /**
     * Stops and forgets the listeners; the next start adds its own.
     */
    static void deactivate() {
        active = false;
        for (LifecycleListener listener : listeners) {
            listener.onStop();
        }
        listeners.clear();
    }

    /**
     * A listener added while search is active is started at once.
     */
    static void addListener(LifecycleListener listener) {
        listeners.add(listener);
        if (active) {
            listener.onStart();
        }
    }

    static SuggestionSearch getProvider() {
        return provider;
    }

    static List<MapItem> getSuggestionQueries() {
        return suggestionQueries;
    }

    static String[] getCssClasses() {
        return cssClasses;
    }
}
