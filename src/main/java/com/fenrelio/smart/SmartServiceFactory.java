/*
 * Dagger factory that supplies the RouteFetcher from SingletonServiceModule.provideService and
 * throws with the given message when that returns null. A single factory instance is created
 * lazily through a holder class.
 */
package com.fenrelio.smart;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SmartServiceFactory implements Factory<RouteFetcher> {

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * creates INSTANCE exactly once.
     */
    private static final class InstanceHolder {
        private static final SmartServiceFactory INSTANCE = new SmartServiceFactory();
    }

    public static SmartServiceFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static RouteFetcher provide() {
        return Preconditions.checkNotNull(SingletonServiceModule.provideService(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public RouteFetcher get() {
        return provide();
    }
}
