/*
 * Dagger component that injects a FenrelioClient's members from the two listed modules.
 */
package com.fenrelio.smart;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {StringServiceModule.class, SdkModule.class })
interface AppComponent {
    void inject(FenrelioClient client);
}
