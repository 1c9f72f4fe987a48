/*
 * Writes a HighlightOptions into an Android Parcel and rebuilds it from one. Parceler's
 * IdentityCollection lets an instance already written in the same pass be stored as a
 * back-reference key instead of being written again. write and read must follow the same field
 * order: localRef, buildingRef, requireAllTags, then tags. Private fields are reached by name
 * through InjectionUtil, so renaming a field in HighlightOptions breaks both directions. CREATOR
 * gives each unparcel call a fresh identity map.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class HighlightOptions$$Parcelable implements Parcelable, ParcelWrapper<com.fenrelio.smart.HighlightOptions> {

    private com.fenrelio.smart.HighlightOptions highlightOptions;

    public HighlightOptions$$Parcelable(com.fenrelio.smart.HighlightOptions options) {
        highlightOptions = options;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int i) {
        // A new map for each top-level write means back-references only reach within this one
        // parcel.
        write(highlightOptions, parcel, i, new IdentityCollection());
    }

    public static void write(com.fenrelio.smart.HighlightOptions options, android.os.Parcel parcel, int i, IdentityCollection identityMap) {
        // -1 means the instance has not been written yet. Any other key points to an earlier
        // occurrence, and only that key is written.
        int key = identityMap.getKey(options);
        if (key != -1) {
            parcel.writeInt(key);
        } else {
            // put assigns and returns a new key, and read registers the rebuilt instance under
            // that key.
            parcel.writeInt(identityMap.put(options));
                parcel.writeString(InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.HighlightOptions.class, options, "localRef"));
                parcel.writeString(InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.HighlightOptions.class, options, "buildingRef"));
                // The boolean is sent as an int: true becomes 1 and false becomes 0.
                parcel.writeInt(InjectionUtil.getField(boolean.class, com.fenrelio.smart.HighlightOptions.class, options, "requireAllTags") ? 1 : 0);
                // A null array is written as length -1, and an empty array as 0 with no strings,
                // so read can tell them apart. Example: {"a","b"} writes 2, "a", "b".
                if (InjectionUtil.getField(java.lang.String[].class, com.fenrelio.smart.HighlightOptions.class, options, "tags") == null) {
                        parcel.writeInt(-1);
                } else {
                    parcel.writeInt(InjectionUtil.getField(java.lang.String[].class, com.fenrelio.smart.HighlightOptions.class, options, "tags").length);
                    for (java.lang.String tag : InjectionUtil.getField(java.lang.String[].class, com.fenrelio.smart.HighlightOptions.class, options, "tags")) {
                        parcel.writeString(tag);
                    }
                }
        }
    }

    public com.fenrelio.smart.HighlightOptions getParcel() {
        return highlightOptions;
    }

    public static final Parcelable.Creator<com.fenrelio.smart.HighlightOptions$$Parcelable> CREATOR = new Parcelable.Creator<com.fenrelio.smart.HighlightOptions$$Parcelable>() {
        @Override
        public com.fenrelio.smart.HighlightOptions$$Parcelable createFromParcel(android.os.Parcel parcel) {
            return new com.fenrelio.smart.HighlightOptions$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public com.fenrelio.smart.HighlightOptions$$Parcelable[] newArray(int size) {
            return new com.fenrelio.smart.HighlightOptions$$Parcelable[size];
        }
    };

    public static com.fenrelio.smart.HighlightOptions read(android.os.Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        // A key already in the map is a back-reference, and the instance built earlier is
        // returned. If that slot is still reserved, the object is still being built, and read
        // throws instead.
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (com.fenrelio.smart.HighlightOptions) identityMap.get(identity);
        }
        // The slot is reserved and filled with the empty instance before any field is read.
        int key = identityMap.reserve();
        com.fenrelio.smart.HighlightOptions options = new com.fenrelio.smart.HighlightOptions();
        identityMap.put(key, options);
        java.lang.String localRef = parcel.readString();
        InjectionUtil.setField(com.fenrelio.smart.HighlightOptions.class, options, "localRef", localRef);
                java.lang.String buildingRef = parcel.readString();
        InjectionUtil.setField(com.fenrelio.smart.HighlightOptions.class, options, "buildingRef", buildingRef);
                java.lang.String[] tags;
        // Any value other than 1 reads as false.
        boolean requireAllTags = parcel.readInt() == 1;
        InjectionUtil.setField(com.fenrelio.smart.HighlightOptions.class, options, "requireAllTags", requireAllTags);
        int length = parcel.readInt();
        // A negative length restores null, matching the -1 that write uses for a null array.
        if (length < 0) {
            tags = null;
        } else {
            tags = new java.lang.String[length];
            for(int i = 0; i < length; i++) {
                java.lang.String tag = parcel.readString();
                tags[i] = tag;
            }
        }
        InjectionUtil.setField(com.fenrelio.smart.HighlightOptions.class, options, "tags", tags);
        // Registers the object under the identity read from the parcel, so later back-references
        // return this object.
        identityMap.put(identity, options);
        return options;
    }

}
