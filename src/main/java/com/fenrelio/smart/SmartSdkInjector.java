/*
 * Injects SmartSDK with a RouteFetcher. The factory is wrapped in DoubleCheck, which creates the
 * fetcher on the first get() and returns that same one afterwards, so every injection through one
 * component shares it. create() builds a new component each time through the private builder.
 */
package com.fenrelio.smart;

import dagger.internal.DoubleCheck;

import javax.inject.Provider;

final class SmartSdkInjector implements SmartComponent {

  public static SmartComponent create() {
    return new SdkInjectorBuilder().build();
  }

  private Provider<RouteFetcher> sdkProvider;

  @SuppressWarnings("unchecked")
  private void initProvider() {
    this.sdkProvider =
            DoubleCheck.provider(SmartServiceFactory.getInstance());
  }

  @SuppressWarnings("unchecked")
  private SmartSdkInjector() {

    initProvider();
  }

  private SmartSDK injectMembers(SmartSDK instance) {
    SdkMembersInjector.injectFactory(instance, sdkProvider.get());
    return instance;
  }

  @Override
  public void inject(SmartSDK target) {
    injectMembers(target);
  }

  static final class SdkInjectorBuilder{

    public SmartComponent build() {
      return new SmartSdkInjector();
    }

    private SdkInjectorBuilder() {}
  }
}
