/*
 * Sends a status record as JSON to the gateway URL held in SdkConfig's bundle URI. upload builds
 * the body, posts it asynchronously on a shared OkHttp client and returns at once. The response or
 * failure is only logged, from OkHttp's callback thread.
 */
package com.fenrelio.smart;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class DataUploader {
    private static final OkHttpClient httpClient;
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private static int requestCount;
    private static StringBuilder buffer;
    private static int bufferLength;

    static {
        // One client serves all uploads, with 10 second connect and write limits and a network
        // interceptor built with the value 105.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        builder.writeTimeout(10L, TimeUnit.SECONDS);
        builder.writeTimeout(10L, TimeUnit.SECONDS);
        builder.addNetworkInterceptor(new TrafficStatsInterceptor(105));
        httpClient = builder.build();
        requestCount = 0;
        buffer = new StringBuilder();
        bufferLength = 0;
    }

    DataUploader() {
    }

    static void upload(String sid, String status, String data) throws JSONException {
        JSONObject upload = new JSONObject();
        upload.put("id", sid);
        upload.put("status", status);
        // With Android's org.json, a null data removes the raw_data key instead of storing null.
        upload.put("raw_data", data);
        // HttpUrl.parse returns null for anything that is not a well-formed http or https URL,
        // which leads to the error log below instead of a request.
        HttpUrl url = getGatewayUrl();
        if (url != null) {
            Request request = new Request.Builder().header("Authorization", "YOUR_GATEWAY_TOKEN").header("Content-Type", "application/json").post(RequestBody.create(jsonMediaType, upload.toString())).url(url).build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.logException(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // string() reads the whole body and closes it.
                    Logger.write("[GATEWAY]", "Data sent. Response from server: " + response.body().string());
                }
            });
            return;
        }
        Logger.logError("Invalid Asset Gateway URL : " + SdkConfig.getInstance().getBundleUri().toString());
    }

    private static HttpUrl getGatewayUrl() {
        return HttpUrl.parse(SdkConfig.getInstance().getBundleUri().toString());
    }
}
