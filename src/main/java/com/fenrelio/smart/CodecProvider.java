package com.fenrelio.smart;

/**
 * Singleton provider of binary encoding operations, registered through {@link #setInstance(CodecProvider)}.
 */
abstract class CodecProvider {
    private static CodecProvider instance;

    protected abstract byte[] encodeCoordinate(final double lat, final double lng);

    protected abstract LocationCallback convert(final LocationCallback source);

    protected abstract byte[] serialize(final SteerLocation search);

    protected abstract double[] toCoordinates(final SteerLocation search);

    protected abstract void store(SteerLocation search, final byte[] nodes);

    /**
     * Loads the implementation on first use. Returns null if loading fails or the implementation
     * does not register itself.
     */
    public static CodecProvider getInstance() {
        if (null != instance) {
            return instance;
        }
        try {
            // Loading the implementation class runs its static initializer, which registers the instance
            Class.forName(BinaryCodec.class.getName(), true, BinaryCodec.class.getClassLoader());
        } catch (Exception e) {
            // The instance stays null in this case
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * Registers the singleton; may be called only once.
     *
     * @param instance Singleton object to register.
     */
    public static void setInstance(final CodecProvider instance) {
        // A second registration throws, so the first registered instance is kept for the process
        // lifetime.
        if (null != CodecProvider.instance) {
            throw new IllegalStateException();
        }
        CodecProvider.instance = instance;
    }
}
