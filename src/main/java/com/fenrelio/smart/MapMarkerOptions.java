/*
 * Holds a marker's layout, icon name, text and halo colors and a SmartMapObject. These are set
 * through chainable methods that return the same object, and the object is copied through a Parcel
 * by its wrapper.
 */
package com.fenrelio.smart;

import org.parceler.Parcel;

@Parcel
final class MapMarkerOptions {
    /**
     * Defaults that apply when no setter is called: layout top and icon category_marker, with both
     * colors null.
     */
    private String layout = Layout.TOP;
    private String textColor = null;
    private String textHaloColor = null;
    private String iconImage = "category_marker"; // default icon
    private SmartMapObject mapObject;

    public MapMarkerOptions() { }

    private static String validateColor(String color) {
        // Adds a leading # only when it is missing: "ff0000" becomes "#ff0000", while "#fff" and
        // null pass through unchanged.
        return (color != null && !color.startsWith("#")) ? "#" + color : color;
    }

    public String getIconImage() {
        return iconImage;
    }

    public String getLayout() {
        return layout;
    }

    public SmartMapObject getMapObject() {
        return mapObject;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTextHaloColor() {
        return textHaloColor;
    }

    public MapMarkerOptions iconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public MapMarkerOptions layout(String layout) {
        this.layout = layout;
        return this;
    }

    public MapMarkerOptions smartMapObject(SmartMapObject mapObject) {
        this.mapObject = mapObject;
        return this;
    }

    public MapMarkerOptions textColor(String textColorHex) {
        this.textColor = validateColor(textColorHex);
        return this;
    }

    public MapMarkerOptions textHaloColor(String textHaloColorHex) {
        this.textHaloColor = validateColor(textHaloColorHex);
        return this;
    }

    @Override
    public String toString() {
        // Describes only the map object and leaves out the layout, icon and color fields.
        return SdkUtils.describeObject(
            this,
            "mapObject=" + this.mapObject);
    }
}
