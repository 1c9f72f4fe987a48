/*
 * Writes a MapMarkerOptions into an Android Parcel and rebuilds it from one. The four string
 * fields go first, in the order layout, iconImage, textHaloColor, textColor, followed by the
 * nested SmartMapObject through its own wrapper. The IdentityCollection is shared with that nested
 * call, so an instance met twice in one parcel is written in full once and as a key afterwards.
 * Private fields are read and set by name through InjectionUtil, so the field names in
 * MapMarkerOptions and the order here must match the read side exactly.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class MapMarkerOptions$$Parcelable implements Parcelable, ParcelWrapper<com.fenrelio.smart.MapMarkerOptions> {

    private com.fenrelio.smart.MapMarkerOptions mapMarkerOptions;

    public MapMarkerOptions$$Parcelable(com.fenrelio.smart.MapMarkerOptions options) {
        mapMarkerOptions = options;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int i) {
        // A fresh identity map for each top-level write, so back-references never point into
        // another parcel.
        write(mapMarkerOptions, parcel, i, new IdentityCollection());
    }

    public static void write(com.fenrelio.smart.MapMarkerOptions options, android.os.Parcel parcel, int i, IdentityCollection identityMap) {
        int key = identityMap.getKey(options);
        // A known instance is written as its key alone, and read returns the matching earlier
        // object.
        if (key != -1) {
            parcel.writeInt(key);
        } else {
            parcel.writeInt(identityMap.put(options));
                // Null strings go to writeString as they are, and readString returns null for
                // them, so unset colors come back as null.
                parcel.writeString(InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.MapMarkerOptions.class, options, "layout"));
                parcel.writeString(InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.MapMarkerOptions.class, options, "iconImage"));
                parcel.writeString(InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.MapMarkerOptions.class, options, "textHaloColor"));
                parcel.writeString(InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.MapMarkerOptions.class, options, "textColor"));
                // Passing the same identityMap lets the nested object share keys with this one.
                SmartMapObject$$Parcelable.write(InjectionUtil.getField(com.fenrelio.smart.SmartMapObject.class, com.fenrelio.smart.MapMarkerOptions.class, options, "mapObject"), parcel, i, identityMap);
        }
    }

    public com.fenrelio.smart.MapMarkerOptions getParcel() {
        return mapMarkerOptions;
    }

    public static final Parcelable.Creator<com.fenrelio.smart.MapMarkerOptions$$Parcelable> CREATOR = new Parcelable.Creator<com.fenrelio.smart.MapMarkerOptions$$Parcelable>() {
        @Override
        public com.fenrelio.smart.MapMarkerOptions$$Parcelable createFromParcel(android.os.Parcel parcel) {
            return new com.fenrelio.smart.MapMarkerOptions$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public com.fenrelio.smart.MapMarkerOptions$$Parcelable[] newArray(int size) {
            return new com.fenrelio.smart.MapMarkerOptions$$Parcelable[size];
        }
    };

    public static com.fenrelio.smart.MapMarkerOptions read(android.os.Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        // A known identity returns the earlier instance. One whose slot is still reserved is still
        // being built, so read throws instead.
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (com.fenrelio.smart.MapMarkerOptions) identityMap.get(identity);
        }
        int key = identityMap.reserve();
        // Built with the no-argument constructor, so the defaults (layout top, icon
        // category_marker) are present until the reads below overwrite them.
        com.fenrelio.smart.MapMarkerOptions options = new com.fenrelio.smart.MapMarkerOptions();
        identityMap.put(key, options);
        java.lang.String layout = parcel.readString();
        InjectionUtil.setField(com.fenrelio.smart.MapMarkerOptions.class, options, "layout", layout);
                java.lang.String iconImage = parcel.readString();
        InjectionUtil.setField(com.fenrelio.smart.MapMarkerOptions.class, options, "iconImage", iconImage);
                java.lang.String textHaloColor = parcel.readString();
        InjectionUtil.setField(com.fenrelio.smart.MapMarkerOptions.class, options, "textHaloColor", textHaloColor);
                java.lang.String textColor = parcel.readString();
        InjectionUtil.setField(com.fenrelio.smart.MapMarkerOptions.class, options, "textColor", textColor);
                // Read last because write puts it last; moving either call shifts every value that
                // follows.
                com.fenrelio.smart.SmartMapObject mapObject = (com.fenrelio.smart.SmartMapObject) SmartMapObject$$Parcelable.read(parcel, identityMap);
        InjectionUtil.setField(com.fenrelio.smart.MapMarkerOptions.class, options, "mapObject", mapObject);
        // Registers the object under the parceled identity so that later back-references return
        // it.
        identityMap.put(identity, options);
        return options;
    }

}
