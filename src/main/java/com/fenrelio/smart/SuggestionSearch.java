/*
 * Keeps map items in memory and searches them asynchronously, either by free-text keyword or by
 * tag suggestion. getAsync reads the current location if the SDK is running, picks a task by query
 * type, and runs that task's android Filter: performFiltering scans the shared item set under its
 * lock on a worker thread, and publishResults sorts the matches and passes them to the callback on
 * the thread that started the filter. Matching is a case-insensitive substring test on a
 * lowercased, pipe-joined text built from each item. get and getAll throw
 * UnsupportedOperationException, and other query types get no answer.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class SuggestionSearch implements Repository<MapItem>, Filter.FilterListener {
    /**
     * Fields in the search text are joined with this separator, so a query matches across two
     * fields only if it contains the separator itself.
     */
    private static final String DELIM = "|";
    /**
     * Every access here synchronizes on this set, including the scans on filter worker threads;
     * items that are equal are stored once.
     */
    private final Set<MapItem> items = new HashSet<>();
    private final TagTranslator localizer;

    SuggestionSearch(Context context) {
        localizer = new TagTranslator(context);
    }

    private static String descriptionOf(MapItem item) {
        return item.getDescription();
    }

    private static String titleOf(MapItem item) {
        return item.getTitle();
    }

    private static boolean hasTitleOrDescription(final MapItem item) {
        return hasText(item.getTitle()) || hasText(item.getDescription());
    }

    private static boolean hasDescription(final MapItem item) {
        return hasText(item.getDescription());
    }

    private static boolean hasTitle(final MapItem item) {
        return hasText(item.getTitle());
    }

    /**
     * An item is excluded when any of its lowercased tags occurs within "hidden", or within the
     * joined, lowercased non-searchable class list. For example, classes {"Lobby","Stairs"} give
     * "lobby|stairs", so an item tagged "Stairs" is excluded.
     */
    private static boolean isSearchable(final SearchOptionsBuilder options, final MapItem item) {
        if (containsAnyTag(item.getTags(), "hidden")) {
            return false;
        }

        final String[] csses = options.getNonSearchableCssClasses();
        if (csses != null && csses.length > 0) {
            return !containsAnyTag(item.getTags(), joinLowercase(csses));
        }
        return true;
    }

    private static boolean hasTags(final MapItem item) {
        return item.getTags() != null && item.getTags().length > 0;
    }

    @Override
    public void add(final MapItem item) {
        synchronized (items) {
            items.add(item);
        }
    }

    private static boolean hasLocalizedDescription(final SearchOptionsBuilder options, final MapItem item) {
        return hasText(item.getLocalizedDescription(options.getLanguage()));
    }

    @Override
    public void remove(final MapItem item) {
        synchronized (items) {
            items.remove(item);
        }
    }

    /**
     * Joins the keywords with the separator, for example {"cafe","food"} becomes "cafe|food". It
     * needs at least one keyword, which callers ensure through hasLocalizedKeywords.
     */
    private static String localizedKeywordsJoined(final SearchOptionsBuilder options, final MapItem item) {
        final StringBuilder sb = new StringBuilder();
        final String[] keywords = item.getLocalizedKeywords(options.getLanguage());
        final int max = keywords.length - 1;
        for (int i = 0; ; i++) {
            sb.append(keywords[i]);
            if (i == max) {
                break;
            }
            sb.append(DELIM);
        }
        return sb.toString();
    }

    private static String localizedTitleOf(final SearchOptionsBuilder options, final MapItem item) {
        return item.getLocalizedTitle(options.getLanguage());
    }

    private static boolean hasLocalizedKeywords(final SearchOptionsBuilder options, final MapItem item) {
        return hasEntries(item.getLocalizedKeywords(options.getLanguage()));
    }

    private static boolean hasLocalizedTitle(final SearchOptionsBuilder options, final MapItem item) {
        return hasText(item.getLocalizedTitle(options.getLanguage()));
    }

    /**
     * True when at least one non-null, non-empty tag, lowercased, occurs in text; null tags or
     * null text give false.
     */
    private static boolean containsAnyTag(final String[] tags, final String text) {

        if (tags != null && text != null) {
            for (String tag : tags) {
                if (tag != null && !tag.isEmpty() &&
                        text.contains(tag.toLowerCase(Locale.getDefault()))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public MapItem get(Marker2 query) throws QueryException {
        throw new UnsupportedOperationException();
    }

    /**
     * Every tag must be non-null, non-empty and found in text. An empty tag array gives true, and
     * null tags or null text give false. For example, tags {"food","wc"} against "cafe|food" give
     * false.
     */
    private static boolean containsAllTags(final String[] tags, final String text) {
        if (tags != null && text != null) {
            for (String tag : tags) {
                if (tag == null || tag.isEmpty() ||
                        !text.contains(tag.toLowerCase(Locale.getDefault()))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static String localizedDescriptionOf(SearchOptionsBuilder options, MapItem entry) {
        return entry.getLocalizedDescription(options.getLanguage());
    }

    @Override
    public List<MapItem> getAll(Marker2 query) {
        throw new UnsupportedOperationException();
    }

    private static String joinLowercase(final String[] blacklist) {
        return TextUtils.join(DELIM, blacklist).toLowerCase(Locale.getDefault());
    }

    private static boolean hasText(final String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Sets the distance only when the origin comes from a Fenrelio source; otherwise the item
     * keeps its previous distance.
     */
    private static void updateDistance(final SteerLocation origin, final MapItem item) {
        if (origin != null && origin.getSource().contains("Fenrelio")) {
            final float[] results = new float[2];
            SteerLocation.distanceBetween(origin.getLatitude(), origin.getLongitude(),
                    item.getLocation().getLatitude(), item.getLocation().getLongitude(), results);
            float distance = results[0];
            // Across floors the flat distance is multiplied by the floor difference: 10 two floors
            // apart becomes 20, and one floor apart leaves it unchanged.
            if (origin.getFloorIndex() != item.getLocation().getFloorIndex()){
                distance = distance * Math.abs(origin.getFloorIndex() - item.getLocation().getFloorIndex());
            }

            item.setDistance(Math.round(distance));
        }
    }

    private static boolean hasKeywords(final MapItem item) {
        return hasEntries(item.getKeywords());
    }

    @Override
    public void addAll(final List<MapItem> items) {
        synchronized (this.items) {
            this.items.addAll(items);
        }
    }

    @Override
    public int size() {
        synchronized (items) {
            return items.size();
        }
    }

    @Override
    public void getAsync(final Marker2 query, final ResultCallback2 callback) {
        // origin stays null when the SDK has not started, so no distances are updated and sorting
        // falls back to titles.
        SteerLocation origin = null;
        try {
            origin = SdkController.getSecondaryEngine().getLocation();
        } catch (SdkNotStartedRuntimeException e) {
            // Don't care
        }

        // Any other query type is neither searched nor answered.
        if (query instanceof SuggestionQuery) {
            searchBySuggestion((SuggestionQuery) query, origin, callback);
        } else if (query instanceof SearchRequest) {
            searchByKeyword((SearchRequest) query, origin, callback);
        }
    }

    private void searchByKeyword(final SearchRequest query, final SteerLocation origin, final ResultCallback2 callback) {
        Logger.write("[ QUERY ]", "searching... " + query);
        final KeywordQueryTask task = new KeywordQueryTask(query, items, origin, localizer, callback);
        // The search word is the filter constraint. onFilterComplete does nothing, so results
        // reach the caller only through the task's callback.
        task.getFilter().filter(query.getSearchWord(), this);
    }

    private void searchBySuggestion(final SuggestionQuery query, final SteerLocation origin, final ResultCallback2 callback) {
        Logger.write("[ QUERY ]", "searching... " + query);
        final SuggestionQueryTask task = new SuggestionQueryTask(query, items, origin, localizer, callback);
        // The constraint is null because suggestion matching uses the query's tags, not a search
        // word.
        task.getFilter().filter(null, this);
    }

    private static boolean hasEntries(String[] array) {
        return array != null && array.length > 0;
    }

    @Override
    public void onFilterComplete(int count) {
    }

    /**
     * The subclasses share the live item set, not a copy. startTimeMillis is set in
     * performFiltering and read in publishResults to log elapsed time.
     */
    private static class SearchTaskBase {
        protected final TagTranslator localizer;
        protected final Collection<MapItem> items;
        protected final SteerLocation origin;
        protected final ResultCallback2 listener;
        protected long startTimeMillis;

        protected List<MapItem> sortResults(final SearchOptionsBuilder options, final List<MapItem> results) {
            final Comparator<MapItem> comparator;
            // Distance order is used only under the same origin condition under which
            // updateDistance sets distances; otherwise titles are compared case-insensitively,
            // using localized titles when the query has a language.
            if (options.isSortByDistance() && origin != null && origin.getSource().contains("Fenrelio")) {
                // Ascending, so the nearest items come first.
                comparator = (left, right) -> Integer.compare(left.getDistance(), right.getDistance());
            } else {
                if (options.hasLanguage()) {
                    final String language = options.getLanguage();
                    comparator = (left, right) -> left.getLocalizedTitle(language).compareToIgnoreCase(
                            right.getLocalizedTitle(language));
                } else {
                    comparator = (left, right) -> left.getTitle().compareToIgnoreCase(
                            right.getTitle());
                }
            }
            Collections.sort(results, comparator);
            return results;
        }

        private SearchTaskBase(final Collection<MapItem> items, final SteerLocation origin,
                               final TagTranslator locator, final ResultCallback2 callback) {
            this.items = items;
            this.origin = origin;
            listener = callback;
            this.localizer = locator;
        }
    }

    private static class KeywordQueryTask extends SearchTaskBase implements Filterable {
        private final SearchRequest query;
        private String lowerQuery;

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(final CharSequence constraint) {
                    startTimeMillis = System.currentTimeMillis();
                    final FilterResults results = new FilterResults();
                    // Lowercasing with the default locale, as buildSearchText does, makes the
                    // match case-insensitive; a null search word would fail here.
                    lowerQuery = constraint.toString().toLowerCase(Locale.getDefault());
                    final List<MapItem> finds = new ArrayList<>();
                    if (!TextUtils.isEmpty(lowerQuery)) {
                        // Holding the lock blocks add and remove on other threads until the scan
                        // ends.
                        synchronized (items) {
                            for (MapItem item : items) {
                                if (isSearchable(query, item) &&
                                        hasTitleOrDescription(item)) {
                                    final String text = buildSearchText(query, item, localizer);
                                    if (text.contains(lowerQuery)) {
                                        if (query.isSortByDistance()) {
                                            // The distance is written onto the shared MapItem
                                            // itself, so it persists beyond this search.
                                            updateDistance(origin, item);
                                        }
                                        finds.add(item);
                                    }
                                }
                            }
                        }
                        // No match is reported as count 0 with null values, which publishResults
                        // turns into an empty list.
                        if (finds.size() > 0) {
                            results.values = finds;
                            results.count = finds.size();
                        } else {
                            results.values = null;
                            results.count = 0;
                        }
                    } else {
                        results.values = null;
                        results.count = 0;
                    }

                    return results;
                }

                @Override
                protected void publishResults(final CharSequence constraint, final FilterResults results) {
                    List<MapItem> finds = new ArrayList<>();
                    if (results.count > 0) {

                        // Only MapItem elements are copied from the untyped result list.
                        final List<Object> items = (List<Object>) results.values;
                        for (int i = 0; i < results.count; i++) {
                            if (items.get(i) instanceof MapItem) {
                                finds.add((MapItem) items.get(i));
                            }
                        }
                        finds = sortResults(query, finds);
                    }
                    Logger.write("[ QUERY ]", "... found " + finds.size() + ", took: " + SdkUtils.formatElapsed(startTimeMillis));
                    if (listener != null) {
                        // The callback is invoked even when nothing matched, with an empty list.
                        listener.onListResult(query, finds);
                    }
                }
            };
        }

        private KeywordQueryTask(final SearchRequest query, final Collection<MapItem> items,
                                 final SteerLocation origin, final TagTranslator locator,
                                 final ResultCallback2 callback) {
            super(items, origin, locator, callback);
            this.query = query;
        }

        /**
         * With a language, the text is the localized title (or the plain title when that is
         * missing), the localized description, the localized keywords and the translated tags.
         * Without one, it is the title, description, keywords and tags. For example, title "Cafe"
         * and tag "Food" without a language give "cafe|food".
         */
        private static String buildSearchText(final SearchRequest options, final MapItem item,
                                              final TagTranslator translator) {
            final StringBuilder sb = new StringBuilder();
            if (options.hasLanguage()) {
                if (hasLocalizedTitle(options, item)) {
                    sb.append(localizedTitleOf(options, item));
                    sb.append(DELIM);
                } else if (hasTitleOrDescription(item)) {
                    sb.append(titleOf(item));
                    sb.append(DELIM);
                }

                if (hasLocalizedDescription(options, item)) {
                    sb.append(localizedDescriptionOf(options, item));
                    sb.append(DELIM);
                }

                if (hasLocalizedKeywords(options, item)) {
                    sb.append(localizedKeywordsJoined(options, item));
                    sb.append(DELIM);
                }

                if (hasTags(item)) {
                    sb.append(translator.translate(options.getLanguage(), item.getTags()));
                }
            } else {
                if (hasTitle(item)) {
                    sb.append(titleOf(item));
                    sb.append(DELIM);
                }

                if (hasDescription(item)) {
                    sb.append(descriptionOf(item));
                    sb.append(DELIM);
                }

                if (hasKeywords(item)) {
                    sb.append(TextUtils.join(DELIM, item.getKeywords()));
                    sb.append(DELIM);
                }
                if (hasTags(item)) {
                    sb.append(TextUtils.join(DELIM, item.getTags()));
                }
            }
            return sb.toString().toLowerCase(Locale.getDefault());
        }
    }

    private static class SuggestionQueryTask extends SearchTaskBase implements Filterable {
        private final SuggestionQuery query;

        /**
         * Compares each ref exactly and case-sensitively with the item's local ref.
         */
        private static boolean matchesFreeBusyRef(final SearchOptionsBuilder options, final MapItem item) {
            final String[] refs = options.getFreeBusyLocalRefs();
            for (String ref : refs) {
                if (ref.compareTo(item.getLocalRef()) == 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The free/busy check applies only when the query has refs and the item has a local ref;
         * items without a local ref pass.
         */
        private static boolean hasFreeBusyRef(final SearchOptionsBuilder options, final MapItem item) {
            return options.hasFreeBusyLocalRefs() && hasText(item.getLocalRef());
        }


        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(final CharSequence constraint) {
                    startTimeMillis = System.currentTimeMillis();
                    final FilterResults results = new FilterResults();
                    final List<MapItem> finds = new ArrayList<>();
                    synchronized (items) {
                        for (MapItem item : items) {
                            if (isSearchable(query, item) &&
                                    hasTitleOrDescription(item)) {
                                final String text = buildSearchText(query, item, localizer);
                                // Match mode 0 requires all query tags and any other value
                                // requires at least one, each found as a substring of the item's
                                // tag text. For example, query tags {"food","wc"} against
                                // "cafe|food" fail with mode 0 and pass otherwise.
                                if ((query.getMatch() == 0? containsAllTags(query.getTags(), text) :  containsAnyTag(query.getTags(), text)) &&
                                        (hasFreeBusyRef(query, item)? matchesFreeBusyRef(query, item) : true)) {
                                    if (query.isSortByDistance()) {
                                        updateDistance(origin, item);
                                    }
                                    finds.add(item);
                                }
                                // When no item is searchable, results stay at count 0 with null
                                // values.
                                results.values = finds;
                                results.count = finds.size();
                            }
                        }
                    }
                    return results;
                }

                @Override
                protected void publishResults(final CharSequence constraint, final FilterResults results) {
                    List<MapItem> finds = new ArrayList<>();
                    if (results.count > 0) {

                        final List<Object> items = (List<Object>) results.values;
                        for (int i = 0; i < results.count; i++) {
                            if (items.get(i) instanceof MapItem) {
                                finds.add((MapItem) items.get(i));
                            }
                        }
                        finds = sortResults(query, finds);
                    }
                    Logger.write("[ QUERY ]", "... found " + finds.size() + ", took: " + SdkUtils.formatElapsed(startTimeMillis));
                    if (listener != null) {
                        listener.onListResult(query, finds);
                    }
                }
            };
        }

    private SuggestionQueryTask(final SuggestionQuery query,
                                final Collection<MapItem> items,
                                final SteerLocation origin,
                                final TagTranslator locator,
                                final ResultCallback2 callback) {
        super(items, origin, locator, callback);
        this.query = query;
    }

        /**
         * Uses only the item's tags: translated, then raw, when the query has a language, and raw
         * otherwise. An item without tags gives an empty text, which matches only an empty query
         * tag array in mode 0.
         */
        private static String buildSearchText(final SuggestionQuery options,
                                              final MapItem item,
                                              final TagTranslator translator) {
            final StringBuilder sb = new StringBuilder();
            if (hasTags(item)) {
                if (options.hasLanguage()) {
                    sb.append(translator.translate(options.getLanguage(), item.getTags()));
                    sb.append(DELIM);
                    sb.append(SdkUtils.join(item.getTags(), DELIM));
                } else {
                    sb.append(TextUtils.join(DELIM, item.getTags()));
                }
            }
            return sb.toString().toLowerCase(Locale.getDefault());
        }
    }
}
