/*
 * Sheet page whose back handling dismisses through the builder's listener and consumes the press
 * when a listener exists, otherwise reporting it unhandled.
 */
package com.fenrelio.smart;

import android.content.Context;

final class ActionHandler extends SheetPage {

    private final OptionsBuilder options;

    public ActionHandler(final Context context, final OptionsBuilder builder) {
        super(context, builder);
        this.options = builder;
    }

    @Override
    public boolean handleBack() {
        if (options.getListener() != null) {
            options.getListener().dismiss();
            return true;
        }
        return false;
    }

}
