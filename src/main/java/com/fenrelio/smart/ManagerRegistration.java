package com.fenrelio.smart;

import android.content.Context;

import java.util.List;

/**
 * Its static block registers it with LocationService when the class loads. Every call is forwarded
 * to EngineFacade.
 */
class ManagerRegistration extends LocationService {

    static {
        LocationService.register(new ManagerRegistration());
    }

    @Override
    protected void onInitialize(Context context) {
        EngineFacade.initialize(context);
    }

    @Override
    protected void onConfigure(Context context, SdkConfig config) {
        EngineFacade.applyConfig(context, config);
    }

    @Override
    protected void addFloor(Geofence floors) {
        EngineFacade.enqueue(floors);
    }

    @Override
    protected void onStop() {
        EngineFacade.flush();
    }

    @Override
    protected void onRelease(Context context) {
    }

    @Override
    protected List<Geofence> loadFloors(SteerLocation query) {
        return EngineFacade.query(query);
    }
}
