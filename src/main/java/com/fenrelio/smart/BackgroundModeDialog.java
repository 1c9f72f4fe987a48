package com.fenrelio.smart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jaredrummler.android.device.DeviceName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows device-specific instructions for background operation, chosen from
 * R.raw.background_mode_instructions.
 */
class BackgroundModeDialog {

    private static String showInstructionsKey = "show-background-mode-instructions";

    static boolean shouldShowInstructions() {
        return SdkPreferences.getInstance().getBoolean(showInstructionsKey, true);
    }

    /**
     * Stores true, the same value as the default, so calling this does not stop the instructions
     * from showing again.
     */
    static void markInstructionsShown() {
        SdkPreferences.getInstance().putBoolean(showInstructionsKey, true);
    }

    /**
     * Show the instructions for the current device.
     */
    private static void showForDevice(Context context, JSONArray instructions, boolean showDefaultDialog) {
        // The device name is resolved asynchronously. If info is null, nothing is shown, not even
        // the default dialog.
        DeviceName.with(context).request((info, error) -> {
            if (info != null) {
                String deviceManufacturer = Build.MANUFACTURER;
                String deviceName = info.getName();

                JSONObject deviceConfig = findInstructions(deviceManufacturer, deviceName, instructions);
                if (deviceConfig != null) {
                    try {
                        // The values are resource names resolved through Localizer. getString
                        // throws when a key is missing, so instrBody is never null here.
                        String instrTitle = deviceConfig.getString("titleResId");
                        String instrBody = deviceConfig.getString("bodyResId");

                        if (instrBody != null) {
                            showDialog(context, instrTitle, instrBody);
                        }
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }
                } else if (showDefaultDialog) {
                    showDialog(context, "sp_background_mode_subtitle_default", "sp_background_mode_instructions_body_default");
                }
            }
        });
    }

    /**
     * Returns true once loading has started, not once a dialog has shown. A load error is ignored
     * silently.
     */
    static boolean showInstructions(Context context, boolean showDefaultDialog) {

        // An AlertDialog needs an Activity window context.
        if (context instanceof Activity) {
            ResourceLoader.loadRawJsonArrayAsync(context, R.raw.background_mode_instructions, new ResourceLoader.Callback2<JSONArray>() {
                @Override
                public void onResult(JSONArray instructions) {
                    showForDevice(context, instructions, showDefaultDialog);
                }
                @Override
                public void onError(Exception e) {
                }
            });
        } else {
            Logger.logError("Cannot show AlertDialog from Context: " + context);
            return false;
        }
        return true;
    }

    /**
     * A device-name match beats a manufacturer match. When several entries match, the last one
     * wins. An entry that matches the manufacturer is never tested for a device match.
     */
    private static JSONObject findInstructions(String targetManufacturer, String targetDevice, JSONArray instructions) {
        JSONObject bestMancufacturerMatch = null;
        JSONObject bestDeviceMatch = null;

        for(int i = 0; i<instructions.length(); i++) {
            try {
                JSONObject entry = instructions.getJSONObject(i);
                if (entry.has("manufacturer") && 0 == entry.getString("manufacturer").compareTo(targetManufacturer)) {
                    bestMancufacturerMatch = entry;
                } else if (entry.has("device") && 0 == entry.getString("device").compareTo(targetDevice)) {
                    bestDeviceMatch = entry;
                }
            } catch (JSONException | NullPointerException e) {
                Logger.logException(e);
            }
        }

        if (bestDeviceMatch != null) {
            return bestDeviceMatch;
        }
        if (bestMancufacturerMatch != null) {
            return bestMancufacturerMatch;
        }
        return null;
    }

    private static void showDialog(Context context, String title, String body) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.sp_dialog_background_mode_instructions, null, false);
        TextView instructions = view.findViewById(R.id.instructions);
        instructions.setText(ResourceLookup.getLocalizedString(context, body));

        View moreText = view.findViewById(R.id.more_text);
        TextView moreButton = view.findViewById(R.id.more_button);
        moreButton.setOnClickListener((v) -> {
            if (moreText.isShown()) {
                moreText.setVisibility(View.GONE);
                moreButton.setText(R.string.sp_show_more);
                moreText.startAnimation(AnimationUtils.loadAnimation(context,
                        android.R.anim.fade_out));
            } else {
                moreText.setVisibility(View.VISIBLE);
                moreButton.setText(R.string.sp_show_less);
                moreText.startAnimation(AnimationUtils.loadAnimation(context,
                        android.R.anim.fade_in));
            }
        });

        Button settings = view.findViewById(R.id.settings_button);
        settings.setOnClickListener((v) -> {
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            // NEW_TASK lets the intent start even if the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);
        });

        CheckBox checkBox = view.findViewById(R.id.do_not_show_again);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The preference holds the inverse of the checkbox: checking "do not show again"
            // stores false.
            SdkPreferences.getInstance().putBoolean(showInstructionsKey, !isChecked);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view)
                .setTitle(R.string.sp_background_mode_title)
                .setMessage(ResourceLookup.getLocalizedString(context, title))
                .setCancelable(true);

        AlertDialog instructionsDialog = builder.create();
        instructionsDialog.show();
    }
}
