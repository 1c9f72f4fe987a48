/*
 * Starts the SDK from a signed token and logs in to or out of the live service, telling the app
 * the outcome of each live call through local broadcasts. Each start overload checks the token's
 * RSA signature, takes its client_token claim as the API key and hands a config builder to
 * FenrelioClient. The load listener replays queued tasks on onReady, and on onRecovered it injects
 * dependencies and passes the config on. Live login and logout calls made while the client status
 * is not 5 are queued in pendingTasks and run on the next onReady. The constructor is private, so
 * the queue lives on the one instance getInstance returns.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for starting the SDK and for logging in to and out of the live service.
 */
public final class SmartSDK {

  /**
   * Actions sent through LocalBroadcastManager, so only receivers registered for these strings in
   * the same process get them.
   */
  static final String BROADCAST_LIVE_LOGIN = "com.fenrelio.smart.BROADCAST_LIVE_LOGIN";
  static final String BROADCAST_LIVE_LOGOUT = "com.fenrelio.smart.BROADCAST_LIVE_LOGOUT";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static SmartSDK instance;
  /**
   * Bound to the main looper, so config updates from the core status observer are applied on the
   * main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Filled by inject() only while still null, then passed to SmartGeofenceManager.init on each
   * continueLoading.
   */
  @Inject
  RouteFetcher factory;
  /**
   * Kept so observeCoreSdk can detach the previous observer before it adds a new one.
   */
  private Observable coreSdkObservable;
  private Observer coreSdkObserver;
  /**
   * Null until the first task is queued and set back to null after a replay, so null and empty
   * both mean nothing is waiting.
   */
  private List<Runnable> pendingTasks = null;

  private SmartSDK() {
  }

  private void addPendingTask(Runnable runnable) {
    if (pendingTasks == null) {
      pendingTasks = new ArrayList<>();
    }
    pendingTasks.add(runnable);
  }

  /**
   * Runs from onRecovered. Injection happens only when factory is still empty, so later recoveries
   * reuse the first factory. The config is applied at once if one has started; otherwise the
   * status observer delivers it later.
   */
  private void continueLoading(Context context) {
    if (shouldInjectDependencies()) {
      inject();
    }
    initManagers(context, factory);
    if (SdkConfig.isStarted()) {
      setSdkConfig(SdkConfig.getInstance());
    } else {
      observeCoreSdk();
    }
  }

