/*
 * Describes one file download. The builder collects scheme, host, path and target file, and
 * buildUrl turns scheme, host and path into a URL with OkHttp's HttpUrl; port and query parameters
 * are carried but left out of that URL. Implementing Marker2 lets the request be passed as the
 * source in ResultCallback2 callbacks.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.HttpUrl;

/** A request for one file, addressed by scheme, host and path. */
class DownloadRequest extends AppConfig implements Marker2 {

    private final String scheme;
    private final String host;
    private final String path;
    private final int port;
    private final ArrayList<Pair<String, String>> queryParams;
    private final File file;

    public static class Builder extends AppConfigBuilder<Builder> {

        /**
         * The defaults are the https scheme, an empty path, port 0 and an empty query list; no
         * setter changes the port or the query parameters.
         */
        private String scheme = "https";
        private String host;
        private String path = "";
        private int port = 0;
        private ArrayList<Pair<String, String>> queryParams = new ArrayList<>();
        private File file;

        public Builder(@Nullable Context context) {
            super(context);
            // Every builder is given this fixed value through withAccessToken before any setter
            // runs.
            withAccessToken("filepath");
        }

        public Builder setFile(@Nullable File file) {
            this.file = file;
            return self();
        }

        public Builder setScheme(@Nullable String scheme) {
            this.scheme = scheme;
            return self();
        }

        public Builder setPath(@Nullable String path) {
            this.path = path;
            return self();
        }

        public Builder setHost(@Nullable String host) {
            this.host = host;
            return self();
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    public DownloadRequest(Builder builder) {
        super(builder);
        this.file = builder.file;
        this.scheme = builder.scheme;
        this.host = builder.host;
        this.path = builder.path;
        this.port = builder.port;
        // The builder's query list is shared with the request, not copied.
        this.queryParams = builder.queryParams;
    }

    public @NonNull File getFile() {
        return file;
    }

    public @Nullable String getHost() {
        return host;
    }

    /**
     * Splits on File.separator, which is "/" on Android, so "/tiles/a.json" gives ["", "tiles",
     * "a.json"]. String.split keeps leading empty parts, drops trailing ones, and throws on a null
     * path.
     */
    public @NonNull ArrayList<String> getPathSegments() {
        String delimiter = File.separator;
        String[] parts = path.split(delimiter);
        return new ArrayList<>(Arrays.asList(parts));
    }

    public int getPort() {
        return port;
    }

    @Nullable
    public ArrayList<Pair<String, String>> getQueryParams() {
        return queryParams;
    }

    @Nullable
    public String getScheme() {
        return scheme;
    }

    /**
     * Empty segments from leading or doubled separators are skipped, so "/tiles//a.json" becomes
     * the path /tiles/a.json. HttpUrl.Builder rejects any scheme other than http or https.
     */
    public @NonNull String buildUrl() {
        HttpUrl.Builder httpUrlBuilder = new HttpUrl.Builder();
        httpUrlBuilder.scheme(scheme);
        httpUrlBuilder.host(host);
        ArrayList<String> pathSegments = getPathSegments();
        for (String pathSegment : pathSegments) {
            if (!pathSegment.isEmpty()) {
                httpUrlBuilder.addPathSegment(pathSegment);
            }
        }
        HttpUrl httpUrl = httpUrlBuilder.build();
        return httpUrl.toString();
    }

    @Override
    public String toString() {
        // The name appears only when getName is non-null; the file is shortened through
        // SdkUtils.shortPath.
        if (getName() != null) {
            return SdkUtils.describeObject(this, "name=" + getName(),
                    "file=" + SdkUtils.shortPath(file));
        } else {
            return SdkUtils.describeObject(this, "file=" + SdkUtils.shortPath(file));
        }
    }
}
