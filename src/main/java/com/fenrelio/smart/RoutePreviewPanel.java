package com.fenrelio.smart;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Bottom sheet page of a route preview: the destination with the route's distance and time, a
 * button that starts navigation on the previewed route and one that drops the preview.
 */
class RoutePreviewPanel extends SheetPage {
    private final RoutePlanBuilder options;

    public RoutePreviewPanel(Context context, OptionsBuilder data) {
        super(context, data);
        options = (RoutePlanBuilder) data;

        View rootView = View.inflate(context, R.layout.sp_bottomsheet_route_preview, null);
        ((TextView) rootView.findViewById(R.id.route_preview_title)).setText(options.getPlan().name);
        ((TextView) rootView.findViewById(R.id.route_preview_summary)).setText(
                InstructionFormatters.getFormatter().formatRouteSummary(context, options.getRoute()));

        rootView.findViewById(R.id.route_preview_start).setOnClickListener(v -> options.getGeoSource().refreshRoute());
        rootView.findViewById(R.id.route_preview_close).setOnClickListener(v -> cancel());

        measureAndSetPeekHeight(rootView);
        setView(rootView);
    }

    private void cancel() {
        options.getGeoSource().clearRoute();
    }

    @Override
    public boolean handleBack() {
        cancel();
        return true;
    }
}
