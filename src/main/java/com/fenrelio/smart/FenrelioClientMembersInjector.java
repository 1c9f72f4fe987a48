package com.fenrelio.smart;

import dagger.MembersInjector;

/**
 * Static helpers that write straight into a FenrelioClient; the instance must be a
 * FenrelioClient or the cast throws.
 */
public final class FenrelioClientMembersInjector implements MembersInjector<FenrelioClient> {
    public static void injectStringField(Object instance, String constant) {
        ((FenrelioClient) instance).apiKey = constant;
    }

    public static void injectIntegerField(Object instance, Integer constant) {
        ((FenrelioClient) instance).clientId = constant;
    }

    @Override
    public void injectMembers(FenrelioClient instance) {
        injectStringField(instance, ApiKeyFactory.provideApiKey());
        injectIntegerField(instance, IntegerFactory.provideInteger());
    }
}
