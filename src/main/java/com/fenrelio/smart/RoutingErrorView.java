/*
 * Builds the routing-failed bottom sheet view, wires its close button to the given listener and,
 * below API 23, sets a tinted error icon on its text.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

final class RoutingErrorView {

    static View createErrorView(final Context context, final View.OnClickListener listener) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With a null root, the layout's own root layout params are ignored until the caller adds
        // the view to a parent.
        View view = inflater.inflate(R.layout.sp_bottomsheet_navigation_error, null);

        view.findViewById(R.id.sp_bottomsheet_routing_failed_close_button).setOnClickListener(listener);

        // older platforms get the tinted error icon set in code
        if (Build.VERSION.SDK_INT < 23) {

            final TextView errorTextView = view.findViewById(R.id.sp_bottomsheet_routing_failed_text);

            // Arguments are start, top, end, bottom, so the icon sits above the text.
            errorTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, TintedDrawableBuilder.loadTintedDrawable(context.getResources(), R.drawable.ic_error, R.color.error_button), null, null);
        }

        return view;
    }
}
