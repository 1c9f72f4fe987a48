/*
 * Drives a single container backed by BottomSheetBehavior. It turns OptionsBuilder tasks into
 * SheetPage views, moves the sheet between the collapsed, half-expanded and expanded states, and
 * relays those changes to the page and to registered NavigationListeners. attach must run first,
 * because it supplies the container, overlay, context and behavior that every other method uses.
 * showContent either replaces the page (dismiss, then SheetFactory, then applyContent) or forwards
 * the task to the current page. Detaching a page schedules a 100 ms check that shows the pending
 * task or broadcasts an empty attach event. Page state Bundles are kept per page class in
 * savedStates and restored when a page of that class is applied again.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

final class BottomSheetController {
    private ViewGroup container;
    private View overlay;
    private BottomSheetBehavior behavior;
    /**
     * Holds the last collapsed, expanded or half-expanded state reported by the behavior callback;
     * applyContent reads it to decide whether to defer the height change.
     */
    private int lastState;
    private Context context;
    private boolean visible = false;
    /**
     * Listeners are held in a HashSet, so adding the same listener twice registers it once, and
     * notification order is not fixed.
     */
    private HashSet<NavigationListener> listeners = new HashSet();
    /**
     * Holds at most one Bundle per page class name, because saveState replaces older entries;
     * Bundles that lack a class name are appended without any replacement.
     */
    private List<Bundle> savedStates = new ArrayList();
    /**
     * Type code of the current page, as produced by typeOf or as passed to setContentWithType; the
     * value 0 appears only in the broadcast sent when nothing is attached.
     */
    private int sheetType = 0;
    private SheetPage content;
    /**
     * Cleared by showContent and set by the first drag of a search sheet, so the peek-height reset
     * in the dragging branch happens once per shown task.
     */
    private boolean notified = false;
    /**
     * One handler serves both the delayed attach check and the delayed listener notifications.
     * scheduleAttach clears all its messages, which also cancels any queued notification.
     */
    private Handler handler = new Handler();
    /**
     * Set when a selected-item panel opens over an expanded sheet; the collapsed branch of the
     * state callback applies the height and clears the flag.
     */
    private boolean pendingExpand = false;
    /**
     * Shown by the delayed attach check whenever the sheet ends up empty; nothing in this class
     * clears it after use.
     */
    private OptionsBuilder pendingTask = null;
    /**
     * The only queued notification allowed to run; postNotify cancels it when a newer one is
     * queued.
     */
    private Runnable pendingRunnable = null;

    BottomSheetController() {
    }

    /**
     * Maps a task's class to a sheet type code: RoutePlanBuilder 1, EventBuilder 2,
     * RouteRequestBuilder 4, SelectedItemPanelBuilder 5, SheetContent 6, anything else 7. Code 3
     * is never produced here. The checks run in order, so a class matching more than one type gets
     * the earlier code.
     */
    private static int typeOf(OptionsBuilder task) {
        if (task instanceof RoutePlanBuilder) {
            return 1;
        } else if (task instanceof EventBuilder) {
            return 2;
        } else if (task instanceof RouteRequestBuilder) {
            return 4;
        } else if (task instanceof SelectedItemPanelBuilder) {
            return 5;
        } else {
            return task instanceof SheetContent ? 6 : 7;
        }
    }

    /**
     * A null page is ignored and leaves the current page in place; otherwise the old page is
     * hidden and closed before the new one is applied under the given type code.
     */
    void setContentWithType(SheetPage page, int type) {
        if (page != null) {
            this.detachContent();
            this.sheetType = type;
            this.content = page;
            this.applyContent(page);
        }
    }

    void setPendingContent(OptionsBuilder task) {
        this.pendingTask = task;
    }

    /**
     * A task that arrives without a listener gets one wired to this controller, so the page it
     * builds can collapse, expand, dismiss or save state through it.
     */
    void showContent(OptionsBuilder task) {
        this.notified = false;
        if (task.getListener() == null) {
            task.setListener(this.createCallback());
        }

        // Only an EventBuilder that arrives while an event sheet (type 2) is showing updates in
        // place; every other task rebuilds the page. For example, with two EventBuilder tasks in a
        // row, the first builds a page and the second reaches onAttach on that same page.
        if (this.isReplacement(task)) {
            // dismiss schedules the delayed attach check, but applyContent sets content right
            // after, so that check later finds a page and does nothing.
            this.dismiss(true);
            int type = typeOf(task);
            this.sheetType = type;
            SheetPage sheet = SheetFactory.create(this.context, task);
            this.applyContent(sheet);
        } else if (this.content != null) {
            this.content.onAttach(this.context, task);
        } else {
            Logger.logError("Cannot update invalid BottomSheet: " + task);
        }

    }

    private boolean isReplacement(OptionsBuilder task) {
        if (task instanceof EventBuilder && this.sheetType == 2 && this.content != null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * content is cleared before the old page's hooks run, so anything those hooks trigger sees no
     * current page.
     */
    private void detachContent() {
        SheetPage page = this.content;
        this.content = null;
        if (page != null) {
            page.onHide();
            if (page.getCallback() != null) {
                page.getCallback().onClose();
            }
        }

        this.scheduleAttach();
    }

    private void scheduleAttach() {
        // Passing null removes every pending callback and message on this handler, so only the
        // latest detach leaves a check scheduled.
        this.handler.removeCallbacksAndMessages((Object)null);
        this.handler.postDelayed(() -> {
            if (this.content == null) {
                if (this.pendingTask != null) {
                    this.showContent(this.pendingTask);
                } else {
                    this.broadcast(0, "com.fenrelio.sdk.MAP_WIDGET_EVENT_BOTTOMSHEET_ATTACHED", null);
                }
            }

        }, 100L);
    }

    /**
     * The order of steps matters. Peek height and the half-expanded ratio are set before the state
     * change. The view is added before saved state is restored. Listeners and the broadcast come
     * last, so they see the fully set-up page.
     */
    private void applyContent(SheetPage sheet) {
        if (sheet != null) {
            // Old views are removed here because setContentView only adds.
            this.container.removeAllViews();
            String sheetState = SdkConfig.getInstance().getSheetState();
            // A selected-item panel opening while the sheet was expanded defers the height change
            // until the sheet reports the collapsed state.
            if (sheet instanceof SelectedItemPanel && this.lastState == BottomSheetBehavior.STATE_EXPANDED) {
                this.pendingExpand = true;
            }

            this.content = sheet;
            if (sheet.isDraggable()) {
                // Start at the peek height when the saved sheet state is collapsed.
                if (sheet instanceof SearchBottomSheet && sheetState.equals("collapsed")) {
                    this.behavior.setPeekHeight(sheet.getPeekHeight());
                } else {
                    this.behavior.setPeekHeight(sheet.getPeekHeightPx());
                }
                // For a draggable page, the half-expanded stop is placed at its pixel peek height;
                // for example, 600 px in a 2000 px parent gives a ratio of 0.3.
                setHalfExpandedHeight(sheet.getPeekHeightPx());
            } else {
                this.behavior.setPeekHeight(sheet.getPeekHeight());
            }

            if (!pendingExpand) {
                applyHeight();
            }

            if (sheet.isDraggable()) {
                // Draggable pages other than search sheets keep whatever state the behavior
                // already has.
                if (sheet instanceof SearchBottomSheet) {
                    // Restore the saved sheet state.
                    if (sheetState.equals("collapsed")) {
                        collapseSheet();
                    } else if (sheetState.equals("expanded")) {
                        expandSheet();
                        notifyExpanded();
                    } else {
                        halfExpandSheet();
                        notifyCollapsed();
                    }
                }
            } else {
                // Non-draggable pages always start collapsed.
                this.collapseSheet();
            }

            // A null view empties the container and hides the sheet; otherwise the sheet is made
            // visible before the view is added.
            this.setContentView(sheet.getView());
            this.restoreState(sheet);
            Iterator iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                NavigationListener listener = (NavigationListener)iterator.next();
                listener.onEnter(this.content);
            }

            // The broadcast carries the type code and, as its payload, the page's saveState
            // result.
            this.broadcast(this.sheetType, "com.fenrelio.sdk.MAP_WIDGET_EVENT_BOTTOMSHEET_ATTACHED", this.content.saveState());
        } else {
            Logger.logError("Invalid BottomSheet!");
        }

    }

    /**
     * Like notifyExpanded and notifyCollapsed, this goes through postNotify, so listeners hear
     * only the last of several such calls made within 100 ms.
     */
    private void notifyOpened() {
        if (this.content != null) {
            postNotify(() -> {
                Iterator iterator = this.listeners.iterator();

                while(iterator.hasNext()) {
                    NavigationListener listener = (NavigationListener)iterator.next();
                    listener.onStep(this.content);
                }

            });
        }
    }

    private void notifyExpanded() {
        if (this.content != null) {
            postNotify(() -> {
                Iterator iterator = this.listeners.iterator();

                while(iterator.hasNext()) {
                    NavigationListener listener = (NavigationListener)iterator.next();
                    listener.onUpdate(this.content);
                }

            });
        }
    }

    private void notifyCollapsed() {
        if (this.content != null) {
            postNotify(() -> {
                Iterator iterator = this.listeners.iterator();

                while(iterator.hasNext()) {
                    NavigationListener listener = (NavigationListener)iterator.next();
                    listener.onExit(this.content);
                }

            });
        }
    }

    /**
     * Example: halfExpandSheet on an already half-expanded sheet queues onExit. If
     * setVisible(false) follows within 100 ms, it queues onStart, which cancels onExit, so
     * listeners receive only onStart.
     */
    private void postNotify(Runnable runnable) {
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        pendingRunnable = runnable;
        handler.postDelayed(pendingRunnable, 100L);
    }

    /**
     * Only the first Bundle whose stored class name equals the page's runtime class name is passed
     * to onRestoreState.
     */
    private void restoreState(SheetPage sheet) {
        Iterator iterator = savedStates.iterator();

        while(iterator.hasNext()) {
            Bundle state = (Bundle)iterator.next();
            String className = state.getString("com.fenrelio.sdk.maps.BOTTOM_SHEET_CLASS_NAME");
            if (className != null && className.equals(sheet.getClass().getName())) {
                sheet.onRestoreState(state);
                break;
            }
        }

    }

    /**
     * Drops every saved page state, so pages applied afterwards start without restored state.
     */
    void clearSavedStates() {
        this.savedStates.clear();
    }

    /**
     * Must be called before any other method. BottomSheetBehavior.from throws if the container's
     * layout params carry no BottomSheetBehavior. The controller ends hidden and collapsed.
     */
    void attach(ViewGroup container, View overlay) {
        this.context = container.getContext();
        this.container = container;
        this.overlay = overlay;
        this.behavior = BottomSheetBehavior.from(container);
        this.behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int newState) {
                // Collapsed applies any deferred height and, while visible, sends onStep. Expanded
                // sends onUpdate and half-expanded sends onExit. Each of these records lastState.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    if (BottomSheetController.this.content != null) {
                        BottomSheetController.this.content.onCollapsed();
                        if (BottomSheetController.this.pendingExpand) {
                            applyHeight();
                            BottomSheetController.this.pendingExpand = false;
                        }

                        if (BottomSheetController.this.visible) {
                            Iterator iterator = BottomSheetController.this.listeners.iterator();

                            while(iterator.hasNext()) {
                                NavigationListener listener = (NavigationListener)iterator.next();
                                listener.onStep(content);
                            }
                        }

                        lastState = newState;
                    }
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    if (BottomSheetController.this.content != null) {
                        BottomSheetController.this.content.onExpanded();
                        Iterator iterator = BottomSheetController.this.listeners.iterator();

                        while(iterator.hasNext()) {
                            NavigationListener listener = (NavigationListener)iterator.next();
                            listener.onUpdate(content);
                        }
                        lastState = newState;
                    }
                } else if (newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    if (BottomSheetController.this.content != null) {
                        BottomSheetController.this.content.onHalfExpanded();
                        Iterator iterator = BottomSheetController.this.listeners.iterator();

                        while(iterator.hasNext()) {
                            NavigationListener listener = (NavigationListener)iterator.next();
                            listener.onExit(content);
                        }
                        lastState = newState;
                    }
                } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    // While dragging, only the first event after showContent resets a search sheet's
                    // peek height, because the notified flag is then set.
                    if (BottomSheetController.this.content instanceof SearchBottomSheet) {
                        BottomSheetController.this.content.onDragging();
                        if (!notified) {
                            behavior.setPeekHeight(content.getPeekHeight());
                            notified = true;
                        }
                    }
                }
            }

            // Each slide offset goes first to the page, then to every listener along with the
            // current page.
            @Override
            public void onSlide(View view, float slideOffset) {
                BottomSheetController.this.onSlide(slideOffset);
                Iterator iterator = BottomSheetController.this.listeners.iterator();

                while(iterator.hasNext()) {
                    NavigationListener l = (NavigationListener)iterator.next();
                    l.onProgress(content, slideOffset);
                }

            }
        });
        this.setVisible(false);
    }

    /**
     * Search sheets fill the parent and turn off fit-to-contents, which the behavior needs before
     * its half-expanded ratio applies. All other pages wrap their content and fit to it.
     */
    private void applyHeight() {
        if (content instanceof SearchBottomSheet) {
            matchParentHeight();
        } else {
            wrapContentHeight();
        }
    }

    private void matchParentHeight() {
        behavior.setFitToContents(false);
        container.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        container.requestLayout();
    }

    private void wrapContentHeight() {
        behavior.setFitToContents(true);
        container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        container.requestLayout();
    }

    private void onSlide(float slideOffset) {
        if (this.content != null) {
            this.content.onSlide(slideOffset);
        }

    }

    /**
     * A search sheet's peek height goes back to its pixel value before collapsing.
     * setVisible(false) collapses the sheet whether animate is set or not; the page is then hidden
     * and closed, and the delayed attach check is scheduled.
     */
    void dismiss(boolean animate) {
        if (content instanceof SearchBottomSheet) {
            behavior.setPeekHeight(content.getPeekHeightPx());
        }
       if (animate) {
            this.collapseSheet();
        }

        this.setVisible(false);
        this.detachContent();
    }

    /**
     * True only when a page exists and its handleBack returns true.
     */
    boolean isPeekable() {
        return this.content != null && this.content.handleBack();
    }

    /**
     * Calls the page's onDragEnd; does nothing when no page is attached.
     */
    void refreshContent() {
        if (this.content != null) {
            this.content.onDragEnd();
        }

    }

    /**
     * When the behavior is already in the target state, no state callback will fire, so the page
     * hook and the listener notification are called directly. The same holds for expandSheet and
     * halfExpandSheet.
     */
    void collapseSheet() {
        if (this.behavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            this.behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (this.content != null) {
            this.content.onCollapsed();
            this.notifyOpened();
        }

    }

    private void expandSheet() {
        if (this.behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            this.behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else if (this.content != null) {
            this.content.onExpanded();
            notifyExpanded();
        }

    }

    private void halfExpandSheet() {
        if (this.behavior.getState() != BottomSheetBehavior.STATE_HALF_EXPANDED) {
            this.behavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        } else if (this.content != null) {
            this.content.onHalfExpanded();
            notifyCollapsed();
        }

    }

    /**
     * Hiding also forces the collapsed state and queues onStart to listeners, but only while
     * content exists.
     */
    void setVisible(boolean visible) {
        // 0 and 8 are View.VISIBLE and View.GONE; the container and the overlay always switch
        // together.
        if (visible) {
            this.container.setVisibility(0);
            this.overlay.setVisibility(0);
            this.visible = true;
        } else {
            // visible is cleared first, so a collapsed callback that arrives afterwards skips
            // onStep.
            this.visible = false;
            this.collapseSheet();
            this.container.setVisibility(8);
            this.overlay.setVisibility(8);
            if (content != null) {
                // If collapseSheet just queued onStep, this onStart replaces it through
                // postNotify.
                postNotify(() -> {
                    Iterator iterator = listeners.iterator();
                    while(iterator.hasNext()) {
                        NavigationListener listener = (NavigationListener)iterator.next();
                        listener.onStart();
                    }
                });
            }
        }
    }

    /**
     * This class has no method that removes a listener.
     */
    void addListener(NavigationListener l) {
        this.listeners.add(l);
    }

    /**
     * Returns 0 unless the sheet is collapsed, or half-expanded for a draggable page.
     */
    int getPeekHeight() {
        int state = this.behavior.getState();
        if (this.content != null && this.content.isDraggable() && state == BottomSheetBehavior.STATE_HALF_EXPANDED) {
            return this.content.getPeekHeightPx();
        } else {
            // Example: a collapsed sheet whose page reports getPeekHeight 120 returns 120, while
            // an expanded sheet returns 0 whatever the page.
            return state == BottomSheetBehavior.STATE_COLLAPSED ? (this.content != null ? this.content.getPeekHeight() : 0) : 0;
        }
    }

    /**
     * Re-reads the page's peek height into the behavior; search sheets also get their
     * half-expanded ratio recomputed from the pixel peek height.
     */
    void syncPeekHeight() {
        if (this.content != null) {
            this.behavior.setPeekHeight(this.content.getPeekHeight());
            if (content instanceof SearchBottomSheet)  {
                setHalfExpandedHeight(content.getPeekHeightPx());
            }
        }
    }

    /**
     * The behavior takes the half-expanded position as a ratio of the parent's height; before the
     * first layout the parent has no height and the previous ratio stays.
     */
    private void setHalfExpandedHeight(int height) {
        int parentHeight = ((View) container.getParent()).getHeight();
        // The bounds keep the ratio strictly between 0 and 1; a height of 0, or one at least as
        // large as the parent, leaves the previous ratio unchanged.
        if (height > 0 && height < parentHeight) {
            behavior.setHalfExpandedRatio(height / (float) parentHeight);
        }
    }

    /**
     * The returned listener forwards each request to this controller, and its dismiss always
     * animates.
     */
    OptionsBuilder.Listener createCallback() {
        return new OptionsBuilder.Listener() {
            @Override
            public void saveState(Bundle state) {
                BottomSheetController.this.saveState(state);
            }

            @Override
            public void halfExpandSheet() {
                BottomSheetController.this.halfExpandSheet();
            }

            @Override
            public void expandSheet() {
                BottomSheetController.this.expandSheet();
            }

            @Override
            public void collapseSheet() {
                BottomSheetController.this.collapseSheet();
            }

            @Override
            public void dismiss() {
                BottomSheetController.this.dismiss(true);
            }

            @Override
            public void syncPeekHeight() {
                BottomSheetController.this.syncPeekHeight();
            }
        };
    }

    /**
     * Replaces the stored Bundle for the same page class, so restoreState finds the newest one. A
     * Bundle without a class name is logged and still appended, and restoreState can never match
     * it.
     */
    private void saveState(Bundle state) {
        String className = state.getString("com.fenrelio.sdk.maps.BOTTOM_SHEET_CLASS_NAME");
        if (className != null) {
            Iterator iterator = this.savedStates.iterator();

            while(iterator.hasNext()) {
                Bundle savedState = (Bundle)iterator.next();
                String savedState_className = savedState.getString("com.fenrelio.sdk.maps.BOTTOM_SHEET_CLASS_NAME");
                if (savedState_className != null && savedState_className.equals(className)) {
                    this.savedStates.remove(savedState);
                    break;
                }
            }
        } else {
            Logger.logError("BottomSheet saved state Bundle should have BottomSheet.BUNDLE_CLASS_NAME property: " + state);
        }

        this.savedStates.add(state);
    }

    private void setContentView(View view) {
        if (view == null) {
            this.container.removeAllViews();
            this.setVisible(false);
        } else {
            if (!this.visible) {
                this.setVisible(true);
            }

            this.container.addView(view);
        }

    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process see it; the
     * payload extra is left out when the payload is null.
     */
    private void broadcast(int type, String action, Parcelable payload) {
        Intent intent = new Intent(action);
        intent.putExtra("com.fenrelio.sdk.BOTTOMSHEET_TYPE", type);
        if (payload != null) {
            intent.putExtra("com.fenrelio.sdk.BOTTOMSHEET_PAYLOAD", payload);
        }

        LocalBroadcastManager.getInstance(this.container.getContext()).sendBroadcast(intent);
    }
}
