package com.fenrelio.smart;

import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * New data for a GeoJSON source of the map; the data is kept as text so that it can be parceled.
 */
@Parcel
final class SetGeoJsonOptions extends BaseOptions {
    private String sourceId = null;
    private String geoJson = null;

    /**
     * The no-argument constructor is needed by the parcel reader.
     */
    SetGeoJsonOptions() {
    }

    SetGeoJsonOptions(JSONObject geoJson, String sourceId) {
        this.geoJson = geoJson.toString();
        this.sourceId = sourceId;
    }

    String getSourceId() {
        return sourceId;
    }

    String getGeoJsonAsString() {
        return geoJson;
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this, "sourceId=" + sourceId);
    }
}
