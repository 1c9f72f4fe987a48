/*
 * Turns a SmartMapObject into an Android Parcel and back for the Parceler library, reading and
 * writing its eight private fields by name through InjectionUtil. One IdentityCollection is shared
 * across a whole write or read and records each object already handled, so an instance seen twice
 * is stored once and comes back as the same object. write and read must keep the same field order,
 * since the parcel holds bare values with no names.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class SmartMapObject$$Parcelable
    implements Parcelable, ParcelWrapper<SmartMapObject>
{

  private SmartMapObject smartMapObject;

  public SmartMapObject$$Parcelable(SmartMapObject wrapped) {
    smartMapObject = wrapped;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel, int flags) {
    // Each top-level write starts a fresh IdentityCollection; nested writes would pass theirs
    // along.
    write(smartMapObject, parcel, flags, new IdentityCollection());
  }

  public static void write(SmartMapObject object, android.os.Parcel parcel, int flags, IdentityCollection identityCollection) {
    int identity = identityCollection.getKey(object);
    // Already written in this pass: only its key goes out, so a second reference to the same
    // object costs one int and read returns the instance built the first time.
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      // New object: the key returned by put is written before its fields, which is the order read
      // expects.
      parcel.writeInt(identityCollection.put(object));
      parcel.writeString(InjectionUtil.getField(java.lang.String.class, SmartMapObject.class, object, "localRef"));
      parcel.writeDouble(InjectionUtil.getField(double.class, SmartMapObject.class, object, "latitude"));
      parcel.writeString(InjectionUtil.getField(java.lang.String.class, SmartMapObject.class, object, "buildingRef"));
      parcel.writeString(InjectionUtil.getField(java.lang.String.class, SmartMapObject.class, object, "source"));
      parcel.writeString(InjectionUtil.getField(java.lang.String.class, SmartMapObject.class, object, "title"));
      parcel.writeInt(InjectionUtil.getField(int.class, SmartMapObject.class, object, "floorIndex"));
      parcel.writeString(InjectionUtil.getField(java.lang.String.class, SmartMapObject.class, object, "properties"));
      parcel.writeDouble(InjectionUtil.getField(double.class, SmartMapObject.class, object, "longitude"));
    }
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public SmartMapObject getParcel() {
    return smartMapObject;
  }

  public static final Parcelable.Creator<SmartMapObject$$Parcelable> CREATOR = new Parcelable.Creator<SmartMapObject$$Parcelable>() {
    @Override
    public SmartMapObject$$Parcelable createFromParcel(android.os.Parcel parcel) {
      return new SmartMapObject$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public SmartMapObject$$Parcelable[] newArray(int size) {
      return new SmartMapObject$$Parcelable[size];
    }
  }
  ;

  public static SmartMapObject read(android.os.Parcel parcel, IdentityCollection identityCollection) {
    int identity = parcel.readInt();
    // A known key that is still reserved means that object is still being built higher up in this
    // read, so returning it would give a half-filled instance.
    if (identityCollection.containsKey(identity)) {
      if (identityCollection.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((SmartMapObject) identityCollection.get(identity));
    }
    // The key is reserved and the empty object registered before any field is read, so nested
    // reads can tell it is already under construction.
    int reservedKey = identityCollection.reserve();
    SmartMapObject object = new SmartMapObject();
    identityCollection.put(reservedKey, object);
    // These reads mirror write's order exactly; reordering either side would put values into the
    // wrong fields.
    InjectionUtil.setField(SmartMapObject.class, object, "localRef", parcel.readString());
    InjectionUtil.setField(SmartMapObject.class, object, "latitude", parcel.readDouble());
    InjectionUtil.setField(SmartMapObject.class, object, "buildingRef", parcel.readString());
    InjectionUtil.setField(SmartMapObject.class, object, "source", parcel.readString());
    InjectionUtil.setField(SmartMapObject.class, object, "title", parcel.readString());
    InjectionUtil.setField(SmartMapObject.class, object, "floorIndex", parcel.readInt());
    InjectionUtil.setField(SmartMapObject.class, object, "properties", parcel.readString());
    InjectionUtil.setField(SmartMapObject.class, object, "longitude", parcel.readDouble());
    // The object is also stored under the key taken from the parcel, which later references in
    // this read use to find it.
    identityCollection.put(identity, object);
    return object;
  }

}
