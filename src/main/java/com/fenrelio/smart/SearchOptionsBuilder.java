package com.fenrelio.smart;

/**
 * Base builder using the self-type pattern, so chained calls keep the subclass type. T should be
 * the concrete subclass.
 */
abstract class SearchOptionsBuilder<T> {
    private String[] localRefs;
    private boolean sortByDistance = false;
    private String language = null;
    private String[] nonSearchableCssClasses;
    private String id = null;

    protected SearchOptionsBuilder() {
    }

    /**
     * Get current FreeBusy (availability) filter lRefs
     *
     * @return {@code String[]}, containing the lRefs or null if no filter is used
     */
    public String[] getFreeBusyLocalRefs() {
        // This returns the stored array itself, not a copy.
        return localRefs;
    }

    /**
     * Provides availability (FreeBusy) filter to the builder.
     *
     * @param localRefs An array of strings containing local references
     * @return {@code this}, for method chaining
     */
    public T withFreeBusy(String[] localRefs) {
        this.localRefs = localRefs;
        return getThis();
    }

    /**
     * Return currently used id filter or null if this filter is not set
     *
     * @return {@code String}, containing the id or null if no filter is set
     */
    public String getId() {
        return id;
    }

    /**
     * Provides id as string to the builder.
     *
     * @param id The id as string
     * @return {@code this}, for method chaining
     */
    public T withId(String id) {
        this.id = id;
        return getThis();
    }

    /**
     * Get current language filter
     *
     * @return {@code String}, containing the language or null if no filter is used
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Language is used for search filtering.
     *
     * @param language Language to filter results with
     * @return {@code this}, for method chaining
     */
    public T withLanguage(String language) {
        this.language = language;
        return getThis();
    }

    /**
     * Check if SearchOptions has language filter attached.
     *
     * @return {@code true} if search has language filter attached
     */
    public boolean hasLanguage() {
        return language != null;
    }

    /**
     * A convenience method to check if SearchOptions have FreeBusy filter attached.
     *
     * @return {@code true} if FreeBusy lRefs are attached
     */
    public boolean hasFreeBusyLocalRefs() {
        return localRefs != null;
    }

    /**
     * Sets if the results should return sorted by distance from user position.
     *
     * @param value {@code true} to sort results by distance from user
     * @return {@code this}, for method chaining
     */
    public T sortByDistance(boolean value) {
        sortByDistance = value;
        return getThis();
    }

    /**
     * A convenience method to check if the given search options were configured to
     * sort results by distance
     *
     * @return {@code true} if the results are set to be sorted.
     */
    public boolean isSortByDistance() {
        return sortByDistance;
    }

    /**
     * Provide search with additional CSS classes that will be excluded in search query.
     *
     * @param cssClasses Additional class(es) to filter from search results
     * @return {@code this}, for method chaining
     */
    public T withNonSearchableCssClasses(String... cssClasses) {
        // Keeps the varargs array as passed. Calling it with no arguments stores an empty array,
        // not null.
        nonSearchableCssClasses = cssClasses;
        return getThis();
    }

    /**
     * Returns currently used non-searchable CSS classes or null if classes are not set
     *
     * @return {@code String[]} of non-searchable CSS classes
     */
    public String[] getNonSearchableCssClasses() {
        return nonSearchableCssClasses;
    }

    /**
     * Override this method in subclasses to return self type
     *
     * @return {@code T this}, for method chaining
     */
    protected abstract T getThis();
}
