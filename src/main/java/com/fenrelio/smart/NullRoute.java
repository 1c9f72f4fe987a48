/*
 * Implements GeoFeature with fixed values: building "no-building", floor Integer.MIN_VALUE, an
 * empty id, the name "reroute", no label, zero distance and duration, and no JSON. It carries no
 * state, so parceling writes nothing and the parcel constructor reads nothing.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class NullRoute implements GeoFeature {
    NullRoute() {
    }

    @Override
    public String getBuildingRef() {
        return "no-building";
    }

    @Override
    public int getFloor() {
        return Integer.MIN_VALUE;
    }

    @Override
    public String getId() {
        return "";
    }

    @Override
    public String getName() {
        return "reroute";
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public double getDistance() {
        return 0.0D;
    }

    @Override
    public double getDuration() {
        return 0.0D;
    }

    @Override
    public List<LatLng> getPoints() {
        // A new list is returned on each call, so a caller that modifies it affects no other
        // caller.
        return new ArrayList<>();
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    NullRoute(Parcel in) {
    }

    /**
     * The raw Creator type makes createFromParcel return a NullRoute built from a parcel that
     * holds no data.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public NullRoute createFromParcel(Parcel source) {
            return new NullRoute(source);
        }

        @Override
        public NullRoute[] newArray(int size) {
            return new NullRoute[size];
        }
    };
}
