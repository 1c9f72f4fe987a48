package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Simple data bean for storing:
 *  - priority
 *  - fastestInterval
 */
final class LocationRequestOptions implements Parcelable {
    public final static Creator<LocationRequestOptions> CREATOR = new Creator<LocationRequestOptions>() {
        @Override
        public LocationRequestOptions createFromParcel(Parcel in) {
            return new LocationRequestOptions(in);
        }

        @Override
        public LocationRequestOptions[] newArray(int size) {
            return new LocationRequestOptions[size];
        }
    };

    /**
     * Defaults are priority 200, 1000 ms for both intervals, and 10 updates.
     */
    private int priority = 200;
    private long fastestInterval = 1000;
    private long interval = 1000;
    private int numUpdates = 10;

    public static LocationRequestOptions create() {
        return new LocationRequestOptions().setPriority(200);
    }

    /**
     * Set the fastest rate in milliseconds at which location updates are handled.
     * @return This object, so you can chain calls.
     * @param fastestInterval The fastest rate at which location is updated.
     */
    public LocationRequestOptions setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
        return this;
    }

    /** Set the priority of the request. */
    public LocationRequestOptions setPriority(int priority) {
        // Only 100, 102, 104, 105 and 200 are accepted; any other value throws and leaves the
        // priority unchanged.
        if (priority != 200 && priority != 100 && priority != 102 && priority != 104 && priority != 105) {
            throw new IllegalArgumentException("Invalid priority " + priority);
        } else {
            this.priority = priority;
            return this;
        }
    }

    /** Gets the fastest rate in milliseconds at which location updates are handled. */
    public long getFastestInterval() {
        return fastestInterval;
    }

    /** Get the number of location updates. */
    public int getNumUpdates() {
        return numUpdates;
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this, "priority=" + priority, "fastestInterval=" + fastestInterval, "interval=" + interval);
    }

    /** Gets the desired interval for active location updates, in milliseconds. */
    public long getInterval() {
        return interval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order must match the Parcel constructor exactly: int, long, long, int.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(priority);
        out.writeLong(fastestInterval);
        out.writeLong(interval);
        out.writeInt(numUpdates);
    }

    /** Get the request priority. */
    public int getPriority() {
        return priority;
    }

    /**
     * Set the number of location updates.
     * @param numUpdates The number of location updates.
     */
    public void setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
    }

    public LocationRequestOptions() {
    }

    private LocationRequestOptions(Parcel in) {
        priority = in.readInt();
        fastestInterval = in.readLong();
        interval = in.readLong();
        numUpdates = in.readInt();
    }
}
