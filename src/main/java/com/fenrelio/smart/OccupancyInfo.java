/*
 * Pairs a parent reference with an occupancy state that is limited to free, occupied, reserved or
 * unknown.
 */
package com.fenrelio.smart;

class OccupancyInfo {
    private final String parentRef;
    private final String occupancy;

    OccupancyInfo(String parentRef, String occupancy) {
        this.parentRef = parentRef;
        // compareTo is case-sensitive, so "Free" or "busy" become "unknown"; a null occupancy
        // throws NullPointerException here.
        if (occupancy.compareTo("free") == 0) {
            this.occupancy = "free";
        } else if (occupancy.compareTo("occupied") == 0) {
            this.occupancy = "occupied";
        } else if (occupancy.compareTo("reserved") == 0) {
            this.occupancy = "reserved";
        } else {
            this.occupancy = "unknown";
        }
    }

    public String getOccupancy() {
        return this.occupancy;
    }

    public String getParentRef() {
        return this.parentRef;
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this,
                "parentRef= " + parentRef,
                "occupancy=" + occupancy);
    }
}
