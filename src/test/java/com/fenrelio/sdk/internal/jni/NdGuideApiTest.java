package com.fenrelio.sdk.internal.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NdGuideApiTest {
  private static final String NAMESPACE = "af774f3518299426a456";
  private static final byte[] MAC = {1, 2, 3, 4, 5, 6};

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private NativeObject guide;

  @Before
  public void setUp() {
    guide = NdGuideApi.init(NdGuideApi.alloc(), null, new File(folder.getRoot(), "beacons.db").getPath(),
        new File(folder.getRoot(), "telemetry.db").getPath(), System.currentTimeMillis());
  }

  /** A scan record with an Eddystone UID frame of the namespace above and instance 00..0n. */
  private static byte[] uid(int instance) {
    byte[] r = {2, 1, 6, 3, 3, (byte) 0xaa, (byte) 0xfe, 23, 0x16, (byte) 0xaa, (byte) 0xfe, 0, -12,
        (byte) 0xaf, 0x77, 0x4f, 0x35, 0x18, 0x29, (byte) 0x94, 0x26, (byte) 0xa4, 0x56, 0, 0, 0, 0, 0, (byte) instance, 0, 0};
    return r;
  }

  private NdResult hear(int instance, int rssi) {
    byte[] record = uid(instance);
    return NdGuideApi.addBeaconMeasurement(guide, MAC, MAC.length, NdDataSource.ADVERTISEMENT, record, record.length,
        (byte) rssi, System.currentTimeMillis());
  }

  private File file(String name, String text) throws IOException {
    File f = new File(folder.getRoot(), name);
    try (FileWriter w = new FileWriter(f)) {
      w.write(text);
    }
    return f;
  }

  /** {latitude, longitude} as PointDecoder reads them from the cache. */
  private double[] position() {
    byte[] b = new byte[2216];
    NdGuideApi.getCache(guide, b);
    ByteBuffer buffer = ByteBuffer.wrap(b).order(ByteOrder.nativeOrder());
    int offset = (int) buffer.getDouble(b.length - 8) * 8;
    return new double[] {buffer.getDouble(offset), buffer.getDouble(offset + 8)};
  }

  private String missing() {
    NdGuideApi.startMissingInfoIter(guide, System.currentTimeMillis());
    StringBuilder s = new StringBuilder();
    for (String m = NdGuideApi.getNextMissingBeaconInfo(guide); m != null; m = NdGuideApi.getNextMissingBeaconInfo(guide)) {
      s.append(m).append(' ');
    }
    NdGuideApi.endMissingInfoIter(guide);
    return s.toString().trim();
  }

  @Test
  public void threeBeaconsGiveAPositionBetweenThemOnTheirFloorNearestTheStrongest() throws IOException {
    String ndd = file("b1.ndd", "# id lat lon floor\n"
        + "u:" + NAMESPACE + ":000000000001 61.0000 23.0000 2\n"
        + "u:" + NAMESPACE + ":000000000002 61.0010 23.0000 2\n"
        + "u:" + NAMESPACE + ":000000000003 61.0000 23.0020 2\n"
        + "u:" + NAMESPACE + ":000000000004 61.0005 23.0010 1\n").getPath();
    assertEquals(0, NdGuideApi.setNddFile(guide, ndd, "b1"));

    assertSame(NdResult.SUCCESS, hear(1, -60));
    assertEquals("u:" + NAMESPACE + ":000000000001", NdGuideApi.getResolvedBeaconId(guide));
    hear(2, -75);
    hear(3, -78);
    hear(4, -85);

    assertEquals(0, NdGuideApi.updatePositioning(guide));
    double[] p = position();
    assertTrue(p[0] > 61.0 && p[0] < 61.001 && p[1] > 23.0 && p[1] < 23.002);
    assertTrue(p[0] - 61.0 < 61.001 - p[0] && p[1] - 23.0 < 23.002 - p[1]);
    assertEquals(6.0, NdGuideApi.getPositioningAltitude(guide), 0); // floor 2
    assertTrue(NdGuideApi.getPositioningAccuracy(guide) >= 1);
  }

  @Test
  public void anUnknownBeaconIsMissingUntilItsDataIsAddedAndThenMakesThePosition() throws IOException {
    String id = "u:" + NAMESPACE + ":000000000007";
    hear(7, -70);
    assertEquals(1, NdGuideApi.updatePositioning(guide));
    assertTrue(Double.isNaN(position()[0]));
    assertEquals(id, missing());

    File mappings = new File(folder.getRoot(), "b2.sqlite");
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mappings, null);
    db.execSQL("CREATE TABLE beacons(id TEXT PRIMARY KEY, data_ref TEXT, use TEXT)");
    db.execSQL("INSERT INTO beacons VALUES(?, 'b2', 'positioning')", new Object[] {id});
    db.close();
    assertEquals(0, NdGuideApi.addBeaconMappings(guide, mappings.getPath(), System.currentTimeMillis()));
    assertEquals("data:b2", missing());
    assertEquals("b2", NdGuideApi.getBeaconDataRef(guide, id, System.currentTimeMillis()));

    assertEquals(0, NdGuideApi.setNddFile(guide, file("b2.ndd", id + " 61.5 23.5 -1\n").getPath(), "b2"));
    assertEquals("", missing());
    hear(7, -70);
    assertEquals("positioning", NdGuideApi.getResolvedBeaconUse(guide));
    assertEquals(0, NdGuideApi.updatePositioning(guide));
    double[] p = position();
    assertEquals(61.5, p[0], 1e-9);
    assertEquals(23.5, p[1], 1e-9);
    assertEquals(-3.0, NdGuideApi.getPositioningAltitude(guide), 0);
  }

  @Test
  public void headingsFedInComeBackAsTheHeading() {
    assertEquals(65535L, NdGuideApi.getHeadingDeg(guide));
    for (int i = 0; i < 3; i++) {
      NdGuideApi.addCompassHeadingDeg(guide, -90);
    }
    assertEquals(270L, NdGuideApi.getHeadingDeg(guide));
    assertEquals(2L, NdGuideApi.getHeadingAccuracyDeg(guide));

    // The game rotation azimuth comes negated; the compass ties it to north, then it turns alone.
    NdGuideApi.addGyroHeadingDeg(guide, -10);
    for (int i = 0; i < 10; i++) {
      NdGuideApi.addCompassHeadingDeg(guide, -90);
    }
    assertEquals(270L, NdGuideApi.getHeadingDeg(guide));
    NdGuideApi.addGyroHeadingDeg(guide, -40);
    assertEquals(300L, NdGuideApi.getHeadingDeg(guide));
  }
}
