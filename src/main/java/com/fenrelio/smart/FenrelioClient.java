/*
 * Runs the SDK lifecycle through an integer status. start() checks that the status allows a
 * restart and injects the credential fields if either is missing. It then hands a step listener to
 * SdkLoader, whose steps drive everything else: step 1 initializes the shared module list and
 * registers a network callback, and step 5 configures the modules, may check permissions and
 * reports readiness. One ordered static module list receives every lifecycle call, from initialize
 * and configure through network changes to release and stop. Observers get an Integer status, the
 * loaded SdkConfig or the SdkLoadException, so they must check the argument's type.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.jaredrummler.android.device.DeviceName;
import com.mapbox.mapboxsdk.Mapbox;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import javax.inject.Inject;

/**
 * Singleton that starts and shuts down the SDK and publishes
 * its load status to observers.
 */
final class FenrelioClient {

  private static final String TAG = "[  SDK  ]";

  /**
   * Filled by field injection in registerInstance; while this or clientId is null, each start()
   * runs the injection again.
   */
  @Nullable
  @Inject
  String apiKey;
  @Nullable
  @Inject
  Integer clientId;

  /**
   * Static and filled in the constructor, so the order of the add calls fixes the order in which
   * every module receives initialize, configure, network, release and stop calls.
   */
  private static final List<ServiceModule> modules;
  @Nullable private static FenrelioClient instance;

  static {
    // Runs once when the class is first initialized, so the native library is loaded before any
    // instance exists.
    NativeLoader.loadNativeLibrary();
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    modules = new ArrayList<>();
  }

  /**
   * Notifies observers about status changes, the loaded
   * configuration and load errors.
   */
  private final StatusObservable statusObservable =
      new StatusObservable();

  /**
   * Observable.setChanged is protected and notifyObservers sends nothing unless it was called
   * first, so this subclass exposes it and every publish calls markChanged right before notifying.
   */
  private static final class StatusObservable extends Observable {
    void markChanged() {
      super.setChanged();
    }
  }

  /**
   * Set by start() and cleared after onReady, so a given listener gets onReady at most once.
   */
  @Nullable private LoadListener listener = null;

  private FenrelioClient() {
    modules.add(Telemetry.getInstance());
    modules.add(new ServiceConfigurator());
    modules.add(ServiceProvider.getInstance());
    modules.add(PositionTracker.getInstance());
    modules.add(PlatformProvider.getInstance());
    modules.add(DispatcherHolder.getInstance());
    modules.add(LocationService.current());
    modules.add(EngineHolder.getInstance());
    modules.add(SdkInstanceHolder.getInstance());
    modules.add(new EidModule());
    modules.add(LanguageService.getInstance());
  }

  /**
   * Creates the instance on the first call and returns that same object on later calls.
   */
  public static FenrelioClient getInstance(){
    if(instance == null){
      instance = new FenrelioClient();
    }
    return instance;
  }

  /**
   * Starts at 0; start() sets 3, loader steps overwrite it with their own value, a failure sets -1
   * and shutdown sets 2.
   */
  private int status = 0;
  @Nullable private SdkLoadException loadError = null;
  @Nullable private Context context;

  /**
   * Bridges SdkLoader progress into this client: every step is recorded as the status before any
   * step-specific work runs.
   */
  private SdkLoader.LoadListener createStatusListener(){
    return new SdkLoader.LoadListener() {
      @Override
      public void onStep(int status) {
        setStatus(status);
        if(status == 1){
          // Modules are initialized and network events subscribed at step 1, but the network
          // callback forwards nothing until the status reaches 5.
          startModules(context);
          registerNetworkCallback(context, createNetworkCallback());
        }else if(status == 5){
          // Configuration is read from the SdkConfig singleton here, not from the config passed to
          // start(); modules are configured before permissions are checked and readiness is
          // announced.
          SdkConfig sdkConfig = SdkConfig.getInstance();
          bindModules(context, sdkConfig);
          onSdkStart(context, sdkConfig);
          onAllSystemsNominal();
        }
      }

      @Override
      public void onLoaded(SdkConfig config) {
        // Domain checks only log, so a loaded config is always published to observers.
        warnOldDomains(config);
        publishState(config);
      }

      @Override
      public void onFailed(SdkLoadException error) {
        onLoadFailed(error);
      }
    };
  }

