package com.fenrelio.smart;

/**
 * Writes SmartSDK's injected field, as a members injector for SmartSDK.
 */
final class SdkMembersInjector {

    private SdkMembersInjector() {
    }

    static void injectFactory(SmartSDK instance, RouteFetcher factory) {
        instance.factory = factory;
    }
}
