/*
 * Builds the settings bottom sheet: two preference toggles, fixed attribution links, optional
 * extra links from the config's tag rules, and close controls. While the sheet is built, the geo
 * source's controls are turned off. Each close path (either close button or back) turns them on
 * again before dismissing through the sheet listener. Turning diagnostics on starts telemetry
 * after a delay; turning it off shuts telemetry down at once.
 */
package com.fenrelio.smart;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SettingsSheet extends SheetPage implements SettingsItemView.ToggleListener, View.OnClickListener {
    private final SheetContent sheetData;
    private final Context context;

    public SettingsSheet(Context context, OptionsBuilder data) {
        super(context, data);
        this.context = context;
        this.sheetData = (SheetContent) data;

        // Everything below looks up views in rootView, which is not attached until setView at the
        // end.
        View rootView = View.inflate(context, R.layout.sp_bottomsheet_settings, null);

        // A first height from an unconstrained measure, replaced below by the laid-out peek height
        // or by a second measure.
        measureAndSetPeekHeight(rootView);

        ImageView closeButton = rootView.findViewById(R.id.close_button);
        // The listener is read at click time; a null listener already fails construction a few
        // lines below.
        closeButton.setOnClickListener(view -> {
            if (sheetData.getGeoSource() != null) {
                sheetData.getGeoSource().setControlsEnabled(true);
            }
            sheetData.getListener().dismiss();
        });

        SettingsItemView accessibleNavigationToggle = rootView.findViewById(R.id.accessible_navigation);
        SettingsItemView diagnosticsToggle = rootView.findViewById(R.id.diagnostics);

        // Defaults when unset are accessibility off and diagnostics on; scheduleDiagnostics reuses
        // the diagnostics key and its default.
        accessibleNavigationToggle.setChecked(SdkPreferences.getInstance().getBoolean("sp_preferences_accessibility", false));
        diagnosticsToggle.setChecked(SdkPreferences.getInstance().getBoolean("sp_preferences_diagnostics", true));
        accessibleNavigationToggle.setToggleListener(this);
        diagnosticsToggle.setToggleListener(this);

        if (sheetData.getListener() == null) {
            throw new IllegalStateException("View must not be null!");
        }

        TextView linkFenrelio = rootView.findViewById(R.id.attr_fenrelio);
        TextView linkOpenStreetMap = rootView.findViewById(R.id.attr_openstreet_map);
        TextView linkOpenSourceLicenses = rootView.findViewById(R.id.attr_open_source_licenses);

        linkFenrelio.setOnClickListener(this);
        linkOpenStreetMap.setOnClickListener(this);
        linkOpenSourceLicenses.setOnClickListener(this);
        HashMap<String, List<String>> tagRules = SdkConfig.getInstance().getTagRules();
        // Each tag-rule entry becomes one extra link; the extra-links section is made visible only
        // when at least one rule exists.
        if (tagRules.size() != 0) {
            addAttributionLinks(rootView, tagRules);
        }


        View peekContainer = rootView.findViewById(R.id.settings_peek);
        if (sheetData.isPeekEnabled() && SdkConfig.getInstance().isCacheEnabled()) {
            // The real peek height is known only after layout. The listener reads it on the first
            // layout pass, asks the sheet listener to resync, and removes itself so that it runs
            // once.
            peekContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int peekHeight = peekContainer.getHeight();
                        setPeekHeight(peekHeight);
                        SettingsSheet.this.sheetData.getListener().syncPeekHeight();
                        peekContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
        } else {
            // Without a peek area, a second close button is shown, and the height is measured
            // again now that the peek container is gone.
            peekContainer.setVisibility(View.GONE);
            ImageView closeButton2 = rootView.findViewById(R.id.close_attributions);
            closeButton2.setVisibility(View.VISIBLE);
            closeButton2.setOnClickListener(view -> {
                if (sheetData.getGeoSource() != null) {
                    sheetData.getGeoSource().setControlsEnabled(true);
                }
                sheetData.getListener().dismiss();
            });
            measureAndSetPeekHeight(rootView);
        }
        if (sheetData.getGeoSource() != null) {
            sheetData.getGeoSource().setControlsEnabled(false);
        }

        setView(rootView);
    }

    private void scheduleDiagnostics() {
        // The Handler uses the calling thread's looper. The preference is checked again after 5 s,
        // so switching diagnostics off within that window means telemetry is not started.
        new Handler().postDelayed(() -> {
            if (!SdkPreferences.getInstance().getBoolean("sp_preferences_diagnostics", true)) {
                return;
            }
            try {
                // An SdkNotStartedException is only logged.
                TelemetryManager.getInstance().start(context.getApplicationContext(), TelemetryConfig.fromSettings(context, SdkConfig.getInstance()));
            } catch (SdkNotStartedException exception) {
                Logger.logException(exception);
            }
        }, 5000L);
    }

    @Override
    public boolean handleBack() {
        // Returns true so the back press is consumed; the sheet is collapsed before it is
        // dismissed.
        if (sheetData.getGeoSource() != null) {
            sheetData.getGeoSource().setControlsEnabled(true);
        }
        sheetData.getListener().collapseSheet();
        sheetData.getListener().dismiss();
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.attr_fenrelio) {
            openLink("https://vendor.example/", 1);
        } else if (view.getId() == R.id.attr_openstreet_map) {
            openLink("http://www.openstreetmap.org/copyright", 1);
        } else if (view.getId() == R.id.attr_open_source_licenses) {
            openLink("https://vendor.example/android/license/index.html", 1);
        }
    }

    @Override
    public void onToggle(SettingsItemView item, boolean enabled) {
        if (item.getId() == R.id.accessible_navigation) {
            SdkPreferences.getInstance().putBoolean("sp_preferences_accessibility", enabled);
        } else if (item.getId() == R.id.diagnostics) {
            SdkPreferences.getInstance().putBoolean("sp_preferences_diagnostics", enabled);
            if (enabled) {
                scheduleDiagnostics();
            } else {
                TelemetryManager.getInstance().shutdown();
            }
        }
    }

    /**
     * Each value list must hold the target at index 0 and its type at index 1; a shorter list
     * throws IndexOutOfBoundsException.
     */
    private void addAttributionLinks(View view, HashMap<String, List<String>> linkmap) {
        View cardView1 = view.findViewById(R.id.cardview_other);
        cardView1.setVisibility(View.VISIBLE);
        LinearLayout container = cardView1.findViewById(R.id.layout_other);
        final View title = view.findViewById(R.id.other_links_title);
        title.setVisibility(View.VISIBLE);
        for (final Map.Entry<String, List<String>> entry : linkmap.entrySet()) {
            final String label = entry.getKey();
            final List<String> targetAndType = entry.getValue();
            final String target = targetAndType.get(0);
            final String type = targetAndType.get(1);
            TextView text = new TextView(context, null, 0, R.style.Fenrelio_Style_AttributionLink_Text);
            text.setText(label);
            text.setClickable(true);
            text.setFocusable(true);
            container.addView(text);
            text.setOnClickListener(view1 -> {
                // "web" maps to 1, "email" to 2 and anything else to 0. openLink treats every
                // value except 2 as a plain view link, while type email turns the target into a
                // mailto: URI.
                int linkType = 0;
                if (type.equals("web")) {
                    linkType = 1;
                } else if (type.equals("email")) {
                    linkType = 2;
                }
                openLink(target, linkType);
            });

        }
    }

    /**
     * If no app can handle the intent, a long toast is shown instead of throwing.
     */
    private void openLink(String link, int linkType) {
        try {
            Intent intent = null;
            if (linkType == 2) {
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + link));
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
            }
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.sp_error_no_browser, Toast.LENGTH_LONG).show();
        }
    }
}
