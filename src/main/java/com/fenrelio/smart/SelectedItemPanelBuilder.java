package com.fenrelio.smart;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Options of the selected item panel: the item, its action button and the listeners of the
 * action and of closing the panel.
 */
final class SelectedItemPanelBuilder extends OptionsBuilder<SelectedItemPanelBuilder> {

    /**
     * Navigates to the destination, the location of the selected item.
     */
    interface RouteListener {
        void onNavigate(SteerLocation destination);
    }

    private MapItem item = null;
    private boolean addMarker = false;
    private String actionLabel = null;
    private Drawable actionIcon = null;
    private boolean dismissible = true;
    private RouteListener routeListener = null;
    private RouteListener action = null;
    private SheetPage.OnDismissListener dismissListener = null;
    private SheetPage.OnCloseListener closeListener = null;
    private IndoorController navigator = null;
    private SdkConfig routeState = null;
    private View view = null;

    public SelectedItemPanelBuilder() {
    }

    static SelectedItemPanelBuilder create(MapItem item) {
        SelectedItemPanelBuilder builder = new SelectedItemPanelBuilder();
        builder.item = item;
        return builder;
    }

    static SelectedItemPanelBuilder fromSource(IndoorPlace place) {
        return create(BuildingMapper.toRouteInfo(place));
    }

    @Override
    protected SelectedItemPanelBuilder self() {
        return this;
    }

    /**
     * True highlights the item on the map while the panel shows.
     */
    SelectedItemPanelBuilder setAddMarker(boolean addMarker) {
        this.addMarker = addMarker;
        return this;
    }

    SelectedItemPanelBuilder setActionLabel(String actionLabel) {
        this.actionLabel = actionLabel;
        return this;
    }

    SelectedItemPanelBuilder setActionIcon(Drawable actionIcon) {
        this.actionIcon = actionIcon;
        return this;
    }

    /**
     * False keeps the panel open on Back.
     */
    SelectedItemPanelBuilder setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
        return this;
    }

    /**
     * The navigation that the action button starts when no dismiss listener is set.
     */
    SelectedItemPanelBuilder setListener(RouteListener routeListener) {
        this.routeListener = routeListener;
        return this;
    }

    /**
     * A dismiss listener takes the action button instead of navigation.
     */
    SelectedItemPanelBuilder setListener(SheetPage.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    /**
     * The caller's own navigation action, used in place of the default one.
     */
    SelectedItemPanelBuilder setOnNavigateListener(RouteListener action) {
        this.action = action;
        return this;
    }

    /**
     * Called when the user closes the panel.
     */
    SelectedItemPanelBuilder setOnCancelListener(SheetPage.OnCloseListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    SelectedItemPanelBuilder setNavigator(IndoorController navigator) {
        this.navigator = navigator;
        return this;
    }

    SelectedItemPanelBuilder setRouteState(SdkConfig routeState) {
        this.routeState = routeState;
        return this;
    }

    /**
     * The view that announces the selected item for accessibility.
     */
    SelectedItemPanelBuilder setView(View view) {
        this.view = view;
        return this;
    }

    MapItem getItem() {
        return item;
    }

    boolean isAddMarker() {
        return addMarker;
    }

    String getActionLabel() {
        return actionLabel;
    }

    Drawable getActionIcon() {
        return actionIcon;
    }

    boolean isDismissible() {
        return dismissible;
    }

    RouteListener getRouteListener() {
        return routeListener;
    }

    RouteListener getAction() {
        return action;
    }

    SheetPage.OnDismissListener getDismissListener() {
        return dismissListener;
    }

    SheetPage.OnCloseListener getCloseListener() {
        return closeListener;
    }

    View getView() {
        return view;
    }
}
