/*
 * Wraps BaseOptions as a Parcelable using Parceler's identity scheme. Each object is written as an
 * int key, followed by its field only the first time that object appears. read mirrors write: it
 * restores the completionCallbackHashcode field by reflection through InjectionUtil and returns
 * the existing instance for a repeated key. Each writeToParcel and each createFromParcel starts
 * with a fresh IdentityCollection.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BaseOptions$$Parcelable implements Parcelable, ParcelWrapper<BaseOptions> {

    public static final Parcelable.Creator<BaseOptions$$Parcelable> CREATOR = new Parcelable.Creator<BaseOptions$$Parcelable>() {
        @SuppressWarnings("unchecked")
        @Override
        public BaseOptions$$Parcelable createFromParcel(Parcel source) {
            return new BaseOptions$$Parcelable(read(source, new IdentityCollection()));
        }

        @Override
        public BaseOptions$$Parcelable[] newArray(int size) {
            return new BaseOptions$$Parcelable[size];
        }
    };
    private BaseOptions baseOptions;

    public BaseOptions$$Parcelable(BaseOptions options) {
        baseOptions = options;
    }

    public static BaseOptions read(Parcel parcel, IdentityCollection collection) {
        int identity = parcel.readInt();
        // A repeated key returns the instance already built. A key that is still only reserved
        // means the object is mid-construction, which is reported as a loop.
        if (collection.containsKey(identity)) {
            if (collection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BaseOptions) collection.get(identity);
        }
        // Reserving a slot before the fields are read lets nested reads detect that loop.
        int reserved = collection.reserve();
        BaseOptions options = new BaseOptions();
        collection.put(reserved, options);
        InjectionUtil.setField(BaseOptions.class, options, "completionCallbackHashcode", parcel.readInt());
        collection.put(identity, options);
        return options;
    }

    public static void write(BaseOptions options, Parcel parcel, int flags, IdentityCollection collection) {
        int key = collection.getKey(options);
        // An instance already written emits only its key, so read resolves it to the same object.
        if (key != -1) {
            parcel.writeInt(key);
        } else {
            parcel.writeInt(collection.put(options));
            // Must stay in the same order as the fields that read consumes.
            parcel.writeInt(InjectionUtil.getField(int.class, BaseOptions.class, options, "completionCallbackHashcode"));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        write(baseOptions, out, flags, new IdentityCollection());
    }

    @Override
    public BaseOptions getParcel() {
        return baseOptions;
    }


}
