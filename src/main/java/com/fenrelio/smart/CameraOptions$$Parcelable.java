/*
 * Flattens CameraOptions into a Parcel and rebuilds it, reading and writing its private fields by
 * reflection through Parceler's InjectionUtil. Each object starts with an int identity key; a key
 * seen before stands for the same instance, and no fields follow it. The eleven CameraOptions
 * fields and the inherited completion callback hash code are written in one fixed order, and read
 * consumes them in the same order. Adding or moving a field therefore means changing both methods
 * together.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class CameraOptions$$Parcelable implements Parcelable, ParcelWrapper<CameraOptions> {

    public static final Parcelable.Creator<CameraOptions$$Parcelable> CREATOR = new Parcelable.Creator<CameraOptions$$Parcelable>() {
        @SuppressWarnings("unchecked")
        @Override
        public CameraOptions$$Parcelable createFromParcel(Parcel source) {
            return new CameraOptions$$Parcelable(read(source, new IdentityCollection()));
        }

        @Override
        public CameraOptions$$Parcelable[] newArray(int size) {
            return new CameraOptions$$Parcelable[size];
        }
    };
    private CameraOptions cameraOptions;

    public CameraOptions$$Parcelable(CameraOptions options) {
        cameraOptions = options;
    }

    public static CameraOptions read(Parcel parcel, IdentityCollection collection) {
        int identity = parcel.readInt();
        // A repeated key returns the instance already built. A key that is still only reserved
        // signals a construction loop.
        if (collection.containsKey(identity)) {
            if (collection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (CameraOptions) collection.get(identity);
        }
        // The slot is reserved before the fields are filled, so a nested read of the same key can
        // detect the loop.
        int reserved = collection.reserve();
        CameraOptions options = new CameraOptions();
        collection.put(reserved, options);
        InjectionUtil.setField(CameraOptions.class, options, "zoomLevel", parcel.readDouble());
        // Booleans travel as ints and only 1 reads as true, so any other stored value gives false.
        boolean updateNaturalOrientation = parcel.readInt() == 1;
        InjectionUtil.setField(CameraOptions.class, options, "updateNaturalOrientation", updateNaturalOrientation);
        boolean zoomToBoundingBox = parcel.readInt() == 1;
        InjectionUtil.setField(CameraOptions.class, options, "zoomToBoundingBox", zoomToBoundingBox);
        // Strings may be null; Parcel's writeString and readString carry null through.
        InjectionUtil.setField(CameraOptions.class, options, "localRef", parcel.readString());
        InjectionUtil.setField(CameraOptions.class, options, "bearing", parcel.readDouble());
        InjectionUtil.setField(CameraOptions.class, options, "latitude", parcel.readDouble());
        InjectionUtil.setField(CameraOptions.class, options, "buildingRef", parcel.readString());
        InjectionUtil.setField(CameraOptions.class, options, "pitch", parcel.readDouble());
        boolean animate = parcel.readInt() == 1;
        InjectionUtil.setField(CameraOptions.class, options, "animate", animate);
        InjectionUtil.setField(CameraOptions.class, options, "floorIndex", parcel.readInt());
        InjectionUtil.setField(CameraOptions.class, options, "longitude", parcel.readDouble());
        // This field is declared on BaseOptions, so the reflective lookup names that class.
        InjectionUtil.setField(BaseOptions.class, options, "completionCallbackHashcode", parcel.readInt());
        collection.put(identity, options);
        return options;
    }

    public static void write(CameraOptions options, Parcel parcel, int flags, IdentityCollection collection) {
        int key = collection.getKey(options);
        // An already-written instance is emitted as its key alone.
        if (key != -1) {
            parcel.writeInt(key);
        } else {
            parcel.writeInt(collection.put(options));
            parcel.writeDouble(InjectionUtil.getField(double.class, CameraOptions.class, options, "zoomLevel"));
            // true is written as 1 and false as 0, matching read's test against 1.
            parcel.writeInt(InjectionUtil.getField(boolean.class, CameraOptions.class, options, "updateNaturalOrientation") ? 1 : 0);
            parcel.writeInt(InjectionUtil.getField(boolean.class, CameraOptions.class, options, "zoomToBoundingBox") ? 1 : 0);
            parcel.writeString(InjectionUtil.getField(String.class, CameraOptions.class, options, "localRef"));
            parcel.writeDouble(InjectionUtil.getField(double.class, CameraOptions.class, options, "bearing"));
            parcel.writeDouble(InjectionUtil.getField(double.class, CameraOptions.class, options, "latitude"));
            parcel.writeString(InjectionUtil.getField(String.class, CameraOptions.class, options, "buildingRef"));
            parcel.writeDouble(InjectionUtil.getField(double.class, CameraOptions.class, options, "pitch"));
            parcel.writeInt(InjectionUtil.getField(boolean.class, CameraOptions.class, options, "animate") ? 1 : 0);
            parcel.writeInt(InjectionUtil.getField(int.class, CameraOptions.class, options, "floorIndex"));
            parcel.writeDouble(InjectionUtil.getField(double.class, CameraOptions.class, options, "longitude"));
            parcel.writeInt(InjectionUtil.getField(int.class, BaseOptions.class, options, "completionCallbackHashcode"));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each top-level write starts a new identity map, so keys only dedupe within this one
        // parcel.
        write(cameraOptions, out, flags, new IdentityCollection());
    }

    @Override
    public CameraOptions getParcel() {
        return cameraOptions;
    }


}
