/*
 * Search query holding a fixed search word on top of the options kept by SearchOptionsBuilder;
 * getThis returns this so the inherited setters chain on SearchRequest, and toString shows the
 * word with the chosen language.
 */
package com.fenrelio.smart;

final class SearchRequest extends SearchOptionsBuilder<SearchRequest> implements Marker2 {
    private final String searchWord;

    public SearchRequest(String searchWord) {
        this.searchWord = searchWord;
    }

    public String getSearchWord() {
        return searchWord;
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this, "searchWord=" + searchWord, "locale=" + getLanguage());
    }

    @Override
    protected SearchRequest getThis() {
        return this;
    }
}
