/*
 * Keeps a rolling window of recent locations from the SDK engine. When file logging and sample
 * persistence are both on, it appends the window to a per-start text file each time its
 * description is requested. start registers it as an engine listener, sets the flags and, with
 * both on, prunes the sample folder and names a new file; stop unregisters it. The file and flags
 * are static, so every instance shares them and the last start decides them.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class LocationSampleRecorder implements ResourceTracker.Describable, LocationCallback {

  private static File sampleFile;
  private static boolean locationEnabled = false;
  private static boolean persistSamples = false;
  private final int maxSamples;
  private List<SteerLocation> samples = new ArrayList<>();

  public LocationSampleRecorder(int maxSamples) {
    this.maxSamples = maxSamples;
  }

  private String describeSamples() {
    StringBuffer buf = new StringBuffer();
    buf.append(", samples= [");
    for (SteerLocation location : samples) {
      buf.append(location.toString());
      // Adds a separator after every entry except the one at the last index.
      if (samples.indexOf(location) != samples.size() - 1) {
        buf.append(", ");
      }
    }
    buf.append("]");
    return buf.toString();
  }

  public void start(Context context, boolean fileLogging, boolean applicationSamples) {
    // Start listening location changes
    SdkController.getEngine().addListener(this);
    // Enable reading writing from files
    locationEnabled = fileLogging;
    persistSamples = applicationSamples;
    // Returning here leaves sampleFile as an earlier start set it, but getDescription writes
    // nothing because it checks both flags.
    if (!fileLogging || !persistSamples) {
      return;
    }
    // Store samples here
    File settingsFolder = new File(context.getFilesDir() + File.separator + "location-samples");
    settingsFolder.mkdirs();
    // Remove too old files
    if (settingsFolder.isDirectory()) {
      File[] files = settingsFolder.listFiles();
      Arrays.sort(files, (o1, o2) -> Long.valueOf(o1.lastModified()).compareTo(o2.lastModified()));
      // After both sorts the array is in descending path-name order, and every file from index 5
      // on is deleted, so at most five existing files remain.
      Arrays.sort(files, Collections.reverseOrder());
      // Remove extra files
      if (files.length > 5) {
        for (int i = 0; i < files.length; i++) {
          if (i >= 5) {
            files[i].delete();
          }
        }
      }
    }
    // Count SDK starts, used in the sample file name
    long startCounter = SdkPreferences.getInstance().getLong("sdkStarted", 0L) + 1;
    SdkPreferences.getInstance().putLong("sdkStarted", startCounter);
    String date = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.getDefault()).format(new Date());
    // Sample file name
    sampleFile = new File(settingsFolder + File.separator + "samples_" + date + "_" + startCounter + ".txt");
  }

  public void stop() {
    // Stop listening
    SdkController.getEngine().removeListener(this);
  }

  /**
   * Describe current object.
   *
   * @return health task object description.
   */
  @Override
  public String getDescription() {
    // Append current state
    if (locationEnabled && persistSamples && sampleFile != null) {
      // Each call appends the whole current window again, so the file grows with every description
      // request.
      FileUtils.appendText(sampleFile, describeSamples());
    }
    return SdkUtils.describeObject(this,
            "avg=" + averageAccuracy(),
            "samples=" + samples.size());
  }

  /**
   * Add new location sample, dropping the oldest one when the batch is full.
   *
   * @param location new location.
   */
  @Override
  public void onLocationChanged(SteerLocation location) {
    // Dropping happens before adding, so the list holds up to maxSamples + 1 entries; with
    // maxSamples 10 the size stays at 11.
    if (samples.size() > maxSamples) {
      samples.remove(0);
    }
    samples.add(location);
  }

  @Override
  public String toString() {
    return SdkUtils.describeObject(this, "samples=" + maxSamples);
  }

  private float averageAccuracy() {
    float sum = 0.0F;
    for (SteerLocation sample : samples) {
      sum += sample.getAccuracy();
    }
    // With no samples this is 0 / 0, which gives NaN.
    return sum / samples.size();
  }
}
