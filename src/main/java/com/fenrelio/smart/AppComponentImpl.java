/*
 * Implements the injection component directly: construction wraps the two factory instances in
 * DoubleCheck providers, and inject hands their values to the client's members injector for the
 * string and integer fields.
 */
package com.fenrelio.smart;

import dagger.internal.DoubleCheck;

import javax.inject.Provider;

final class AppComponentImpl implements AppComponent {

    private Provider<String> apiKeyProvider;
    private Provider<Integer> integerProvider;

    private AppComponentImpl() {
        initialize();
    }

    public static AppComponent create() {
        return new Builder().build();
    }

    private void initialize() {
        // DoubleCheck computes each value on the first get and returns that same instance
        // afterwards, so every client injected by one component shares it.
        this.apiKeyProvider =
                DoubleCheck.provider(ApiKeyFactory.getInstance());
        this.integerProvider =
                DoubleCheck.provider(IntegerFactory.getInstance());
    }

    @Override
    public void inject(FenrelioClient client) {
        injectMembers(client);
    }

    private FenrelioClient injectMembers(FenrelioClient instance) {
        FenrelioClientMembersInjector.injectStringField(instance, apiKeyProvider.get());
        FenrelioClientMembersInjector.injectIntegerField(instance, this.integerProvider.get());
        return instance;
    }

    static final class Builder {
        private Builder() {
        }

        public AppComponent build() {
            return new AppComponentImpl();
        }
    }
}
