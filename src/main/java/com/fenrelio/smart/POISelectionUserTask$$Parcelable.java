package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class POISelectionUserTask$$Parcelable implements Parcelable, ParcelWrapper<POISelectionUserTask> {

    private POISelectionUserTask poiSelectionUserTask;

    public POISelectionUserTask$$Parcelable(POISelectionUserTask poiSelectionUserTask) {
        this.poiSelectionUserTask = poiSelectionUserTask;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(poiSelectionUserTask, parcel, flags, new IdentityCollection());
    }

    /**
     * Identity key first, then mapObject, addMarker as 1 or 0, actionButtonText and
     * actionButtonIcon; read() depends on this exact order.
     */
    public static void write(POISelectionUserTask task, Parcel parcel, int flags, IdentityCollection stack) {
        int identity = stack.getKey(task);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(stack.put(task));
            SmartMapObject$$Parcelable.write(InjectionUtil.getField(SmartMapObject.class, POISelectionUserTask.class, task, "mapObject"), parcel, flags, stack);
            parcel.writeInt(InjectionUtil.getField(boolean.class, POISelectionUserTask.class, task, "addMarker") ? 1 : 0);
            parcel.writeString(InjectionUtil.getField(String.class, POISelectionUserTask.class, task, "actionButtonText"));
            parcel.writeInt(InjectionUtil.getField(int.class, POISelectionUserTask.class, task, "actionButtonIcon"));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public POISelectionUserTask getParcel() {
        return poiSelectionUserTask;
    }

    public static final Creator<POISelectionUserTask$$Parcelable> CREATOR = new Creator<POISelectionUserTask$$Parcelable>() {

        @Override
        public POISelectionUserTask$$Parcelable createFromParcel(Parcel parcel) {
            return new POISelectionUserTask$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public POISelectionUserTask$$Parcelable[] newArray(int size) {
            return new POISelectionUserTask$$Parcelable[size];
        }
    };

    /**
     * Field order mirrors write(); the empty instance is registered under a reserved key before
     * the nested map object is read.
     */
    public static POISelectionUserTask read(Parcel parcel, IdentityCollection stack) {
        int identity = parcel.readInt();
        if (stack.containsKey(identity)) {
            if (stack.isReserved(identity)) throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else return (POISelectionUserTask) stack.get(identity);
        } else {
            int key = stack.reserve();
            POISelectionUserTask task = new POISelectionUserTask();
            stack.put(key, task);
            InjectionUtil.setField(POISelectionUserTask.class, task, "mapObject", SmartMapObject$$Parcelable.read(parcel, stack));
            InjectionUtil.setField(POISelectionUserTask.class, task, "addMarker", parcel.readInt() == 1);
            InjectionUtil.setField(POISelectionUserTask.class, task, "actionButtonText", parcel.readString());
            InjectionUtil.setField(POISelectionUserTask.class, task, "actionButtonIcon", parcel.readInt());
            stack.put(identity, task);
            return task;
        }
    }
}
