/*
 * Registers itself as the ServiceFactory singleton on class load, and each createComponent call
 * builds a new RouteManager as the NavigationView.
 */
package com.fenrelio.smart;

import android.content.Context;

class RoutingEngineProvider extends ServiceFactory {

    static {
        ServiceFactory.setInstance(new RoutingEngineProvider());
    }


    private RoutingEngineProvider() {
    }

    @Override
    protected NavigationView createComponent(Context context) {
        return new RouteManager(context);
    }
}
