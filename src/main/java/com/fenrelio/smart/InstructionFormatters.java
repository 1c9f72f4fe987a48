/*
 * Turns route steps and live guidance values into localized display strings, and maps step names
 * to turn icon drawables. Two shared defaults, a text formatter and an icon resolver, are held in
 * static fields and handed out by the getters. Most text methods branch on the step's name string
 * ("go", "enter", the turn and floor-change names, "waypoint", "destination", "reroute"). When a
 * Guidance object is passed, live distance and time values replace the step's stored ones. Static
 * totals read only the first item of the route.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.List;

final class InstructionFormatters {

    /**
     * Shared icon resolver returned by getIconResolver; starts as a TurnIconProvider.
     */
    private static IconResolver iconResolver = new TurnIconProvider();

    /**
     * Shared formatter returned by getFormatter; starts as a TextInstructionFormatter.
     */
    private static InstructionFormatter formatter = new TextInstructionFormatter();

    public static InstructionFormatter getFormatter() {
        return formatter;
    }

    public static IconResolver getIconResolver() {
        return iconResolver;
    }

    /**
     * Formatting contract. The deprecated methods work from a step alone. The others take the
     * route, the current step and an optional Guidance, which may be null, and fall back to the
     * step's stored values when it is.
     */
    interface InstructionFormatter {
        @Deprecated
        String formatStep(Context context, GeoFeature step);

        @Deprecated
        String formatStepWithGuidance(Context context, GeoFeature step, Guidance guidance);

        @Deprecated
        String formatRouteSummary(Context context, ItemProvider route);

        String formatCurrent(Context context, ItemProvider route, GeoFeature step,
                             Guidance navigationEngine);

        String formatNext(Context context, ItemProvider route, GeoFeature currentStep,
                          Guidance navigationEngine);

        String formatCurrentDuration(Context context, ItemProvider route, GeoFeature currentStep,
                                     Guidance navigationEngine);

        String formatRemainingDistance(Context context, ItemProvider route, GeoFeature currentStep,
                                       Guidance navigationEngine);

        /**
         * Gives text for reaching the destination.
         *
         * @param context Context for getting the string resource.
         * @return Text informing the user that destination has been reached.
         */
        String getDestinationReachedText(Context context);

        String formatDistanceToNext(Context context, ItemProvider route, GeoFeature currentStep,
                                    Guidance navigationEngine);
    }

    /**
     * Maps a step to a drawable resource id, with a fallback id for callers to use when no
     * specific icon applies.
     */
    interface IconResolver {

        int getIconResource(Context context, GeoFeature step);

        int getDefaultIconResource();

    }

    /**
     * Builds every string from Android string resources through String.format. Name, label and id
     * are passed through the shared translator first, except where a raw waypoint name or id is
     * used.
     */
    public static class TextInstructionFormatter implements InstructionFormatter {

        /**
         * Returns "" when guidance is null or the step is a reroute. Otherwise the live next-step
         * distance from guidance is put into the step format, not the step's own distance.
         */
        @Override
        @Deprecated
        public String formatStepWithGuidance(Context context, GeoFeature step, Guidance guidance) {
            String stepString = "";
            if (guidance != null) {
                String formatString = context.getString(R.string.sp_step_format);
                // Label and id translations may be null, so the transport wording below is used
                // only when both are present.
                String localizedName = LocalizationHelper.getTranslator().translate(context, step.getName());
                String localizedLabel = LocalizationHelper.getTranslator().translate(context, step.getLabel());
                String localizedId = LocalizationHelper.getTranslator().translate(context, step.getId());

                // The step and its name must be non-null, because the name is compared directly.
                if (step.getName().equals("go")) {
                    String actionString = localizedName;
                    // A "go" step with both label and id becomes the take-transport sentence,
                    // which is then placed into the step format together with the distance.
                    if (localizedLabel != null && localizedId != null) {
                        actionString = context.getString(R.string.sp_take_transportation_format);
                        actionString = String.format(actionString, localizedLabel, localizedId);
                    }

                    // The distance is rounded up to a whole number, for example 12.1 becomes 13.
                    stepString = String.format(formatString, (int) Math.ceil(guidance.getNextStepDistance()), actionString);
                } else if (step.getName().equals("enter")) {
                    // An "enter" step with transport details gives only the while-in-transport
                    // sentence, with no distance.
                    if (localizedLabel != null && localizedId != null) {
                        stepString = context.getString(R.string.sp_while_in_transportation_format);
                        stepString = String.format(stepString, localizedLabel, localizedId);
                    } else {
                        stepString = String.format(formatString, (int) Math.ceil(guidance.getNextStepDistance()), localizedName);
                    }
                } else if (step.getName().equals("reroute")) {
                    // rerouting, do nothing
                } else {
                    stepString = String.format(formatString, (int) Math.ceil(guidance.getNextStepDistance()), localizedName);
                }
            }
            return stepString;
        }

        /**
         * Same branching as formatStepWithGuidance, but the distance comes from the step itself
         * and more step names are handled. Names not listed give "".
         */
        @Override
        @Deprecated
        public String formatStep(Context context, GeoFeature step) {
            String localizedName = LocalizationHelper.getTranslator().translate(context, step.getName());
            String localizedLabel = LocalizationHelper.getTranslator().translate(context, step.getLabel());
            String localizedId = LocalizationHelper.getTranslator().translate(context, step.getId());

            String formatString = context.getString(R.string.sp_step_format);

            // Switching on a null string throws NullPointerException, so the step name must be
            // set.
            switch (step.getName()) {
                case "enter":
                    if (localizedLabel != null && localizedId != null) {
                        localizedName = String.format(context.getString(R.string.sp_while_in_transportation_format), localizedLabel, localizedId);
                    } else {
                        localizedName = String.format(formatString, (int) Math.ceil(step.getDistance()), localizedName);
                    }

                    break;
                // After the transport text replaces localizedName, control falls through, so that
                // text is also wrapped in the step format with the distance.
                case "go":
                    if (localizedLabel != null && localizedId != null) {
                        localizedName = String.format(context.getString(R.string.sp_take_transportation_format), localizedLabel, localizedId);
                    }
                    // fall through

                case "turn_sharp_left":
                case "turn_left":
                case "turn_slight_left":
                case "continue":
                case "turn_slight_right":
                case "turn_right":
                case "turn_sharp_right":
                case "go_upwards":
                case "go_downwards":
                    // For example, a distance of 45.2 gives 46 in the step format.
                    localizedName = String.format(formatString, (int) Math.ceil(step.getDistance()), localizedName);

                    break;

                case "waypoint":
                    if (step instanceof RouteWaypoint) {
                        RouteWaypoint point = (RouteWaypoint) step;
                        // The waypoint's own name is used as it is, without translation.
                        localizedName = point.getWaypoint().getName();
                    } else {
                        localizedName = "";
                    }

                    break;

                case "destination":
                    if (step instanceof RouteWaypoint) {
                        // Only a RouteWaypoint destination shows text, and it shows the step's raw
                        // id, not a translated one.
                        localizedName = step.getId();
                    } else {
                        localizedName = "";
                    }
                    break;

                case "reroute":
                    localizedName = context.getString(R.string.sp_rerouting);
                    break;

                default:
                    localizedName = "";
                    break;
            }

            return localizedName;
        }

        @Override
        public String getDestinationReachedText(Context context) {
            return context.getString(R.string.sp_destination_reached);
        }

        /**
         * Rounds to whole seconds and switches to minutes once the rounded value reaches 60. For
         * example, 59.4 stays at 59 seconds, while 59.6 rounds to 60 and is converted by
         * SdkUtils.secondsToMinutes.
         */
        private static String formatDuration(Context context, double seconds) {
            String formatString = context.getString(R.string.sp_step_total_travel_time_estimation_format);

            int durationValue = (int) Math.round(seconds);
            String durationUnits = context.getString(R.string.sp_seconds);

            if (durationValue >= 60) {
                durationUnits = context.getString(R.string.sp_minutes);
                durationValue = SdkUtils.secondsToMinutes(durationValue);
            }

            return String.format(formatString, durationValue, durationUnits);
        }

        /**
         * Below 1000 the value is rounded to whole meters. At 1000 or more it is shown in
         * kilometers with up to two decimals, using the default locale's separator.
         */
        private static String formatDistance(Context context, double distance) {
            String formatString = context.getString(R.string.sp_step_total_distance_estimation_format);
            String distanceUnits = context.getString(R.string.sp_meters);
            String distanceValue = "" + Math.round(distance);

            // For example, 1234.567 becomes "1.23" kilometers, and 2000 becomes "2" because "#.##"
            // drops trailing zeros.
            if (distance >= 1000) {
                distanceUnits = context.getString(R.string.sp_kilometers);
                DecimalFormat df = new DecimalFormat("#.##");
                distanceValue = df.format(distance / 1000);
            }

            String result = String.format(formatString, distanceValue, distanceUnits);

            return result;
        }

        /**
         * Only the first item of the route is read. A step not found in it gives "".
         */
        private static String formatDurationFrom(Context context, ItemProvider route, GeoFeature step) {
            double remaining = 0.0;

            // The route must have at least one item; get(0) on an empty list throws.
            RouteProvider routeLeg = route.getItems().get(0);
            // indexOf matches by equals, unlike the along-route methods, which match by identity.
            int index = routeLeg.getSteps().indexOf(step);
            if (index != -1) {
                // Sums from the matched step through the last one, inclusive. For durations 10, 20
                // and 30 with the middle step current, the result is 50.
                for (int i = index; i < routeLeg.getSteps().size(); i++) {
                    remaining += routeLeg.getSteps().get(i).getDuration();
                }

                return formatDuration(context, remaining);
            }
            return "";
        }

        /**
         * Same as formatDurationFrom, but sums step distances and formats them as a distance.
         */
        private static String formatDistanceFrom(Context context, ItemProvider route, GeoFeature step) {
            double remaining = 0.0;

            RouteProvider routeLeg = route.getItems().get(0);
            int index = routeLeg.getSteps().indexOf(step);
            if (index != -1) {
                for (int i = index; i < routeLeg.getSteps().size(); i++) {
                    remaining += routeLeg.getSteps().get(i).getDistance();
                }

                return formatDistance(context, remaining);
            }
            return "";
        }

        /**
         * Text for the current step when no guidance is available. It uses the int-distance
         * current-action format, and the label and id translations as transport details.
         */
        static private String formatCurrentStep(Context context, GeoFeature currentStep) {
            // action starts as the translated label, and every branch below replaces it with the
            // final text.
            String action = LocalizationHelper.getTranslator().translate(context, currentStep.getLabel());
            String transportation = LocalizationHelper.getTranslator().translate(context, currentStep.getId());

            String formatString = context.getString(R.string.sp_step_current_action_int_format);

            switch (currentStep.getName()) {
                case "enter":
                    if (action != null && transportation != null) {
                        formatString = context.getString(R.string.sp_while_in_transportation_format);
                        action = String.format(formatString, action, transportation);
                    } else {
                        // Without transport details, only the rounded-up step distance fills the
                        // format.
                        action = String.format(formatString, (int) Math.ceil(currentStep.getDistance()));
                    }

                    break;
                // Unlike formatStep, "go" gets no transport wording here. It is treated like a
                // turn.
                case "go":
                case "turn_sharp_left":
                case "turn_left":
                case "turn_slight_left":
                case "continue":
                case "turn_slight_right":
                case "turn_right":
                case "turn_sharp_right":
                case "go_upwards":
                case "go_downwards":
                    action = String.format(formatString, (int) Math.ceil(currentStep.getDistance()));

                    break;

                case "waypoint":
                    if (currentStep instanceof RouteWaypoint) {
                        RouteWaypoint point = (RouteWaypoint) currentStep;
                        action = point.getWaypoint().getName();
                    } else {
                        action = "";
                    }

                    break;

                case "destination":
                    if (currentStep instanceof RouteWaypoint) {
                        action = currentStep.getId();
                    } else {
                        action = "";
                    }

                    break;

                case "reroute":
                    action = context.getString(R.string.sp_rerouting);
                    break;

                default:
                    action = "";
                    break;
            }
            return action;
        }

        /**
         * Walks the first item's steps. The current step adds the live next-step distance, and
         * each later step adds its full distance. This sum is shown only if a RouteWaypoint
         * appears anywhere in the list; otherwise the result is just the live next-step distance.
         */
        private static String distanceAlongRoute(Context context, ItemProvider route,
                                                 GeoFeature currentStep, Guidance navigationEngine) {
            boolean show = false;
            boolean passed = false;
            double remainingDistance = 0.0;

            for (GeoFeature step : route.getItems().get(0).getSteps()) {
                // Set by any RouteWaypoint, whether it comes before or after the current step.
                if (step instanceof RouteWaypoint) {
                    show = true;
                }

                // Matched by reference. If currentStep is not in the list, nothing is added and
                // the total stays 0.
                if (step == currentStep) {
                    passed = true;

                    // For example, with steps 100, 200 and 300, the middle one current and a live
                    // value of 50, the total is 50 + 300 = 350.
                    double stepDistance = navigationEngine.getNextStepDistance();
                    remainingDistance += stepDistance;
                    continue;
                }

                if (passed) {
                    remainingDistance = remainingDistance + step.getDistance();
                }
            }

            if (show) {
                return formatDistance(context, remainingDistance);
            }

            return formatDistance(context, navigationEngine.getNextStepDistance());
        }

        /**
         * Mirrors distanceAlongRoute with the live next-step time and step durations.
         */
        private static String durationAlongRoute(Context context, ItemProvider route,
                                                 GeoFeature currentStep, Guidance navigationEngine) {
            boolean show = false;
            boolean passed = false;
            double remainingTime = 0.0;

            for (GeoFeature step : route.getItems().get(0).getSteps()) {
                if (step instanceof RouteWaypoint) {
                    show = true;
                }

                if (step == currentStep) {
                    passed = true;

                    double stepTime = navigationEngine.getNextStepTime();
                    remainingTime += stepTime;
                    continue;
                }

                if (passed) {
                    remainingTime = remainingTime + step.getDuration();
                }
            }

            if (show) {
                return formatDuration(context, remainingTime);
            }

            // Without a RouteWaypoint, the fallback is the engine's goal time, not the next-step
            // time.
            return formatDuration(context, navigationEngine.getGoalTime());
        }

        /**
         * With guidance, only the live distance to the next step is shown. Without it, the
         * step-based text is used.
         */
        @Override
        public String formatCurrent(Context context, ItemProvider route, GeoFeature currentStep, Guidance navigationEngine) {
            if (navigationEngine != null) {
                return String.format(
                        context.getString(R.string.sp_step_current_action_string_format),
                        formatDistance(context, navigationEngine.getNextStepDistance()));
            } else {
                return formatCurrentStep(context, currentStep);
            }
        }

        /**
         * Describes the upcoming manoeuvre from the step's translated name. "go" and "enter" may
         * get transport wording, the turn and floor-change names are wrapped in the next-action
         * format, and everything else gives "".
         */
        @Override
        public String formatNext(Context context, ItemProvider route, GeoFeature currentStep, Guidance navigationEngine) {
            String actionType = LocalizationHelper.getTranslator().translate(context, currentStep.getName());
            String action = LocalizationHelper.getTranslator().translate(context, currentStep.getLabel());
            String transportation = LocalizationHelper.getTranslator().translate(context, currentStep.getId());

            String formatString = context.getString(R.string.sp_step_next_action_format);

            switch (currentStep.getName()) {
                case "go":
                    actionType = formatTransportText(context, actionType,
                            action, transportation, formatString,
                            R.string.sp_take_transportation_format);

                    break;

                case "enter":
                    actionType = formatTransportText(context, actionType,
                            action, transportation, formatString,
                            R.string.sp_while_in_transportation_format);

                    break;

                case "turn_sharp_left":
                case "turn_left":
                case "turn_slight_left":
                case "continue":
                case "turn_slight_right":
                case "turn_right":
                case "turn_sharp_right":
                case "go_upwards":
                case "go_downwards":
                    actionType = String.format(formatString,
                            actionType);

                    break;

                case "waypoint":
                case "destination":
                    actionType = "";
                    break;

                default:
                    actionType = "";
                    break;
            }

            return actionType;
        }

        /**
         * When both label and id translations exist, the transport format and the label are
         * lowercased with the default locale and filled in. Otherwise the translated name is kept.
         * Either way the result is wrapped in the next-action format.
         */
        private static String formatTransportText(Context context, String actionType, String action, String transportation, String formatString, int formatResId) {
            if (action != null && transportation != null) {
                actionType = String.format(
                        context.getString(formatResId).toLowerCase(),
                        action.toLowerCase(),
                        transportation);
            }
            return String.format(
                    formatString,
                    actionType);
        }

        /**
         * With guidance, uses the live walk along the route; without it, the static sum from the
         * current step onward.
         */
        @Override
        public String formatRemainingDistance(Context context, ItemProvider route, GeoFeature currentStep, Guidance navigationEngine) {
            if (navigationEngine != null) {
                return distanceAlongRoute(context, route, currentStep, navigationEngine);
            } else {
                return formatDistanceFrom(context, route, currentStep);
            }
        }

        /**
         * With guidance, uses the live walk along the route; without it, the static sum of step
         * durations from the current step onward.
         */
        @Override
        public String formatCurrentDuration(Context context, ItemProvider route, GeoFeature currentStep, Guidance navigationEngine) {
            if (navigationEngine != null) {
                return durationAlongRoute(context, route, currentStep, navigationEngine);
            } else {
                return formatDurationFrom(context, route, currentStep);
            }
        }

        /**
         * Returns "" only when there is no guidance and the step is a reroute. Otherwise it shows
         * the live distance, or the step's distance rounded up.
         */
        @Override
        public String formatDistanceToNext(Context context, ItemProvider route, GeoFeature currentStep, Guidance navigationEngine) {
            if (navigationEngine != null) {
                return formatDistance(context, navigationEngine.getNextStepDistance());
            } else if (!currentStep.getName().equals("reroute")) {
                return String.format(context.getString(R.string.sp_step_distance_to_next_format),
                        (int) Math.ceil(currentStep.getDistance()));
            } else {
                return "";
            }
        }

        /**
         * routes must contain at least one item, because get(0) is read.
         */
        @Override
        @Deprecated
        public String formatRouteSummary(final Context context, ItemProvider routes) {
            double distance = 0;
            double time = 0;

            // Sums distance and duration over the first item's steps only.
            RouteProvider route = routes.getItems().get(0);
            for (GeoFeature step : route.getSteps()) {
                distance += step.getDistance();
                time += step.getDuration();
            }

            return formatSummary(context, distance, time);
        }

        /**
         * Applies the same unit rules as formatDuration and formatDistance, but fills one combined
         * destination format.
         */
        @Deprecated
        public String formatSummary(final Context context, double distance, double time) {
            String formatString = context.getString(R.string.sp_destination_format);

            int routeTime = (int) Math.round(time);
            String timeUnits = context.getString(R.string.sp_seconds);

            if (routeTime >= 60) {
                timeUnits = context.getString(R.string.sp_minutes);
                routeTime = SdkUtils.secondsToMinutes(routeTime);
            }

            String distanceUnits = context.getString(R.string.sp_meters);
            String distanceValue = "" + Math.round(distance);

            if (distance >= 1000) {
                distanceUnits = context.getString(R.string.sp_kilometers);
                DecimalFormat df = new DecimalFormat("#.##");
                distanceValue = df.format(distance / 1000);
            }

            // Argument order is distance value, distance units, time value, time units, to match
            // the destination format.
            String result = String.format(formatString, distanceValue, distanceUnits, routeTime, timeUnits);

            return result;
        }
    }

    /**
     * Picks a drawable for a step by its name, ignoring the context.
     */
    public static class TurnIconProvider implements InstructionFormatters.IconResolver {

        @Override
        public int getIconResource(Context context, GeoFeature step) {
            // Stays 0 for any name not listed, so callers can tell that no specific icon matched.
            int resId = 0;
            switch (step.getName()) {
                case "turn_sharp_left":
                    resId = R.drawable.ic_turn_sharp_left;
                    break;
                case "turn_left":
                    resId = R.drawable.ic_turn_left;
                    break;
                case "turn_slight_left":
                    resId = R.drawable.ic_turn_slight_left;
                    break;
                case "go":
                case "continue":
                    resId = R.drawable.ic_turn_straight;
                    break;
                case "turn_slight_right":
                    resId = R.drawable.ic_turn_slight_right;
                    break;
                case "turn_right":
                    resId = R.drawable.ic_turn_right;
                    break;
                case "turn_sharp_right":
                    resId = R.drawable.ic_turn_sharp_right;
                    break;
                case "enter":
                    resId = R.drawable.ic_enter;
                    break;
                case "waypoint":
                case "destination":
                    resId = R.drawable.ic_destination_pin;
                    break;

                case "go_upwards":
                case "go_downwards":
                    resId = R.drawable.ic_updown;
                    break;
                case "reroute": {
                    resId = R.drawable.ic_refresh_large;
                    break;
                }
            }

            return resId;
        }

        /**
         * The destination pin, the same icon used for waypoint and destination steps.
         */
        @Override
        public int getDefaultIconResource() {
            return R.drawable.ic_destination_pin;
        }
    }


}
