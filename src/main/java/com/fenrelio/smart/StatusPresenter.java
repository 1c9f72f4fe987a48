/*
 * Drives a status overlay. Each show method marks the presenter visible and passes a view built by
 * LoadingScreens to the ViewCallback, while hide clears the flag and calls onHidden. The presenter
 * keeps no view of its own, so the callback decides how one view replaces another.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.view.View;

class StatusPresenter {
    private final Context context;
    private final ViewCallback view;
    private boolean visible = false;

    StatusPresenter(Context context, ViewCallback view) {
        this.context = context;
        this.view = view;
    }

    void showMessage(String message, View.OnClickListener action) {
        this.visible = true;
        view.onViewChanged(LoadingScreens.createMapStyleErrorView(context, message, action));
    }

    void showLoading() {
        this.visible = true;
        view.onViewChanged(LoadingScreens.createInitView(context));
    }

    void showOffline() {
        this.visible = true;
        view.onViewChanged(LoadingScreens.createProgressView(context));
    }

    void showEmpty() {
        this.visible = true;
        view.onViewChanged(LoadingScreens.createNotStartedView(context));
    }

    void hide() {
        this.visible = false;
        view.onHidden();
    }

    void showLoadError(SdkLoadException error) {
        this.visible = true;
        view.onViewChanged(LoadingScreens.createErrorView(context, error));
    }

    void showRetry(View.OnClickListener action) {
        this.visible = true;
        view.onViewChanged(LoadingScreens.createBluetoothProblemView(context, action));
    }

    void showOfflineWithAction(View.OnClickListener action) {
        this.visible = true;
        view.onViewChanged(LoadingScreens.createInternetRequiredView(context, action));
    }

    void showAction(View.OnClickListener action) {
        this.visible = true;
        view.onViewChanged(LoadingScreens.createFatalBluetoothView(context, action));
    }

    /**
     * Reflects only the latest show or hide call made through this presenter, not whether the
     * callback actually displayed anything.
     */
    boolean isShowing() {
        return visible;
    }

    /**
     * Receiver of the status views. onViewChanged may be called several times without onHidden in
     * between when one status replaces another.
     */
    interface ViewCallback {
        void onViewChanged(View view);

        void onHidden();
    }
}
