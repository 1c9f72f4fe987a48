/*
 * Converts a MarkerOptions to and from an Android Parcel by copying its private fields one by one,
 * looked up by name. writeToParcel and the CREATOR each start a fresh IdentityCollection and hand
 * it to the static write or read, which other wrappers can also call with a shared collection.
 * Each instance is prefixed by an int identity, so a MarkerOptions met again in the same
 * collection is written as that int alone and read back as the instance already rebuilt.
 */
package com.fenrelio.smart;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class MarkerOptions$$Parcelable implements Parcelable, ParcelWrapper<MarkerOptions> {

    private MarkerOptions markerOptions;

    public MarkerOptions$$Parcelable(MarkerOptions markerOptions) {
        this.markerOptions = markerOptions;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(markerOptions, parcel, flags, new IdentityCollection());
    }

    public static void write(MarkerOptions options, Parcel parcel, int flags, IdentityCollection stack) {
        // getKey returns -1 when this instance has not yet been written in the current collection;
        // any other value means only the identity is written and the field data is skipped.
        int identity = stack.getKey(options);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // Field order here is the wire format: read must consume sourceId, localRef,
            // imageName, buildingRef, extras, lon, id, title, lat, floorIndex, drawableRes in
            // exactly this order, and the names are plain strings, so renaming or reordering a
            // field in MarkerOptions is not caught by the compiler.
            parcel.writeInt(stack.put(options));
            parcel.writeString(InjectionUtil.getField(String.class, MarkerOptions.class, options, "sourceId"));
            parcel.writeString(InjectionUtil.getField(String.class, MarkerOptions.class, options, "localRef"));
            parcel.writeString(InjectionUtil.getField(String.class, MarkerOptions.class, options, "imageName"));
            parcel.writeString(InjectionUtil.getField(String.class, MarkerOptions.class, options, "buildingRef"));
            parcel.writeBundle(InjectionUtil.getField(Bundle.class, MarkerOptions.class, options, "extras"));
            parcel.writeDouble(InjectionUtil.getField(double.class, MarkerOptions.class, options, "lon"));
            parcel.writeString(InjectionUtil.getField(String.class, MarkerOptions.class, options, "id"));
            parcel.writeString(InjectionUtil.getField(String.class, MarkerOptions.class, options, "title"));
            parcel.writeDouble(InjectionUtil.getField(double.class, MarkerOptions.class, options, "lat"));
            parcel.writeInt(InjectionUtil.getField(int.class, MarkerOptions.class, options, "floorIndex"));
            parcel.writeInt(InjectionUtil.getField(int.class, MarkerOptions.class, options, "drawableRes"));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public MarkerOptions getParcel() {
        return markerOptions;
    }

    public static final Creator<MarkerOptions$$Parcelable> CREATOR = new Creator<MarkerOptions$$Parcelable>() {

        @Override
        public MarkerOptions$$Parcelable createFromParcel(Parcel parcel) {
            return new MarkerOptions$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public MarkerOptions$$Parcelable[] newArray(int size) {
            return new MarkerOptions$$Parcelable[size];
        }
    };

    public static MarkerOptions read(Parcel parcel, IdentityCollection stack) {
        int identity = parcel.readInt();
        // An identity already in the collection means the instance was read earlier; if it is
        // still only reserved, its construction has not finished, so reading cannot continue.
        if (stack.containsKey(identity)) {
            if (stack.isReserved(identity)) throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else return (MarkerOptions) stack.get(identity);
        } else {
            // The empty instance from the package-private constructor skips Builder validation and
            // is registered under a reserved key before its fields are read.
            int key = stack.reserve();
            MarkerOptions options = new MarkerOptions();
            stack.put(key, options);
            InjectionUtil.setField(MarkerOptions.class, options, "sourceId", parcel.readString());
            InjectionUtil.setField(MarkerOptions.class, options, "localRef", parcel.readString());
            InjectionUtil.setField(MarkerOptions.class, options, "imageName", parcel.readString());
            InjectionUtil.setField(MarkerOptions.class, options, "buildingRef", parcel.readString());
            // The class loader of this class is passed so the Bundle can rebuild custom Parcelable
            // values it contains.
            InjectionUtil.setField(MarkerOptions.class, options, "extras", parcel.readBundle(MarkerOptions$$Parcelable.class.getClassLoader()));
            InjectionUtil.setField(MarkerOptions.class, options, "lon", parcel.readDouble());
            InjectionUtil.setField(MarkerOptions.class, options, "id", parcel.readString());
            InjectionUtil.setField(MarkerOptions.class, options, "title", parcel.readString());
            InjectionUtil.setField(MarkerOptions.class, options, "lat", parcel.readDouble());
            InjectionUtil.setField(MarkerOptions.class, options, "floorIndex", parcel.readInt());
            InjectionUtil.setField(MarkerOptions.class, options, "drawableRes", parcel.readInt());
            // Registering under the identity read from the stream lets later references to it in
            // the same parcel resolve to this instance.
            stack.put(identity, options);
            return options;
        }
    }
}
