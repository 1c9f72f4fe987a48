/*
 * Serializes a NavigationUserTask into a Parcel and back, covering its start reference, origin
 * object, building reference and destinations. writeToParcel and the CREATOR open a fresh
 * IdentityCollection. The static write and read take one as a parameter and pass it to
 * SmartMapObject$$Parcelable for the origin and each destination, so all nested objects share one
 * identity space. Fields inherited from UserTask are not written here.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class NavigationUserTask$$Parcelable implements Parcelable, ParcelWrapper<NavigationUserTask> {

    private NavigationUserTask navigationUserTask;

    public NavigationUserTask$$Parcelable(NavigationUserTask navigationUserTask) {
        this.navigationUserTask = navigationUserTask;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(navigationUserTask, parcel, flags, new IdentityCollection());
    }

    public static void write(NavigationUserTask task, Parcel parcel, int flags, IdentityCollection stack) {
        // -1 means the task is new to this collection; otherwise only its identity int is written.
        int identity = stack.getKey(task);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(stack.put(task));
            parcel.writeString(InjectionUtil.getField(String.class, NavigationUserTask.class, task, "localRef"));
            // The origin's data sits between localRef and buildingRef in the stream, so read must
            // call SmartMapObject$$Parcelable.read at the same point or every later field is
            // misread.
            SmartMapObject$$Parcelable.write(InjectionUtil.getField(SmartMapObject.class, NavigationUserTask.class, task, "origin"), parcel, flags, stack);
            parcel.writeString(InjectionUtil.getField(String.class, NavigationUserTask.class, task, "buildingRef"));
            // Null destinations are written as count -1; a list of three is written as 3 followed
            // by three entries.
            if (InjectionUtil.getField(new InjectionUtil.GenericType<ArrayList<SmartMapObject>>(), NavigationUserTask.class, task, "mapObjects") == null) parcel.writeInt(-1);
            else {
                parcel.writeInt(InjectionUtil.getField(new InjectionUtil.GenericType<ArrayList<SmartMapObject>>(), NavigationUserTask.class, task, "mapObjects").size());
                for (SmartMapObject smartMapObject : InjectionUtil.getField(new InjectionUtil.GenericType<ArrayList<SmartMapObject>>(), NavigationUserTask.class, task, "mapObjects")) {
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
    public NavigationUserTask getParcel() {
        return navigationUserTask;
    }

    public static final Creator<NavigationUserTask$$Parcelable> CREATOR = new Creator<NavigationUserTask$$Parcelable>() {

        @Override
        public NavigationUserTask$$Parcelable createFromParcel(Parcel parcel) {
            return new NavigationUserTask$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public NavigationUserTask$$Parcelable[] newArray(int size) {
            return new NavigationUserTask$$Parcelable[size];
        }
    };

    public static NavigationUserTask read(Parcel parcel, IdentityCollection stack) {
        int identity = parcel.readInt();
        if (stack.containsKey(identity)) {
            if (stack.isReserved(identity)) throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else return (NavigationUserTask) stack.get(identity);
        } else {
            int key = stack.reserve();
            NavigationUserTask task = new NavigationUserTask();
            // The task comes from the package-private constructor, so localRef and buildingRef
            // stay null until set below; it is registered under the reserved key before origin and
            // destinations are read through the same collection.
            stack.put(key, task);
            InjectionUtil.setField(NavigationUserTask.class, task, "localRef", parcel.readString());
            InjectionUtil.setField(NavigationUserTask.class, task, "origin", SmartMapObject$$Parcelable.read(parcel, stack));
            InjectionUtil.setField(NavigationUserTask.class, task, "buildingRef", parcel.readString());
            int size = parcel.readInt();
            ArrayList<SmartMapObject> list;
            // A negative count restores a null list, replacing the empty one the field initializer
            // made; 0 gives an empty list.
            if (size < 0) {
                list = null;
            } else {
                list = new ArrayList<SmartMapObject>(size);
                for (int index = 0; index < size; index++) {
                    list.add(SmartMapObject$$Parcelable.read(parcel, stack));
                }
            }
            InjectionUtil.setField(NavigationUserTask.class, task, "mapObjects", list);
            // The identity from the stream now maps to the finished task, for later references in
            // the same parcel.
            stack.put(identity, task);
            return task;
        }
    }
}
