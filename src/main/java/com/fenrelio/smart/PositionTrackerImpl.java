package com.fenrelio.smart;

/**
 * Loading this class registers it as the SdkBridge: the positioning event sink of the service
 * provider and the internal location listener adapter.
 */
final class PositionTrackerImpl extends SdkBridge {

    static {
        SdkBridge.setInstance(new PositionTrackerImpl());
    }

    private PositionTrackerImpl() {
    }

    /**
     * Null until the service provider's engine exists.
     */
    @Override
    protected EventSink getSettings() {
        ServiceProvider provider = ServiceProvider.getInstance();
        return provider != null ? provider.getNavigationEngine() : null;
    }

    @Override
    protected LocationCallback adapt(final LocationCallback cb) {
        return ListenerAdapters.adapt(cb);
    }
}
