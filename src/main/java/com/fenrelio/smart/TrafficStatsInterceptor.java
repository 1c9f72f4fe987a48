/*
 * An OkHttp interceptor that tags the calling thread's network traffic statistics with a fixed
 * tag, then passes the request on unchanged.
 */
package com.fenrelio.smart;

import android.net.TrafficStats;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

class TrafficStatsInterceptor implements Interceptor {
    private int tag;

    public TrafficStatsInterceptor(final int tag) {
        this.tag = tag;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // A zero or negative tag leaves the thread's current stats tag untouched.
        if (tag > 0) {
            TrafficStats.setThreadStatsTag(tag);
        }
        return chain.proceed(chain.request());
    }
}
