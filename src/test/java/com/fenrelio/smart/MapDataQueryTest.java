package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Meta queries through MapRuntime, the store's copy with its ETag, and the error codes. */
@RunWith(RobolectricTestRunner.class)
public class MapDataQueryTest {

  private static final String POIS_URL = "http://localhost/meta/pois";
  private static final long DAY = 24 * 60 * 60 * 1000L;

  @Rule public final SdkTestRule sdk = new SdkTestRule();

  @Test
  public void queriesAreFetchedKeptWithTheirETagAndAnsweredFromTheCache() throws Exception {
    assertEquals(5, sdk.startSdk());
    sdk.awaitSearchRepository(4);

    // the start fetched every POI into the store, with the server's ETag
    File pois = FileServices.getPoisFile();
    assertEquals(new String(Files.readAllBytes(new File(sdk.dataDir(), "pois.json").toPath()), StandardCharsets.UTF_8)
            .replaceAll("\\s", ""),
        new String(Files.readAllBytes(pois.toPath()), StandardCharsets.UTF_8).replaceAll("\\s", ""));
    String etag = FileServices.getFileStore().readText(POIS_URL);
    assertNotNull(etag);
    assertTrue(System.currentTimeMillis() - FileServices.getFileStore().getEntryDate(POIS_URL).getTime() < DAY);

    // later queries are answered from the cache: the server is gone
    sdk.backend().stop();
    ApiResponseItem result = query(new MetaQuery.MetaQueryBuilder(sdk.context(), MetaQuery.QueryType.POINTS_OF_INTEREST)
        .setCategory("B1").setNames("food"));
    assertEquals(-100, (int) ReflectionHelpers.getField(result, "position"));
    assertEquals(Set.of("Cafe Aurora"), titles(result));
  }

  @Test
  public void anUnchangedCopyIsReStampedByA304AndReadFromTheStore() throws Exception {
    assertEquals(5, sdk.startSdk());
    sdk.awaitSearchRepository(4);
    String etag = FileServices.getFileStore().readText(POIS_URL);
    assertNotNull(etag);
    // a day later, the server's data unchanged; the store's copy marked so that it can be told apart
    File pois = FileServices.getPoisFile();
    Files.write(pois.toPath(), new String(Files.readAllBytes(pois.toPath()), StandardCharsets.UTF_8)
        .replace("\"Toilets\"", "\"Toilets (stored)\"").getBytes(StandardCharsets.UTF_8));
    FileServices.getFileStore().storeEntry(POIS_URL, pois, etag,
        System.currentTimeMillis() - 2 * DAY, System.currentTimeMillis() - 2 * DAY);
    sdk.shutdownSdk();

    assertEquals(5, sdk.startSdk());
    assertTrue(sdk.awaitSearchRepository(4).contains("Toilets (stored)"));
    assertTrue(System.currentTimeMillis() - FileServices.getFileStore().getEntryDate(POIS_URL).getTime() < DAY);
    assertEquals(etag, FileServices.getFileStore().readText(POIS_URL));
  }

  @Test
  public void errorCodes() throws Exception {
    sdk.setNetwork(-1);
    assertEquals(5, sdk.startSdk());

    // no key
    ApiResponseItem result = query(new MetaQuery.MetaQueryBuilder(sdk.context(), MetaQuery.QueryType.BUILDINGS).withApiKey(null));
    assertEquals(102, (int) ReflectionHelpers.getField(result, "position"));
    // a bad query: a coordinate without a radius (the builder has no setter for it)
    MetaQuery.MetaQueryBuilder badQuery = new MetaQuery.MetaQueryBuilder(sdk.context(), MetaQuery.QueryType.POINTS_OF_INTEREST);
    ReflectionHelpers.setField(badQuery, "latitude", 61.4985);
    ReflectionHelpers.setField(badQuery, "longitude", 23.761);
    result = query(badQuery);
    assertEquals(102, (int) ReflectionHelpers.getField(result, "position"));
    // no network and nothing stored
    result = query(new MetaQuery.MetaQueryBuilder(sdk.context(), MetaQuery.QueryType.POINTS_OF_INTEREST));
    assertEquals(100, (int) ReflectionHelpers.getField(result, "position"));

    // a network but no server
    sdk.setNetwork(ConnectivityManager.TYPE_WIFI);
    sdk.backend().stop();
    result = query(new MetaQuery.MetaQueryBuilder(sdk.context(), MetaQuery.QueryType.POINTS_OF_INTEREST));
    assertEquals(104, (int) ReflectionHelpers.getField(result, "position"));
  }

  private ApiResponseItem query(MetaQuery.MetaQueryBuilder builder) {
    AtomicReference<ApiResponseItem> answer = new AtomicReference<>();
    MapRuntime.executeQuery(builder.build(), answer::set);
    sdk.idleUntil("the query's answer", () -> answer.get() != null);
    return answer.get();
  }

  private static Set<String> titles(ApiResponseItem result) {
    Set<String> titles = new TreeSet<>();
    for (IndoorPlace place : result.getItemsCopy()) {
      titles.add(place.getTitle());
    }
    return titles;
  }
}
