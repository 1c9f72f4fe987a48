/*
 * Builds and updates the navigation sheet from an EventBuilder state: the current step's icon and
 * five text lines, a list of upcoming steps, and spoken accessibility announcements. The
 * constructor inflates the layout, fills the labels and list, sets the peek height and disables
 * the geo source's controls. On each onAttach, the event type picks which labels refresh and what
 * is announced, then the step list is rebuilt. Cancel and back clear the route and turn the
 * controls back on.
 */
package com.fenrelio.smart;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Bottom sheet shown during navigation: the current step, the estimates and the remaining steps.
 */
class NavigationBottomSheet extends SheetPage {

    private final DirectionsAdapter adapter;
    /**
     * Root of the inflated layout; the labels, the list and every announcement use it.
     */
    private final View view2;
    private final ImageView stepIcon;
    private final TextView distanceText;
    private final TextView firstLineText;
    private final TextView secondLineText;
    private final TextView totalDistanceText;
    private final TextView totalTimeText;
    /**
     * The options passed in, cast to EventBuilder; any other options type makes the constructor
     * throw ClassCastException.
     */
    private final EventBuilder navigationState;

    public NavigationBottomSheet(Context context, OptionsBuilder intent) {
        super(context, intent);
        this.navigationState = (EventBuilder) intent;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the view reaches the sheet through setView below.
        ViewGroup view = (ViewGroup)
                inflater.inflate(R.layout.sp_bottom_sheet_navigation, null, false);

        stepIcon = view.findViewById(R.id.step_badge_image);
        distanceText = view.findViewById(R.id.step_badge_distance_to_next_step);
        firstLineText = view.findViewById(R.id.step_badge_directions_first_part);
        secondLineText = view.findViewById(R.id.step_badge_directions_second_part);
        totalDistanceText = view.findViewById(R.id.step_badge_total_distance_estimation);
        totalTimeText = view.findViewById(R.id.step_badge_total_time_estimation);

        this.view2 = view;

        updateLabels(context, navigationState);

        ImageButton imageButton = view2.findViewById(R.id.cancel_directions_button);
        imageButton.setOnClickListener(
                view1 -> NavigationBottomSheet.this.onCancelClicked()
        );

        adapter = new DirectionsAdapter(context);
        // Tapping a listed step focuses that step's feature through the map controller.
        adapter.setOnItemClickListener(u ->
                MapUtils.focusFeature(navigationState.getMapController(), u));

        RecyclerView recyclerView = view2.findViewById(R.id.directions_recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        // Here the list is filled only when there are steps and a current step; onAttach rebuilds
        // it in every case.
        if (!navigationState.getSteps().isEmpty() && navigationState.getRoute() != null) {
            updateRouteSteps(navigationState);
        }

        measureAndSetPeekHeight(
                view2.findViewById(R.id.sp_bottom_sheet_navigation_content));
        setView(view2);

        // Controls stay off while the sheet is shown; onCancelClicked turns them back on.
        if (intent.getGeoSource() != null) {
            intent.getGeoSource().setControlsEnabled(false);
        }
    }

    /**
     * Speaks the current and next instructions joined by a space, passing null where updateLabels
     * passes the guidance.
     */
    private void announceStep(Context context, EventBuilder navigationState) {
        ItemProvider formatOptions = navigationState.getCallback();
        GeoFeature step = navigationState.getRoute();

        StringBuilder textBuilder = new StringBuilder();
        textBuilder.append(
                InstructionFormatters.getFormatter()
                        .formatCurrent(context, formatOptions, step, null));
        textBuilder.append(" ");
        textBuilder.append(InstructionFormatters.getFormatter()
                .formatNext(context, formatOptions, step, null));

        view2.announceForAccessibility(textBuilder.toString());
    }

    /**
     * Fades the icon only when it changes, and writes all five lines from the same step and
     * guidance.
     */
    private void updateLabels(Context context, EventBuilder navigationState) {
        ItemProvider formatOptions = navigationState.getCallback();
        GeoFeature step = navigationState.getRoute();
        Guidance guidance = navigationState.getGuidance();

        // Update step Icon
        setIconWithAnimation(stepIcon, InstructionFormatters.getIconResolver()
                .getIconResource(context, step));

        // Update instructions
        distanceText.setText(InstructionFormatters.getFormatter()
                .formatDistanceToNext(context, formatOptions, step, guidance));
        firstLineText.setText(InstructionFormatters.getFormatter()
                .formatCurrent(context, formatOptions, step, guidance));
        secondLineText.setText(InstructionFormatters.getFormatter()
                .formatNext(context, formatOptions, step, guidance));
        totalDistanceText.setText(InstructionFormatters.getFormatter()
                .formatRemainingDistance(context, formatOptions, step, guidance));
        totalTimeText.setText(InstructionFormatters.getFormatter()
                .formatCurrentDuration(context, formatOptions, step, guidance));
    }

    /**
     * Clears the route and turns back on the controls that the constructor turned off.
     */
    private void onCancelClicked() {
        navigationState.getGeoSource().clearRoute();
        navigationState.getGeoSource().setControlsEnabled(true);
    }

    /**
     * Back does the same as the cancel button and returns true.
     */
    @Override
    public boolean handleBack() {
        onCancelClicked();
        return true;
    }

    private void updateForStatus(Context context, EventBuilder navigationState) {
        // Only three event types act. Type 3 refreshes the labels and speaks the step, 4 refreshes
        // them and may speak the distance, and 5 shows arrival. Any other type leaves the labels
        // as they are.
        switch (navigationState.getEventType()) {
            case 3:
                updateLabels(context, navigationState);
                announceStep(context, navigationState);
                break;
            case 4:
                updateLabels(context, navigationState);
                announceDistance(context, navigationState);
                break;
            case 5:
                showDestinationReached(context);
                view2.announceForAccessibility(
                        context.getString(R.string.sp_destination_reached));
                break;
        }
    }

    @Override
    public void onAttach(Context context, OptionsBuilder intent) {
        EventBuilder navigationState = (EventBuilder) intent;
        updateForStatus(context, navigationState);
        // The step list is rebuilt for every event, arrival included.
        updateRouteSteps(navigationState);
    }

    private void announceDistance(Context context, EventBuilder navigationState) {
        ItemProvider formatOptions = navigationState.getCallback();
        GeoFeature step = navigationState.getRoute();
        Guidance guidance = navigationState.getGuidance();
        StringBuilder textBuilder = new StringBuilder();
        // Speaks only when the formatted distance is exactly "0 m"; "12 m" or any other spelling
        // of zero says nothing. The spoken text is the next instruction without guidance.
        if (InstructionFormatters.getFormatter()
                .formatDistanceToNext(context, formatOptions, step, guidance)
                .compareTo("0 m") == 0) {
            textBuilder.append(InstructionFormatters.getFormatter()
                    .formatNext(context, formatOptions, step, null));
            view2.announceForAccessibility(textBuilder.toString());
        }
    }

    private void showDestinationReached(Context context) {
        // Arrival shows the default icon and the destination text, and blanks the other three
        // lines.
        setIconWithAnimation(stepIcon, InstructionFormatters.getIconResolver()
                .getDefaultIconResource());
        firstLineText.setText(InstructionFormatters.getFormatter()
                .getDestinationReachedText(context));
        secondLineText.setText("");
        totalDistanceText.setText("");
        totalTimeText.setText("");
    }

    private static void setIconWithAnimation(final ImageView icon,
            @DrawableRes final int newIconId) {

        // The view tag holds the last id set here, and the comparison unboxes it, so ids compare
        // by value. On the first call the tag is null, so the image is set directly, as it is for
        // 7 followed by 7. For 7 followed by 9, the icon fades out over 300 ms, swaps at the end,
        // then fades back in over 300 ms.
        Integer currentIconId = (Integer) icon.getTag();
        boolean gonnaWiggle = (currentIconId != null) && (currentIconId != newIconId);
        int duration = 300;

        if (gonnaWiggle) {
            icon.setAlpha(1f);
            icon.setVisibility(View.VISIBLE);
            icon.animate()
                    .alpha(0f)
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            icon.setImageResource(newIconId);
                            icon.animate()
                                    .alpha(1f)
                                    .setDuration(duration)
                                    .setListener(null);
                        }
                    });
        } else {
            icon.setImageResource(newIconId);
        }
        // The tag changes at once, before any fade ends, so a later call compares against the new
        // id.
        icon.setTag(newIconId);
    }

    private void updateRouteSteps(EventBuilder navigationState) {
        // pos is the current step's index, or -1 when it is not in the list. With five steps, pos
        // 2 lists steps 3 and 4, and pos 4, the last, lists step 4 itself. pos -1 lists all five,
        // and no steps gives an empty list.
        int pos = navigationState.getSteps().indexOf(navigationState.getRoute());
        if (pos >= 0 && pos >= navigationState.getSteps().size() - 1) {
            adapter.setItems(
                    navigationState.getSteps()
                            .subList(pos, navigationState.getSteps().size()));
        } else {
            adapter.setItems(
            navigationState.getSteps().subList(pos + 1, navigationState.getSteps().size()));
        }

        // The adapter also gets the guidance, then notifyDataSetChanged redraws every row.
        adapter.setTextOptions(navigationState.getGuidance());
        adapter.notifyDataSetChanged();
    }
}
