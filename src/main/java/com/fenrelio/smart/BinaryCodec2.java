/*
 * Concrete GeoCodec2 that registers its single instance with GeoCodec2 when the class is
 * initialized. It encodes coordinates through PayloadEncoder, stores and reads raw bytes on a
 * SteerLocation through BeaconFacade, and decodes points with its own PointDecoder.
 */
package com.fenrelio.smart;

class BinaryCodec2 extends GeoCodec2 {
    private PointDecoder decoder = new PointDecoder();
    
    static {
        GeoCodec2.setInstance(new BinaryCodec2());
    }

    private BinaryCodec2() {
    }

    @Override
    protected byte[] encodeLatLng(double latitude, double longitude) {
        return PayloadEncoder.encodePoint(latitude, longitude);
    }

    @Override
    protected void writeBytes(SteerLocation target, byte[] data) {
        BeaconFacade.setExtraBytes(target, data);
    }
    
    @Override
    protected byte[] readBytes(SteerLocation target) {
        return BeaconFacade.getExtraBytes(target);
    }
    
    @Override
    protected double[] readDoubles(SteerLocation target) {
        return this.decoder.decodePoint(target);
    }
}
