/*
 * Hosts a Mapbox map together with its controls, bottom sheet, status overlay, status icons and
 * locate button, and keeps them in step with the SDK's status and configuration. The constructor
 * inflates the views and starts observing the SDK status. onCreate shows an overlay for that
 * status and registers the broadcast receivers. Once a started configuration is available,
 * onMapLoaded applies the style URL; the style file is then downloaded, read and served by a
 * MapServer. When both that server and a pending style callback from setPendingStyle exist,
 * initMapAsync builds the SteerMapController and replays calls that were queued while it was
 * missing. The locate button cycles through the modes in availableModes, and its look follows the
 * device status and the follow and heading modes the controller reports back.
 */
package com.fenrelio.smart;

import android.animation.Animator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

/**
 * Map view that hosts the map controls, the bottom sheet, status overlays and device status indicators.
 *
 * <p>Operations that need the map controller are queued until the map is ready.
 */
final class FenrelioMapView extends MapView implements Observer {

    /*
     * Infrastructure.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Null until the first queueAction call. Holds work that needs the map controller and was
     * requested before createMapController ran. runPendingActions replays it in insertion order
     * and resets the field to null.
     */
    private List<Runnable> pendingActions = null;

    /**
     * Indirection so that every access to the controller goes through the guard built in
     * createMapController, rather than code holding the controller directly.
     */
    private interface MapControllerProvider {
        SteerMapController get();
    }

    /**
     * Stays null until createMapController and is set back to null in onDestroy. Most methods test
     * it for null to tell whether the map is ready, and queue their work when it is not.
     */
    private MapControllerProvider mapControllerProvider;
    /**
     * Observer registration happens in initViews and is removed in onDestroy. Status values,
     * configs and load errors arrive in update.
     */
    private Observable statusObservable;
    /**
     * The default instance is replaced by the constructor argument before initViews runs, so all
     * later reads see the caller's config.
     */
    private MapConfig options = new MapConfig();

    /*
     * Map
     */
    private SteerMapController.FollowMode trackingMode = SteerMapController.FollowMode.NORMAL;
    /**
     * Together with trackingMode, holds the last modes reported by the controller listener, so
     * updateStatusIcon can redraw the locate button when only the device status changes.
     */
    private SteerMapController.HeadingMode compassMode = SteerMapController.HeadingMode.NORMAL;
    /**
     * Set the first time onMapLoaded runs, so the style setup happens at most once per view. Also
     * gates showMonitorFab and the status-5 branch of update.
     */
    private boolean styleApplied = false;
    /**
     * True from a successful startTracking (status 5) until onStop. While false, location updates
     * are ignored and the compass calibration dialog is not shown.
     */
    private boolean started = false;
    /**
     * Set only by setPendingStyle. queueAll reads it to decide whether a freshly started style
     * server should trigger initMapAsync.
     */
    private boolean hasPendingStyle = false;
    /**
     * Receives the controller once the camera first resets in initMapAsync, then is cleared.
     */
    private MapControllerCallback pendingStyleCallback = null;
    /**
     * Created in readStyleFile and stopped and cleared in onDestroy. createMapController reads its
     * URL and style JSON.
     */
    private MapServer styleLoader = null;

    /*
     * Views
     */
    private boolean mapVisible = true;
    /**
     * The last value returned by DeviceStatus.getBluetoothStatus. It starts at the unknown
     * constant, so the first read that returns any other status counts as a change and redraws the
     * locate button.
     */
    private String deviceStatus = "com.fenrelio.sdk.DEVICE_STATUS_UNKNOWN";
    /**
     * Attached to its frame and shadow views in initViews. Its peek height feeds the map padding
     * and the controls padding.
     */
    private final BottomSheetController bottomSheetController = new BottomSheetController();
    private ViewGroup externalFabContainer;
    private FloatingActionButton navigateFab;
    private ImageButton settingsButton;
    private TextView debugText;
    /**
     * Hidden at inflation and handed to the controller in createMapController, which then decides
     * its visibility from mapVisible.
     */
    private LevelPickerView levelPicker;
    private UserLocationView userLocationView;
    private TextView attributionText;
    /**
     * Built in initViews with createOverlayListener, so every show or hide it performs fades
     * overlayContainer and swaps the controls.
     */
    private StatusPresenter statusOverlay = null;
    /**
     * Hosts the single view of the status overlay. Its visibility and alpha are managed by
     * setOverlayVisible and the fade helpers.
     */
    private ViewGroup overlayContainer;
    private ViewGroup statusIconContainer;
    /**
     * Non-null only while a positioning dialog is open. The dialog's dismiss callback sets it back
     * to null, and resetOverlays refreshes it while it is open.
     */
    private PositioningDialogs.Refresher locationDialog = null;
    /**
     * When set and its intercept returns true for the current follow mode, a locate-button tap
     * does nothing else.
     */
    private ModeInterceptor modeInterceptor;

    /*
     * Routing
     */
    private RouteController routeController = null;

    /**
     * Auto compass
     */
    private boolean autoCompass = true;
    /**
     * Map state controller
     */
    private CompassAccuracyMonitor compassMonitor;
    /**
     * When non-null, it receives the calibration-needed signal instead of the built-in calibration
     * dialog.
     */
    private CompassAccuracyMonitor.CompassCallback stateListener = null;
    /**
     * Building ref of the last location handled by updateMarkers. Each new location is compared
     * with it to detect a building change.
     */
    private String currentBuilding = "";
    /**
     * Bottom padding equal to the sheet's peek height is applied to it in applyPadding.
     */
    private View logicalCenterView;

    /**
     * Exists only when the floating SDK info debug flag was set at onMapLoaded. It is started and
     * stopped along with tracking in startTracking and onStop.
     */
    private PeriodicReporter tooltipController = null;
    /**
     * When false, new download and location-source icons are not added. Removal of the download
     * icon still happens.
     */
    private boolean statusIconsEnabled = true;
    /**
     * The compass view from the Mapbox layout. animateControls fades it together with
     * controlsContainer.
     */
    private View compassView;
    private View controlsContainer;
    /**
     * Records whether animateControls last showed or hid the controls. Bottom sheet callbacks use
     * it so they start a fade only on a real change.
     */
    private boolean controlsVisible = true;
    /**
     * These four fields hold the caller's padding from setMapPadding. applyPadding adds the sheet
     * peek height to the bottom value before handing it to the controller.
     */
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;

    /**
     * Available locate button modes: 0 normal, 1 follow user, 2 heading.
     */
    private final List<Integer> availableModes = new ArrayList<>();
    /**
     * One of the values in availableModes. Because each value equals its index, it also serves as
     * the index that nextMode starts from.
     */
    private int currentMode = 0;

    /**
     * Whether the navigation FAB is shown.
     */
    private boolean fabVisible = true;

