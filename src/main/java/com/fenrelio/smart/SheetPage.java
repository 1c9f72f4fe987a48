/*
 * Base for bottom-sheet pages. A page builds its view and calls setView, and keeps a peek height
 * that starts from a dimension resource and can be replaced. It also gets no-op hooks for sheet
 * movement and state, which subclasses override as needed; only handleBack must be implemented.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

abstract class SheetPage {
    private View view;
    private int peekHeight;
    private OnCloseListener callback = null;
    private Callback2 contentCallback = null;
    private OnDismissListener dismissListener = null;

    /**
     * Throws until setView has been called.
     */
    public final View getView() {
        if (view == null) throw new IllegalStateException("Call setView() first");
        return view;
    }

    public final void measureAndSetPeekHeight(View contentView) {
        // Two zero MeasureSpecs mean UNSPECIFIED, so the view reports its natural height with no
        // parent limit.
        contentView.measure(0, 0);
        int measuredHeight = contentView.getMeasuredHeight();
        setPeekHeight(measuredHeight);
    }

    public abstract boolean handleBack();

    public final void setView(View view) {
        this.view = view;
    }

    public SheetPage(Context context, OptionsBuilder data) {
        // Default peek height in pixels, read from the bottom_bar_peek dimension.
        peekHeight = context.getResources().getDimensionPixelSize(R.dimen.bottom_bar_peek);
    }

    public void onAttach(Context context, OptionsBuilder data) {
    }

    public void onCollapsed() {
    }

    public void onHide() {
    }

    public void onDragging() {
    }

    public void onExpanded() {
    }

    public void onHalfExpanded() {
    }

    public void onDragEnd() {
    }

    public void onSlide(float slideOffset) {
    }

    /**
     * By default a page cannot be dragged or dismissed and saves no state.
     */
    public boolean isDraggable() {
        return false;
    }

    public Parcelable saveState() {
        return null;
    }

    public void onRestoreState(Bundle savedInstanceState) {
    }

    OnCloseListener getCallback() {
        return callback;
    }

    final int getPeekHeight() {
        return peekHeight;
    }

    /**
     * Returns the same value as getPeekHeight but, unlike it, can be overridden.
     */
    public int getPeekHeightPx() {
        return peekHeight;
    }

    final public void setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
    }

    final public void setCallback(OnCloseListener callback) {
        this.callback = callback;
    }

    public boolean canDismiss() {
        return false;
    }

    interface Callback2<T> {
        void onResult(T r);
    }

    interface OnCloseListener {
        void onClose();
    }

    interface OnDismissListener {
        void onDismiss();
    }

}
