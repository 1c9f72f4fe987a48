package com.fenrelio.smart;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Bottom sheet page of a selected map item: its title, building and floor, an action button and a
 * close button.
 */
class SelectedItemPanel extends SheetPage {
    private final SelectedItemPanelBuilder options;

    public SelectedItemPanel(Context context, OptionsBuilder data) {
        super(context, data);
        options = (SelectedItemPanelBuilder) data;
        final MapItem item = options.getItem();

        View rootView = View.inflate(context, R.layout.sp_bottomsheet_selected_item, null);
        ((TextView) rootView.findViewById(R.id.selected_item_title)).setText(item.getTitle());
        ((TextView) rootView.findViewById(R.id.selected_item_subtitle)).setText(subtitleOf(item));
        if (item.getIconResId() != 0) {
            ImageView icon = rootView.findViewById(R.id.selected_item_icon);
            icon.setImageResource(item.getIconResId());
            icon.setVisibility(View.VISIBLE);
        }

        Button actionButton = rootView.findViewById(R.id.selected_item_action);
        if (options.getActionLabel() != null) {
            actionButton.setText(options.getActionLabel());
        }
        if (options.getActionIcon() != null) {
            actionButton.setCompoundDrawablesRelativeWithIntrinsicBounds(options.getActionIcon(), null, null, null);
        }
        actionButton.setOnClickListener(v -> onAction(item));
        rootView.findViewById(R.id.selected_item_close).setOnClickListener(v -> close());

        measureAndSetPeekHeight(rootView);
        setView(rootView);

        if (options.isAddMarker() && options.getMapController() != null) {
            options.getMapController().highlightPlace(item.getLocalRef(), item.getBuildingRef());
        }
        if (options.getView() != null) {
            options.getView().announceForAccessibility(item.getTitle());
        }
    }

    /**
     * Building and floor titles joined by a comma; missing ones are left out.
     */
    private static String subtitleOf(MapItem item) {
        String building = item.getBuildingTitle();
        String floor = item.getFloorTitle();
        if (TextUtils.isEmpty(building)) {
            return TextUtils.isEmpty(floor) ? "" : floor;
        }
        return TextUtils.isEmpty(floor) ? building : building + ", " + floor;
    }

    /**
     * A dismiss listener completes the caller's task and the panel goes; otherwise the action
     * navigates to the item, and the route sheet takes the panel's place.
     */
    private void onAction(MapItem item) {
        if (options.getDismissListener() != null) {
            options.getDismissListener().onDismiss();
            options.getListener().dismiss();
        } else if (options.getRouteListener() != null) {
            options.getRouteListener().onNavigate(item.getLocation());
        }
    }

    private void close() {
        if (options.getCloseListener() != null) {
            options.getCloseListener().onClose();
        }
        options.getListener().dismiss();
    }

    /**
     * The place shown, the payload of the page's attached broadcast.
     */
    @Override
    public Parcelable saveState() {
        MapItem item = options.getItem();
        IndoorPlace.RoomBuilder place = new IndoorPlace.RoomBuilder().setLocalRef(item.getLocalRef())
                .setTitle(item.getTitle()).setBuildingRef(item.getBuildingRef()).setFloorIndex(item.getFloorIndex());
        if (item.getLocation() != null) {
            place.setLat(item.getLocation().getLatitude()).setLon(item.getLocation().getLongitude());
        }
        return place.build();
    }

    @Override
    public boolean handleBack() {
        if (options.isDismissible()) {
            close();
            return true;
        }
        return false;
    }

    @Override
    public boolean canDismiss() {
        return options.isDismissible();
    }

    @Override
    public void onHide() {
        if (options.isAddMarker() && options.getMapController() != null) {
            options.getMapController().clearHighlights();
        }
    }
}
