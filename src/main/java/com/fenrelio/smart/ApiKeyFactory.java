/*
 * Supplies a String binding for dagger: get and the static provideApiKey both return
 * StringServiceModule.provideGreeting(), failing on null, and getInstance returns one instance
 * created lazily by the nested holder class.
 */
package com.fenrelio.smart;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApiKeyFactory implements Factory<String> {

    @Override
    public String get() {
        return provideApiKey();
    }

    public static ApiKeyFactory getInstance() {
        return ApiKeyFactory.InstanceHolder.INSTANCE;
    }

    public static String provideApiKey() {
        return Preconditions.checkNotNull(StringServiceModule.provideGreeting(), "Cannot return null from a non-@Nullable @Provides method");
    }

    private static final class InstanceHolder {
        private static final ApiKeyFactory INSTANCE = new ApiKeyFactory();
    }
}
