package com.fenrelio.smart;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import backend.BackendServer;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared support for tests that run the SDK: before each test it starts the back-end stand-in
 * (stubs/backend) on port 80 over a fresh copy of src/test/resources/backend-data and gives the
 * device a fast (Wi-Fi) network; {@link #startSdk()} starts the SDK behind the licence check
 * (SmartSDK's private doStart, the code that runs after a valid token) and waits for status 5 or
 * -1; after each test the SDK is shut down (FenrelioClient.shutdown: modules released and
 * stopped, SdkConfig cleared, status 2) and the server stopped.
 *
 * <pre>
 * {@literal @}Rule public final SdkTestRule sdk = new SdkTestRule();
 * ... assertEquals(5, sdk.startSdk());
 * </pre>
 *
 * The SDK logs only with its developer flag 1: start with {@code defaultConfig().setDebugFlags(1)}
 * and run Maven with {@code -Drobolectric.logging=stdout} to see its lines.
 */
public final class SdkTestRule extends ExternalResource {

  /** The data folder the server serves (a copy of it, made for each test). */
  static final File DATA = new File("src/test/resources/backend-data");

  /** API key with an empty payload: the config given to the start is used as is. */
  static final String API_KEY = apiKey("{}");

  private static final long TIMEOUT_MS = 15000;
  private static final Pattern STATUS_LINE = Pattern.compile("\\[  SDK  \\] status: (-?\\d+)");

  private Context context;
  private File dataDir;
  private BackendServer backend;

  /** A 3-part API key "h.&lt;Base64 payload&gt;.s"; the payload names the config file in "cfg". */
  static String apiKey(String payloadJson) {
    return "h." + Base64.encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + ".s";
  }

  @Override
  protected void before() throws IOException {
    context = RuntimeEnvironment.getApplication();
    dataDir = Files.createTempDirectory("backend-data").toFile();
    copyTree(DATA.toPath(), dataDir.toPath());
    backend = BackendServer.start(dataDir, 80);
    setNetwork(ConnectivityManager.TYPE_WIFI);
  }

  @Override
  protected void after() {
    try {
      shutdownSdk();
    } finally {
      backend.stop();
      deleteTree(dataDir.toPath());
    }
  }

  Context context() {
    return context;
  }

  BackendServer backend() {
    return backend;
  }

  /** The server's copy of the data folder; a test may change its files. */
  File dataDir() {
    return dataDir;
  }

  /** Makes the active network connected of this type (TYPE_WIFI counts as fast), or none for -1. */
  void setNetwork(int type) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
  }

  /** Sets an application {@code <meta-data>} entry (SP_OFFLINE_DATA, SP_OFFLINE_DATA_VERSION, ...). */
  void setMetaData(String name, String value) {
    PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
    if (info.applicationInfo.metaData == null) {
      info.applicationInfo.metaData = new Bundle();
    }
    info.applicationInfo.metaData.putString(name, value);
  }

  /** The asset config fenrelio_default_config.json, as SmartSDK.start(context, token) loads it. */
  SdkConfig.Builder defaultConfig() {
    return SdkConfig.getDefaultConfig(context);
  }

  /** A config given as text, loaded from a file as SmartSDK.start(context, token, String) does. */
  SdkConfig.Builder config(String json) throws IOException {
    File file = File.createTempFile("config", ".json", context.getCacheDir());
    Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    return SdkConfig.loadConfigFile(file, file.getName());
  }

  /** Starts with API_KEY and the asset config; returns the status reached (5 or -1). */
  int startSdk() {
    return startSdk(API_KEY, defaultConfig());
  }

  int startSdk(String apiKey, SdkConfig.Builder builder) {
    doStart(apiKey, builder);
    return awaitStatus();
  }

  /** SmartSDK's private doStart(context, apiKey, builder): what SmartSDK.start runs after the token check. */
  void doStart(String apiKey, SdkConfig.Builder builder) {
    try {
      Method doStart = SmartSDK.class.getDeclaredMethod("doStart", Context.class, String.class, SdkConfig.Builder.class);
      doStart.setAccessible(true);
      doStart.invoke(SmartSDK.getInstance(), context, apiKey, builder);
    } catch (InvocationTargetException e) {
      throw new AssertionError("doStart threw", e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Runs the main looper until the SDK is ready (5) or failed (-1). */
  int awaitStatus() {
    idleUntil("status 5 or -1", () -> status() == 5 || status() == -1);
    return status();
  }

  int status() {
    return FenrelioClient.getInstance().getStatus();
  }

  /** Runs the main looper (background threads post to it) until the condition holds. */
  void idleUntil(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + TIMEOUT_MS;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The statuses the client went through in this test, read from its log lines. */
  List<Integer> statuses() {
    List<Integer> statuses = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Monitor")) {
      Matcher m = STATUS_LINE.matcher(item.msg);
      if (m.find()) {
        statuses.add(Integer.parseInt(m.group(1)));
      }
    }
    return statuses;
  }

  /** The titles in the search repository once the start has filled it with this many items. */
  Set<String> awaitSearchRepository(int size) {
    idleUntil("search repository of " + size,
        () -> SearchManager.getProvider() != null && SearchManager.getProvider().size() >= size);
    Set<String> titles = new TreeSet<>();
    Set<MapItem> items = ReflectionHelpers.getField(SearchManager.getProvider(), "items");
    for (MapItem item : items) {
      titles.add(item.getTitle());
    }
    return titles;
  }

  /**
   * FenrelioClient.shutdown tears down only a started SDK (status 5). After a failed or unfinished
   * start that got past step 1 (the file services started), the same teardown is run by putting
   * the status to 5 first; a start that failed before step 1 left nothing to tear down, and
   * status -1 lets the next start run.
   */
  void shutdownSdk() {
    FenrelioClient client = FenrelioClient.getInstance();
    waitForQuiet();
    if (client.getStatus() != 5 && (boolean) ReflectionHelpers.getStaticField(FileServices.class, "started")) {
      ReflectionHelpers.setField(client, "status", 5);
    }
    client.shutdown();
    // state that shutdown leaves behind and a new process would not have: LanguageService keeps
    // the last config (setLanguage would act on it instead of waiting for the next start),
    // IndoorData keeps the "offline bundle installed" flag (no meta query would go to the server),
    // and BluetoothHelper keeps a restart recommendation until the adapter state changes (the
    // map's check 2.5 s after it is ready would show the "Restart Bluetooth" overlay)
    ReflectionHelpers.setField(LanguageService.getInstance(), "config", null);
    IndoorData.setLegacyEnabled(false);
    ReflectionHelpers.setStaticField(BluetoothHelper.class, "adapterRestartRecommended", false);
    // the geofence store lives for the process, but the 1 s beacon poll it posts on the main
    // looper is dropped when Robolectric resets the looper between tests: a fresh one each test
    ReflectionHelpers.setStaticField(GeofenceManager.class, "instance", null);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Lets the work in flight (AsyncTasks such as meta queries, HTTP calls, main-looper posts) end,
   * so that none of it lands in the next test (or in the next start of a test that restarts).
   */
  void waitForQuiet() {
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    long end = System.currentTimeMillis() + TIMEOUT_MS;
    int quiet = 0;
    while (quiet < 3 && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
          && ApiClient.httpClient.dispatcher().runningCallsCount() == 0
          && ApiClient.httpClient.dispatcher().queuedCallsCount() == 0;
      quiet = idle ? quiet + 1 : 0;
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> paths = Files.walk(from)) {
      for (Path path : (Iterable<Path>) paths::iterator) {
        Path target = to.resolve(from.relativize(path).toString());
        if (Files.isDirectory(path)) {
          Files.createDirectories(target);
        } else {
          Files.copy(path, target);
        }
      }
    }
  }

  private static void deleteTree(Path root) {
    try (Stream<Path> paths = Files.walk(root)) {
      paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    } catch (IOException ignored) {
      // a temp folder left behind does no harm
    }
  }
}
