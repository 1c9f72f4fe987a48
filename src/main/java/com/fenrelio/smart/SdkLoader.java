/*
 * Drives SDK startup. load checks the API key's format, parses it, starts logging and telemetry,
 * and has ConfigLoader find a config. The resulting config is installed as the SdkConfig instance
 * and reported to the LoadListener. If the config names an offline bundle, this object is passed
 * as the BundleLoader callback, and bundle callbacks resume the flow. Otherwise finishLoad runs at
 * once and issues point-of-interest, building and floor-fence queries. Progress goes out through
 * onStep with 1, 4 and 5. fail both notifies the listener and sets loaded, which the later
 * callbacks check.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

final class SdkLoader implements BundleLoader.LoadCallback {

    interface LoadListener {

        void onStep(int nth);

        void onLoaded(SdkConfig config);

        void onFailed(SdkLoadException loadError);
    }

    private final BundleLoader offlineController = new OfflineBundleInstaller();
    private Context context;
    private SignedConfig keyInfo;
    private LoadListener loadListener;
    /**
     * Set to true only in fail. Once true, onComplete and onWarning do nothing, and onBundleReady
     * uninstalls the bundle instead of finishing.
     */
    private boolean loaded = false;
    /**
     * Set only by applyConfig, that is, on the onNotFound path. onWarning and onCancel act only
     * when it is non-null.
     */
    private SdkConfig currentConfig = null;

    /**
     * Unlike onConfigLoaded, this path neither installs the config as the instance nor reports
     * onLoaded, and it always starts offline setup. It relies on onNotFound calling it only when
     * resolveBundle will return a non-null Target.
     */
    private void applyConfig(Context context, SdkConfig config) {
        currentConfig = config;
        maybeUpgrade(context, config);
        Target task = resolveBundle(config);
        startOfflineSetup(task);
    }

    private static void loadPointsOfInterest(Context context, SdkConfig config) {
        // POI queries run only when isLoggingEnabled is true. Their result then triggers
        // loadBuildings, so buildings are fetched only after POIs arrive.
        if (config.isLoggingEnabled()) {
            MetaQuery.MetaQueryBuilder builder = new MetaQuery.MetaQueryBuilder(context, MetaQuery.QueryType.POINTS_OF_INTEREST);
            MetaQuery query2 = builder
                    .setKey("search-repository")
                    .build();
            MapRuntime.executeQuery(query2, r -> loadBuildings(context, r.getItemsCopy()));
        }
    }

    private static boolean needsUpgrade(Context context, SdkConfig config) {
        long oldVersion = SdkPreferences.getInstance().getLong("setup-version", 0);
        int newVersion = config.getOfflineBundleVersion();
        boolean changed = false;
        boolean upgrade = false;
        // Stored 3 and new 4 counts as a change and is logged. Stored 0 on a first run counts as
        // no change, even though 4 is then saved.
        if (oldVersion != 0 && newVersion != 0 && newVersion != oldVersion) {
            changed = true;
            Logger.write("[SERVICE]", "offlineBundleVersion changed from " + oldVersion + " to " + newVersion);
        }
        // The new version is saved even when no upgrade follows, so a given change is reported
        // once.
        if (oldVersion != newVersion) {
            SdkPreferences.getInstance().putLong("setup-version", newVersion);
        }
        upgrade = config.isSheetEnabled() || OnUpgradeReceiver.shouldUninstallOfflineBundle(context) || changed;
        return upgrade;
    }

    private void finishLoad(Context context, SdkConfig config) {
        loadPointsOfInterest(context, config);
        loadFloorFences(context);
        // Step 5 is reported right after the queries are issued; their results arrive through
        // callbacks.
        loadListener.onStep(5);
    }

    // An API key must consist of three non-empty dot-separated parts.
    private static boolean isValidApiKey(String apiKey) {
        if (apiKey == null) {
            return false;
        }
        if (apiKey.isEmpty()) {
            return false;
        }
        // split drops trailing empty strings, so "a.b." gives two parts and fails the count.
        // "a..b" gives an empty middle part, which the loop below rejects.
        String[] parts = apiKey.split("\\.");
        if (parts.length != 3) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void startServices(Context context, SdkConfig config) {
        // Logging starts with the caller's debug flags; onConfigLoaded reinitializes it with the
        // loaded config's flags.
        Logger.init(context, FlagUtils.isLoggingEnabled(config.getDebugFlags()), true);
        Telemetry.getInstance().onInitialize(context);
        Telemetry.getInstance().onConfigure(context, config);
        loadListener.onStep(1);
    }

    void load(Context context, final SdkConfig config, LoadListener loadListener) {
        this.context = context;
        this.loadListener = loadListener;

        if (!isValidApiKey(config.getUserAgent())) {
            fail(new SdkLoadException(-103, 0, "bad API Key"));
            return;
        }

        keyInfo = SignedConfig.parseToken(config.getUserAgent());
        RuntimeGuard.setValueSupplier(config.getUserAgent());

        if (keyInfo.hasChecksum() && !RuntimeGuard.isHookedStack()) {
            fail(new SdkLoadException(-100, 4, "Warning! The Fenrelio Access Token you are using is not compatible with this SDK version."));
            return;
        }

        startServices(context, config);
        ConfigLoader configLoader = new ConfigLoader(context);
        configLoader.load(keyInfo, config, new ConfigLoader.LoadCallback() {
            @Override
            public void onLoaded(SdkConfig config) {
                onConfigLoaded(context, config);
            }

            @Override
            public void onLoaded(SdkConfig.Builder customBuilder) {
                Logger.logDebug("with this API Key, custom SdkConfig is not allowed (1)");
                // A custom builder is merged with the caller's config, whose mode, user agent,
                // bundle settings and debug flags override the builder's.
                SdkConfig cfg = buildConfig(customBuilder, config);
                onConfigLoaded(context, cfg);
            }

            @Override
            public void onNotFound() {
                // With no config found, loading goes on only if the caller's own config points at
                // an offline bundle; otherwise it fails.
                if (config.getSearchHint() != null || config.isSheetExpanded()) {
                    Logger.logDebug("with this API Key, custom SdkConfig is not allowed (2)");
                    applyConfig(context, config);
                } else {
                    fail(new SdkLoadException(-100, 5, "Expecting specific SdkConfig but don't know where to look for it"));
                }
            }

            @Override
            public void onError(SdkLoadException e) {
                fail(e);
            }
        });
    }

    @Override
    public void onWarning(String actualChecksum) {
        // Acts only during an onNotFound-path load that has not failed. A full config from this
        // reload counts as an error. A custom builder is merged onto currentConfig and installed,
        // and telemetry is reinitialized.
        if (!loaded && currentConfig != null) {
            ConfigLoader configLoader = new ConfigLoader(context);
            configLoader.load(keyInfo, null, new ConfigLoader.LoadCallback() {
                @Override
                public void onLoaded(SdkConfig config) {
                    fail(new SdkLoadException(-100, 10, "Internal error: trying to use illegal config"));
                }

                @Override
                public void onLoaded(SdkConfig.Builder customBuilder) {
                    SdkConfig customConfig = buildConfig(customBuilder, currentConfig);
                    SdkConfig.setInstance(customConfig);
                    Telemetry.getInstance().onInit(context, customConfig);
                }

                @Override
                public void onNotFound() {
                    fail(new SdkLoadException(-100, 11, "Internal error: missing config file. Found: " + actualChecksum + ", expecting: " + keyInfo.getConfig()));
                }

                @Override
                public void onError(SdkLoadException e) {
                    fail(e);
                }
            });
        }
    }

    private void onConfigLoaded(Context context, SdkConfig config) {
        Logger.init(context, FlagUtils.isLoggingEnabled(config.getDebugFlags()), true);
        // Installed before the listener is told, so SdkConfig.getInstance already returns this
        // config during onLoaded.
        SdkConfig.setInstance(config);
        Telemetry.getInstance().onInit(context, config);

        // onLoaded fires before any offline bundle work, so it precedes onStep(4). onComplete may
        // report onLoaded again when keyInfo.hasConfig.
        loadListener.onLoaded(config);

        maybeUpgrade(context, config);
        Target task = resolveBundle(config);
        if (task != null) {
            startOfflineSetup(task);
        } else {
            OfflineBundleManager.getInstance().configure(context, config);
            finishLoad(context, config);
        }
    }

    @Override
    public void onComplete() {
        if (!loaded) {
            SdkConfig cfg = SdkConfig.getInstance();
            OfflineBundleManager.getInstance().configure(context, cfg);
            if (keyInfo.hasConfig()) {
                loadListener.onLoaded(cfg);
            }
        }
    }

    private static SdkConfig buildConfig(SdkConfig.Builder customBuilder, SdkConfig config) {
        customBuilder
                .setSdkMode(config.getSdkMode())
                .setUserAgent(config.getUserAgent())
                .setOfflineBundleVersion(config.getOfflineBundleVersion())
                .setInstallOfflineBundle(config.isSheetExpanded())
                .setDownloadBundleName(config.getSearchHint())
                .setSheetEnabled(config.isSheetEnabled());
        // Caller flags other than -1 win. If the caller has -1, the builder keeps its own value,
        // except -2, which becomes FlagUtils.defaultValue(): caller 7 gives 7, caller -1 with
        // builder 3 gives 3, caller -1 with builder -2 gives the default.
        if (config.getDebugFlags() != -1) {
            customBuilder.setDebugFlags(config.getDebugFlags());
        } else if (customBuilder.getDebugFlags() == -2) {
            customBuilder.setDebugFlags(FlagUtils.defaultValue());
        }
        return customBuilder.build();
    }

    @Override
    public void onFinish() {
        SdkConfig cfg = SdkConfig.getInstance();
        OfflineBundleManager.getInstance().configure(context, cfg);
        finishLoad(context, cfg);
    }

    private static Target resolveBundle(SdkConfig config) {
        // A download name takes precedence over isSheetExpanded; null means no offline bundle is
        // involved.
        if (config.getSearchHint() != null) {
            return Target.fromText(config.getSearchHint());
        } else if (config.isSheetExpanded()) {
            return Target.fromUri(config.getBundleUri());
        }
        return null;
    }

    private void startOfflineSetup(Target task) {
        // Step 4 is reported before initialization; this object receives the loader's callbacks.
        loadListener.onStep(4);
        offlineController.initialize(context, task, this);
    }

    private void maybeUpgrade(Context context, SdkConfig config) {
        if (needsUpgrade(context, config)) {
            offlineController.uninstall();
            // Clearing the receiver flag keeps the next start from uninstalling again unless
            // another upgrade condition holds.
            OnUpgradeReceiver.setShouldUninstallOfflineBundle(context, false);
        }
    }

    private static void loadBuildings(Context context, final List<IndoorPlace> points) {
        MetaQuery.MetaQueryBuilder builder = new MetaQuery.MetaQueryBuilder(context, MetaQuery.QueryType.BUILDINGS);
        MetaQuery query = builder.setKey("search-repository").build();
        // Builds the search repository on the pool executor, with the buildings as primary and the
        // earlier POIs as secondary.
        MapRuntime.executeQuery(query, r -> new SearchRepositoryTask(r.getItemsCopy(), points).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
    }

    private static void loadFloorFences(Context context) {
        MetaQuery.MetaQueryBuilder builder = new MetaQuery.MetaQueryBuilder(context, MetaQuery.QueryType.BUILDINGS);
        MetaQuery query1 = builder.setKey("floorfence-tester").build();
        MapRuntime.executeQuery(query1, r -> DispatcherHolder.getInstance().dispatchEvent(new FloorfenceRegistrar(context, r.getItemsCopy())));
    }

    @Override
    public void onCancel() {
        // Only reported on the onNotFound path, where currentConfig was set.
        if (currentConfig != null) {
            fail(new SdkLoadException(-101, 4, "Check your OfflineBundle for required configuration file: " + keyInfo.getConfig()));
        }
    }

    @Override
    public void onBundleReady(OfflineBundle bundle) {
        if (!loaded) {
            SdkConfig config = SdkConfig.getInstance();
            // A failed region or URI check stops before finishLoad. A bundle arriving after a
            // failure is uninstalled in the else branch.
            try {
                OfflineBundleValidator.validateRegion(config, bundle);
                OfflineBundleValidator.validateUris(config, bundle);
            } catch (SdkLoadException error) {
                fail(error);
                return;
            }
            finishLoad(context, config);
        } else {
            offlineController.uninstall();
        }
    }

    @Override
    public void onError(String msg) {
        fail(new SdkLoadException(-102, 0, msg));
    }

    private void fail(SdkLoadException loadError) {
        // The listener is notified before loaded is set, so it runs while loaded is still false.
        loadListener.onFailed(loadError);
        loaded = true;
    }

    private static class SearchRepositoryTask extends AsyncTask<Void, Void, Void> {

        private final List<IndoorPlace> primary;
        private final List<IndoorPlace> secondary;

        private SearchRepositoryTask(List<IndoorPlace> primary, List<IndoorPlace> secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Secondary items are added first, then primary; only the primary list backs the
            // PersonLayer listener.
            SearchManager.getProvider().addAll(BuildingMapper.convertAll(this.secondary));
            SearchManager.getProvider().addAll(BuildingMapper.convertAll(this.primary));
            SearchManager.addListener(new PersonLayer(this.primary));
            Logger.logDebug("SearchRepository is now populated: " + SearchManager.getProvider().size());
            return null;
        }
    }
}
