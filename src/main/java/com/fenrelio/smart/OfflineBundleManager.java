package com.fenrelio.smart;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;

/**
 * Once the config is loaded and any offline bundle is in place, puts the stored building, POI
 * and asset collections into IndoorData, where the map looks features up by id or localRef.
 */
final class OfflineBundleManager {

    private static final OfflineBundleManager instance = new OfflineBundleManager();

    private OfflineBundleManager() {
    }

    static OfflineBundleManager getInstance() {
        return instance;
    }

    void configure(Context context, SdkConfig config) {
        IndoorData.setBuildingsJson(readIfPresent(FileServices.getBuildingsFile()));
        IndoorData.setPoisJson(readIfPresent(FileServices.getPoisFile()));
        IndoorData.setBeaconsJson(readIfPresent(FileServices.getAssetsFile()));
        Logger.write("[ CACHE ]", "offline data configured: " + config);
    }

    private static JSONObject readIfPresent(File file) {
        return file.exists() ? ResourceLoader.readJsonObject(file) : null;
    }
}
