/*
 * Dagger module that binds Integer to the singleton value 1.
 */
package com.fenrelio.smart;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
class SdkModule {
    @Provides
    @Singleton
    public static Integer provideDefaultInteger() {
        return 1;
    }
}
