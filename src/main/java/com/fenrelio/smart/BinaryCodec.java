/*
 * Registers its single instance with CodecProvider from a static initializer, which runs once when
 * the class is first initialized, and the private constructor keeps any other instance from being
 * made. Stored and serialized bytes go through BeaconFacade's extra bytes, decoding goes through a
 * PointDecoder, encoding through PayloadEncoder, and callbacks through ListenerAdapters.
 */
package com.fenrelio.smart;

/**
 * Ensure BinaryCodec class gets instantiated in CodecProvider class
 */
class BinaryCodec extends CodecProvider {

    private PointDecoder codec;

    static {
        CodecProvider.setInstance(new BinaryCodec());
    }

    private BinaryCodec() {
        codec = new PointDecoder();
    }

    @Override
    protected void store(SteerLocation query, byte[] data) {
        BeaconFacade.setExtraBytes(query, data);
    }

    @Override
    protected double[] toCoordinates(SteerLocation query) {
        return codec.decodePoint(query);
    }

    @Override
    protected byte[] serialize(SteerLocation pkts) {
        return BeaconFacade.getExtraBytes(pkts);
    }

    @Override
    protected byte[] encodeCoordinate(double latitude, double longitude) {
        return PayloadEncoder.encodePoint(latitude, longitude);
    }

    @Override
    protected LocationCallback convert(LocationCallback callback) {
        return ListenerAdapters.adapt(callback);
    }
}
