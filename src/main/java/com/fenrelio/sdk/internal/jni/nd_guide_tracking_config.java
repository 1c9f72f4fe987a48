/*
 * Wraps a native tracking-config struct. The public constructor allocates one natively and marks
 * it owned, each setter passes the pointer, this wrapper and an int to a native setter, and the
 * finished object goes to NdGuideApi.setTrackingConfig. release frees the struct at most once and
 * only when owned, and finalize calls release as a fallback.
 */
package com.fenrelio.sdk.internal.jni;

public class nd_guide_tracking_config {
  private transient long nativePtr;
  /**
   * True only for structs this wrapper must delete; release deletes only while it is set and
   * clears it first, so the delete runs at most once.
   */
  protected transient boolean ownsNative;

  /**
   * Wraps an existing pointer; cMemoryOwn decides whether release will delete it.
   */
  protected nd_guide_tracking_config(long cPtr, boolean cMemoryOwn) {
    ownsNative = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(nd_guide_tracking_config obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }

  /**
   * Fallback for wrappers never released explicitly; when it runs is up to the garbage collector,
   * and finalize is deprecated, hence the suppression.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected void finalize() {
    release();
  }

  /**
   * synchronized so an explicit release and the finalizer cannot both delete; nativePtr is zeroed
   * even when not owned, so getCPtr returns 0 afterwards.
   */
  public synchronized void release() {
    if (nativePtr != 0) {
      if (ownsNative) {
        ownsNative=false;
        indoorguideJNI.delete_nd_guide_tracking_config(nativePtr);
      }
      nativePtr=0;
    }
  }

  /**
   * Setters pass this along with nativePtr, keeping the wrapper reachable during the native write,
   * and must run before release zeroes nativePtr.
   */
  public void setLocationIntervalS(int value) {
    indoorguideJNI.nd_guide_tracking_config_location_interval_s_set(nativePtr, this, value);
  }

  public void setCollectUnknownData(int value) {
    indoorguideJNI.nd_guide_tracking_config_collect_unknown_data_set(nativePtr, this, value);
  }

  public void setBluetoothLocation(int value) {
    indoorguideJNI.nd_guide_tracking_config_bluetooth_location_set(nativePtr, this, value);
  }

  public void setUid(int value) {
    indoorguideJNI.nd_guide_tracking_config_uid_set(nativePtr, this, value);
  }

  public void setUrl(int value) {
    indoorguideJNI.nd_guide_tracking_config_url_set(nativePtr, this, value);
  }

  public void setTlm(int value) {
    indoorguideJNI.nd_guide_tracking_config_tlm_set(nativePtr, this, value);
  }

  public void setEtlm(int value) {
    indoorguideJNI.nd_guide_tracking_config_etlm_set(nativePtr, this, value);
  }

  public void setEid(int value) {
    indoorguideJNI.nd_guide_tracking_config_eid_set(nativePtr, this, value);
  }

  public void setIbeacon(int value) {
    indoorguideJNI.nd_guide_tracking_config_ibeacon_set(nativePtr, this, value);
  }

  public void setGpsLocation(int value) {
    indoorguideJNI.nd_guide_tracking_config_gps_location_set(nativePtr, this, value);
  }

  /**
   * Allocates a fresh native struct and takes ownership with true, so release or finalize will
   * delete it.
   */
  public nd_guide_tracking_config() {
    this(indoorguideJNI.new_nd_guide_tracking_config(), true);
  }
}