  /**
   * Decodes the base64 text as an X.509 encoded RSA public key. Any failure is printed and yields
   * null, and validateJWS then returns null without parsing the token.
   */
  private static PublicKey createPublicKey(String keyBase64) {
    PublicKey publicKey = null;
    try {
      byte[] keyBytes = Base64.decode(keyBase64, Base64.DEFAULT);
      X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
      KeyFactory kf = KeyFactory.getInstance("RSA");
      publicKey = kf.generatePublic(spec);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return publicKey;
  }

  /**
   * LiveConfig and ReceiveSettings are parsed separately, so a parse error in one still lets the
   * other be used; receiveSettings may reach loginToLive as null. The access token placed on the
   * config is the SDK's API key.
   */
  private static void doLogin(final Context context, final SdkConfig sdkConfig,
      JSONObject jsonObject) {
    LiveConfig config = null;
    ReceiveSettings receiveSettings = null;
    try {
      config = LiveConfig.fromJson(jsonObject);
      config.withAccessToken(sdkConfig.getApiKey());
    } catch (JSONException e) {
      Logger.logWarning("live config: " + e.getMessage());
    }
    try {
      receiveSettings = ReceiveSettings.fromJson(jsonObject);
    } catch (JSONException e) {
      Logger.logWarning("live config: " + e.getMessage());
    }
    // When LiveConfig fails to parse, nothing is sent and no broadcast goes out.
    if (config != null) {
      loginToLive(context, config, receiveSettings);
    }
  }

  /**
   * Both the error and the finished callbacks broadcast BROADCAST_LIVE_LOGOUT, so receivers see a
   * logout whichever way the session ends.
   */
  private static void doLogout(Context context) {
    LiveSessionHolder.get().onResult(new EventListener() {
      @Override
      public void onError(String message) {
        Logger.logError(message);
        notifyLiveStatusChanged(context, BROADCAST_LIVE_LOGOUT);
      }

      @Override
      public void onFinished() {
        notifyLiveStatusChanged(context, BROADCAST_LIVE_LOGOUT);
      }
    });
  }

  private void doStart(final Context context, final String apiKey, final SdkConfig.Builder builder) {
    // nothing to do when already started with the same key
    if (!needsRestart(apiKey)) return;

    // When the SDK_LOGGING_ENABLED meta-data is true, -1 is passed as the debug flags; otherwise
    // the builder's flags stay as they were.
    if (getSdkLoggingEnabledInfo(context)) {
      builder.setDebugFlags(-1);
    }

    // The API key is stored as the user agent, and needsRestart compares getUserAgent against a
    // new key, so the two must stay in step.
    FenrelioClient.getInstance().start(context, builder.setUserAgent(apiKey)
      .setSdkMode(null)
      .setDownloadBundleName(getOfflineBundleInfo(context))
      .setOfflineBundleVersion(getOfflineBundleVersionInfo(context))
      .build(), new LoadListener() {
      @Override
      public void onLoadFailed(SdkLoadException ex) {
      }

      @Override
      public void onReady() {
        runPendingTasks();
      }

      @Override
      public void onUnavailable() {
        FenrelioClient.getInstance().shutdown();
        doStart(context, apiKey, builder);
      }

      @Override
      public void onRecovered() {
        continueLoading(context);
      }
    });
  }

  /**
   * Parses user-config.json based name, from apikey
   *
   * @param apiKey sdk apiKey
   * @return user specific configuration-file name
   */
  private static String getConfigFileName(String apiKey) {
    // Takes the text between the first and the last dot (for "a.b.c" that is "b"), base64-decodes
    // it and reads it as JSON. The key must hold at least two dots, or substring throws.
    String base64Json = apiKey.substring(apiKey.indexOf(".") + 1, apiKey.lastIndexOf("."));
    byte[] data = Base64.decode(base64Json, Base64.DEFAULT);
    try {
      String jsonString = new String(data, StandardCharsets.UTF_8);
      JSONObject jsonObject = new JSONObject(jsonString);
      // A JSON object without "cfg" and unparsable JSON both fall back to "user-config.json".
      if (jsonObject.has("cfg")) {
        return jsonObject.getString("cfg");
      }
    } catch (JSONException e) {
      return "user-config.json";
    }
    return "user-config.json";
  }

  public static SmartSDK getInstance() {
    if (SmartSDK.instance == null) {
      SmartSDK.instance = new SmartSDK();
    }
    return SmartSDK.instance;
  }

  /**
   * Reads the SP_OFFLINE_DATA manifest meta-data as a string. It returns null when the package
   * manager, app info, meta-data bundle or key is absent.
   */
  private static String getOfflineBundleInfo(Context context) {
    try {
      ApplicationInfo ai;
      if (context.getPackageManager() != null) {
        ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        if (ai != null) {
          Bundle aBundle = ai.metaData;
          if (aBundle != null) {
            Object found = aBundle.get("SP_OFFLINE_DATA");
            return found != null ? found.toString() : null;
          }
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
    return null;
  }

  /**
   * Reads SP_OFFLINE_DATA_VERSION as an int, defaulting to 1. A meta-data integer 3 becomes "3"
   * through toString and parses back to 3.
   */
  private static int getOfflineBundleVersionInfo(Context context) {
    try {
      ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      if (ai != null) {
        Bundle aBundle = ai.metaData;
        if (aBundle != null) {
          Object found = aBundle.get("SP_OFFLINE_DATA_VERSION");
          return found != null ? Integer.parseInt(found.toString()) : 1;
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      return 1;
    }
    return 1;
  }

  /**
   * Boolean.parseBoolean accepts only "true" in any case, so values such as "1" or "yes" leave
   * logging off.
   */
  private static boolean getSdkLoggingEnabledInfo(Context context) {
    try {
      ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      if (ai != null) {
        Bundle aBundle = ai.metaData;
        if (aBundle != null) {
          Object found = aBundle.get("SDK_LOGGING_ENABLED");
          return found != null && Boolean.parseBoolean(found.toString());
        }
      }
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    return false;
  }

  /**
   * Construct json of current smart-sdk, and mapbox sdk versions
   *
   * @return json object
   */
  public static JSONObject getVersions() {
    // A failed put is printed, and the object is still returned with whatever keys were set.
    JSONObject versions = new JSONObject();
    try {
      versions.put("smartSDKVersion", SdkInfo.getSdkVersion());
      versions.put("mapboxSDKVersion", SdkInfo.getMapboxVersion());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return versions;
  }

  private static void initManagers(Context context, RouteFetcher factory) {
    SmartGeofenceManager.init(context, factory);
  }

  private void inject() {
    SmartSdkInjector.create().inject(getInstance());
  }

  /**
   * Returns true when no config has started or when the running key differs. compareTo returning 0
   * means the strings are equal, so the same key returns false.
   */
  private static boolean needsRestart(String apiKey) {
    if (!SdkConfig.isStarted()) {
      return true;
    }
    if (SdkConfig.getInstance().getUserAgent().compareTo(apiKey) == 0) {
      return false;
    }
    return true;
  }

  /**
   * The intent carries only the action, with no extras.
   */
  private static void notifyLiveStatusChanged(Context context, String action) {
    Intent intent = new Intent(action);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Removing the observer from an earlier call stops repeated recoveries from stacking observers.
   * Notifications whose argument is not an SdkConfig are ignored. Here only SmartGeofenceManager
   * receives the config, while setSdkConfig also updates SmartLocationManager.
   */
  private void observeCoreSdk() {
    if (coreSdkObservable != null) {
      coreSdkObservable.deleteObserver(coreSdkObserver);
    }
    coreSdkObserver = new Observer() {
      @Override
      public void update(Observable o, Object arg) {
        if (arg instanceof SdkConfig) {
          handler.post(() -> SmartGeofenceManager.setSdkConfig((SdkConfig) arg));
        }
      }
    };
    coreSdkObservable = FenrelioClient.getInstance().getStatusObservable();
    coreSdkObservable.addObserver(coreSdkObserver);
  }

  public static String readAsset(Context context, String filename) {
    return ResourceLoader.readAssetText(context.getAssets(), filename);
  }

  /**
   * Tasks run in queue order on the calling thread before the list is dropped. A task that throws
   * stops the rest and leaves the list in place.
   */
  private void runPendingTasks() {
    if (pendingTasks != null && !pendingTasks.isEmpty()) {
      for (Runnable run : pendingTasks) {
        run.run();
      }
      pendingTasks = null;
    }
  }

  /**
   * Sets SDK configuration to listed services
   *
   * @param sdkConfig configuration object
   */
  private static void setSdkConfig(SdkConfig sdkConfig) {
    SmartGeofenceManager.setSdkConfig(sdkConfig);
    SmartLocationManager.setSdkConfig(sdkConfig);
  }

  private boolean shouldInjectDependencies() {
    return factory == null;
  }

  /**
   * Start showing live content description with given configuration.
   *
   * @param json SDK live configuration
   * @deprecated Use {@link #loginToLive(Context, JSONObject)}
   */
  @Deprecated
  private static void showLiveContent(final Context context, SdkConfig sdkConfig,
      JSONObject json) {

    // Parses the same way as doLogin, but when LiveConfig fails to parse it logs out instead of
    // doing nothing.
    LiveConfig config = null;
    ReceiveSettings receiveSettings = null;
    try {
      config = LiveConfig.fromJson(json);
      config.withAccessToken(sdkConfig.getApiKey());
    } catch (JSONException e) {
      Logger.logWarning("live config: " + e.getMessage());
    }

    try {
      receiveSettings = ReceiveSettings.fromJson(json);
    } catch (JSONException e) {
      Logger.logWarning("live config: " + e.getMessage());
    }

    if (config != null) {
      loginToLive(context, config, receiveSettings);
    } else {
      doLogout(context);
    }
  }

  /**
   * Disables the live service and broadcasts the logout.
   */
  @Deprecated
  private static void stopLiveService(Context context) {
    // Broadcasts the logout right away, without waiting for the session holder to report back.
    LiveSessionHolder.get().onEnabledChanged(false);
    notifyLiveStatusChanged(context, BROADCAST_LIVE_LOGOUT);
  }

  /**
   * Validate received JWS and read its client token
   *
   * @param userToken signed JSON web token
   * @return client token if the signature is valid, otherwise null
   */
  private static String validateJWS(String userToken) {
    // Returns null when the key could not be built, or when parseClaimsJws rejects the token for a
    // bad signature, malformed text or an expired claim. Otherwise it returns the client_token
    // claim.
    String configToken = null;
    PublicKey publicKey = createPublicKey(com.fenrelio.sdk.internal.jni.c.a());
    if (publicKey != null) {
      try {
        Jws<Claims> claims = Jwts.parser().setSigningKey(publicKey).parseClaimsJws(userToken);
        configToken = (String) claims.getBody().get("client_token");
      } catch (JwtException | IllegalArgumentException e) {
      }
    }
    return configToken;
  }

  /**
   * Start live service with the given configuration. If the SDK has not started yet, the login
   * is run once it has.
   *
   * @param context    {@see Context}
   * @param jsonObject {@see JSONObject}
   */
  public void loginToLive(final Context context, final JSONObject jsonObject) {
    // A null json is ignored. SdkConfig.getInstance() is read when the task runs, not when it is
    // queued.
    if (jsonObject != null) {
      if (FenrelioClient.getInstance().getStatus() == 5) {
        doLogin(context, SdkConfig.getInstance(), jsonObject);
      } else {
        addPendingTask(() -> doLogin(context, SdkConfig.getInstance(), jsonObject));
      }
    }
  }

  /**
   * Stop live service.
   *
   * @param context {@see Context}
   */
  public void logoutFromLive(final Context context) {
    if (FenrelioClient.getInstance().getStatus() == 5) {
      doLogout(context);
    } else {
      addPendingTask(() -> doLogout(context));
    }
  }

  /**
   * Set SDK language
   *
   * @param language language code
   */
  public void setLanguage(String language) {
    LanguageService.setLanguage(language);
  }

  /**
   * Start showing live content description with given configuration.
   *
   * @param json SDK live configuration
   * @deprecated Use {@link #loginToLive(Context, JSONObject)}
   */
  @Deprecated
  public void setLiveConfiguration(final Context context, final JSONObject json) {
    // A null json stops the service at once, even before the SDK is ready, and is never queued.
    if (json != null) {
      if (FenrelioClient.getInstance().getStatus() == 5) {
        showLiveContent(context, SdkConfig.getInstance(), json);
      } else {
        addPendingTask(() -> showLiveContent(context, SdkConfig.getInstance(), json));
      }
    } else {
      stopLiveService(context);
    }
  }

  /**
   * Starts SDK with given user specific token.
   *
   * @param context      Application context
   * @param jsonWebToken String that presents JSON web token
   */
  public void start(Context context, String jsonWebToken) {
    // An invalid token throws before any start work is done; the config comes from
    // SdkConfig.getDefaultConfig.
    String decryptedApiKey = validateJWS(jsonWebToken);
    if (decryptedApiKey == null) {
      throw new UnauthorizedApiAccessRuntimeException("Invalid API key. Contact support@vendor.example.");
    }
    doStart(context, decryptedApiKey, SdkConfig.getDefaultConfig(context));
  }

  /**
   * onReady broadcasts the login; onError logs the message and broadcasts a logout.
   */
  private static void loginToLive(final Context context, LiveConfig config,
      ReceiveSettings receiveSettings) {
    LiveSessionHolder.get().onRequest(config, receiveSettings, new EventListener() {
      @Override
      public void onReady() {
        notifyLiveStatusChanged(context, BROADCAST_LIVE_LOGIN);
      }

      @Override
      public void onError(String message) {
        Logger.logError(message);
        notifyLiveStatusChanged(context, BROADCAST_LIVE_LOGOUT);
      }
    });
  }

  /**
   * Starts SDK with given user specific token.
   *
   * @param context      Application context
   * @param jsonWebToken String that presents JSON web token
   * @param configFile   File object for loading payload configuration for user
   */
  public void start(Context context, String jsonWebToken, File configFile) {
    String decryptedApiKey = validateJWS(jsonWebToken);
    if (decryptedApiKey == null) {
      throw new UnauthorizedApiAccessRuntimeException("Invalid API key. Contact support@vendor.example.");
    }
    // The file's own name is passed alongside the file itself.
    doStart(context, decryptedApiKey,
            SdkConfig.loadConfigFile(configFile, configFile.getName()));
  }

  /**
   * Starts SDK with given user specific token.
   *
   * @param context      Application context
   * @param jsonWebToken String that presents JSON web token
   * @param configString String that contains payload configuration for user
   */
  public void start(Context context, String jsonWebToken, String configString) {
    String decryptedApiKey = validateJWS(jsonWebToken);
    if (decryptedApiKey == null) {
      throw new UnauthorizedApiAccessRuntimeException("Invalid API key. Contact support@vendor.example.");
    }
    // The config text is written into a cache subdirectory for this key, under the name from
    // getConfigFileName, and then loaded the same way as in the File overload.
    File cache = FileServices.getCacheSubdir(context, decryptedApiKey, null);
    File configFile = new File(cache + File.separator + getConfigFileName(decryptedApiKey));
    FileUtils.writeText(configFile, configString);
    doStart(context, decryptedApiKey,
            SdkConfig.loadConfigFile(configFile, configFile.getName()));
  }
}
