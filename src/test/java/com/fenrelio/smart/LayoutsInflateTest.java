package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Inflates every layout of src/main/res/layout the way the SDK does: with the app theme (the two
 * DialogFragment layouts with their dialog theme), {@code <merge>} layouts into a parent. Failures
 * are collected so one run names every layout that does not inflate.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

  private static final List<String> DIALOG_LAYOUTS =
      Arrays.asList("fragment_compass_calibration", "fragment_monitor");

  @Test
  public void everyLayoutInflatesWithTheStructureTheCodeUses() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    File[] files = new File("src/main/res/layout").listFiles((dir, name) -> name.endsWith(".xml"));
    assertNotNull("run from the project root", files);
    Arrays.sort(files);
    assertTrue(files.length >= 17);

    List<String> failures = new ArrayList<>();
    for (File file : files) {
      String name = file.getName().substring(0, file.getName().length() - 4);
      int id = app.getResources().getIdentifier(name, "layout", app.getPackageName());
      if (id == 0) {
        failures.add(name + ": not in the resource table");
        continue;
      }
      int theme = DIALOG_LAYOUTS.contains(name) ? R.style.Steepath_Theme_Dialog : R.style.AppTheme;
      LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, theme));
      FrameLayout parent = new FrameLayout(inflater.getContext());
      boolean merge = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("<merge");
      try {
        View root = inflater.inflate(id, parent, merge);
        if (merge) {
          assertTrue(name + " adds its views to the parent", parent.getChildCount() > 0);
        }
        System.out.println("inflated " + name + ": " + (merge ? parent.getChildCount() + " views into the parent" : root.getClass().getName()));
      } catch (Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null) {
          cause = cause.getCause();
        }
        failures.add(name + ": " + t + " (cause: " + cause + ")");
      }
    }
    assertEquals("layouts that do not inflate:\n" + String.join("\n", failures), 0, failures.size());

    Context themed = new ContextThemeWrapper(app, R.style.AppTheme);
    // The search sheet reads search_panel's LinearLayout.LayoutParams and its layout transition.
    View search = View.inflate(themed, R.layout.sp_bottomsheet_search, null);
    ViewGroup searchPanel = search.findViewById(R.id.search_panel);
    assertTrue(searchPanel.getParent() instanceof LinearLayout);
    assertNotNull(searchPanel.getLayoutTransition());
    assertEquals(View.GONE, search.findViewById(R.id.sp_search_close).getVisibility());

    // OperationStatusView casts the inflated root to ImageView.
    assertTrue(View.inflate(themed, R.layout.sp_operation_status, null) instanceof ImageView);

    // The loading screen's text, spinner and button start hidden; the code shows what it needs.
    View loading = View.inflate(themed, R.layout.sp_mapview_loading_screen, null);
    assertEquals(View.GONE, loading.findViewById(R.id.fenrelio_map_loading_screen_text).getVisibility());
    assertEquals(View.GONE, loading.findViewById(R.id.fenrelio_map_loading_screen_progressbar).getVisibility());
    assertEquals(View.GONE, loading.findViewById(R.id.sp_fenrelio_map_loading_screen_button).getVisibility());
  }

  @Test
  public void theMapToolsSheetFrameHasABottomSheetBehavior() {
    Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    FrameLayout map = new FrameLayout(themed);
    LayoutInflater.from(themed).inflate(R.layout.fenrelio_map_tools, map, true);

    View frame = map.findViewById(R.id.sp_bottom_sheet_frame);
    assertNotNull(BottomSheetBehavior.from(frame));
    assertNotNull(map.findViewById(R.id.fenrelio_map_user_location_accuracy_view));
    assertTrue(map.findViewById(R.id.fenrelio_map_user_location_view).getParent() == map);
  }
}
