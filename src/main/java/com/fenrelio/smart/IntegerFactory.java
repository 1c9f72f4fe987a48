package com.fenrelio.smart;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger-style factory with one shared instance, created lazily by the holder class.
 */
public final class IntegerFactory implements Factory<Integer> {

    private static final class InstanceHolder {
        private static final IntegerFactory instance = new IntegerFactory();
    }

    public static IntegerFactory getInstance() {
        return InstanceHolder.instance;
    }

    public static Integer provideInteger() {
        // A null from provideDefaultInteger is rejected here with a NullPointerException.
        return Preconditions.checkNotNull(SdkModule.provideDefaultInteger(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Integer get() {
        return provideInteger();
    }
}
