/*
 * Holds the SDK's shared file services in static fields: a load tracker, a downloader built on it,
 * a cache store and an update-aware file cache. initServices creates the tracker and downloader
 * and installs placeholder stores whose methods log a warning. start then swaps in a DiskCache
 * under a config-derived directory, plus an UpdateFileCache that maps the route, building, POI and
 * asset files to their URLs, and sets the started flag. Each download method builds a
 * DownloadRequest from a config URI and a file in the store, or reports error 109 when not
 * started. stop trims the cache, cancels loads and goes back to placeholders.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Manages the SDK's cached files and their downloads.
 */
final class FileServices {
  /**
   * Set only at the end of start and cleared first thing in stop; every download method checks it
   * before touching config or downloader.
   */
  private static boolean started = false;
  private static CacheStorage fileStore;
  private static Context appContext;
  private static SdkConfig config;
  private static Repository downloader;
  private static FileStorage fileCache;
  private static CachedFileLoader fileTracker;

  /**
   * Only a DiskCache has a fast-expiry switch, so while the placeholder store is installed this
   * call does nothing.
   */
  static void setDebugMode(boolean debugMode) {
    if (fileStore instanceof DiskCache) {
      ((DiskCache) fileStore).setFastExpiry(debugMode);
    }
  }

  static boolean isStarted() {
    return started;
  }

  static void warnNotInitialized() {
    logUninitialized();
  }

  static void initServices(Context context) {
    // A call while started keeps the existing tracker and downloader. Started is not set here, so
    // calling it again before start rebuilds them.
    if (!started) {
      appContext = context.getApplicationContext();
      fileTracker = new CachedFileLoader();
      downloader = new FileQueryStore(fileTracker);
      fileStore = createFileStore();
      fileCache = createNoOpCache();
    }
  }

  /**
   * Only records the config and does not use the context. Download URIs follow the new config, but
   * the cache directory stays where start put it.
   */
  static void setConfig(Context context, SdkConfig config) {
    FileServices.config = config;
  }


  /**
   * fileStore must be assigned first, because the four get...File calls below resolve their
   * entries through it. With the placeholder still installed, those files would land under the
   * "any" directory instead.
   */
  private static void initStores(Context context, SdkConfig config) {
    fileStore = new DiskCache(getCacheSubdir(
        context,
        config.getUserAgent(),
        config.getSdkMode()
    ));

    Map<File, String> urls = new HashMap<>();
    urls.put(getAllRoutesFile(), config.getAllRoutesUri().toString());
    // The suffix is appended straight to the routes URI string with no separator. A routes URI
    // ending in "/r/" yields "/r/buildings", while one ending in "/r" yields "/rbuildings".
    urls.put(getBuildingsFile(), config.getRoutesUri() + "buildings");
    urls.put(getPoisFile(), config.getRoutesUri() + "pois");
    urls.put(getAssetsFile(), config.getRoutesUri() + "assets");
    fileCache = new UpdateFileCache(context, fileStore, fileTracker, urls);
  }

  public static File getCacheSubdir(Context context, String cacheName, String environment) {
    String path;
    // Example: " Prod-EU" is lowercased to " prod-eu", trimmed to "prod-eu" and becomes "prod_eu".
    // A null or empty environment uses the hashed cache name instead.
    if (environment != null && !environment.isEmpty()) {
      // normalize the environment name into a directory name
      path = environment
          .toLowerCase(Locale.US)
          .trim()
          .replaceAll("[^a-zA-Z0-9]", "_");
    } else {
      // otherwise derive the directory name from the cache name
      path = SdkUtils.sha1(cacheName);
    }

    // The result is the app cache directory, then "1", then the derived name; for the placeholder
    // store that name is "any".
    final File file = new File(context.getCacheDir().getPath()
        + File.separator + "1"
        + File.separator + path);
    if (!file.exists()) {
      file.mkdirs();
    }
    return file;
  }

  /**
   * These named entries resolve through whichever store is installed now. Before start they point
   * into the placeholder's directory, and after start into the DiskCache directory.
   */
  public static File getAllRoutesFile() {
    return fileStore.entryFile("all_routes");
  }

  public static File getBuildingsFile() {
    return fileStore.entryFile("buildings.json");
  }

