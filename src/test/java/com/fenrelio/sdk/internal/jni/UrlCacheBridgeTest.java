package com.fenrelio.sdk.internal.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlCacheBridgeTest {
  private static final String KEY = "https://maps.example/style.json";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private static NativeStream open(String path) {
    NativeStream cache = UrlCacheBridge.createUrlCache();
    UrlCacheBridge.initUrlCache(cache, path, System.currentTimeMillis(), null);
    return cache;
  }

  @Test
  public void entryIsFoundAfterReopeningTheFileAndGoneAfterRemoval() {
    String path = new File(folder.getRoot(), "urlcache.db").getPath();
    UrlCacheBridge.addFilepath(open(path), KEY, 1700000000000L, 1700000600000L, "/cache/style.json", "etag-1");

    NativeStream reopened = open(path);
    assertEquals(0, UrlCacheBridge.startSelection(reopened, KEY));
    assertEquals("/cache/style.json", UrlCacheBridge.getSelectionData(reopened));
    assertEquals("etag-1", UrlCacheBridge.getSelectionEtag(reopened));
    assertEquals(1700000000000.0, UrlCacheBridge.getSelectionExpirationDate(reopened), 0);
    assertEquals(1700000600000.0, UrlCacheBridge.getSelectionModifiedDate(reopened), 0);
    UrlCacheBridge.endSelection(reopened);

    assertEquals(0, UrlCacheBridge.removeUrlCacheEntry(reopened, KEY));
    NativeStream afterRemoval = open(path);
    assertEquals(1, UrlCacheBridge.startSelection(afterRemoval, KEY));
    assertNull(UrlCacheBridge.getSelectionData(afterRemoval));
    assertEquals(0.0, UrlCacheBridge.getSelectionExpirationDate(afterRemoval), 0);
  }
}
