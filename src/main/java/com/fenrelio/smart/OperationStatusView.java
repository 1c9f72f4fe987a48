/*
 * Shows one status icon per non-normal operation status inside a holder ViewGroup. updateStatus
 * adds an ImageView for the outdoor location, custom location or downloading status unless one
 * already exists, while the normal status hides and empties the holder. Each icon stores its
 * drawable ID as its view tag, and hasStatusView and removeStatusView read that tag to match a
 * status to its child view. The holder is hidden whenever removeStatusView leaves it empty.
 */
package com.fenrelio.smart;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Class that manages operation status ImageView-instances over a ViewGroup.
 */
class OperationStatusView {

  static void updateStatus(ViewGroup operationStatusHolder, String status) {
    // The normal status removes every icon, including those of other statuses.
    if (status == "com.fenrelio.sdk.OPERATION_STATUS_NORMAL") {
      operationStatusHolder.setVisibility(View.GONE);
      operationStatusHolder.removeAllViews();
    } else {
      // Only add status ImageView if it does not exist yet.
      if (!hasStatusView(operationStatusHolder, status)) {
        // Visibility is set before the status is matched, so an unmatched status makes the holder
        // visible without adding a view.
        operationStatusHolder.setVisibility(View.VISIBLE);
        if (status == "com.fenrelio.sdk.OPERATION_STATUS_OUTDOOR_LOCATION") {
          // Inflated with no parent; the layout's root view must be an ImageView for this cast to
          // work.
          final ImageView satelliteImageView = (ImageView) View.inflate(operationStatusHolder.getContext(), R.layout.sp_operation_status, null);
          satelliteImageView.setImageResource(R.drawable.ic_sp_satellite);
          // The drawable ID tag is what hasStatusView and removeStatusView match on.
          satelliteImageView.setTag(R.drawable.ic_sp_satellite);
          operationStatusHolder.addView(satelliteImageView);
        } else if (status == "com.fenrelio.sdk.OPERATION_STATUS_CUSTOM_LOCATION") {
          final ImageView satelliteImageView = (ImageView) View.inflate(operationStatusHolder.getContext(), R.layout.sp_operation_status, null);
          satelliteImageView.setImageResource(R.drawable.ic_bluetooth_off);
          satelliteImageView.setTag(R.drawable.ic_bluetooth_off);
          operationStatusHolder.addView(satelliteImageView);
        } else if (status == "com.fenrelio.sdk.OPERATION_STATUS_DOWNLOADING") {
          final ImageView downloadImageView = (ImageView) View.inflate(operationStatusHolder.getContext(), R.layout.sp_operation_status, null);
          downloadImageView.setImageResource(R.drawable.ic_sp_download);
          downloadImageView.setTag(R.drawable.ic_sp_download);
          operationStatusHolder.addView(downloadImageView);
        }
      }
    }
  }

  private static boolean hasStatusView(ViewGroup operationStatusHolder, String status) {
    for (int imgPos = 0; imgPos < operationStatusHolder.getChildCount(); imgPos++) {
      final ImageView statusImage = (ImageView) operationStatusHolder.getChildAt(imgPos);
      // Every child must be an ImageView tagged with an Integer; a child without a tag fails the
      // unboxing.
      final int resourceImageId = (int) statusImage.getTag();
      if (status == "com.fenrelio.sdk.OPERATION_STATUS_OUTDOOR_LOCATION" && resourceImageId == R.drawable.ic_sp_satellite) {
        return true;
      } else if (status == "com.fenrelio.sdk.OPERATION_STATUS_DOWNLOADING" && resourceImageId == R.drawable.ic_sp_download) {
        return true;
      } else if (status == "com.fenrelio.sdk.OPERATION_STATUS_CUSTOM_LOCATION" && resourceImageId == R.drawable.ic_bluetooth_off) {
        return true;
      }
    }
    return false;
  }

  static void removeStatusView(ViewGroup operationStatusHolder, String status) {
    for (int imgPos = 0; imgPos < operationStatusHolder.getChildCount(); imgPos++) {
      final ImageView statusImage = (ImageView) operationStatusHolder.getChildAt(imgPos);
      final int resourceImageId = (int) statusImage.getTag();
      if (status == "com.fenrelio.sdk.OPERATION_STATUS_OUTDOOR_LOCATION" && resourceImageId == R.drawable.ic_sp_satellite) {
        // Stops after the first match, since each status has at most one icon and removing a child
        // shifts the indexes.
        operationStatusHolder.removeView(statusImage);
        break;
      } else if (status == "com.fenrelio.sdk.OPERATION_STATUS_DOWNLOADING" && resourceImageId == R.drawable.ic_sp_download) {
        operationStatusHolder.removeView(statusImage);
        break;
      } else if (status == "com.fenrelio.sdk.OPERATION_STATUS_CUSTOM_LOCATION" && resourceImageId == R.drawable.ic_bluetooth_off) {
        operationStatusHolder.removeView(statusImage);
        break;
      }
    }
    // The holder is hidden once its last icon is gone.
    if (operationStatusHolder.getChildCount() == 0) {
      operationStatusHolder.setVisibility(View.GONE);
    }
  }

  static void clearStatusViews(ViewGroup operationStatusHolder) {
    operationStatusHolder.removeAllViews();
    operationStatusHolder.setVisibility(View.GONE);
  }
}