  /**
   * Uses logOrBuffer rather than write for these startup lines.
   */
  private static void logSdkInfo(Context context) {
    Logger.logOrBuffer(TAG, "=============== FENRELIO SDK ==============");
    Logger.logOrBuffer(TAG, "SDK version: " + SdkInfo.getSdkVersion());
    Logger.logOrBuffer(TAG, "SDK version code: " + SdkInfo.getBuildNumber());
    Logger.logOrBuffer(TAG, "SDK artifact: " + SdkInfo.getSdkName());
    Logger.logOrBuffer(TAG, "Map SDK version: " + SdkInfo.getMapboxVersion());
    Logger.logOrBuffer(TAG, "process: " + SdkUtils.getCurrentProcessName(context));
    Logger.logOrBuffer(TAG, "app version: " + SdkUtils.getAppVersionName(context));
    Logger.logOrBuffer(TAG, "pid: " + android.os.Process.myPid());
    Logger.logOrBuffer(TAG, "API level: " + Build.VERSION.SDK_INT);
    Logger.logOrBuffer(TAG, "network info: " + NetworkUtils.describeNetwork(context));
    Logger.logOrBuffer(TAG, "architecture info: " + Build.CPU_ABI);
  }

  private void registerInstance(){
    AppComponentImpl.create().inject(getInstance());
  }

  private void onAllSystemsNominal(){
    Logger.write(TAG, "=========== ALL SYSTEMS NOMINAL ============");
    if(listener != null){
      // The listener is dropped after onReady so that later notifications never repeat it.
      listener.onReady();
      listener = null;
    }
    statusObservable.markChanged();
    // Observers receive the Integer status here, which is 5 on this path.
    statusObservable.notifyObservers(status);
  }

  private boolean needsInit() {
    return apiKey == null || clientId == null;
  }

  private void releaseModules(){
    for(ServiceModule module : modules){
      module.onRelease(context);
    }
  }

  public Observable getStatusObservable(){
    return statusObservable;
  }
  /**
   * Method for checking current status
   * of the service.
   */
  public int getStatus(){
    return status;
  }

  /**
   * Call this for shutting down the SDK so that
   * {@link #start(Context, SdkConfig, LoadListener)}
   * can be called again.
   */
  public void shutdown(){
    // Any status other than 5 makes shutdown do nothing, including while loading or after a
    // failure.
    if(status == 5){
      Logger.write("[SERVICE]", "========== FENRELIO SDK SHUTDOWN ==========");
      releaseModules();
      stopModules();
      // Clearing the config singleton and Foreground listeners lets the next start() configure
      // from scratch.
      SdkConfig.setInstance(null);
      Foreground.getInstance().clearListeners();
      // Status 2 is one of the values start() accepts, which is what allows a restart.
      setStatus(2);
    }
  }

  public static void ensureMapbox(Context context) {
    // creates the Mapbox instance only if none exists yet
    if(!Mapbox.hasInstance()) {
      Mapbox.getInstance(context, "");
    }
  }

  private static void attachModules(Context context){
    for(ServiceModule module : modules){
      module.onInitialize(context);
    }
    // Runs after every module has been initialized.
    Foreground.get(context);
  }

  private static void logDeviceInfo(Context context) {
    // The device lookup is asynchronous; nothing is logged when info is null, and the error
    // argument is not used.
    DeviceName.with(context).request((info, error) -> {
      if(info != null){
        final String tag = "[ PHONE ]";
        Logger.write(tag, "Device info:");
        Logger.write(tag, "... manufacturer: " + Build.MANUFACTURER);
        Logger.write(tag, "... market name: " + info.marketName);
        Logger.write(tag, "... model: " + info.model);
        Logger.write(tag, "... code name: " + info.codename);
        Logger.write(tag, "... device name: " + info.getName());
        Logger.write(tag, "... id: " + SdkUtils.getDeviceId());
      }
    });
  }

  private void initMapbox(Context context) {
    // Under JUnit the Mapbox call is posted to the main looper instead of running on the calling
    // thread.
    if(SdkUtils.isJUnitPresent()){
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(() -> Mapbox.getInstance(context, ""));
    } else {
      Mapbox.getInstance(context, "");
    }
  }

  private static void warnOldDomains(SdkConfig config){
    // Each URI is checked on its own: a host ending in ".com" gives a warning and a missing host
    // gives an error, but loading is never stopped.
    for(Uri uri : config.getAllUris()){
      if(uri.getHost() != null){
        if(uri.getHost().endsWith(".com")){
          Logger.logWarning("using old domain: " + uri.toString());
        }
      } else{
        Logger.logError("invalid domain: " + uri.toString());
      }
    }
  }