  public static File getPoisFile() {
    return fileStore.entryFile("pois.json");
  }

  public static File getAssetsFile() {
    return fileStore.entryFile("assets.json");
  }

  /**
   * Example: calculator "lobby" gives the entry "lobby.ndd".
   */
  private static File getNddFile(final String calculator) {
    return fileStore.entryFile(String.format(Locale.US, "%s.ndd", calculator));
  }

  private static File getRssiCorrectionsFile() {
    return fileStore.entryFile("rssi_corrections.json");
  }

  /**
   * Fetches from the map URI's path plus "/general/rssi_corrections.json" into the same entry that
   * start may prefill from the bundled raw resource.
   */
  public static void downloadRssiCorrections(ResultCallback2<File> callback) {
    if (started) {
      Uri uri = config.getMapUri();
      downloader.getAsync(new DownloadRequest.Builder(appContext)
          .setScheme(uri.getScheme())
          .setHost(uri.getHost())
          .setPath(uri.getPath() + "/general/rssi_corrections.json")
          .setFile(getRssiCorrectionsFile())
          .build(), callback);
    } else {
      // With a null callback, the not-started case is dropped silently.
      if (callback != null) {
        callback.onError(null, new QueryException(109, "Sdk not started"));
      }
    }
  }

  public static void downloadNdd(final String calculator, final ResultCallback2<File> callback) {
    if (started) {
      Uri uri = config.getCalculatorUri();
      downloader.getAsync(new DownloadRequest.Builder(appContext)
          .setScheme(uri.getScheme())
          .setHost(uri.getHost())
          .setPath(uri.getPath() + File.separator + calculator + ".ndd")
          .setFile(getNddFile(calculator))
          .build(), callback);
    } else {
      if (callback != null) {
        callback.onError(null, new QueryException(109, "Sdk not started"));
      }
    }
  }

  /**
   * Blocking variant: the result of downloader.get is returned directly as a File, and before
   * start it throws instead of calling back. Example: tile "12/5/7" is fetched from the API path
   * plus "/12/5/7" and stored as "12/5/7.tile".
   */
  public static File getTile(final String tile) throws QueryException {
    if (started) {
      Uri uri = config.getApiBaseUri();
      return (File) downloader.get(new DownloadRequest.Builder(appContext)
          .setScheme(uri.getScheme())
          .setHost(uri.getHost())
          .setPath(uri.getPath() + File.separator + tile)
          .setFile(fileStore.entryFile(tile + ".tile"))
          .build());
    } else {
      throw new QueryException(109, "Sdk not started");
    }
  }

  /**
   * Same blocking pattern as getTile, but against the map URI, and the file is stored under the
   * bare filename.
   */
  public static File fetchFile(final String filename) throws QueryException {
    if (started) {
      Uri uri = config.getMapUri();
      return (File) downloader.get(new DownloadRequest.Builder(appContext)
          .setScheme(uri.getScheme())
          .setHost(uri.getHost())
          .setPath(uri.getPath() + File.separator + filename)
          .setFile(fileStore.entryFile(filename))
          .build());
    } else {
      throw new QueryException(109, "Sdk not started");
    }
  }

  /**
   * The caller supplies the base URI; fname is both appended to its path and used as the local
   * entry name.
   */
  public static void downloadFromUri(
      Uri uri,
      String fname,
      ResultCallback2<File> callback
  ) {
    if (started) {
      downloader.getAsync(new DownloadRequest.Builder(appContext)
          .setScheme(uri.getScheme())
          .setHost(uri.getHost())
          .setPath(uri.getPath() + File.separator + fname)
          .setFile(fileStore.entryFile(fname))
          .build(), callback);
    } else {
      if (callback != null) {
        callback.onError(null, new QueryException(109, "Sdk not started"));
      }
    }
  }

  /**
   * The all-routes URI is used whole, with no extra segment, and the result lands in the same
   * entry that UpdateFileCache maps to this URI.
   */
  public static void downloadAllRoutes(ResultCallback2<File> callback) {
    if (started) {
      Uri uri = config.getAllRoutesUri();
      downloader.getAsync(new DownloadRequest.Builder(appContext)
          .setScheme(uri.getScheme())
          .setHost(uri.getHost())
          .setPath(uri.getPath())
          .setFile(FileServices.getAllRoutesFile())
          .build(), callback);
    } else {
      if (callback != null) {
        callback.onError(null, new QueryException(109, "Sdk not started"));
      }
    }
  }

