/*
 * Holds one SDK configuration: a context, an API key, an access token, a date pair and the value
 * returned by getName, all copied once from a builder. Only the session token can change after
 * construction. Subclasses of the self-typed builder fill the fields through chained setters. The
 * builder's constructor seeds the API key from the SDK-wide user agent and the expiry date from
 * the file store's last sync date, so those defaults apply unless a setter replaces them.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.util.Date;

class AppConfig {
    private final String apiKey;
    private final String accessToken;
    private final Date startDate;
    private final Date expiryDate;
    private final String locale;
    /**
     * Not copied from the builder; it starts null and changes only through setSessionToken.
     */
    private String sessionToken = null;
    private final Context context;

    public AppConfig(final AppConfigBuilder<?> builder) {
        this.apiKey = builder.apiKey;
        this.context = builder.appContext;
        this.accessToken = builder.accessToken;
        this.startDate = builder.startDate;
        this.expiryDate = builder.expiryDate;
        this.locale = builder.locale;
    }

    public String getApiKey() {
        return apiKey;
    }

    public Context getContext() {
        return context;
    }

    String getSessionToken() {
        return sessionToken;
    }

    @Deprecated
    public Date getExpiryDate() {
        return expiryDate;
    }

    public String getName() {
        return locale;
    }

    @Deprecated
    public Date getStartDate() {
        return startDate;
    }

    void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * The recursive type parameter lets each setter return the concrete subclass through self(),
     * so subclass setters can still be chained after a base setter.
     */
    public static abstract class AppConfigBuilder<T extends AppConfigBuilder<T>> {

        private final Context appContext;
        private String apiKey = null;
        private String accessToken;
        private Date startDate = null;
        private Date expiryDate = null;
        private String locale = null;

        public AppConfigBuilder(Context context) {
            // Stores the application-wide context rather than the passed one.
            appContext = context.getApplicationContext();
            apiKey = SdkConfig.getInstance().getUserAgent();
            expiryDate = FileServices.getFileStore().getLastSync();
        }

        protected abstract T self();

        public T withApiKey(String apiKey) {
            this.apiKey = apiKey;
            return self();
        }

        /**
         * Writes the locale field, which AppConfig exposes through getName.
         */
        public T setKey(String lang) {
            this.locale = lang;
            return self();
        }

        public T withAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return self();
        }

        @Deprecated
        public T withExpiryDate(Date expiryDate) {
            this.expiryDate = expiryDate;
            return self();
        }
    }
}
