/*
 * Builds spoken descriptions for the floor picker and the locate-me button and sets them as
 * content descriptions on the given views. announceFloor looks up the selected building's place
 * record through IndoorData, then passes it to describeFloor together with the secondary engine's
 * last location. describeFloor picks between a text with the user's floor and a text without it.
 * The two button methods map a mode number or a device status string to a string resource, then
 * read it aloud only when their flag is set.
 */
package com.fenrelio.smart;

import android.view.View;

import java.util.List;

class AccessibilityAnnouncer {

    static void announceFloor(IndoorBuilding selected, View floorPickerView, boolean announce, boolean shouldAnounceAfter3Seconds) {
        // A null selection does nothing, and no content description is changed.
        if (selected != null) {
            /*
             * Query the building information
             */
            MetaQuery metaQuery = new MetaQuery.MetaQueryBuilder(floorPickerView.getContext(), MetaQuery.QueryType.BUILDINGS)
                    .setCategory(selected.getId())
                    .build();

            try {
                // The query is filtered by the selected building's id, so the result should hold
                // that building's place record.
                List<IndoorPlace> result = IndoorData.getProvider().getAll(metaQuery);

                // Zero or several matches are ignored, so the view keeps its old description.
                if (result.size() == 1) {
                    IndoorPlace building = result.get(0);
                    describeFloor(floorPickerView, selected, building, SdkController.getSecondaryEngine().getLocation(), announce, shouldAnounceAfter3Seconds);
                }
            } catch (QueryException e) {
                // A failed query is logged and swallowed, so callers never see the exception.
                Logger.logException(e);
            }
        }
    }

    private static void describeFloor(View view, IndoorBuilding selection, IndoorPlace building, SteerLocation currentPosition, boolean announce, boolean shouldAnounceIn3Seconds) {
        String buildingRef = building.getTitle();
        String levelRef = selection.getActiveLevel().getName();

        // A known position adds the floor the user is on to the description, looked up by the
        // position's floor index in the building's floor name map.
        if (currentPosition != null) {
            String positionFloorRef = (String) building.getFloorNameMap().get(currentPosition.getFloorIndex());

            String description = String.format(view.getResources().getString(R.string.sp_accessibility_floor_switcher_with_bluedot_format), buildingRef, levelRef, positionFloorRef);
            view.setContentDescription(description);
            // The delayed announcement names only the building and the user's floor. It is posted
            // on the view, so it runs 3000 ms later on the UI thread.
            if (shouldAnounceIn3Seconds) {
                view.postDelayed(() -> view.announceForAccessibility(String.format(view.getResources().getString(R.string.sp_accessibility_floor_switcher_auto_announcement_format), buildingRef, positionFloorRef)), 3000);
            }
            if (announce) {
                // The immediate announcement leaves out the user's floor, even though the content
                // description includes it.
                view.announceForAccessibility(String.format(view.getResources().getString(R.string.sp_accessibility_floor_switcher_without_bluedot_format), buildingRef, levelRef));
            }
        } else {
            String description = String.format(view.getResources().getString(R.string.sp_accessibility_floor_switcher_without_bluedot_format), buildingRef, levelRef);
            view.setContentDescription(description);
            if (announce) {
                // Without a position the announcement reads back exactly the description that was
                // just set.
                view.announceForAccessibility(view.getContentDescription());
            }
        }
    }

    /**
     * Only 0, 1 and 2 map to a text. Any other value sets a null content description.
     */
    static void describeLocateButton(View view, int currentVisibility, boolean shouldAnnounce) {
        String contentDescription = null;
        switch (currentVisibility) {
            case 0:
                contentDescription = view.getResources().getString(R.string.sp_accessibility_locate_me_button_recenter_map);
                break;
            case 1:
                contentDescription = view.getResources().getString(R.string.sp_accessibility_locate_me_button_enter_compass_mode);
                break;
            case 2:
                contentDescription = view.getResources().getString(R.string.sp_accessibility_locate_me_button_exit_compass_mode);
                break;
        }
        view.setContentDescription(contentDescription);
        if (shouldAnnounce) {
            view.announceForAccessibility(view.getContentDescription());
        }

    }

    /**
     * status must be non-null, because a switch on a null String throws NullPointerException.
     * Statuses not listed here set a null content description.
     */
    static void describeDeviceStatus(View view, String status, boolean isFollowingUser) {
        String contentDescription = null;
        switch (status) {
            case "com.fenrelio.sdk.DEVICE_STATUS_MISSING_PERMISSIONS":
                contentDescription = view.getResources().getString(R.string.sp_accessibility_locate_me_button_grant_permissions);
                break;
            case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_OFF":
            case "com.fenrelio.sdk.DEVICE_STATUS_GPS_OFF":
                contentDescription = view.getResources().getString(R.string.sp_accessibility_locate_me_button_enable_indoor_positioning);
                break;
            case "com.fenrelio.sdk.DEVICE_STATUS_BLUETOOTH_LE_NOT_SUPPORTED":
                contentDescription = view.getResources().getString(R.string.sp_accessibility_locate_me_button_ble_not_supported);
                break;
        }
        view.setContentDescription(contentDescription);
        if (isFollowingUser) {
            view.announceForAccessibility(view.getContentDescription());
        }
    }
}
