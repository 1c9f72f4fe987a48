package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.AssetManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offline bundle named by the SP_OFFLINE_DATA meta-data, installed into the store at start. */
@RunWith(RobolectricTestRunner.class)
public class OfflineBundleTest {

  private static final String BUNDLE = "sp_offline_bundle.zip";
  private static final String BUNDLE_POIS = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"id\":\"k1\","
      + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[23.7605,61.4984]},"
      + "\"properties\":{\"id\":\"k1\",\"localRef\":\"R103\",\"buildingRef\":\"B1\",\"layerIndex\":\"0\",\"subType\":\"room\","
      + "\"title\":\"Bundle Kiosk\",\"tags\":[\"shop\"]}}]}";
  private static final String BUNDLE_BUILDINGS = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"id\":\"b1\","
      + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[23.761,61.4985]},"
      + "\"properties\":{\"id\":\"b1\",\"localRef\":\"B1\",\"buildingRef\":\"B1\",\"subType\":\"building\","
      + "\"title\":\"Bundle Building\",\"tags\":[]}}]}";

  @Rule public final SdkTestRule sdk = new SdkTestRule();

  @Test
  public void bundleIsInstalledIntoTheStoreAndAnUpgradeWithoutItUninstallsIt() throws Exception {
    assertEquals(5, startWithBundle("eu", "pois.json"));

    File store = FileServices.getFileStore().getRootDir();
    assertTrue(new File(store, "manifest.json").isFile());
    assertEquals(BUNDLE_POIS, new String(Files.readAllBytes(new File(store, "pois.json").toPath()), StandardCharsets.UTF_8));
    assertFalse("the copied archive is removed", new File(store, BUNDLE).exists());
    assertTrue(IndoorData.isLegacyEnabled());
    // the map data come from the bundle, not from the server
    assertEquals(Set.of("Bundle Building", "Bundle Kiosk"), sdk.awaitSearchRepository(2));
    sdk.shutdownSdk();

    // the app is upgraded to a version without the bundle
    new OnUpgradeReceiver().onReceive(sdk.context(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
    sdk.setMetaData("SP_OFFLINE_DATA", null);
    assertEquals(5, sdk.startSdk());

    assertFalse(new File(store, "manifest.json").exists());
    assertFalse(IndoorData.isLegacyEnabled());
    assertFalse(OnUpgradeReceiver.shouldUninstallOfflineBundle(sdk.context()));
    // the POIs come from the server again
    assertTrue(sdk.awaitSearchRepository(4).contains("Cafe Aurora"));
  }

  @Test
  public void bundleOfAnotherRegionFailsTheStart() throws Exception {
    assertEquals(-1, startWithBundle("sg", "pois.json"));
    SdkLoadException error = FenrelioClient.getInstance().getLoadError();
    assertEquals(-200, error.getErrorCode());
    assertEquals(6, error.getReasonCode());
  }

  @Test
  public void entryPointingOutsideTheStoreIsRefused() throws Exception {
    assertEquals(-1, startWithBundle("eu", "../outside.json"));
    assertEquals(-102, FenrelioClient.getInstance().getLoadError().getErrorCode());
    File store = FileServices.getFileStore().getRootDir();
    assertFalse(new File(store.getParentFile(), "outside.json").exists());
    assertFalse("nothing is extracted", new File(store, "manifest.json").exists());
  }

  @Test
  public void bundleWithPathOnlyMetadataUrlsMatchesTheConfigAndStarts() throws Exception {
    assertEquals(5, startWithBundle("eu", "pois.json", ""));
  }

  /** Starts the SDK with a bundle in the app's assets named by SP_OFFLINE_DATA; returns the status reached. */
  private int startWithBundle(String region, String poisEntry) throws Exception {
    return startWithBundle(region, poisEntry, "http://localhost");
  }

  private int startWithBundle(String region, String poisEntry, String metaHost) throws Exception {
    addAsset(BUNDLE, bundle(region, poisEntry, metaHost));
    sdk.setMetaData("SP_OFFLINE_DATA", BUNDLE);
    return sdk.startSdk();
  }

  /**
   * A bundle zip: manifest.json and its files, a style from the region's map host (the first URL
   * names the bundle's region) and the POI and building files of the config's metadata URL.
   */
  private static byte[] bundle(String region, String poisEntry, String metaHost) throws IOException {
    String manifest = "{\"files\":["
        + "{\"type\":\"style\",\"file_name\":\"style/default.json\",\"url\":\"https://maps." + region
        + ".host.example/style/default.json\",\"etag\":\"e0\",\"timestamp\":\"1700000000000\"},"
        + "{\"type\":\"meta\",\"file_name\":\"pois.json\",\"url\":\"" + metaHost + "/meta/pois\","
        + "\"etag\":\"e1\",\"timestamp\":\"1700000000000\"},"
        + "{\"type\":\"meta\",\"file_name\":\"buildings.json\",\"url\":\"" + metaHost + "/meta/buildings\","
        + "\"etag\":\"e2\",\"timestamp\":\"1700000000000\"}]}";
    Map<String, String> entries = new LinkedHashMap<>();
    entries.put("manifest.json", manifest);
    entries.put("style/default.json", "{\"version\":8,\"sources\":{},\"layers\":[]}");
    entries.put(poisEntry, BUNDLE_POIS);
    entries.put("buildings.json", BUNDLE_BUILDINGS);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (Map.Entry<String, String> entry : entries.entrySet()) {
        zip.putNextEntry(new ZipEntry(entry.getKey()));
        zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  /** Adds an asset to the app: an asset-only APK (no resources) put on the AssetManager's path. */
  private void addAsset(String name, byte[] content) throws Exception {
    File apk = new File(sdk.context().getCacheDir(), "test-assets.apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("assets/" + name));
      zip.write(content);
      zip.closeEntry();
    }
    AssetManager assets = sdk.context().getAssets();
    int cookie = (int) AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
    assertTrue("asset path added", cookie != 0);
  }
}
