/*
 * Dagger module that provides a fixed greeting String, scoped once per component.
 */
package com.fenrelio.smart;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
class StringServiceModule {

    @Provides
    @Singleton
    public static String provideGreeting() {
        return "Hello production";
    }
}
