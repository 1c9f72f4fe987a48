/*
 * Binds GeoCodec to an implementation that keeps a location's point payload in its extra bytes
 * through BeaconFacade, decodes it with a PointDecoder, encodes raw coordinates through
 * PayloadEncoder and adapts listeners with ListenerAdapters. The static block installs the single
 * instance through GeoCodec.setInstance when the class loads.
 */
package com.fenrelio.smart;

/**
 * @suppress
 * For internal use.
 */
class DefaultCodec extends GeoCodec {
    private PointDecoder tileCodec = new PointDecoder();

    static {
        GeoCodec.setInstance(new DefaultCodec());
    }

    private DefaultCodec() {
    }

    /**
     * Returns the bytes already stored on the location; nothing is computed from its coordinates.
     */
    @Override
    protected byte[] encodePoint(SteerLocation location) {
        return BeaconFacade.getExtraBytes(location);
    }

    @Override
    protected double[] decodePoint(SteerLocation location) {
        return tileCodec.decodePoint(location);
    }

    @Override
    protected void writePoint(SteerLocation location, byte[] payload) {
        BeaconFacade.setExtraBytes(location, payload);
    }

    @Override
    protected byte[] encodeLatLng(double lat, double lng) {
        return PayloadEncoder.encodePoint(lat, lng);
    }

    @Override
    protected LocationCallback transform(LocationCallback parent) {
        return ListenerAdapters.adapt(parent);
    }
}
