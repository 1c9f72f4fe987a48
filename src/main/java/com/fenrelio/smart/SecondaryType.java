package com.fenrelio.smart;

/**
 * Route style provider whose getLayerType always returns 2.
 */
class SecondaryType extends RouteStyleProvider {
    @Override
    public int getLayerType() {
        return 2;
    }
}
