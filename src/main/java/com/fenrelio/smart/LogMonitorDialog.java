/*
 * Shows a frameless, top-anchored, non-modal dialog with recent logger text, re-read once a
 * second, and buttons to close it, share log files and delete old files. One self-reposting
 * Runnable, refreshTask, drives the refresh. onStart queues it on the log view, onStop removes it,
 * and the pause button removes or re-queues it while flipping the refreshing flag that onStart
 * checks. refreshTask and logView are assigned in onCreateView, so onStart and the button handlers
 * rely on that having run first.
 */
package com.fenrelio.smart;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public final class LogMonitorDialog extends android.app.DialogFragment {
    private Runnable refreshTask;
    /**
     * Starts true so the first onStart begins refreshing; only the pause/resume button flips it,
     * and the value carries across stop and start.
     */
    private boolean refreshing = true;
    /**
     * Kept for the fragment's lifetime and handed to Logger.drainRecent on every refresh.
     */
    private StringBuilder logText = new StringBuilder();
    private TextView logView;

    public static LogMonitorDialog newInstance() {
        return new LogMonitorDialog();
    }

    private void refreshLogView() {
        // Uses the same builder on each call and replaces the whole view text with the returned
        // string.
        String logged = Logger.drainRecent(logText);
        logView.setText(logged);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Steepath_Theme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_monitor, container, false);
        final ScrollView scrollView = view.findViewById(R.id.monitor_scrollview);
        logView = view.findViewById(R.id.monitor_text);
        refreshLogView();
        // Posted rather than called directly so the scroll runs after the new text has been laid
        // out and lands on the last line.
        logView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
        ImageButton button = view.findViewById(R.id.close_button);
        button.setImageResource(R.drawable.ic_close);
        button.setOnClickListener((s) -> {
            getDialog().dismiss();
        });
        button = view.findViewById(R.id.share_button);
        button.setImageResource(R.drawable.ic_share);
        button.setOnClickListener((s) -> {
            shareLogs();
        });
        button = view.findViewById(R.id.delete_button);
        button.setImageResource(R.drawable.ic_delete);
        button.setOnClickListener((s) -> {
            confirmDelete();
        });
        final ImageButton refreshButton = view.findViewById(R.id.refresh_button);
        refreshButton.setImageResource(R.drawable.ic_sp_pause);
        refreshButton.setOnClickListener((s) -> {
            if (refreshing) {
                logView.removeCallbacks(refreshTask);
                refreshButton.setImageResource(R.drawable.ic_refresh);
            } else {
                // Removing before reposting keeps at most one refresh chain queued, even after
                // rapid taps.
                logView.removeCallbacks(refreshTask);
                logView.postDelayed(refreshTask, 1000L);
                refreshButton.setImageResource(R.drawable.ic_sp_pause);
            }
            refreshing = !refreshing;
        });
        // Each run reposts itself one second later, so the chain continues until removeCallbacks
        // is called on logView.
        refreshTask = () -> {
            refreshLogView();
            scrollView.fullScroll(View.FOCUS_DOWN);
            logView.postDelayed(refreshTask, 1000L);
        };
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.TOP);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(false);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the screen behind, and with
        // dimming cleared that screen stays usable; setCanceledOnTouchOutside(false) keeps those
        // touches from closing the dialog.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Refreshing resumes on start unless it was paused before the stop.
        if (refreshing) logView.postDelayed(refreshTask, 1000L);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the chain so no refresh runs while stopped; refreshing is left as it is for the
        // next onStart.
        logView.removeCallbacks(refreshTask);
    }

    private void confirmDelete() {
        // otherFiles is iterated without a null check, while unsentFiles is checked, so
        // listOtherFiles must return an array here.
        File[] otherFiles = Logger.listOtherFiles(getActivity());
        File[] unsentFiles = Logger.listUnsentFiles(getActivity());
        StringBuffer nameList = new StringBuffer("Current file(s) won't be deleted.\n\n");
        for (File f : otherFiles) {
            nameList.append(f.getName()).append("\n");
        }
        if (unsentFiles != null) {
            for (File f : unsentFiles) {
                nameList.append(f.getName()).append("\n");
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Delete old SDK log and location sample files?")
                .setMessage(nameList.toString())
                .setCancelable(true)
                .setPositiveButton("Delete", (d, i) -> {
                    d.cancel();
                    // The dialog is cancelled first, then log files are deleted before samples are
                    // cleared.
                    Logger.deleteLogFiles(getActivity());
                    Logger.clearSamples(getActivity());
                })
                .setNegativeButton(R.string.cancelText, (d, i) -> {
                    d.cancel();
                });
        builder.show();
    }

    /**
     * Shares the SDK log files through a chooser.
     */
    private void shareLogs() {
        // The intent starts as ACTION_SEND and is switched to ACTION_SEND_MULTIPLE before launch,
        // so EXTRA_STREAM goes out as a list of URIs.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Fenrelio SDK Log(s) - " + SdkUtils.shortPath(Logger.getLogFile()));
        shareIntent.putExtra(Intent.EXTRA_TEXT, "(Issue description here)");
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<>();
        File[] logFiles = Logger.listLogFiles(getActivity());
        // A null listing leaves the URI list empty and the chooser still opens; each file is
        // exposed through the FileProvider authority from resources.
        if (logFiles != null) {
            for (File f : logFiles) {
                uris.add(FileProvider.getUriForFile(getActivity(), getString(R.string.sp_fileprovider_authority), f));
            }
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(shareIntent, "Fenrelio SDK Log Sharing"));
    }
}