  /**
   * Downloads from the alternate buildings URI as-is and stores the result under the entry name
   * the config gives for buildings.
   */
  public static void downloadSettings(ResultCallback2<File> callback) {
    if (started) {
      Uri uri = config.getBuildingsUriAlt();
      downloader.getAsync(new DownloadRequest.Builder(appContext)
          .setScheme(uri.getScheme())
          .setHost(uri.getHost())
          .setPath(uri.getPath())
          .setFile(fileStore.entryFile(config.getBuildingsName()))
          .build(), callback);
    } else if (callback != null) {
      callback.onError(null, new QueryException(109, "Sdk not started"));
    }
  }

  /**
   * Format "%s" leaves the filename unchanged, so the URL segment and the local entry share one
   * name.
   */
  public static void downloadByName(String filename, ResultCallback2<File> callback) {
    if (started) {
      Uri uri = config.getBuildingsUri();
      downloader.getAsync(new DownloadRequest.Builder(appContext)
          .setScheme(uri.getScheme())
          .setHost(uri.getHost())
          .setPath(uri.getPath() + File.separator + filename)
          .setFile(fileStore.entryFile(String.format(Locale.US, "%s", filename)))
          .build(), callback);
    } else {
      if (callback != null) {
        callback.onError(null, new QueryException(109, "Sdk not started"));
      }
    }
  }

  /**
   * Requires an earlier initServices: fileTracker is used below without a null check and is handed
   * to UpdateFileCache. After stop it is null until initServices runs again.
   */
  static void start(Context context, SdkConfig config) {
    // The config is replaced on every call, but the stores are built only on the first start since
    // the last stop, so a repeated start keeps the old cache directory.
    FileServices.config = config;
    if (!started) {
      initStores(context, config);
    }
    // hasCustomSource is false only when the search hint is null and the sheet is not expanded,
    // and only then is the bundled file copied.
    if (!hasCustomSource(config)) {
      copyDefaultRssiCorrections(context);
    }
    fileTracker.setDebug(FlagUtils.isVerboseFileLoader(config.getDebugFlags()));
    // Set last, so download methods keep rejecting calls until the stores and tracker are ready.
    started = true;
  }


  /**
   * Cleared first, so download methods reject calls from here on, before the downloader is
   * dropped.
   */
  static void stop() {
    started = false;

    if (fileStore instanceof DiskCache) {
      ((DiskCache) fileStore).trimDatabase();
    }

    fileTracker.cancelAll();
    fileStore = createFileStore();
    fileCache = createNoOpCache();
    downloader = null;
    fileTracker = null;
    appContext = null;
  }

  /**
   * Placeholder store: every method logs a warning. Most return 0, null or the current date and do
   * nothing else, while entryFile and getRootDir still resolve real paths under the "any"
   * directory.
   */
  private static CacheStorage createFileStore() {
    return new CacheStorage() {
      @Override
      public void storeEntry(String fname, File file, String mem, long flags, long conf) {
        FileServices.warnNotInitialized();
      }

      @Override
      public void deleteFile(File file) {
        FileServices.warnNotInitialized();
      }

      @Override
      public File entryFile(String path) {
        FileServices.warnNotInitialized();
        File root = getRootDir();
        File file = new File(root + File.separator + path);

        // Nested names get their parent directories created. Example: "maps/a.json" creates root
        // plus "maps/" and returns root plus "maps/a.json".
        if (path.contains(File.separator)) {
          String parent = path.substring(0, path.lastIndexOf(File.separator) + 1);
          File dir = new File(root + File.separator + parent);
          dir.mkdirs();
        }

        return file;
      }

      @Override
      public void removeEntry(final String fname) {
        FileServices.warnNotInitialized();
      }

      @Override
      public int getRetryIntervalSeconds() {
        FileServices.warnNotInitialized();
        return 0;
      }

      @Override
      public void purgeExpired() {
        FileServices.warnNotInitialized();
      }

      @Override
      public int getVersion() {
        FileServices.warnNotInitialized();
        return 0;
      }

      @Override
      public File getRootDir() {
        FileServices.warnNotInitialized();
        return FileServices.getCacheSubdir(appContext, null, "any");
      }

      @Override
      public void clearAll() {
        FileServices.warnNotInitialized();
      }

      @Override
      public Date getLastSync() {
        FileServices.warnNotInitialized();
        return new Date();
      }

      @Override
      public Date getEntryDate(String s) {
        FileServices.warnNotInitialized();
        return new Date();
      }

      @Override
      public Date normalizeDate(Date date) {
        FileServices.warnNotInitialized();
        return new Date();
      }

      @Override
      public void markStale(String fname) {
        FileServices.warnNotInitialized();
      }

      @Override
      public File entryPath(String fname) {
        FileServices.warnNotInitialized();
        return null;
      }

      @Override
      public Date getEntryTimestamp(String s) {
        FileServices.warnNotInitialized();
        return new Date();
      }

      @Override
      public String readText(String fname) {
        FileServices.warnNotInitialized();
        return null;
      }
    };
  }

