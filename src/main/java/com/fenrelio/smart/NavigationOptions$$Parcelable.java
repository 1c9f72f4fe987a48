/*
 * Writes a NavigationOptions into a Parcel and rebuilds it, covering its start reference, building
 * reference and destination list. Each instance is prefixed by an identity int from the
 * IdentityCollection, so an instance met again is written as that int only. The same collection is
 * passed to SmartMapObject$$Parcelable for every destination, so all nested objects share one
 * identity space. read must mirror write field for field.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class NavigationOptions$$Parcelable implements Parcelable, ParcelWrapper<NavigationOptions> {

    private NavigationOptions navigationOptions;

    public NavigationOptions$$Parcelable(NavigationOptions navigationOptions) {
        this.navigationOptions = navigationOptions;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(navigationOptions, parcel, flags, new IdentityCollection());
    }

    public static void write(NavigationOptions options, Parcel parcel, int flags, IdentityCollection stack) {
        int identity = stack.getKey(options);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // Wire order is localRef, buildingRef, then the destination list; the field names are
            // plain strings that must match NavigationOptions.
            parcel.writeInt(stack.put(options));
            parcel.writeString(InjectionUtil.getField(String.class, NavigationOptions.class, options, "localRef"));
            parcel.writeString(InjectionUtil.getField(String.class, NavigationOptions.class, options, "buildingRef"));
            // A null list is written as count -1, while an empty list is written as 0, so read can
            // tell the two apart.
            if (InjectionUtil.getField(new InjectionUtil.GenericType<ArrayList<SmartMapObject>>(), NavigationOptions.class, options, "mapObjects") == null) parcel.writeInt(-1);
            else {
                parcel.writeInt(InjectionUtil.getField(new InjectionUtil.GenericType<ArrayList<SmartMapObject>>(), NavigationOptions.class, options, "mapObjects").size());
                for (SmartMapObject smartMapObject : InjectionUtil.getField(new InjectionUtil.GenericType<ArrayList<SmartMapObject>>(), NavigationOptions.class, options, "mapObjects")) {
                    SmartMapObject$$Parcelable.write(smartMapObject, parcel, flags, stack);
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public NavigationOptions getParcel() {
        return navigationOptions;
    }

    public static final Creator<NavigationOptions$$Parcelable> CREATOR = new Creator<NavigationOptions$$Parcelable>() {

        @Override
        public NavigationOptions$$Parcelable createFromParcel(Parcel parcel) {
            return new NavigationOptions$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public NavigationOptions$$Parcelable[] newArray(int size) {
            return new NavigationOptions$$Parcelable[size];
        }
    };

    public static NavigationOptions read(Parcel parcel, IdentityCollection stack) {
        int identity = parcel.readInt();
        if (stack.containsKey(identity)) {
            // An identity that is still reserved means its instance is mid-construction, so
            // reading stops with an exception; a finished one is returned as the same instance.
            if (stack.isReserved(identity)) throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else return (NavigationOptions) stack.get(identity);
        } else {
            // The empty instance is registered under a reserved key before nested destinations are
            // read through the same collection.
            int key = stack.reserve();
            NavigationOptions options = new NavigationOptions();
            stack.put(key, options);
            InjectionUtil.setField(NavigationOptions.class, options, "localRef", parcel.readString());
            InjectionUtil.setField(NavigationOptions.class, options, "buildingRef", parcel.readString());
            // This is the count written by write: -1 restores null, replacing the empty list the
            // no-arg constructor created, while 0 restores an empty ArrayList; a count of 2 is
            // followed by two SmartMapObject entries read in order.
            int size = parcel.readInt();
            ArrayList<SmartMapObject> list;
            if (size < 0) {
                list = null;
            } else {
                list = new ArrayList<SmartMapObject>(size);
                for (int index = 0; index < size; index++) {
                    list.add(SmartMapObject$$Parcelable.read(parcel, stack));
                }
            }
            InjectionUtil.setField(NavigationOptions.class, options, "mapObjects", list);
            stack.put(identity, options);
            return options;
        }
    }
}
