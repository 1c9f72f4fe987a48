package com.fenrelio.smart;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class ApiClient {

    public ApiClient() {
    }

    /**
     * One shared client for the process, so all requests reuse the same connection pool (10 idle
     * connections, 5-minute keep-alive).
     */
    protected static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder authHttpClientBuilder = new OkHttpClient.Builder();

        authHttpClientBuilder.connectTimeout(30, TimeUnit.SECONDS);
        authHttpClientBuilder.writeTimeout(30, TimeUnit.SECONDS);
        authHttpClientBuilder.readTimeout(30, TimeUnit.SECONDS);
        // The 100 is passed to TrafficStatsInterceptor; its meaning is defined there.
        authHttpClientBuilder.addNetworkInterceptor(new TrafficStatsInterceptor(100));
        authHttpClientBuilder.connectionPool(new ConnectionPool(10, 5, TimeUnit.MINUTES));

        // Build the Http client
        httpClient = authHttpClientBuilder.build();
    }

    protected static String getEtag(Response response) {
        return getHeader(response, "ETag");
    }

    /**
     * 401 and 403 both map to AUTHENTICATION_FAILED. Other 2xx codes map to OK, and any other code
     * maps to NETWORK_ERROR.
     */
    protected static String getResponseStatus(final Response response) {
        String responseCode;
        switch (response.code()) {

            case HttpURLConnection.HTTP_NO_CONTENT:
                responseCode = "NO_CONTENT";
                break;

            case HttpURLConnection.HTTP_NOT_MODIFIED:
                responseCode = "NOT_MODIFIED";
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
                responseCode = "AUTHENTICATION_FAILED";
                break;

            case HttpURLConnection.HTTP_NOT_FOUND:
                responseCode = "NOT_FOUND";
                break;

            default:
                if (response.isSuccessful()) {
                    responseCode = "OK";
                } else {
                    responseCode = "NETWORK_ERROR";
                }
        }
        return responseCode;
    }

    /**
     * Header names are matched case-insensitively. A missing header yields "" rather than null.
     */
    private static String getHeader(final Response response, final String key) {
        Headers responseHeaders = response.headers();
        for (int i = 0; i < responseHeaders.size(); i++) {
            String name = responseHeaders.name(i);
            if (name.equalsIgnoreCase(key)) {
                return responseHeaders.value(i);
            }
        }
        return "";
    }

    /**
     * A missing expiry date is returned as 0 ms.
     */
    protected static long getDateMillis(final AppConfig appConfig) {
        Date date = appConfig.getExpiryDate();
        if (date != null) {
            return date.getTime();
        } else {
            return 0;
        }
    }

    public static boolean isCached(HttpUrl url) {
        return FileServices.getFileCache().contains(url.toString());
    }

    /**
     * True only when a start date exists and is later than the stored file's modification time.
     */
    protected static boolean hasNewerEntry(final AppConfig appConfig, final HttpUrl url) {
        Date builtDate = appConfig.getStartDate();
        if (builtDate != null) {
            Date fileLastModified = FileServices.getFileStore().getEntryDate(url.toString());

            return builtDate.after(fileLastModified);
        }
        return false;
    }

    protected static Request buildRequest(final HttpUrl url, final AppConfig appConfig) {
        // A missing API key fails fast, before any request is built.
        if (appConfig.getApiKey() == null) {
            throw new RuntimeException("The application must specify a fenrelio api key in its manifest: " +
                    "<meta-data android:name=\"com.fenrelio.APIKEY\" android:value=\"mykey123\" />");
        }

        Request.Builder builder = new Request.Builder().get();

        // Specify the url.
        builder.url(url);

        builder.header("Authorization", appConfig.getApiKey());

        // The stored token is sent as If-None-Match, so the server can answer 304, which maps to
        // NOT_MODIFIED.
        String sessionToken = appConfig.getSessionToken();
        if (sessionToken != null && !sessionToken.isEmpty()) {
            builder.addHeader("If-None-Match", sessionToken);
        }
        builder.addHeader("User-Agent", NetworkUtils.describeApp(appConfig.getContext()));
        builder.addHeader("X-Fenrelio-SDK", SdkInfo.getSdkName());
        builder.addHeader("X-Fenrelio-SDK-Version", SdkInfo.getSdkVersion());

        return builder.build();
    }

    protected static void storeCacheEntry(final AppConfig appConfig, final String id) {
        String sessionToken = FileServices.getFileStore().readText(id);
        appConfig.setSessionToken(sessionToken);
    }

    // Compares by reference; the statuses are the string literals returned by getResponseStatus.
    protected static int statusToErrorCode(final String responseStatus) {
        int errorCode;
        if (responseStatus == "AUTHENTICATION_FAILED") {
            errorCode = 101;
        } else if (responseStatus == "NOT_FOUND" || responseStatus == "NO_CONTENT") {
            errorCode = 107;
        } else if (responseStatus == "NETWORK_ERROR") {
            errorCode = 104;
        } else {
            errorCode = 108;
        }
        return errorCode;
    }
}
