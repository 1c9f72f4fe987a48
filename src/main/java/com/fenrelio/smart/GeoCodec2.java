/*
 * Abstract codec that reads and writes coordinate data on a SteerLocation as doubles or bytes,
 * kept as a single process-wide instance.
 */
package com.fenrelio.smart;

abstract class GeoCodec2 {

    protected abstract double[] readDoubles(SteerLocation channel);

    protected abstract byte[] encodeLatLng(double lat, double lng);

    protected abstract byte[] readBytes(SteerLocation channel);

    protected abstract void writeBytes(SteerLocation channel, byte[] bytes);

    private static GeoCodec2 instance;

    /**
     * When no instance is set, this loads and initializes the BinaryCodec2 class, then returns
     * whatever instance is set by then, which may still be null. A failure during loading is
     * printed, not thrown.
     */
    public static GeoCodec2 getInstance() {
        if (instance != null) {
            return instance;
        }

        try {
            String className = BinaryCodec2.class.getName();
            Class.forName(className, true, BinaryCodec2.class.getClassLoader());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * Can be set only once; a second call throws IllegalStateException.
     */
    public static void setInstance(GeoCodec2 instance) {
        if (GeoCodec2.instance != null) {
            throw new IllegalStateException();
        }
        GeoCodec2.instance = instance;
    }
}
