/*
 * Parcelable holder of map display settings: Mapbox options, a style, compass and location
 * toggles, zoom, camera animation and debug mode. Defaults come from the field initializers, and
 * the class has no setters, so an instance built by the no-argument constructor keeps them. The
 * parcel constructor overwrites all seven fields in the same order writeToParcel wrote them.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.maps.MapboxMapOptions;

final class MapConfig implements Parcelable {
    private MapboxMapOptions mapOptions = new MapboxMapOptions();
    private ReceiveSettings mapStyle = null;
    private boolean compassEnabled = true;
    private boolean locationEnabled = true;
    /**
     * A zoom of 15 applies unless a parcel supplies another value.
     */
    private float zoomLevel = 15f;
    private boolean cameraAnimated = true;
    private boolean debugMode = false;

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public ReceiveSettings getMapStyle() {
        return mapStyle;
    }

    public MapboxMapOptions getMapOptions() {
        return mapOptions;
    }

    public boolean isCameraAnimated() {
        return cameraAnimated;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mapStyle, flags);
        out.writeParcelable(mapOptions, flags);
        out.writeInt(compassEnabled ? 1 : 0);
        out.writeInt(locationEnabled ? 1 : 0);
        out.writeFloat(zoomLevel);
        out.writeInt(cameraAnimated ? 1 : 0);
        out.writeInt(debugMode ? 1 : 0);
    }

    /**
     * Raw Creator; createFromParcel hands the parcel to the parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public MapConfig createFromParcel(Parcel in) {
            return new MapConfig(in);
        }

        @Override
        public MapConfig[] newArray(int size) {
            return new MapConfig[size];
        }
    };

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public MapConfig() {
    }

    public MapConfig(Parcel in) {
        // Each parcelable is read with its own class's loader so its concrete type can be
        // resolved.
        this.mapStyle = in.readParcelable(ReceiveSettings.class.getClassLoader());
        this.mapOptions = in.readParcelable(MapboxMapOptions.class.getClassLoader());
        // Only 1 reads back as true; any other int gives false.
        this.compassEnabled = in.readInt() == 1;
        this.locationEnabled = in.readInt() == 1;
        this.zoomLevel = in.readFloat();
        this.cameraAnimated = in.readInt() == 1;
        this.debugMode = in.readInt() == 1;
    }
}
