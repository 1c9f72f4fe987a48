/*
 * Carries a SuggestionQuery through an Android Parcel, reading and writing its fields by name with
 * InjectionUtil, including the fields declared on SearchOptionsBuilder. writeToParcel and CREATOR
 * each start with a fresh IdentityCollection. The static write and read methods can also share one
 * collection, so an instance met twice is written once and later referred to only by its id. read
 * must take values in exactly the order write produces them.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class SuggestionQuery$$Parcelable
    implements Parcelable, ParcelWrapper<com.fenrelio.smart.SuggestionQuery>
{

  /**
   * The wrapped query, returned unchanged by getParcel.
   */
  private com.fenrelio.smart.SuggestionQuery suggestionQuery;

  public SuggestionQuery$$Parcelable(com.fenrelio.smart.SuggestionQuery query) {
    suggestionQuery = query;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are set.
    return  0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // A new identity map for each top-level write, so ids start fresh in every parcel.
    write(suggestionQuery, parcel, flags, new IdentityCollection());
  }

  public static void write(com.fenrelio.smart.SuggestionQuery query, Parcel parcel, int flags, IdentityCollection identityMap) {
    // An identity of -1 means this instance has not been written yet. A known instance gets only
    // its id written, and read returns the object it already built for that id.
    int identity = identityMap .getKey(query);
    if (identity != -1) {
      parcel .writeInt(identity);
    } else {
      // put assigns the id, which goes first so read can register the instance before it reads the
      // fields.
      parcel .writeInt(identityMap .put(query));
      // Fields are read by name and declaring class, so renaming a field in SuggestionQuery needs
      // matching changes here and in read.
      parcel .writeInt(((Integer)InjectionUtil.getField(int.class, com.fenrelio.smart.SuggestionQuery.class, query, "match")).intValue());
      parcel .writeString(((String)InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.SuggestionQuery.class, query, "description")));
      parcel .writeString(((String)InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.SuggestionQuery.class, query, "jsonString")));
      parcel .writeInt(((Integer)InjectionUtil.getField(int.class, com.fenrelio.smart.SuggestionQuery.class, query, "iconRes")).intValue());
      parcel .writeString(((String)InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.SuggestionQuery.class, query, "shortTitle")));
      parcel .writeString(((String)InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.SuggestionQuery.class, query, "title")));
      parcel .writeString(((String)InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.SuggestionQuery.class, query, "type")));
      // For arrays, a length of -1 stands for null, so null and an empty array stay distinct. For
      // example {"a","b"} writes 2, "a", "b".
      if (((String[])InjectionUtil.getField(java.lang.String[] .class, com.fenrelio.smart.SuggestionQuery.class, query, "tags")== null)) {
        parcel .writeInt(-1);
      } else {
        parcel .writeInt(((String[])InjectionUtil.getField(java.lang.String[] .class, com.fenrelio.smart.SuggestionQuery.class, query, "tags")).length);
        for (java.lang.String tag : ((String[])InjectionUtil.getField(java.lang.String[] .class, com.fenrelio.smart.SuggestionQuery.class, query, "tags"))) {
          parcel .writeString(tag);
        }
      }
      // These fields are declared on SearchOptionsBuilder, so that class is named for the lookup.
      if (((String[])InjectionUtil.getField(java.lang.String[] .class, com.fenrelio.smart.SearchOptionsBuilder.class, query, "nonSearchableCssClasses")== null)) {
        parcel .writeInt(-1);
      } else {
        parcel .writeInt(((String[])InjectionUtil.getField(java.lang.String[] .class, com.fenrelio.smart.SearchOptionsBuilder.class, query, "nonSearchableCssClasses")).length);
        for (java.lang.String cssClass : ((String[])InjectionUtil.getField(java.lang.String[] .class, com.fenrelio.smart.SearchOptionsBuilder.class, query, "nonSearchableCssClasses"))) {
          parcel .writeString(cssClass);
        }
      }
      if (((String[])InjectionUtil.getField(java.lang.String[] .class, com.fenrelio.smart.SearchOptionsBuilder.class, query, "localRefs")== null)) {
        parcel .writeInt(-1);
      } else {
        parcel .writeInt(((String[])InjectionUtil.getField(java.lang.String[] .class, com.fenrelio.smart.SearchOptionsBuilder.class, query, "localRefs")).length);
        for (java.lang.String localRef : ((String[])InjectionUtil.getField(java.lang.String[] .class, com.fenrelio.smart.SearchOptionsBuilder.class, query, "localRefs"))) {
          parcel .writeString(localRef);
        }
      }
      parcel .writeString(((String)InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.SearchOptionsBuilder.class, query, "language")));
      // The boolean is written as 1 or 0, and read treats only 1 as true.
      parcel .writeInt(((((boolean)InjectionUtil.getField(boolean.class, com.fenrelio.smart.SearchOptionsBuilder.class, query, "sortByDistance")))?1 :0));
      parcel .writeString(((String)InjectionUtil.getField(java.lang.String.class, com.fenrelio.smart.SearchOptionsBuilder.class, query, "id")));
    }
  }

  @Override
  public com.fenrelio.smart.SuggestionQuery getParcel() {
    return suggestionQuery;
  }

  public final static Parcelable.Creator<SuggestionQuery$$Parcelable> CREATOR = new Parcelable.Creator<SuggestionQuery$$Parcelable>() {


    @Override
    public com.fenrelio.smart.SuggestionQuery$$Parcelable createFromParcel(Parcel parcel) {
      // Each incoming parcel gets its own identity map, matching writeToParcel.
      return new com.fenrelio.smart.SuggestionQuery$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public com.fenrelio.smart.SuggestionQuery$$Parcelable[] newArray(int size) {
      return new com.fenrelio.smart.SuggestionQuery$$Parcelable[size];
    }
  }
  ;

  public static com.fenrelio.smart.SuggestionQuery read(Parcel parcel, IdentityCollection identityMap) {
    int identity = parcel .readInt();
    if (identityMap .containsKey(identity)) {
      // A reserved id means the parcel refers back to an object still being built, which this read
      // cannot resolve, so it throws.
      if (identityMap .isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((com.fenrelio.smart.SuggestionQuery) identityMap .get(identity));
    } else {
      // The new object is registered under a reserved slot before its fields are read, and again
      // under the parcel's identity at the end.
      int reservation = identityMap .reserve();
      com.fenrelio.smart.SuggestionQuery query = new com.fenrelio.smart.SuggestionQuery();
      identityMap .put(reservation, query);
      // Same order as write. Any change to one side must be mirrored on the other, or every later
      // value is read into the wrong field.
      InjectionUtil.setField(com.fenrelio.smart.SuggestionQuery.class, query, "match", parcel .readInt());
      InjectionUtil.setField(com.fenrelio.smart.SuggestionQuery.class, query, "description", parcel .readString());
      InjectionUtil.setField(com.fenrelio.smart.SuggestionQuery.class, query, "jsonString", parcel .readString());
      InjectionUtil.setField(com.fenrelio.smart.SuggestionQuery.class, query, "iconRes", parcel .readInt());
      InjectionUtil.setField(com.fenrelio.smart.SuggestionQuery.class, query, "shortTitle", parcel .readString());
      InjectionUtil.setField(com.fenrelio.smart.SuggestionQuery.class, query, "title", parcel .readString());
      InjectionUtil.setField(com.fenrelio.smart.SuggestionQuery.class, query, "type", parcel .readString());
      String[] tags ;
      int tagCount = parcel .readInt();
      // A negative count gives null, matching the -1 on write, while 0 gives an empty array.
      if (tagCount < 0) {
        tags = null;
      } else {
        tags = new String[tagCount] ;
        for (int i = 0; (i <tagCount); i ++) {
          tags [i] = parcel .readString();
        }
      }
      InjectionUtil.setField(com.fenrelio.smart.SuggestionQuery.class, query, "tags", tags);
      String[] nonSearchableCssClasses ;
      int cssClassCount = parcel .readInt();
      if (cssClassCount < 0) {
        nonSearchableCssClasses = null;
      } else {
        nonSearchableCssClasses = new String[cssClassCount] ;
        for (int i = 0; (i <cssClassCount); i ++) {
          nonSearchableCssClasses [i] = parcel .readString();
        }
      }
      InjectionUtil.setField(com.fenrelio.smart.SearchOptionsBuilder.class, query, "nonSearchableCssClasses", nonSearchableCssClasses);
      String[] localRefs ;
      int localRefCount = parcel .readInt();
      if (localRefCount < 0) {
        localRefs = null;
      } else {
        localRefs = new String[localRefCount] ;
        for (int i = 0; (i <localRefCount); i ++) {
          localRefs [i] = parcel .readString();
        }
      }
      InjectionUtil.setField(com.fenrelio.smart.SearchOptionsBuilder.class, query, "localRefs", localRefs);
      InjectionUtil.setField(com.fenrelio.smart.SearchOptionsBuilder.class, query, "language", parcel .readString());
      InjectionUtil.setField(com.fenrelio.smart.SearchOptionsBuilder.class, query, "sortByDistance", (parcel .readInt() == 1));
      InjectionUtil.setField(com.fenrelio.smart.SearchOptionsBuilder.class, query, "id", parcel .readString());
      // Later references to this identity in the same parcel return this object.
      identityMap .put(identity, query);
      return query;
    }
  }

}
