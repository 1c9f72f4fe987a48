/*
 * Registers itself as the ServiceProvider singleton when the class is loaded, then passes each
 * lifecycle hook on to SdkController and BluetoothHelper. onInitialize sets both up, onConfigure
 * applies an SdkConfig to the session and to Bluetooth, and onRelease and onStop shut the
 * controller down; getNavigationEngine hands out the event sink held by BeaconFacade.
 */
package com.fenrelio.smart;

import android.content.Context;

class DefaultServiceProvider extends ServiceProvider {

    static {
        // The static block runs once, on class load, so the provider instance exists only after
        // something loads this class.
        ServiceProvider.setInstance(new DefaultServiceProvider());
    }

    private DefaultServiceProvider() {
    }

    @Override
    protected void onInitialize(Context context) {
        SdkController.init(context);
        BluetoothHelper.initialize(context);
    }

    @Override
    protected void onRelease(Context context) {
        try {
            // A controller that was never started throws SdkNotStartedException; release then only
            // prints the stack trace and returns normally.
            SdkController.shutdownIfActive();
        } catch (SdkNotStartedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected EventSink getNavigationEngine() {
        return BeaconFacade.getEventSink();
    }

    @Override
    protected void onConfigure(Context context, SdkConfig sdkConfig) {
        SdkController.onSessionStart(sdkConfig);

        Logger.write("[SCANNER]", "auto recovery enabled: " + sdkConfig.isTrackingEnabled());
        // The same tracking flag is logged as auto recovery and passed to setReady, so turning
        // tracking off in the config also sets Bluetooth not ready.
        BluetoothHelper.setReady(sdkConfig.isTrackingEnabled());
        // Bluetooth debug logging follows the verboseBluetoothServices developer flag.
        BluetoothHelper.setDebug(FlagUtils.isVerboseBluetoothServices(sdkConfig.getDebugFlags()));
    }

    @Override
    protected void initialize(Context context, boolean enabled) {
        SdkController.broadcastEidStatus(context, enabled);
    }

    @Override
    protected void onStop() {
        SdkController.stop();
    }
}
