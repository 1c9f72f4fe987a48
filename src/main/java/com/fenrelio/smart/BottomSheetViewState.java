package com.fenrelio.smart;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The current layout state of a bottom sheet.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface BottomSheetViewState {

    /**
     * The bottom sheet is hidden from view.
     */
    int HIDDEN = 0;

    /**
     * The bottom sheet shows in collapsed view.
     */
    int COLLAPSED = 1;

    /**
     * The bottom sheet shows at half height.
     */
    int HALF_EXPANDED = 2;

    /**
     * The bottom sheet is fully expanded.
     */
    int EXPANDED = 3;
}
