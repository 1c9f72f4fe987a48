/*
 * Builds the full-screen status views a map view shows while the SDK starts or after it fails.
 * Every factory inflates the same loading-screen layout without a parent. It then switches on only
 * the parts it needs: the message text, the progress bar, a tinted icon above the text, or an
 * action button wired to the caller's listener. The remaining elements stay as the layout defines
 * them. The views are returned unattached for the caller to add to its hierarchy.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

final class LoadingScreens {

    /**
     * The message is formatted from the error code, the reason code and the exception message, in
     * that order; a null message prints as null.
     */
    static View createErrorView(final Context c, SdkLoadException e) {
        LayoutInflater inflater = LayoutInflater.from(c);
        // With no parent the root's layout_ attributes are not turned into layout params, so the
        // caller's addView decides its size.
        ViewGroup loadingView = (ViewGroup) inflater.inflate(R.layout.sp_mapview_loading_screen,
                null, false);
        TextView loadingText = (TextView) loadingView.findViewById(R.id.fenrelio_map_loading_screen_text);
        loadingText.setText(String.format(c.getString(R.string.sp_sdk_start_failed_format), e.getErrorCode(), e.getReasonCode(), e.getMessage()));
        // Made visible explicitly because each factory turns on only what it uses.
        loadingText.setVisibility(View.VISIBLE);
        Drawable errorIcon = TintedDrawableBuilder.of(c)
                .setColor(R.color.error_button)
                .setDrawable(R.drawable.ic_error)
                .applyTint()
                .getTintedDrawable();
        // The top slot puts the icon above the message, at the drawable's intrinsic size.
        loadingText.setCompoundDrawablesWithIntrinsicBounds(null, errorIcon, null, null);
        return loadingView;
    }

    /**
     * Only the progress bar is switched on, and no message is set.
     */
    static View createProgressView(final Context c) {
        LayoutInflater inflater = LayoutInflater.from(c);
        ViewGroup loadingView = (ViewGroup) inflater.inflate(R.layout.sp_mapview_loading_screen,
                null, false);
        View loadingProgress = loadingView.findViewById(R.id.fenrelio_map_loading_screen_progressbar);
        loadingProgress.setVisibility(View.VISIBLE);
        return loadingView;
    }

    /**
     * Same as the error view but with a fixed message and no codes.
     */
    static View createNotStartedView(final Context c) {
        LayoutInflater inflater = LayoutInflater.from(c);
        ViewGroup loadingView = (ViewGroup) inflater.inflate(R.layout.sp_mapview_loading_screen,
                null, false);
        TextView loadingText = (TextView) loadingView.findViewById(R.id.fenrelio_map_loading_screen_text);
        loadingText.setText(R.string.sp_sdk_not_started);
        loadingText.setVisibility(View.VISIBLE);
        Drawable errorIcon = TintedDrawableBuilder.of(c)
                .setColor(R.color.error_button)
                .setDrawable(R.drawable.ic_error)
                .applyTint()
                .getTintedDrawable();
        loadingText.setCompoundDrawablesWithIntrinsicBounds(null, errorIcon, null, null);
        return loadingView;
    }

    /**
     * Uses its own dissatisfied icon and reveals the button labelled got it. Whatever the tap
     * does, including closing the screen, is up to the caller's listener.
     */
    static View createFatalBluetoothView(final Context c, View.OnClickListener clickListener) {
        LayoutInflater inflater = LayoutInflater.from(c);
        ViewGroup loadingView = (ViewGroup) inflater.inflate(R.layout.sp_mapview_loading_screen,
                null, false);
        TextView loadingText = (TextView) loadingView.findViewById(R.id.fenrelio_map_loading_screen_text);
        loadingText.setText(R.string.sp_bluetooth_fatal_error);
        loadingText.setVisibility(View.VISIBLE);
        Drawable errorIcon = TintedDrawableBuilder.of(c)
                .setColor(R.color.error_button)
                .setDrawable(R.drawable.ic_sp_sentiment_very_dissatisfied)
                .applyTint()
                .getTintedDrawable();
        loadingText.setCompoundDrawablesWithIntrinsicBounds(null, errorIcon, null, null);
        Button gotItButton = (Button) loadingView.findViewById(R.id.sp_fenrelio_map_loading_screen_button);
        gotItButton.setVisibility(View.VISIBLE);
        gotItButton.setText(R.string.sp_got_it);
        gotItButton.setOnClickListener(clickListener);
        return loadingView;
    }

    /**
     * Same shape as the fatal Bluetooth view, with the internet-required message and the standard
     * error icon.
     */
    static View createInternetRequiredView(final Context c, View.OnClickListener clickListener) {
        LayoutInflater inflater = LayoutInflater.from(c);
        ViewGroup loadingView = (ViewGroup) inflater.inflate(R.layout.sp_mapview_loading_screen,
                null, false);
        TextView loadingText = (TextView) loadingView.findViewById(R.id.fenrelio_map_loading_screen_text);
        loadingText.setText(R.string.sp_internet_required_body);
        loadingText.setVisibility(View.VISIBLE);
        Drawable errorIcon = TintedDrawableBuilder.of(c)
                .setColor(R.color.error_button)
                .setDrawable(R.drawable.ic_error)
                .applyTint()
                .getTintedDrawable();
        loadingText.setCompoundDrawablesWithIntrinsicBounds(null, errorIcon, null, null);
        Button gotItButton = (Button) loadingView.findViewById(R.id.sp_fenrelio_map_loading_screen_button);
        gotItButton.setVisibility(View.VISIBLE);
        gotItButton.setText(R.string.sp_got_it);
        gotItButton.setOnClickListener(clickListener);
        return loadingView;
    }

    /**
     * Shows both the progress bar and the initialising message, with no icon.
     */
    static View createInitView(final Context c) {
        LayoutInflater inflater = LayoutInflater.from(c);
        ViewGroup loadingView = (ViewGroup) inflater.inflate(R.layout.sp_mapview_loading_screen,
                null, false);
        TextView loadingText = (TextView) loadingView.findViewById(R.id.fenrelio_map_loading_screen_text);
        loadingText.setText(R.string.sp_mapview_init_in_progress);
        loadingText.setVisibility(View.VISIBLE);
        View loadingProgress = loadingView.findViewById(R.id.fenrelio_map_loading_screen_progressbar);
        loadingProgress.setVisibility(View.VISIBLE);
        return loadingView;
    }

    /**
     * The button is labelled restart Bluetooth, but its effect is entirely the caller's listener.
     */
    static View createBluetoothProblemView(final Context c, View.OnClickListener clickListener) {
        LayoutInflater inflater = LayoutInflater.from(c);
        ViewGroup loadingView = (ViewGroup) inflater.inflate(R.layout.sp_mapview_loading_screen,
                null, false);
        TextView loadingText = (TextView) loadingView.findViewById(R.id.fenrelio_map_loading_screen_text);
        loadingText.setText(R.string.sp_bluetooth_problem);
        loadingText.setVisibility(View.VISIBLE);
        Drawable errorIcon = TintedDrawableBuilder.of(c)
                .setColor(R.color.error_button)
                .setDrawable(R.drawable.ic_error)
                .applyTint()
                .getTintedDrawable();
        loadingText.setCompoundDrawablesWithIntrinsicBounds(null, errorIcon, null, null);
        Button gotItButton = (Button) loadingView.findViewById(R.id.sp_fenrelio_map_loading_screen_button);
        gotItButton.setVisibility(View.VISIBLE);
        gotItButton.setText(R.string.sp_restart_bluetooth);
        gotItButton.setOnClickListener(clickListener);
        return loadingView;
    }

    /**
     * Example: style dark is inserted into the failure message's format string, so the user sees
     * which style failed.
     */
    static View createMapStyleErrorView(final Context c, String style, View.OnClickListener retryClickListener) {
        LayoutInflater inflater = LayoutInflater.from(c);
        ViewGroup loadingView = (ViewGroup) inflater.inflate(R.layout.sp_mapview_loading_screen,
                null, false);
        TextView loadingText = (TextView) loadingView.findViewById(R.id.fenrelio_map_loading_screen_text);
        String errorText = String.format(c.getString(R.string.sp_failed_to_load_map_style), style);
        loadingText.setText(errorText);
        loadingText.setVisibility(View.VISIBLE);
        Drawable errorIcon = TintedDrawableBuilder.of(c)
                .setColor(R.color.error_button)
                .setDrawable(R.drawable.ic_error)
                .applyTint()
                .getTintedDrawable();
        loadingText.setCompoundDrawablesWithIntrinsicBounds(null, errorIcon, null, null);
        Button gotItButton = (Button) loadingView.findViewById(R.id.sp_fenrelio_map_loading_screen_button);
        // A null listener hides the button, so the view then shows only the message and icon.
        if (retryClickListener != null) {
            gotItButton.setVisibility(View.VISIBLE);
            gotItButton.setOnClickListener(retryClickListener);
        } else {
            gotItButton.setVisibility(View.GONE);
        }
        gotItButton.setText(R.string.sp_retry);
        return loadingView;
    }
}
