package com.fenrelio.smart;

/**
 * Singleton codec of the location payload, registered through {@link #setInstance(GeoCodec)}.
 * getInstance loads ExtendedCodec, whose static block registers it.
 */
abstract class GeoCodec {
    private static GeoCodec instance;

    protected abstract void writePoint(SteerLocation location, byte[] payload);

    protected abstract byte[] encodePoint(SteerLocation location);

    protected abstract double[] decodePoint(SteerLocation location);

    protected abstract byte[] encodeLatLng(double lat, double lng);

    protected abstract LocationCallback transform(LocationCallback parent);

    /**
     * Decodes a raw payload; only codecs that offer it override this.
     */
    protected double[] decodeBytes(byte[] payload) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null if loading the implementation fails.
     */
    public static GeoCodec getInstance() {
        if (instance != null) {
            return instance;
        }
        try {
            Class.forName(ExtendedCodec.class.getName(), true, ExtendedCodec.class.getClassLoader());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * A second registration throws IllegalStateException.
     */
    public static void setInstance(GeoCodec instance) {
        if (GeoCodec.instance != null) {
            throw new IllegalStateException();
        }
        GeoCodec.instance = instance;
    }
}
