/*
 * Receives the downloaded RSSI correction file and, while the event sink is active, parses it as a
 * JSON array asynchronously, passing these options and the device name on through an
 * RssiJsonCallback. Download failures are only logged.
 */
package com.fenrelio.smart;

import java.io.File;

@SuppressWarnings("Convert2Lambda")
class RssiFileCallback implements ResultCallback2<File> {

    final RssiOptions options;

    /**
     * The device name passed on to the correction lookup.
     */
    final String deviceName;

    RssiFileCallback(RssiOptions options, String deviceName) {
        this.options = options;
        this.deviceName = deviceName;
    }

    @Override
    public void onSuccess(Marker2 marker, File body) {
        if (BeaconFacade.getEventSink().isActive()) {
            ResourceLoader.loadJsonArrayAsync(body, new RssiJsonCallback(this));
        }
    }

    @Override
    public void onError(Marker2 marker, QueryException exception) {
        Logger.logError("failed load rssi config file: " + exception);
    }

}
