package com.fenrelio.smart.listeners;

import com.fenrelio.smart.SmartMapObject;

/**
 * Only the bottom sheet callback is optional.
 */
public interface ViewStatusListener {

    /**
     * Callback when the view status changes.
     *
     * @param viewId          Id of the view configuration.
     * @param selectedMapObject Map Object related to the view.
     */
    void onViewStatusChanged(String viewId, SmartMapObject selectedMapObject);

    /**
     * Callback for event when BottomSheetView behavior is changed.
     *
     * @param newState the new bottom sheet state.
     */
    default void onBottomSheetStateChanged(int newState){}
}
