/*
 * An immutable Geofence value holding a request ID, info text and an integer code, which
 * getPriority returns; isActive is always false. It can be written to and rebuilt from a Parcel.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

final class ResponseStatus implements Geofence, Parcelable {

  /**
   * Request ID.
   */
  private final String requestId;
  private final String info;
  /**
   * Exposed to callers only through getPriority.
   */
  private final int code;

  ResponseStatus(String requestId, String info, int code) {
    this.requestId = requestId;
    this.info = info;
    this.code = code;
  }

  @Override
  public String getRequestId() {
    return requestId;
  }

  @Override
  public String getInfo() {
    return info;
  }

  @Override
  public String toString() {
    return SdkUtils.describeClass(Geofence.class, this,
            "requestId=" + requestId,
            "info=" + info);
  }

  @Override
  public int getPriority() {
    return code;
  }

  @Override
  public boolean isActive() {
    return false;
  }

  /*
   * Methods for Parcelable
   * ****************************************************************************************************
   */

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order, requestId then info then code, must match the read order in the Parcel
    // constructor.
    dest.writeString(requestId);
    dest.writeString(info);
    dest.writeInt(code);
  }

  protected ResponseStatus(Parcel in) {
    requestId = in.readString();
    info = in.readString();
    code = in.readInt();
  }

  /**
   * Parcelable requires this static CREATOR so that instances can be rebuilt from a Parcel and
   * arrays of them created.
   */
  public static final Parcelable.Creator<ResponseStatus> CREATOR = new Parcelable.Creator<ResponseStatus>() {
    @Override
    public ResponseStatus createFromParcel(Parcel in) {
      return new ResponseStatus(in);
    }

    @Override
    public ResponseStatus[] newArray(int size) {
      return new ResponseStatus[size];
    }
  };
}
