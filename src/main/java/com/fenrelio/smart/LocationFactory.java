/*
 * Creates SteerLocation objects through BeaconFacade.createLocation and fills in coordinates,
 * building and floor, with a fixed accuracy of 2 and the current wall-clock time.
 */
package com.fenrelio.smart;

import com.mapbox.mapboxsdk.geometry.LatLng;

final class LocationFactory {
    public static SteerLocation createCustomLocation(){
        return BeaconFacade.createLocation("custom");
    }

    public static SteerLocation createLocation(String provider){
        return BeaconFacade.createLocation(provider);
    }

    /**
     * Uses the provider name "fake" and sets the fields exactly as create does.
     */
    public static SteerLocation createFakeLocation(LatLng point, String buildingRef, int floorIndex){
        SteerLocation location = BeaconFacade.createLocation("fake");
        location.setLatitude(point.getLatitude());
        location.setLongitude(point.getLongitude());
        location.setAccuracy(2);
        location.setTime(System.currentTimeMillis());
        location.setBuildingRef(buildingRef);
        location.setFloorIndex(floorIndex);
        return location;
    }

    /**
     * A null record gives null; otherwise the record's title becomes the provider name passed to
     * create.
     */
    public static SteerLocation fromRecord(IndoorPlace record){
        if( record != null )
            return create(record.getTitle(), record.getLat(), record.getLon(), record.getBuildingRef(), record.getFloorIndex());
        return null;
    }

    /**
     * The time comes from System.currentTimeMillis, so each call stamps the moment of creation
     * rather than the moment the coordinates were measured.
     */
    public static SteerLocation create(String title, double lat, double lon, String buildingRef, int floorIndex)
    {
        SteerLocation location = BeaconFacade.createLocation(title);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(2);
        location.setTime(System.currentTimeMillis());
        location.setBuildingRef(buildingRef);
        location.setFloorIndex(floorIndex);
        return location;
    }
}
