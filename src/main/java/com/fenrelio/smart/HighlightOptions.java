/*
 * Holds two string references, a tag array and a flag saying whether all tags are required. These
 * are set through chainable methods that return the same object, and the object is copied through
 * a Parcel by its wrapper.
 */
package com.fenrelio.smart;

import org.parceler.Parcel;

@Parcel
final class HighlightOptions {
    private String localRef = null;
    private String buildingRef = null;
    private String[] tags = null;
    private boolean requireAllTags = false;

    /**
     * The Parcelable wrapper creates instances through this no-argument constructor and then fills
     * the private fields by name.
     */
    public HighlightOptions() { }

    public HighlightOptions buildingRef(String buildingRef) {
        this.buildingRef = buildingRef;
        return this;
    }

    public String getBuildingRef() {
        return this.buildingRef;
    }

    public String getLocalRef() {
        return this.localRef;
    }

    public String[] getTags() {
        return this.tags;
    }

    public boolean isRequireAllTags() {
        return requireAllTags;
    }

    public HighlightOptions localRef(String localRef) {
        this.localRef = localRef;
        return this;
    }

    /**
     * The array is stored as given, not copied, so later changes the caller makes to it show up
     * here.
     */
    public HighlightOptions tags(String[] tags, boolean require) {
        this.tags = tags;
        this.requireAllTags = require;
        return this;
    }

    @Override
    public String toString() {
        // The reference form is printed only when both references are non-null. Otherwise the tag
        // form is printed, even if one reference is set.
        if (this.localRef != null && this.buildingRef != null) {
            return SdkUtils.describeObject(
                    this,
                    "localRef=" + this.localRef,
                    "buildingRef=" + this.buildingRef);

        } else {
            return SdkUtils.describeObject(
                    this,
                    "tags=" + this.tags,
                    "requireAllTags=" + this.requireAllTags);
        }
    }
}
