/*
 * Dagger singleton component, built from SingletonServiceModule, that injects dependencies into
 * SmartSDK.
 */
package com.fenrelio.smart;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = SingletonServiceModule.class)
interface SmartComponent {
    void inject(SmartSDK smartSDK);
}
