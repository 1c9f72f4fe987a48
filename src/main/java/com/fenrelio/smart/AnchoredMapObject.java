/*
 * Pairs a SmartMapObject with a MapItem anchor as a UserTask; both are set in the constructor and
 * are only read afterwards.
 */
package com.fenrelio.smart;

class AnchoredMapObject extends UserTask {
    private SmartMapObject mapObject;
    private MapItem anchor;

    AnchoredMapObject(SmartMapObject mapObject, MapItem anchor) {
        this.mapObject = mapObject;
        this.anchor = anchor;
    }

    MapItem getAnchor() {
        return anchor;
    }

    SmartMapObject getMapObject() {
        return mapObject;
    }
}
