/*
 * Dagger module that binds RouteFetcher to one shared DefaultRouteFetcher per component.
 */
package com.fenrelio.smart;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
class SingletonServiceModule {

    @Singleton
    @Provides
    public static RouteFetcher provideService() {
        return new DefaultRouteFetcher();
    }
}
