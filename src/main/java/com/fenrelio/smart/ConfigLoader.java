/*
 * Loads the SDK configuration named by a SignedConfig and reports the outcome through a
 * LoadCallback. load tries the app's assets first, then the file store, then the app's files
 * directory. Each text it finds is checked against the signature before it is parsed into an
 * SdkConfig.Builder. Without a named config, the given base config is passed on unchanged.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.io.File;

final class ConfigLoader {
    private final Context context;

    /**
     * Each call of load ends in exactly one of these methods; onLoaded(SdkConfig) is used only
     * when no config is named.
     */
    interface LoadCallback {
        void onError(SdkLoadException sdkLoadException);

        void onLoaded(SdkConfig.Builder builder);

        void onLoaded(SdkConfig sdkConfig);

        void onNotFound();
    }

    ConfigLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns null when neither file location can be read, and throws when the text fails the
     * signature check or does not parse.
     */
    private static SdkConfig.Builder loadFromFiles(Context context, SignedConfig config) throws SdkLoadException {
        String configFile = config.getConfig();
        File path = FileServices.getFileStore().entryFile(configFile);
        String configText = null;
        try {
            configText = ResourceLoader.readFileText(path);
        } catch (Exception ex) {
        }
        if (configText == null) {
            // The copy under getFilesDir is tried only if the file store copy gave no text; path
            // is reassigned so the parse below reads the same file that was checked.
            try {
                path = new File(context.getFilesDir() + File.separator + configFile);
                configText = ResourceLoader.readFileText(path);
            } catch (Exception ex2) {
            }
        }
        if (configText == null) {
            return null;
        }
        checkSignature(config, configText);
        SdkConfig.Builder configBuilder = SdkConfig.loadConfigFile(path, config.getConfig());
        if (configBuilder != null) {
            return configBuilder;
        }
        // Differs from the asset-path error only in its second argument, 3 instead of 2.
        throw new SdkLoadException(-301, 3, "malformed config json");
    }

    void load(SignedConfig signedConfig, SdkConfig baseConfig, LoadCallback callback) {
        if (signedConfig.hasConfig()) {
            try {
                SdkConfig.Builder builder = loadFromAssets(this.context, signedConfig);
                if (builder != null) {
                    callback.onLoaded(builder);
                    return;
                }
                try {
                    SdkConfig.Builder builder2 = loadFromFiles(this.context, signedConfig);
                    if (builder2 != null) {
                        callback.onLoaded(builder2);
                    } else if (builder2 == null) {
                        callback.onNotFound();
                    }
                } catch (SdkLoadException ex) {
                    callback.onError(ex);
                }
            } catch (SdkLoadException ex2) {
                callback.onError(ex2);
            }
        } else {
            callback.onLoaded(baseConfig);
        }
    }

    private static SdkConfig.Builder loadFromAssets(Context context, SignedConfig config) throws SdkLoadException {
        if (ResourceLoader.assetExists(context, config.getConfig())) {
            String configText = ResourceLoader.readAssetText(context.getAssets(), config.getConfig());
            checkSignature(config, configText);
            SdkConfig.Builder configBuilder = SdkConfig.loadConfig(context, config.getConfig());
            if (configBuilder != null) {
                return configBuilder;
            }
            throw new SdkLoadException(-301, 2, "malformed config json");
        }
        return null;
    }

    private static void checkSignature(SignedConfig config, String configText) throws SdkLoadException {
        // verify runs even without a checksum, but its result only matters when the config has
        // one; a config without a checksum is accepted as is.
        boolean authentic = SignedConfig.verify(config, configText);
        if (config.hasChecksum() && !authentic) {
            throw new SdkLoadException(-300, 1, "bad config");
        }
    }
}