  /**
   * Placeholder file cache: every method only logs a warning, and its queries answer false or
   * null, so callers see no cached, locked or pending files.
   */
  private static FileStorage createNoOpCache() {
    return new FileStorage() {
      @Override
      public void storeFile(String url, File file) {
        FileServices.warnNotInitialized();
      }

      @Override
      public void writeFile(File file, String mem, String fname, long flags) {
        FileServices.warnNotInitialized();
      }

      @Override
      public void writeCopy(File file, String mem, String fname, long flags) {
        FileServices.warnNotInitialized();
      }

      @Override
      public boolean contains(String fname) {
        FileServices.warnNotInitialized();
        return false;
      }

      @Override
      public void copyFile(String url, File file) {
        FileServices.warnNotInitialized();
      }

      @Override
      public File resolveFile(File file) {
        FileServices.warnNotInitialized();
        return null;
      }

      @Override
      public boolean hasUpdate(File fpath) {
        FileServices.warnNotInitialized();
        return false;
      }

      @Override
      public boolean promoteUpdate(String fname, File fpath) {
        FileServices.warnNotInitialized();
        return false;
      }

      @Override
      public boolean isLocked(File fpath) {
        FileServices.warnNotInitialized();
        return false;
      }

      @Override
      public boolean applyUpdate(File fpath) {
        FileServices.warnNotInitialized();
        return false;
      }

      @Override
      public void requestUpdate(File file) {
        FileServices.warnNotInitialized();
      }
    };
  }

  /**
   * Resolves the path under the current store's root and creates its parent directories. Example:
   * "cfg/a.bin" creates root plus "cfg" and returns root plus "cfg/a.bin".
   */
  public static File getDataFile(final String path) {
    File dataFile = new File(getFileStore().getRootDir() + File.separator + path);
    File dataDir = dataFile.getParentFile();
    dataDir.mkdirs();
    return dataFile;
  }

  public static CacheStorage getFileStore() {
    return fileStore;
  }

  public static FileStorage getFileCache() {
    return fileCache;
  }

  /**
   * Equivalent to getSearchHint() != null || isSheetExpanded().
   */
  private static boolean hasCustomSource(SdkConfig config) {
    return !(config.getSearchHint() == null && !config.isSheetExpanded());
  }

  /**
   * The name is the raw resource's entry name plus ".json". The copy happens only when that entry
   * is missing or empty, so a non-empty file already there is kept.
   */
  private static void copyDefaultRssiCorrections(Context context) {
    String name = context.getResources().getResourceEntryName(R.raw.rssi_corrections)
        + ".json";
    File rssiFile = fileStore.entryFile(name);
    if (!rssiFile.exists() || rssiFile.length() == 0) {
      FileUtils.copyRawResourceIfMissing(
          context, R.raw.rssi_corrections, rssiFile
      );
    }
  }

  /**
   * Prints the call stack so the caller that reached a placeholder can be found.
   */
  private static void logUninitialized() {
    Logger.logError("Trying to use uninitialized FileServices");
    Logger.printCallStack();
  }
}
