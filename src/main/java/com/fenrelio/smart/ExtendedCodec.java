/*
 * Installs itself through GeoCodec.setInstance when the class loads and keeps a location's point
 * payload in its extra bytes through BeaconFacade, decoding with a PointDecoder and encoding
 * coordinates with PayloadEncoder. Unlike DefaultCodec it also overrides decodeBytes, so a raw
 * payload can be decoded without a location.
 */
package com.fenrelio.smart;

/**
 * @suppress
 * For internal use.
 */
class ExtendedCodec extends GeoCodec {
    private PointDecoder tileCodec = new PointDecoder();

    static {
        GeoCodec.setInstance(new ExtendedCodec());
    }

    private ExtendedCodec() {
    }

    @Override
    protected void writePoint(SteerLocation location, byte[] payload) {
        BeaconFacade.setExtraBytes(location, payload);
    }

    @Override
    protected byte[] encodePoint(SteerLocation location) {
        // Returns the payload already stored on the location rather than computing one from its
        // coordinates.
        return BeaconFacade.getExtraBytes(location);
    }

    @Override
    protected double[] decodePoint(SteerLocation location) {
        return tileCodec.decodePoint(location);
    }

    @Override
    protected double[] decodeBytes(byte[] payload) {
        return tileCodec.decodeBytes(payload);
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
