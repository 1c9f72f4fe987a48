package com.fenrelio.smart;

import org.json.JSONObject;

/**
 * A helper class for building a {@link MapItem}.
 */
public class StepBuilder {

    /**
     * Fields are package-visible so SearchResult can read them in build.
     */
    SteerLocation location;
    String note;
    String venue = "";
    String icon = "";
    String subtitle = "";
    String floorName = "";
    String title = "";
    String[] categories = null;
    String[] tags = null;
    int floorIndex = 0;
    /**
     * MIN_VALUE means no rank was set; no setter here changes it.
     */
    int rank = Integer.MIN_VALUE;
    /**
     * -1 means no default layer.
     */
    int defaultLayer = -1;
    JSONObject properties = null;
    String label = null;

    /**
     * Sets the {@link SteerLocation} of the {@link MapItem}.
     *
     * @param step the {@link SteerLocation}.
     * @return {@link StepBuilder} object containing the {@link SteerLocation} for the {@link MapItem}.
     */
    public StepBuilder setStep(SteerLocation step) {
        this.location = step;
        return this;
    }

    /**
     * Null is stored as given, replacing the empty default.
     */
    public StepBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public StepBuilder setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public StepBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * Sets the venue.
     *
     * @param venue the name of the {@link IndoorPlace} venue.
     * @return {@link StepBuilder} object containing the venue for the {@link MapItem}.
     */
    public StepBuilder setVenue(String venue) {
        this.venue = venue;
        return this;
    }

    /**
     * Sets the floor name.
     *
     * @param floorName the name of the {@link IndoorPlace} floor (optional).
     * @return {@link StepBuilder} object containing the floor name for the {@link MapItem}.
     */
    public StepBuilder setFloorName(String floorName) {
        this.floorName = floorName;
        return this;
    }

    public StepBuilder setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Sets the {@link String} categories of this {@link MapItem}.
     *
     * @param categories the {@link String} of categories for this {@link IndoorPlace}.
     * @return {@link StepBuilder} object containing the categories for this {@link MapItem}.
     */
    public StepBuilder setCategories(String[] categories) {
        this.categories = categories;
        return this;
    }

    /**
     * Sets the {@link String} of tags to this {@link MapItem}, for searching by category/tag.
     *
     * @param tags the {@link String} array of tags that this {@link MapItem} contains.
     * @return {@link StepBuilder} object containing the tags for this {@link MapItem}.
     */
    public StepBuilder setTags(String[] tags) {
        this.tags = tags;
        return this;
    }

    /**
     * Sets the floor index that this {@link MapItem} is placed at.
     *
     * @param floorIndex the floor index that this {@link MapItem} is placed at.
     * @return {@link StepBuilder} object containing the floor index of this {@link MapItem}.
     */
    public StepBuilder setFloorIndex(int floorIndex) {
        this.floorIndex = floorIndex;
        return this;
    }

    /**
     * Sets the default layer for this {@link MapItem}.
     *
     * @param defaultLayer the default layer of this {@link MapItem}.
     * @return {@link StepBuilder} object containing the default layer of this {@link MapItem}.
     */
    public StepBuilder setDefaultLayer(int defaultLayer) {
        this.defaultLayer = defaultLayer;
        return this;
    }

    /**
     * Null by default; the object is stored without copying.
     */
    public StepBuilder setProperties(JSONObject properties) {
        this.properties = properties;
        return this;
    }

    /**
     * Builds the {@link MapItem} instance.
     *
     * @return a newly constructed {@link MapItem}.
     */
    public MapItem build() {
        // Each call makes a new SearchResult from this builder's current values.
        return new SearchResult(this);
    }
}