  static void startModules(Context context) {
    attachModules(context);
  }

  private static void bindModules(Context context, SdkConfig sdkConfig){
    for(ServiceModule module : modules){
      module.onConfigure(context, sdkConfig);
    }
  }

  /**
   * Calls onStop on each module, the step shutdown runs after onRelease.
   */
  private void stopModules(){
    for(ServiceModule module : modules){
      module.onStop();
    }
  }

  /**
   * Starts loading the SDK with the given configuration.
   *
   * <p>Once started, call {@link #shutdown()} when you no longer need to
   * use the SDK.
   */
  public void start(@NonNull Context context,
                    SdkConfig config, LoadListener listener) {

    // A start is accepted only from 0 (never started), 2 (shut down) or -1 (failed); any other
    // status means a load is running or finished, and the caller gets onUnavailable instead.
    if(status != 0
        && status != 2
        && status != -1){
      Logger.logDebug("FenrelioClient not restarted. Call stop() first.");
      if(listener != null){
        listener.onUnavailable();
      }
      return;
    }

    // Keeps the application context, which the step listener, network registration and shutdown
    // use later.
    this.context = context.getApplicationContext();

    this.listener = listener;

    if(needsInit()){
      registerInstance();
    }

    setStatus(3);
    // Clears the error from a previous failed attempt so getLoadError reflects only this run.
    loadError = null;

    bootstrap(context, config, createStatusListener());
    if(listener != null && status != -1){
      // Called right after bootstrap returns, whether or not loading has finished, unless it
      // failed (before step 1 the file store the managers open is not there).
      listener.onRecovered();
    }
  }

  private static void onSdkStart(Context context, SdkConfig config) {
    // Permissions are checked only when the permission request mode is exactly "on_sdk_start".
    if(config.getPermissionRequestMode().compareTo("on_sdk_start") == 0) {
      PermissionChecker.checkPermissions(context);
    }
  }

  private void publishState(SdkConfig config){
    statusObservable.markChanged();
    statusObservable.notifyObservers(config);
  }

  @Nullable
  public SdkLoadException getLoadError() {
    return loadError;
  }

  private ConnectivityManager.NetworkCallback createNetworkCallback(){
    return new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(@NonNull Network network) {
        // Events that arrive before status 5 or after shutdown are ignored.
        if(status == 5){
          Logger.write("[NETWORK]", "Network available");
          for(ServiceModule module : modules){
            module.onNetworkAvailable();
          }
        }
      }

      @Override
      public void onLost(@NonNull Network network) {
        if(status == 5){
          Logger.write("[NETWORK]", "Network lost");
          for(ServiceModule module : modules){
            module.onNetworkLost();
          }
        }
      }
    };
  }

  private static void registerNetworkCallback(Context context,
                                              ConnectivityManager.NetworkCallback callback){
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(
            Context.CONNECTIVITY_SERVICE);

    // From API 24 the default-network callback is used; older levels register a request for any
    // network with internet capability.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      connectivityManager.registerDefaultNetworkCallback(callback);
    } else {
      NetworkRequest request =
          new NetworkRequest.Builder()
          .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          .build();
      connectivityManager.registerNetworkCallback(request, callback);
    }
  }

  private void setStatus(int newStatus){
    status = newStatus;
    Logger.logOrBuffer(TAG, "status: " + newStatus);
  }

  private void bootstrap(Context context, SdkConfig sdkConfig,
                         SdkLoader.LoadListener listener) {
    // Preferences are initialized first, before the info logging, Mapbox setup and loading that
    // follow.
    SdkPreferences.getInstance().init(context);

    logSdkInfo(context);
    logDeviceInfo(context);

    initMapbox(context);
    SdkLoader loader = new SdkLoader();

    loader.load(context, sdkConfig, listener);
  }

  private void onLoadFailed(SdkLoadException error){
    Logger.logError("=================== ERROR ==================");
    Logger.logError("Fenrelio SDK FAILED to start:" + error);
    Logger.logError("(\u0e07\u2310\u25a1\u0644\u035c\u25a1)\u0e07");
    Logger.logException(error);
    // Status -1 lets start() be called again, and loadError stays readable until that next start
    // clears it.
    setStatus(-1);
    loadError = error;
    if(listener != null){
      listener.onLoadFailed(error);
    }
    statusObservable.markChanged();
    // Observers receive the SdkLoadException itself as the argument.
    statusObservable.notifyObservers(error);
  }
}
