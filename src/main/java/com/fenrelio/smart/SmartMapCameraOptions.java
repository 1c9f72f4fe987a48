package com.fenrelio.smart;

/**
 * SmartMapCameraOptions is used to interrogate the current position of the map camera.
 */
public class SmartMapCameraOptions {

    /**
     * The camera is read on every getter call, so values reflect the live map, not a snapshot.
     */
    private final SteerMapController map;

    SmartMapCameraOptions(final SteerMapController map) {
        this.map = map;
    }

    /**
     * Obtenir le cap de la caméra.
     * @return a bearing of the camera.
     */
    public double getBearing() {
        return this.map.getCameraPosition().bearing;
    }

    /**
     * Obtenir la latitude de la cible de la camera
     * @return a latitude of the camera target
     */
    public double getLatitude() {
        return this.map.getCameraPosition().target.getLatitude();
    }

    /**
     * Obtenir la longitude de la cible de la camera
     * @return a longitude of the camera target
     */
    public double getLongitude() {
        return this.map.getCameraPosition().target.getLongitude();
    }

    /**
     * Obtenir l'inclinaison de la camera
     * @return a tilt of the camera.
     */
    public double getTilt() {
        return this.map.getCameraPosition().tilt;
    }

    /**
     * Obtenir le niveau de zoom de la camera.
     * @return a zoom level of the camera.
     */
    public double getZoomLevel() {
        return this.map.getCameraPosition().zoom;
    }

    @Override
    public String toString() {
        // Each getter reads the camera again, so the five values may come from different frames if
        // the camera moves.
        return SdkUtils.describeObject(this,
                "tilt=" + getTilt(),
                "bearing=" + getBearing(),
                "zoomLevel=" + getZoomLevel(),
                "lat=" + getLatitude(),
                "lon=" + getLongitude());
    }

}
