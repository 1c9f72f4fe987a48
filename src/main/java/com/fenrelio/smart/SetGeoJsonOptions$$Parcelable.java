package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class SetGeoJsonOptions$$Parcelable implements Parcelable, ParcelWrapper<SetGeoJsonOptions> {

    public static final Parcelable.Creator<SetGeoJsonOptions$$Parcelable> CREATOR = new Parcelable.Creator<SetGeoJsonOptions$$Parcelable>() {
        @Override
        public SetGeoJsonOptions$$Parcelable createFromParcel(Parcel source) {
            return new SetGeoJsonOptions$$Parcelable(read(source, new IdentityCollection()));
        }

        @Override
        public SetGeoJsonOptions$$Parcelable[] newArray(int size) {
            return new SetGeoJsonOptions$$Parcelable[size];
        }
    };
    private SetGeoJsonOptions setGeoJsonOptions;

    public SetGeoJsonOptions$$Parcelable(SetGeoJsonOptions options) {
        setGeoJsonOptions = options;
    }

    /**
     * Reads the fields in the order write() writes them: sourceId, geoJson, then the inherited
     * completion callback hash.
     */
    public static SetGeoJsonOptions read(Parcel parcel, IdentityCollection collection) {
        int identity = parcel.readInt();
        if (collection.containsKey(identity)) {
            if (collection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (SetGeoJsonOptions) collection.get(identity);
        }
        int reserved = collection.reserve();
        SetGeoJsonOptions options = new SetGeoJsonOptions();
        collection.put(reserved, options);
        InjectionUtil.setField(SetGeoJsonOptions.class, options, "sourceId", parcel.readString());
        InjectionUtil.setField(SetGeoJsonOptions.class, options, "geoJson", parcel.readString());
        InjectionUtil.setField(BaseOptions.class, options, "completionCallbackHashcode", parcel.readInt());
        collection.put(identity, options);
        return options;
    }

    public static void write(SetGeoJsonOptions options, Parcel parcel, int flags, IdentityCollection collection) {
        int key = collection.getKey(options);
        if (key != -1) {
            parcel.writeInt(key);
        } else {
            parcel.writeInt(collection.put(options));
            parcel.writeString(InjectionUtil.getField(String.class, SetGeoJsonOptions.class, options, "sourceId"));
            parcel.writeString(InjectionUtil.getField(String.class, SetGeoJsonOptions.class, options, "geoJson"));
            parcel.writeInt(InjectionUtil.getField(int.class, BaseOptions.class, options, "completionCallbackHashcode"));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        write(setGeoJsonOptions, out, flags, new IdentityCollection());
    }

    @Override
    public SetGeoJsonOptions getParcel() {
        return setGeoJsonOptions;
    }
}