    /**
     * Receives Bluetooth adapter and location provider changes.
     */
    private final BroadcastReceiver systemStateReceiver = new BroadcastReceiver() {
        // Handles only the two actions registered in registerReceivers.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only STATE_ON and STATE_TURNING_OFF trigger a refresh. TURNING_ON, OFF and the ERROR
            // default for a missing extra match no case and are ignored.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        refreshAfterStateChange(FenrelioMapView.this);
                        break;
                }
            } else if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // Any change in location providers refreshes the overlays, which re-reads the
                // device status.
                refreshAfterStateChange(FenrelioMapView.this);

            }
        }
    };

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that was never
     * registered, for example when onDestroy runs without a prior onCreate. The catch absorbs
     * that.
     */
    private void unregisterReceivers() {
        try {
            getContext().unregisterReceiver(systemStateReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(permissionsReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(statusReceiver);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Used while the device status is GPS off or Bluetooth off. A tap opens the enable-positioning
     * dialog, and the dismiss lambda clears locationDialog so resetOverlays stops refreshing it.
     */
    private void setNavigateClickListener() {
        navigateFab.setOnClickListener(view -> {
            locationDialog = PositioningDialogs.showEnablePositioningDialog(getContext(), dialog -> locationDialog = null);
        });
    }

    /**
     * Adds the sheet's peek height to the caller's bottom padding. For example, paddingBottom 40
     * with peek height 200 gives the controller a bottom padding of 240, animated over 1000 ms,
     * and pads the logical center view by 200. Before the controller exists the call queues
     * itself; each queued copy reads the fields when it runs, so they all apply the latest values.
     */
    private void applyPadding() {
        if (mapControllerProvider != null) {
            int peekHeight = bottomSheetController.getPeekHeight();
            mapControllerProvider.get().setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + peekHeight);
            mapControllerProvider.get().animateCamera(CameraUpdateFactory.paddingTo(paddingLeft, paddingTop, paddingRight, paddingBottom + peekHeight), 1000);
            logicalCenterView.setPadding(0, 0, 0, peekHeight);
        } else {
            queueAction(this::applyPadding);
        }
    }

    /**
     * Static entry point used by systemStateReceiver; it only forwards to resetOverlays.
     */
    static void refreshAfterStateChange(FenrelioMapView mapView) {
        mapView.resetOverlays();
    }

    /**
     * The map options come from the config before super runs. initViews follows the super call so
     * the inflated layout attaches to this MapView.
     */
    public FenrelioMapView(Context context, MapConfig options) {
        super(context, options.getMapOptions());
        this.options = options;
        initViews(getContext());
    }

    /**
     * Status -1 shows the load error, 0 shows loading and 4 shows the empty state. Every other
     * status shows the offline overlay and continues to onMapLoaded, but only if the SDK config is
     * already started. Otherwise the config arrives later through update. The receivers are
     * registered for every status, and onDestroy unregisters them.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int status = FenrelioClient.getInstance().getStatus();
        Logger.write("[  MAP  ]", "create: " + this + ", status: " + status);
        boolean onMapLoaded;
        switch (status) {
            case -1:
                statusOverlay.showLoadError(FenrelioClient.getInstance().getLoadError());
                onMapLoaded = false;
                break;
            case 0:
                statusOverlay.showLoading();
                onMapLoaded = false;
                break;
            case 4:
                statusOverlay.showEmpty();
                onMapLoaded = false;
                break;
            default:
                statusOverlay.showOffline();
                onMapLoaded = true;
                break;
        }
        registerReceivers();
        if (onMapLoaded && SdkConfig.isStarted()) {
            onMapLoaded(SdkConfig.getInstance());
        }
    }

    /**
     * Teardown order: receivers and the status observer first, so no callback arrives
     * mid-teardown. Then the route is cancelled, the style server is stopped, and the controller's
     * receiver is released. Nulling the provider last makes any later call queue instead of
     * touching the controller.
     */
    @Override
    public void onDestroy() {
        Logger.write("[  MAP  ]", "destroy " + this);
        unregisterReceivers();
        statusObservable.deleteObserver(this);
        if (routeController != null) {
            routeController.cancelRoute(false);
        }
        if (styleLoader != null) {
            styleLoader.stop();
            styleLoader = null;
        }
        if (mapControllerProvider != null) {
            mapControllerProvider.get().unregisterReceiver();
        }
        mapControllerProvider = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.logDebug("Low Memory Warning!");
    }

    /**
     * Pauses the controller's GeoJSON bridge while the view is paused; onResume resumes it.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mapControllerProvider != null) {
            mapControllerProvider.get().pauseGeoJsonBridge();
        }
    }

    /**
     * Re-reads the device status and refreshes the sheet and any open positioning dialog, then
     * resumes the GeoJSON bridge if the controller exists.
     */
    @Override
    public void onResume() {
        super.onResume();

        resetOverlays();

        if (mapControllerProvider != null) {
            mapControllerProvider.get().resumeGeoJsonBridge();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * startTracking acts only when the SDK status is 5. Otherwise the status-5 notification in
     * update starts tracking later.
     */
    @Override
    public void onStart() {
        super.onStart();

        startTracking();
    }

    /**
     * Clearing started lets startTracking run again on the next onStart.
     * removeCallbacksAndMessages drops every pending post on mainHandler, including the delayed
     * location check, the permissions recheck and queued update work. It also stops the
     * controller, the compass monitor and the status reporter.
     */
    @Override
    public void onStop() {
        super.onStop();

        started = false;
        mainHandler.removeCallbacksAndMessages(null);

        if (mapControllerProvider != null) {
            mapControllerProvider.get().destroy();
        }
        compassMonitor.unregister();
        if (tooltipController != null) {
            tooltipController.stop();
        }
    }

    /**
     * Observable notifications may come from any thread, so config and error handling is posted to
     * the main handler. The status-5 branch is posted as well and calls startTracking, which only acts
     * when status is 5 and tracking has not started.
     */
    @Override
    public void update(Observable observable, Object o) {
        // onMapLoaded returns at once after its first run, so repeated config notifications are
        // harmless.
        if (o instanceof SdkConfig) {
            mainHandler.post(() -> onMapLoaded((SdkConfig) o));
        } else if (o instanceof SdkLoadException) {
            mainHandler.post(() -> {
                statusOverlay.showLoadError(FenrelioClient.getInstance().getLoadError());
            });
        } else if (o instanceof Integer && (Integer) o == 5) {
            // A status 5 that arrives before any config was applied also triggers onMapLoaded
            // here, if the SDK config has started.
            mainHandler.post(() -> {
                if (!styleApplied && SdkConfig.isStarted()) {
                    onMapLoaded(SdkConfig.getInstance());
                }
                startTracking();
            });
        }
    }

    /**
     * The result is not handled inline: checkLocationStatus is posted 250 ms later on the main
     * handler. onStop drops that post if the view stops first. compareTo equal to 0 is a plain
     * string equality test.
     */
    private final BroadcastReceiver permissionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo("com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT") == 0) {
                mainHandler.postDelayed(() -> {
                    checkLocationStatus();
                }, 250L);
            }
        }
    };

    /**
     * The action button fades the overlay out and hides the presenter when the fade ends. Unlike
     * the restart variant, it does not touch the Bluetooth adapter.
     */
    private void showBluetoothFatalError() {
        statusOverlay.showAction(v -> {
            SdkUtils.fadeOut(overlayContainer, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    statusOverlay.hide();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        });
    }

    /**
     * After the fade-out finishes, the overlay is hidden and then BluetoothHelper restarts the
     * adapter, so the restart follows the visual dismissal.
     */
    private void showBluetoothRestartRecommended() {
        statusOverlay.showRetry(v -> {
            SdkUtils.fadeOut(overlayContainer, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    statusOverlay.hide();
                    BluetoothHelper.restartBluetooth();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        });
    }

    /**
     * The same receiver instance is registered under five separate filters in registerReceivers
     * and tells the actions apart here.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED")) {
                showBluetoothRestartRecommended();
            } else if (intent.getAction().equals("com.fenrelio.sdk.STATUS_BLUETOOTH_STACK_FATAL_ERROR")) {
                showBluetoothFatalError();
            } else if (intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_STARTED")) {
                // The download icon is added only while status icons are enabled. The finished
                // branch removes it either way, so an icon added earlier is still cleared after
                // icons are disabled.
                if (statusIconsEnabled) {
                    OperationStatusView.updateStatus(statusIconContainer, "com.fenrelio.sdk.OPERATION_STATUS_DOWNLOADING");
                }
            } else if (intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_FINISHED")) {
                OperationStatusView.removeStatusView(statusIconContainer, "com.fenrelio.sdk.OPERATION_STATUS_DOWNLOADING");
            } else if (intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_NO_VALID_EID")) {
                promptIfNoEid();
            }
        }
    };

    /**
     * The layout must be inflated into this view before any findViewById below, since every lookup
     * targets its children.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.fenrelio_map_tools, this, true);

        debugText = findViewById(R.id.sp_map_debug_textview);
        // The debug text stays hidden until the floating-info reporter reports that it is running.
        debugText.setVisibility(GONE);
        attributionText = findViewById(R.id.attribution);
        logicalCenterView = findViewById(R.id.sp_map_logical_center);
        settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(v -> showSettingsMenu());

        // The observer is added at construction, not in onCreate, so status changes are received
        // even before the lifecycle starts.
        statusObservable = FenrelioClient.getInstance().getStatusObservable();
        statusObservable.addObserver(this);

        // Below API 23, the attribution's top drawable is replaced by a tinted copy of the info
        // icon.
        if (Build.VERSION.SDK_INT < 23) {
            Drawable drawable = TintedDrawableBuilder.loadTintedDrawable(context.getResources(), R.drawable.sp_ic_info, R.color.colorPrimary);
            attributionText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
        }

        // The user location view, level picker, external FABs and navigate FAB all start hidden.
        userLocationView = findViewById(R.id.fenrelio_map_user_location_view);
        userLocationView.setVisibility(GONE);
        levelPicker = findViewById(R.id.fenrelio_map_level_switcher);
        levelPicker.setFocusable(true);
        levelPicker.setVisibility(GONE);
        controlsContainer = findViewById(R.id.fenrelio_map_controls_container);
        compassView = findViewById(com.mapbox.mapboxsdk.R.id.compassView);
        externalFabContainer = findViewById(R.id.fenrelio_map_external_fabs);
        externalFabContainer.setVisibility(GONE);
        bottomSheetController.attach((ViewGroup) findViewById(R.id.sp_bottom_sheet_frame), findViewById(R.id.bottomsheet_top_shadow));
        navigateFab = findViewById(R.id.fenrelio_map_fab_navigate);
        navigateFab.setVisibility(GONE);
        overlayContainer = findViewById(R.id.sp_map_overlay_screen);
        statusOverlay = new StatusPresenter(getContext(), createOverlayListener());

        // Modes 0 and 1 are always present, and 2 only on devices with a compass sensor. The list
        // is [0,1] or [0,1,2], so each value equals its index.
        availableModes.add(0);
        availableModes.add(1);
        if (CompassAccuracyMonitor.hasCompassSensor(getContext())) {
            availableModes.add(2);
        }

        // The compass callback shows the calibration dialog only while tracking is started and the
        // compass needs calibration; a registered stateListener replaces that action. Monitoring
        // stops after the first callback either way.
        compassMonitor = new CompassAccuracyMonitor(getContext(), needsCalibration -> {
            if (started && needsCalibration) {
                CompassAccuracyMonitor.CompassCallback listener = stateListener;
                if (listener != null) {
                    listener.onCalibrationNeeded(needsCalibration);
                } else {
                    showCompassCalibration();
                }
            }
            compassMonitor.unregister();
        });
        // Operation status icons are added to and removed from this container by status broadcasts
        // and onStyleChanged.
        statusIconContainer = findViewById(R.id.sp_map_operation_status_icon_container);
    }

    /**
     * The status text is refreshed first so deviceStatus is current. The method returns while the
     * status overlay is showing, and only the GPS-off and Bluetooth-off statuses open the
     * positioning dialog.
     */
    private void checkLocationStatus() {
        updateStatusText(false);

        if (statusOverlay.isShowing()) {
            return;
        }

        switch (deviceStatus) {
            case "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF":
            case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF":
                locationDialog = PositioningDialogs.showEnablePositioningDialog(getContext(), dialog -> locationDialog = null);
                break;
        }
    }

    /**
     * Shows the monitor button only after onMapLoaded has run and only while the config's debug
     * flags enable the monitor.
     */
    private void showMonitorFab() {
        if (styleApplied && FlagUtils.isMonitorEnabled(SdkConfig.getInstance().getDebugFlags())) {
            ((FloatingActionButton) findViewById(R.id.fenrelio_map_fab_monitor)).show();
        }
    }

    /**
     * When the config enables the compass, a routing error view is shown in a floating panel with
     * state 3. Tapping it dismisses the sheet.
     */
    private void showRecenterHint() {
        if (options.isCompassEnabled()) {
            showFloatingPanel(RoutingErrorView.createErrorView(getContext(), v -> bottomSheetController.dismiss(true)), 3, null);
        }
    }

    /**
     * Reads mapControllerProvider without a null check, so it relies on the map controller already
     * existing.
     */
    private void showSettingsMenu() {
        bottomSheetController.showContent(
                new SheetContent()
                        .setPeekEnabled(options.isLocationEnabled())
                        .setMapController(mapControllerProvider.get())
                        .setGeoSource(this));
    }


    /**
     * The started flag makes this a no-op on repeated calls, so onStart and the status-5 branch of
     * update can both call it.
     */
    private void startTracking() {
        if (FenrelioClient.getInstance().getStatus() == 5 && !started) {
            if (mapControllerProvider != null) {
                mapControllerProvider.get().attachMapListeners();
            }
            if (tooltipController != null) {
                tooltipController.start();
            }
            started = true;
        }
    }

    /**
     * The controls and the overlay are mutually exclusive. Alpha is pinned to 1 or 0 so the next
     * fade starts from a known value.
     */
    private void setOverlayVisible(boolean visible) {
        if (visible) {
            controlsContainer.setVisibility(GONE);
            overlayContainer.setVisibility(VISIBLE);
            overlayContainer.setAlpha(1f);
        } else {
            controlsContainer.setVisibility(VISIBLE);
            overlayContainer.setVisibility(GONE);
            overlayContainer.setAlpha(0f);
        }
    }

    /**
     * Priority 100 is passed through unchanged. The number of updates is the config's max retries.
     */
    private static LocationRequestOptions createCameraOptions() {
        LocationRequestOptions options = new LocationRequestOptions().setPriority(100);
        options.setNumUpdates(SdkConfig.getInstance().getMaxRetries());
        return options;
    }

    /**
     * Both callbacks drive overlayContainer through the fade helpers. While an overlay is shown,
     * the navigate FAB and the settings button are hidden. They return after the fade-out, and the
     * FAB only if fabVisible still allows it.
     */
    private StatusPresenter.ViewCallback createOverlayListener() {
        return new StatusPresenter.ViewCallback() {
            @Override
            public void onViewChanged(View view) {
                SdkUtils.fadeIn(overlayContainer, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Making the container visible at the start of the fade lets the fade-in
                        // be seen. The new view replaces whatever the container held.
                        setOverlayVisible(true);
                        overlayContainer.removeAllViews();
                        overlayContainer.addView(view);

                        if (fabVisible) {
                            navigateFab.hide();
                        }
                        settingsButton.setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Repeats setOverlayVisible(true) when the fade ends, so the container
                        // finishes fully opaque and visible.
                        setOverlayVisible(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            @Override
            public void onHidden() {
                SdkUtils.fadeOut(overlayContainer, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The container is emptied only after the fade-out finishes, so the old
                        // view stays visible while it fades.
                        setOverlayVisible(false);
                        overlayContainer.removeAllViews();

                        if (fabVisible) {
                            navigateFab.show();
                        }
                        settingsButton.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
        };
    }

    /**
     * Mirrors the reporter into the debug text view: each report replaces the text, and the view
     * is shown only while the reporter runs.
     */
    private PeriodicReporter.Listener createStatusListener() {
        return new PeriodicReporter.Listener() {
            @Override
            public void onReport(String status) {
                debugText.setText(status);
            }

            @Override
            public void onRunningChanged(boolean running) {
                if (running) {
                    debugText.setVisibility(VISIBLE);
                } else {
                    debugText.setVisibility(GONE);
                }
            }
        };
    }

    /**
     * A null item from the callback is ignored. Any other item opens the selected-item panel
     * through setMarkerSearch.
     */
    private RouteRequestBuilder createNavigationSettings() {
        return new RouteRequestBuilder().setCallback(item -> {
            if (item != null) {
                setMarkerSearch(item);
            }
        });
    }

    /**
     * The inner block runs when the controller reports its first camera reset through
     * onCameraReset. Both routes into this method, setPendingStyle and queueAll, run only after
     * the callback has been stored, so pendingStyleCallback is set on that first run. The delayed
     * location check and the monitor button follow only once the controller has been handed to the
     * caller.
     */
    private void initMapAsync() {

        // Initialize map asynchronously.
        super.getMapAsync(mapboxMap -> {
            Logger.write("[  MAP  ]", "map ready");
            createMapController(mapboxMap, () -> {
                applyCameraMode(mapControllerProvider.get());

                pendingStyleCallback.onResult(mapControllerProvider.get());
                pendingStyleCallback = null;
                mapControllerProvider.get().clearPendingTargets();

                scheduleDelayedCheck();
                showMonitorFab();
            });
        });
    }

    /**
     * Clears the pending navigation content before hiding the sheet, so it is not shown again
     * later.
     */
    private void stopNavigation() {
        bottomSheetController.setPendingContent(null);
        bottomSheetController.setVisible(false);
    }

    /**
     * Called only after mapControllerProvider is assigned, so each replayed call takes its ready
     * branch instead of queueing itself again.
     */
    private void runPendingActions() {
        if (pendingActions != null) {
            for (Runnable r : pendingActions) {
                r.run();
            }
        }
        pendingActions = null;
    }

    /**
     * The list is [0,1] or [0,1,2], where each value equals its own position, so indexOf
     * works. For example, with [0,1] and current 1: indexOf gives 1, plus 1 is 2, which
     * wraps to 0, so the next mode is 0.
     */
    private int nextMode() {
        // A currentMode missing from the list gives indexOf -1, so index becomes 0 and the cycle
        // restarts from the first mode.
        int index = availableModes.indexOf(currentMode) + 1;

        if (index >= availableModes.size()) {
            index = 0;
        }

        int mode = availableModes.get(index);

        if (mode == 0) {
            return 0;
        } else if (mode == 1) {
            return 1;
        }
        return 2;
    }

    /**
     * Shared by onResume and the system broadcast path. It re-reads the device status without
     * forcing, refreshes the sheet content and refreshes any open positioning dialog.
     */
    private void resetOverlays() {
        updateStatusText(false);
        bottomSheetController.refreshContent();

        if (locationDialog != null) {
            locationDialog.refresh();
        }
    }

    /**
     * The Bluetooth and location-provider actions are system broadcasts, so they go to the
     * Context. The SDK actions are delivered in-process through LocalBroadcastManager, with
     * statusReceiver registered once per action.
     */
    private void registerReceivers() {
        IntentFilter deviceFilter = new IntentFilter();
        deviceFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        deviceFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        getContext().registerReceiver(systemStateReceiver, deviceFilter);

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(permissionsReceiver, new IntentFilter("com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_BLUETOOTH_STACK_FATAL_ERROR"));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_STARTED"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_NDD_DOWNLOAD_FINISHED"));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_NO_VALID_EID"));
    }

    /**
     * The controls are pushed down by the sheet's peek height. For example, a peek height of 200
     * gives a top padding of 200.
     */
    private void applyControlsPadding() {
        controlsContainer.setPadding(0, bottomSheetController.getPeekHeight(), 0, 0);
    }

    /**
     * Has no effect when no route was ever started, because the route controller is created
     * lazily.
     */
    public void clearRoute() {
        if (routeController != null) {
            routeController.cancelRoute(true);
        }
    }

    public void hideSelectedItemPanel() {
        bottomSheetController.dismiss(true);
    }

    /**
     * Returns true only when a route controller exists and reports that it is routing.
     */
    public boolean isPreviewing() {
        if (routeController != null) {
            return routeController.isRouting();
        }
        return false;
    }

    /**
     * The cast requires this view to be created with an Activity context.
     */
    public void showCompassCalibration() {
        PositioningDialogs.showCompassCalibration((Activity) getContext());
    }

    /**
     * Returns the bottom sheet's peekable state as reported by the sheet controller.
     */
    public boolean isBottomSheetExpanded() {
        return bottomSheetController.isPeekable();
    }

    /**
     * The offline overlay is shown only when all four hold: SDK started, indoor enabled, location
     * not valid and no network connection. Its action button just hides the overlay.
     */
    private void promptIfNoEid() {
        if (SdkConfig.isStarted()
                && SdkConfig.getInstance().isIndoorEnabled()
                && !SdkController.isLocationValid()
                && !NetworkUtils.isConnected(getContext())) {
            statusOverlay.showOfflineWithAction(v -> {
                statusOverlay.hide();
            });
        }
    }

    /**
     * Runs on the main thread after the style server reports ready. Without a pending style
     * callback it does nothing, and setPendingStyle starts the map itself later.
     */
    private void queueAll() {
        if (hasPendingStyle) {
            initMapAsync();
        }
    }

    /**
     * Returns a new array on every call, ordered left, top, right, bottom, the same order
     * setPaddingArray expects.
     */
    public int[] getPadding() {
        return new int[]{paddingLeft, paddingTop, paddingRight, paddingBottom};
    }

    /**
     * Shows the Bluetooth restart prompt when the helper recommends one, and asks the SDK to start
     * tracking when it reports no valid EID.
     */
    private void refreshTrackingModes() {
        if (BluetoothHelper.isAdapterRestartRecommended()) {
            showBluetoothRestartRecommended();
        }
        if (SdkController.isNoValidEid()) {
            SdkController.requestTracking(getContext(), SdkConfig.getInstance());
        }
    }

    /**
     * Shows or hides the navigation panel in the bottom sheet.
     *
     * @param enabled set true to enable.
     */
    public void setNavigationEnabled(boolean enabled) {
        if (enabled) {
            applyNavigationSettings(createNavigationSettings());
        } else {
            stopNavigation();
        }
    }

    /**
     * Disabling also clears all icons now shown. Enabling only lets new icons be added again.
     */
    public void setStatusIconsEnabled(boolean enabled) {
        statusIconsEnabled = enabled;

        if (!enabled) {
            OperationStatusView.clearStatusViews(statusIconContainer);
        }
    }

    /**
     * Loads the map style file. On failure an error message with a retry action is shown.
     *
     * @param config SDK config
     */
    private void loadStyle(SdkConfig config) {
        // On error, code 100 replaces the error text with the localized no-network message. The
        // retry action shows the offline overlay and starts again from applyStyleUrl, which is
        // where the config parameter is used.
        FileServices.downloadSettings(new ResultCallback2<File>() {
            @Override
            public void onSuccess(Marker2 request, File file) {
                readStyleFile(file);
            }

            @Override
            public void onError(Marker2 request, QueryException error) {
                Logger.logError("failed to load style: " + error);

                String message;

                message = error.getMessage();

                if (error.getErrorCode() == 100) {
                    message = getContext().getString(R.string.sp_no_network);
                }

                statusOverlay.showMessage(message, v -> {
                    statusOverlay.showOffline();
                    applyStyleUrl(config);
                });
            }
        });
    }

    /**
     * With force false, the locate button is redrawn only when the status string actually changed.
     * onProviderChanged passes true to redraw even when it did not.
     */
    private void updateStatusText(boolean force) {
        String status = DeviceStatus.getBluetoothStatus(getContext());

        if (!Objects.equals(deviceStatus, status) || force) {
            deviceStatus = status;
            updateStatusIcon(status, trackingMode, compassMode);
        }
    }

    /**
     * A disabled settings button is dimmed to 20% alpha and restored to full alpha when enabled
     * again.
     */
    void setControlsEnabled(boolean enabled) {
        if (enabled) {
            settingsButton.setEnabled(true);
            settingsButton.setAlpha(1f);
        } else {
            settingsButton.setEnabled(false);
            settingsButton.setAlpha(0.2f);
        }
    }

    /**
     * Sets the attribution text.
     *
     * @param isCloudMap true for the Fenrelio attribution, false for the OpenStreetMap one.
     */
    private void setAttribution(boolean isCloudMap) {
        // The listener's setLocationEnabled forwards its flag here, so the attribution text
        // follows the controller's reports.
        if (isCloudMap) {
            attributionText.setText(R.string.sp_attribution_fenrelio);
        } else {
            attributionText.setText(R.string.sp_attribution_open_streetmap);
        }
    }

    /**
     * Keeps the map padding and the controls in step with the sheet. Only pages that cannot be
     * dismissed change the map padding on enter, exit and step; the controls padding is always
     * reapplied on start, exit and step, and on enter only for draggable pages.
     */
    private NavigationListener createBottomSheetCallback() {
        return new NavigationListener() {
            @Override
            public void onStart() {
                applyPadding();

                if (!controlsVisible) {
                    animateControls(true);
                }
                applyControlsPadding();
            }

            @Override
            public void onProgress(SheetPage page, float progress) {
                // Past 20% progress the controls fade out, and at or below it they come back.
                // controlsVisible ensures each crossing starts a single animation. For example,
                // progress 0.5 hides them once, and a later 0.1 shows them again.
                if (progress > 0.2) {
                    if (controlsVisible) {
                        animateControls(false);
                    }
                } else if (!controlsVisible)
                    animateControls(true);
            }

            @Override
            public void onEnter(SheetPage page) {
                if (!page.canDismiss()) {
                    applyPadding();
                }
                if (page.isDraggable()) {
                    applyControlsPadding();
                }
            }

            @Override
            public void onExit(SheetPage page) {
                if (!page.canDismiss()) {
                    applyPadding();
                }
                applyControlsPadding();
            }

            @Override
            public void onStep(SheetPage page) {
                if (!page.canDismiss()) {
                    applyPadding();
                }

                if (!controlsVisible) {
                    animateControls(true);
                }
                applyControlsPadding();
            }
        };
    }

    /**
     * Shows or hides the navigation Floating Action Button (FAB).
     *
     * @param visible false hides the navigation button.
     */
    public final void setFabVisible(boolean visible) {
        // The flag is stored as well as applied, so the overlay listener does not bring back a FAB
        // the caller hid.
        fabVisible = visible;

        if (visible) {
            navigateFab.show();
        } else {
            navigateFab.hide();
        }
    }

    /**
     * Lets a caller take over locate-button taps. A true result from intercept skips the built-in
     * mode change.
     */
    interface ModeInterceptor {
        boolean intercept(SteerMapController.FollowMode mode);
    }

    /**
     * Guarded by styleApplied, so it runs once. The settings icon becomes the info icon when
     * location or caching is disabled. The monitor button and the floating SDK info reporter
     * depend on the config's debug flags, and the style load starts last.
     */
    private void onMapLoaded(SdkConfig config) {
        if (!styleApplied) {
            styleApplied = true;

            bottomSheetController.refreshContent();

            if (!options.isLocationEnabled() || !config.isCacheEnabled()) {
                settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.sp_ic_info));
            }

            FloatingActionButton statusButton = findViewById(R.id.fenrelio_map_fab_monitor);

            if (FlagUtils.isMonitorEnabled(config.getDebugFlags())) {
                statusButton.setImageResource(R.drawable.ic_developer_mode);
                bindStatusButton(statusButton);
            } else {
                statusButton.hide();
            }

            if (FlagUtils.isFloatingSdkInfoEnabled(config.getDebugFlags())) {
                tooltipController = new PeriodicReporter(createStatusListener());
                tooltipController.start();
            }

            applyStyleUrl(config);
        }
    }

    /**
     * Starts a route with the given options. Queued until the map controller exists.
     *
     * @param options  options for starting the route.
     * @param callback callback for the routing result.
     */
    public void startPreview(Route2 options, MapListenerAdapter callback) {
        // The route controller is created once, bound to the controller that exists at that
        // moment, and reused for later previews and navigation. Before the map is ready, the whole
        // call is queued with its arguments.
        if (mapControllerProvider != null) {
            if (routeController == null) {
                routeController = new RouteController(getContext(), createMapCallback(mapControllerProvider.get()));
            }
            routeController.previewRoute(options, options.costFunction, SdkController.getSecondaryEngine().getLocation(), callback);
        } else {
            queueAction(() -> startPreview(options, callback));
        }
    }

    /**
     * Runs 2500 ms after the map is ready, and only if the SDK has started. With the
     * "on_map_enter" permission mode, the permission check result decides. Any other mode counts
     * as granted. checkLocationStatus then runs only while the status overlay is showing.
     */
    private void scheduleDelayedCheck() {
        mainHandler.postDelayed(() -> {
            if (SdkConfig.isStarted()) {
                refreshTrackingModes();

                boolean permissionsGranted = SdkConfig.getInstance().getPermissionRequestMode().compareTo("on_map_enter") == 0
                        ? PermissionChecker.checkPermissions(getContext())
                        : true;

                if (permissionsGranted && statusOverlay.isShowing()) {
                    checkLocationStatus();
                }
            }
        }, 2500L);
    }

    /**
     * Queues the configuration when the controller is missing, because configureNavigation reads
     * the controller.
     */
    private void applyNavigationSettings(RouteRequestBuilder settings) {
        if (mapControllerProvider != null) {
            applyNavigationConfig(settings);
        } else {
            queueAction(() -> applyNavigationConfig(settings));
        }
    }

    public void setNavigationSettings(RouteRequestBuilder settings) {
        applyNavigationSettings(settings);
    }

    /**
     * Adapts the route controller's view callbacks to this view: camera, follow and heading
     * changes go to the map controller, and panels go to the bottom sheet.
     */
    private RouteController.RouteView createMapCallback(SteerMapController controller) {
        return new RouteController.RouteView() {

            @Override
            public void resetView() {
                bottomSheetController.dismiss(true);
            }

            // Prefers heading mode (2) and falls back to follow-user (1). With the list built in
            // initViews, mode 1 is always present, so one of the two callbacks is returned. Each
            // callback also updates currentMode so the locate button's next tap continues from the
            // mode it sets.
            private MapboxMap.CancelableCallback createCameraCallback() {
                if (hasMode(2)) {
                    return new MapboxMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            controller.setHeadingMode(SteerMapController.HeadingMode.HEADING);
                            currentMode = 2;
                        }

                        @Override
                        public void onCancel() {

                        }
                    };
                } else if (hasMode(1)) {
                    return new MapboxMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            controller.setFollowMode(SteerMapController.FollowMode.FOLLOW_USER);
                            currentMode = 1;
                        }

                        @Override
                        public void onCancel() {

                        }
                    };
                }

                return null;
            }

            @Override
            public void setRouteOptionsVisible(boolean rerouting) {
                // A reroute keeps the current selection; any other call refreshes it. Follow mode
                // is reset to NORMAL in both cases.
                if (!rerouting) {
                    controller.refreshSelection();
                }
                controller.setFollowMode(SteerMapController.FollowMode.NORMAL);
            }

            @Override
            public void setOriginVisible(boolean visible) {
                bottomSheetController.setVisible(visible);
            }

            @Override
            public void clearRoute() {
                showRecenterHint();
                navigateFab.announceForAccessibility(getContext().getString(R.string.sp_accessibility_routing_failed));
            }

            @Override
            public CameraPosition getCameraPosition() {
                return controller.getMap().getCameraPosition();
            }

            @Override
            public void snapLocation() {
                controller.resetCameraController();
            }

            @Override
            public void setRouting(boolean visible) {
                // Turning the routing overlay on also switches the camera to heading or
                // follow-user mode through refreshTrackingModesCheck.
                controller.setOverlayVisible(visible);

                if (visible) {
                    refreshTrackingModesCheck();
                }
            }

            @Override
            public void showRoutePlan(RoutePlanBuilder settings) {
                bottomSheetController.showContent(settings.setGeoSource(FenrelioMapView.this));
            }

            @Override
            public void dispatchEvent(EventBuilder view) {
                bottomSheetController.showContent(view.setGeoSource(FenrelioMapView.this).setMapController(controller));
            }

            @Override
            public List<TimedTask> createFeatures(RouteProvider route, RouteProgress step, HashMap<Waypoint, MarkerStyleFactory> waypoints, MarkerStyleFactory view) {
                return controller.createFeatures(route, step, waypoints, view);
            }

            @Override
            public void onFeaturesUpdated(List<TimedTask> overlays) {
                controller.setOverlays(overlays);
            }

            @Override
            public void onLocationUpdate(SteerLocation location) {
                controller.updateCamera(location);
            }

            @Override
            public void announce(String text) {
                navigateFab.announceForAccessibility(text);
            }

            @Override
            public SteerLocation getLocation() {
                return SdkController.getSecondaryEngine().getLocation();
            }

            @Override
            public void showRoute(RouteProvider route, int progress, boolean render) {
                MapUtils.fitRouteBounds(controller, route, progress, render);
            }

            @Override
            public void setZoom(double zoom) {
                // When a mode callback exists, the zoom is animated over 500 ms and the mode
                // switch happens when it finishes. Otherwise a plain zoom is used.
                MapboxMap.CancelableCallback callback = createCameraCallback();

                if (callback != null) {
                    controller.zoomToWithCallback(zoom, 500, callback);
                } else {
                    controller.zoomTo(zoom);
                }
            }
        };
    }

    /**
     * Acts only when the building ref differs from the last one seen, and compareTo requires the
     * ref to be non-null. The map's building floor moves and tracking modes are reapplied only
     * while the route controller is previewing.
     */
    private void updateMarkers(SteerLocation location) {

        String buildingRef = location.getBuildingRef();

        if (buildingRef.compareTo(currentBuilding) != 0) {
            currentBuilding = buildingRef;

            if (routeController != null && routeController.isPreviewing()) {
                mapControllerProvider.get().setBuildingFloor(currentBuilding, location.getFloorIndex());
                refreshTrackingModesCheck();
            }
        }
    }

    /**
     * Applies heading mode when available and then follow-user. On a device with a compass, both
     * calls run in that order.
     */
    private void refreshTrackingModesCheck() {
        if (hasMode(2)) {
            mapControllerProvider.get().setHeadingMode(SteerMapController.HeadingMode.HEADING);
        }

        if (hasMode(1)) {
            mapControllerProvider.get().setFollowMode(SteerMapController.FollowMode.FOLLOW_USER);
        }
    }

    /**
     * Fills the builder with SDK config, language, search providers and the current controller. It
     * needs the controller to exist.
     */
    private RouteRequestBuilder configureNavigation(RouteRequestBuilder settings) {
        return settings
                .setConstraints(SdkConfig.getInstance())
                .setPreferences(LanguageService.getProvider())
                .setWaypoints(SearchManager.getSuggestionQueries())
                .setOptions(SearchManager.getProvider())
                .setTags(SearchManager.getCssClasses())
                .setMapController(mapControllerProvider.get());
    }

    /**
     * The flag is stored so a controller created later starts with the same level-picker
     * visibility.
     */
    public void setOverlaysEnabled(boolean visible) {
        mapVisible = visible;

        if (mapControllerProvider != null) {
            mapControllerProvider.get().setLevelPickerVisible(visible);
        }
    }

    /**
     * Opens the bottom sheet with marker details.
     *
     * @param item the selected map item.
     */
    private void setMarkerSearch(MapItem item) {
        // The panel is built with setAddMarker(true) and completed by configureSearch, which
        // requires the controller.
        bottomSheetController.showContent(configureSearch(SelectedItemPanelBuilder.create(item).setAddMarker(true)));
    }

    /**
     * Starts turn by turn route navigation.
     *
     * @param route    route.
     * @param callback callback for the routing result.
     */
    public void startNavigation(Route2 route, MapListenerAdapter callback) {
        // Like startPreview, the call is queued until the map controller exists.
        if (mapControllerProvider != null) {
            if (routeController == null) {
                routeController = new RouteController(getContext(), createMapCallback(mapControllerProvider.get()));
            }
            routeController.startRoute(route, route.routingStrategy, SdkController.getSecondaryEngine().getLocation(), callback);
        } else {
            queueAction(() -> startNavigation(route, callback));
        }
    }

    /**
     * A caller-supplied action wins. Otherwise tapping route starts a preview to the item,
     * reroutable when the config enables auto start, with no result callback.
     */
    private SelectedItemPanelBuilder.RouteListener createMarkerListener(SelectedItemPanelBuilder settings) {
        if (settings.getAction() != null) {
            return settings.getAction();
        }

        return v -> startPreview(new Route2.Builder()
                .setDestination(v)
                .setReroutable(SdkConfig.getInstance().isAutoStart())
                .build(), null);
    }

    /**
     * Opens the bottom sheet directly at the interface with search results.
     */
    public void showSelectedItemPanel(SelectedItemPanelBuilder settings) {
        // Saved sheet states are cleared first, so the search panel opens fresh and not onto an
        // earlier state.
        bottomSheetController.clearSavedStates();
        bottomSheetController.showContent(configureSearch(settings));
    }

    private void applyCameraMode(SteerMapController controller) {
        boolean bluetoothEnabled = SdkConfig.getInstance().isVerboseLogging();
        boolean gpsEnabled = SdkConfig.getInstance().isDebugMode();

        // isVerboseLogging (bluedot indoor) is read as the Bluetooth flag and isDebugMode (bluedot outdoor) as the GPS flag.
        if (bluetoothEnabled) {
            // When the second flag is also set, the position style is applied before location is
            // enabled. The logged branch below does the same.
            if (gpsEnabled) {
                controller.setPositionStyle(createCameraOptions());
                controller.setLocationEnabled(true);
            } else {
                controller.setLocationEnabled(true);
            }
        } else {
            if (gpsEnabled) {
                Logger.logWarning("Option for having GPS enabled and Bluetooth disabled is not implemented. Both are enabled.");

                controller.setPositionStyle(createCameraOptions());
                controller.setLocationEnabled(true);
            } else {
                // Only the case with both flags off disables location, and it also hides the
                // locate FAB.
                controller.setLocationEnabled(false);
                setFabVisible(false);
            }
        }
    }

    /**
     * Loads the style only from supported domains; otherwise shows an error message.
     *
     * @param config SDK config
     */
    private void applyStyleUrl(SdkConfig config) {
        // The domain test is a substring match on the whole URL string. A URL that fails it shows
        // a message with no action, so no retry is offered.
        String url = config.getBuildingsUriAlt().toString();

        if (url.contains("mapvendor.example") || url.contains("mapvendor-net.example")) {
            Logger.write("[  MAP  ]", "style requested: " + url);
            loadStyle(config);
        } else {
            statusOverlay.showMessage("Unsupported map style domain: " + config.getBuildingsUriAlt().getHost(), null);
        }
    }

    /**
     * Skips reading when the SDK status is -1. Once the text is read, a MapServer is started with
     * the style, map URI and buildings URI. Its ready callback posts queueAll to the main thread.
     */
    private void readStyleFile(File file) {
        if (FenrelioClient.getInstance().getStatus() == -1) {
            return;
        }

        ResourceLoader.loadTextAsync(file, new ResourceLoader.Callback2<String>() {
            @Override
            public void onResult(String data) {
                // styleLoader is assigned before start, so a setPendingStyle call that arrives
                // meanwhile already sees it and starts the map.
                styleLoader = new MapServer();
                styleLoader.start(data, SdkConfig.getInstance().getMapUri().toString(), SdkConfig.getInstance().getBuildingsUriAlt().toString(), s -> {
                    mainHandler.post(() -> {
                        queueAll();
                    });
                });
            }

            @Override
            public void onError(Exception e) {
                Logger.logError("failed to read style file: " + e);
            }
        });
    }

    /**
     * Either order works: if the style server already exists, the map starts here. Otherwise
     * queueAll starts it once the server reports ready.
     */
    public void setPendingStyle(MapControllerCallback callback) {
        pendingStyleCallback = callback;
        hasPendingStyle = true;

        if (styleLoader != null) {
            initMapAsync();
        }
    }

    /**
     * The null check makes a second initMapAsync harmless. The controller is configured before the
     * provider is published. Listeners, margins, style and map listeners follow, and the queued
     * actions run last, so they see a fully set-up controller.
     */
    private void createMapController(MapboxMap map, MapReadyCallback callback) {
        if (mapControllerProvider == null) {
            final SteerMapController controller = new SteerMapController(getContext(), map, options, SdkConfig.getInstance(), createMapListener(callback));
            controller.setCameraListener(new UserLocationPresenter(userLocationView));
            controller.setLevelPicker(levelPicker);
            controller.setLevelPickerVisible(mapVisible);

            // Every get() first asks RuntimeGuard.isCompromised and throws
            // UnauthorizedApiAccessRuntimeException when it reports true, so each controller
            // access can fail at that point.
            mapControllerProvider = () -> {
                if (RuntimeGuard.isCompromised()) {
                    throw new UnauthorizedApiAccessRuntimeException();
                }
                return controller;
            };

            userLocationView.bindMapboxMap(controller);
            bottomSheetController.addListener(createBottomSheetCallback());
            controller.applyUiMargins();

            // styleLoader is set here, since both routes into initMapAsync only happen after
            // readStyleFile created it.
            controller.setStyleUrl(styleLoader.getUrl(), styleLoader.getStyleJson());

            mapControllerProvider.get().attachMapListeners();

            runPendingActions();
        }
    }

    /**
     * Relays controller events into this view's state, including the follow and heading modes,
     * attribution, status icons, location updates and the first camera reset.
     */
    private SteerMapController.MapControllerListener createMapListener(MapReadyCallback callback) {
        return new SteerMapController.MapControllerListener() {
            @Override
            public void onSelectionChanged(IndoorBuilding building) {
                AccessibilityAnnouncer.announceFloor(building, levelPicker, true, false);
            }

            @Override
            public void onEvent(int floorIndex, String buildingId) {
                // The floor index and building id are not used. The controller's current selection
                // is announced instead.
                AccessibilityAnnouncer.announceFloor(mapControllerProvider.get().getSelection(), levelPicker, false, true);
            }

            // The mode is stored before redrawing, so later device-status redraws use the same
            // follow mode.
            @Override
            public void setFollowMode(SteerMapController.FollowMode mode) {
                trackingMode = mode;
                updateStatusIcon(deviceStatus, mode, compassMode);
            }

            @Override
            public void setHeadingMode(SteerMapController.HeadingMode mode) {
                // The heading indicator and the compass monitor are turned off first. Only HEADING
                // turns the indicator back on, and with autoCompass it registers the monitor,
                // whose first callback may show calibration.
                compassMode = mode;
                updateStatusIcon(deviceStatus, trackingMode, mode);

                userLocationView.setHeadingEnabled(false);
                compassMonitor.unregister();

                if (mode == SteerMapController.HeadingMode.HEADING) {
                    userLocationView.setHeadingEnabled(true);

                    if (autoCompass) {
                        compassMonitor.register();
                    }
                }
            }

            // The "Fenrelio" origin clears both location-source icons. Other origins add an icon
            // only while status icons are enabled, and an unknown origin leaves the icons as they
            // are.
            @Override
            public void onStyleChanged(String origin) {
                if (origin.compareTo("Fenrelio") == 0) {
                    OperationStatusView.removeStatusView(statusIconContainer, "com.fenrelio.sdk.OPERATION_STATUS_OUTDOOR_LOCATION");
                    OperationStatusView.removeStatusView(statusIconContainer, "com.fenrelio.sdk.OPERATION_STATUS_CUSTOM_LOCATION");
                } else if (statusIconsEnabled) {
                    if (origin.compareTo("fake") == 0) {
                        OperationStatusView.updateStatus(statusIconContainer, "com.fenrelio.sdk.OPERATION_STATUS_CUSTOM_LOCATION");
                    } else if (origin.compareTo("gps") == 0
                            || origin.compareTo("network") == 0) {
                        OperationStatusView.updateStatus(statusIconContainer, "com.fenrelio.sdk.OPERATION_STATUS_OUTDOOR_LOCATION");
                    }
                }
            }

            @Override
            public void onLocationStarted() {
                // A restarted location source puts the locate-button cycle back at mode 0.
                currentMode = 0;
            }

            @Override
            public void onLocationChanged(SteerLocation location) {
                // Updates before startTracking or after onStop are dropped. Otherwise the status
                // text, the building check and the route controller each receive the location.
                if (started) {
                    updateStatusText(false);
                    updateMarkers(location);

                    if (routeController != null) {
                        routeController.updateLocation(location);
                    }
                }
            }


            /**
             * Updates the map attribution.
             *
             * @param enabled true for the Fenrelio attribution
             */
            @Override
            public void setLocationEnabled(boolean enabled) {
                setAttribution(enabled);
            }

            @Override
            public void onProviderChanged() {
                // Forces a locate-button redraw, even when the device status string is unchanged.
                updateStatusText(true);
            }

            @Override
            public void onCameraReset() {
                // Hands the ready signal to initMapAsync and hides the status overlay.
                callback.onReady();
                statusOverlay.hide();
            }
        };
    }

    /**
     * The list is created lazily on the first queued action.
     */
    private void queueAction(Runnable runnable) {
        if (pendingActions == null) {
            pendingActions = new ArrayList<>();
        }
        pendingActions.add(runnable);
    }

    /**
     * Signals the first camera reset of a new controller to initMapAsync.
     */
    private interface MapReadyCallback {
        void onReady();
    }

    /**
     * Opens the log monitor dialog through the framework fragment manager with the tag
     * "monitor-view". It needs an Activity context.
     */
    private void bindStatusButton(View statusButton) {
        statusButton.setOnClickListener(v -> {
            LogMonitorDialog.newInstance().show(((Activity) getContext()).getFragmentManager(), "monitor-view");
        });
    }

    private void updateStatusIcon(String status, SteerMapController.FollowMode followMode, SteerMapController.HeadingMode headingMode) {
        // GPS off and Bluetooth off use the disabled tint and a tap that opens the positioning
        // dialog. Bluetooth off keeps the normal mode button while the map is following. Missing
        // BLE support and missing permissions use the error tint with their own tap actions. Every
        // other status shows the mode button.
        switch (status) {
            case "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF":
                navigateFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.disabled_button)));
                navigateFab.setImageResource(R.drawable.ic_gps_off);
                setNavigateClickListener();
                AccessibilityAnnouncer.describeDeviceStatus(navigateFab, status, false);
                break;
            case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF":
                if (followMode == SteerMapController.FollowMode.NORMAL) {
                    navigateFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.disabled_button)));
                    navigateFab.setImageResource(R.drawable.ic_bluetooth_off);
                    setNavigateClickListener();
                    AccessibilityAnnouncer.describeDeviceStatus(navigateFab, status, false);
                } else {
                    updateModeButton(followMode, headingMode);
                }
                break;
            case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_LE_NOT_SUPPORTED":
                navigateFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.error_button)));
                navigateFab.setImageResource(R.drawable.ic_nav_error);
                navigateFab.setOnClickListener(view -> PositioningDialogs.showNotSupportedDialog(getContext()));
                AccessibilityAnnouncer.describeDeviceStatus(navigateFab, status, false);
                break;
            case "com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS":
                navigateFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.error_button)));
                navigateFab.setImageResource(R.drawable.ic_no_permissions);
                navigateFab.setOnClickListener(view -> PermissionChecker.checkPermissions(getContext()));
                AccessibilityAnnouncer.describeDeviceStatus(navigateFab, status, false);
                break;
            default:
                updateModeButton(followMode, headingMode);
                break;
        }
    }

    /**
     * Resets currentMode from the actual follow and heading modes. A mode missing from
     * availableModes leaves the index at 0. For example, heading without compass support gives
     * index 0, so the next tap goes to mode 1.
     */
    private void updateModeButton(SteerMapController.FollowMode followMode, SteerMapController.HeadingMode headingMode) {
        navigateFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.iconized_button)));

        currentMode = 0;

        // With heading NORMAL, a NORMAL follow mode shows the not-fixed icon and FOLLOW_USER shows
        // the fixed icon. Any other follow mode leaves the image as it was. Any heading other than
        // NORMAL shows the explore icon.
        if (headingMode == SteerMapController.HeadingMode.NORMAL) {
            if (followMode == SteerMapController.FollowMode.NORMAL) {
                navigateFab.setImageResource(R.drawable.ic_gps_not_fixed);
                AccessibilityAnnouncer.describeLocateButton(navigateFab, 0, false);
            } else if (followMode == SteerMapController.FollowMode.FOLLOW_USER) {
                navigateFab.setImageResource(R.drawable.ic_gps_fixed);
                if (hasMode(1)) {
                    currentMode = 1;
                }
            }
        } else {
            navigateFab.setImageResource(R.drawable.ic_explore);
            if (hasMode(2)) {
                currentMode = 2;
            }
        }

        // The listener captures followMode as it was when this button state was built. It is
        // replaced each time updateModeButton runs again.
        navigateFab.setOnClickListener(view -> {
            if (modeInterceptor != null && modeInterceptor.intercept(followMode)) {
                return;
            }

            if (mapControllerProvider != null) {
                // nextMode advances through availableModes. For example, with [0,1,2] and
                // currentMode 2 the next mode is 0, which resets heading and then follow to
                // NORMAL.
                currentMode = nextMode();

                switch (currentMode) {
                    case 0:
                        mapControllerProvider.get().setHeadingMode(SteerMapController.HeadingMode.NORMAL);
                        mapControllerProvider.get().setFollowMode(SteerMapController.FollowMode.NORMAL);
                        AccessibilityAnnouncer.describeLocateButton(navigateFab, 0, true);
                        break;
                    case 1:
                        mapControllerProvider.get().setHeadingMode(SteerMapController.HeadingMode.NORMAL);
                        mapControllerProvider.get().setFollowMode(SteerMapController.FollowMode.FOLLOW_USER);
                        AccessibilityAnnouncer.describeLocateButton(navigateFab, 1, true);
                        break;
                    case 2:
                        // Mode 2 changes only the heading mode; the follow mode keeps its current
                        // value.
                        mapControllerProvider.get().setHeadingMode(SteerMapController.HeadingMode.HEADING);
                        AccessibilityAnnouncer.describeLocateButton(navigateFab, 2, true);
                        break;
                }
            }
        });
    }

    /**
     * A linear scan of the short modes list.
     */
    private boolean hasMode(int mode) {
        for (int item : availableModes) {
            if (item == mode) {
                return true;
            }
        }

        return false;
    }


    /**
     * Restarts the current route from the current location.
     */
    public void refreshRoute() {
        // Does nothing when no route controller was ever created. Otherwise it passes the
        // secondary engine's current location.
        if (routeController != null) {
            routeController.acceptRoute(SdkController.getSecondaryEngine().getLocation());
        }
    }

    /**
     * Updates the current route with the given waypoint.
     *
     * @param routingOptions waypoint for updating the route.
     */
    public void setNextWaypoint(Waypoint routingOptions) {
        // Forwarded only when a route controller exists; earlier calls are dropped, not queued.
        if (routeController != null) {
            routeController.setRouteOptions(routingOptions);
        }
    }

    /**
     * Wraps the view in a page whose panel listener comes from the sheet controller. The peek
     * height is measured from the view itself, and state is passed through to setContentWithType
     * unchanged.
     */
    private void showFloatingPanel(View view, int state, SheetPage.OnCloseListener callback) {
        SelectedItemPanelBuilder settings = new SelectedItemPanelBuilder();
        settings.setListener(bottomSheetController.createCallback());

        SheetPage page = new ActionHandler(getContext(), settings);
        page.setView(view);
        page.measureAndSetPeekHeight(view);
        page.setCallback(callback);

        bottomSheetController.setContentWithType(page, state);
    }

    /**
     * Stores the configured builder as pending content and then shows it. stopNavigation clears
     * that pending content.
     */
    private void applyNavigationConfig(RouteRequestBuilder settings) {
        settings = configureNavigation(settings);

        bottomSheetController.setPendingContent(settings);
        bottomSheetController.showContent(settings);
    }

    /**
     * Requires the map controller. The navigate FAB is passed as the panel's view.
     */
    private SelectedItemPanelBuilder configureSearch(SelectedItemPanelBuilder settings) {
        return settings
                .setListener(createMarkerListener(settings))
                .setNavigator(SdkController.getSecondaryEngine())
                .setRouteState(SdkConfig.getInstance())
                .setMapController(mapControllerProvider.get())
                .setGeoSource(this)
                .setView(navigateFab);
    }

    /**
     * Does nothing before the controller exists. A show makes the views visible at animation
     * start, and a hide makes them GONE at the end. With fillAfter false the alpha springs back
     * after the animation, so visibility carries the final state. The compass view is animated
     * only while the controller's compass is enabled.
     */
    private void animateControls(final boolean show) {
        if (mapControllerProvider == null) {
            return;
        }

        AlphaAnimation animation;

        if (show) {
            controlsVisible = true;
            animation = new AlphaAnimation(0.0f, 1.0f);
        } else {
            controlsVisible = false;
            animation = new AlphaAnimation(1.0f, 0.0f);
        }

        animation.setDuration(300);
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (show) {
                    compassView.setVisibility(VISIBLE);
                    controlsContainer.setVisibility(VISIBLE);
                    mapControllerProvider.get().setCompassEnabled(true);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    compassView.setVisibility(GONE);
                    controlsContainer.setVisibility(GONE);
                    mapControllerProvider.get().setCompassEnabled(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (mapControllerProvider.get().isCompassEnabled()) {
            compassView.startAnimation(animation);
        }
        controlsContainer.startAnimation(animation);
    }

    /**
     * Sets the padding on the map. The camera padding change is animated.
     *
     * @param left   the left padding in pixels
     * @param top    the top padding in pixels
     * @param right  the right padding in pixels
     * @param bottom the bottom padding in pixels
     */
    public void setMapPadding(int left, int top, int right, int bottom) {
        // Calls the controller directly, so it needs the map to be ready. The stored values are
        // then combined with the sheet's peek height in applyPadding.
        findViewById(R.id.sp_map_padding).setPadding(left, top, right, bottom);
        mapControllerProvider.get().setCompassMargins(left, top, right, bottom);

        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;

        applyPadding();
    }

    /**
     * Expects at least four values in the order left, top, right, bottom, matching getPadding.
     */
    public void setPaddingArray(int[] padding) {
        setMapPadding(padding[0], padding[1], padding[2], padding[3]);
    }

    /**
     * Adds the listener alongside the existing ones, including the one from createMapController,
     * and does not replace them.
     */
    public void setBottomSheetCallback(NavigationListener callback) {
        bottomSheetController.addListener(callback);
    }
}
