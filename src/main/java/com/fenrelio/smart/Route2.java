package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.List;

/**
 * @hide
 */
final class Route2 {
    /**
     * Built only through Builder.build(), which guarantees destination is non-null and the three
     * strategy fields below have defaults. layoutStrategy has no default and may be null.
     */
    public final SteerLocation origin;
    public final List<Waypoint> waypoints;
    public final List<List<Waypoint>> waypointGroups;
    public final SteerLocation destination;
    public final int goalDistanceThreshold;
    public final int rerouteThreshold;
    public final int retryCount;
    public final boolean enabled;
    public final String name;
    public final int previewCameraPadding;
    public final MarkerStyleFactory costFunction;
    public final MarkerStyleFactory routingStrategy;
    public final MarkerStyleFactory layoutStrategy;
    public final MarkerStyleFactory navigationStrategy;
    public final double snapThreshold;
    public final boolean accessibilityEnabled;
    public final boolean reroutable;

    @Override
    public String toString() {
        // Only the name and the waypoint count are described, so log lines stay short for long
        // routes.
        return SdkUtils.describeObject(this, "name=" + name, "waypoints=" + waypoints.size());
    }

    /**
     * Defaults are read from SdkConfig and SdkPreferences when the builder is created, not when
     * build() runs. Later config changes do not affect an existing builder.
     */
    public static class Builder {
        private SteerLocation origin = null;
        private final List<Waypoint> waypoints = new ArrayList<>();
        private List<List<Waypoint>> waypointGroups = new ArrayList<>();
        private SteerLocation destination = null;
        private int goalDistanceThreshold = SdkConfig.getInstance().getMaxResults();
        private int rerouteThreshold = SdkConfig.getInstance().getLocationTimeout();
        private int retryCount = SdkConfig.getInstance().getRetryCount();
        private boolean enabled = true;
        private String name = "";
        private int previewCameraPadding = 250;
        private MarkerStyleFactory costFunction;
        private MarkerStyleFactory routingStrategy;
        private MarkerStyleFactory layoutStrategy;
        private MarkerStyleFactory navigationStrategy;
        /**
         * -1 is the "not set" value, because build() does not validate it.
         */
        private double snapThreshold = -1;
        private boolean accessibilityEnabled = SdkPreferences.getInstance().getBoolean("sp_preferences_accessibility", false);

        /**
         * Reroutable control
         */
        private boolean reroutable = true;

        /**
         * Adds waypoints. If a destination has already been set, the waypoints are inserted
         * before it.
         *
         * @param extra waypoints to add.
         * @return Route2.Builder instance for fluent interface support.
         */
        public Builder addWaypoints(List<Waypoint> extra) {
            // The setDestination methods append the destination as the last waypoint. It is taken
            // off the end, the new waypoints are appended, and it is put back. This keeps the
            // destination last, e.g. [A, D] plus [B, C] becomes [A, B, C, D].
            if (destination != null) {
                // Waypoint list always ends with destination, make room for more
                Waypoint destination = waypoints.get(waypoints.size() - 1);
                // remove(Object) drops the first equal element. If an identical waypoint appears
                // earlier in the list, that one is removed instead of the tail.
                waypoints.remove(destination);
                waypoints.addAll(extra);
                waypoints.add(destination);
            } else {
                waypoints.addAll(extra);
            }
            return this;
        }

        /**
         * Set origin, beginning of the navigation.
         *
         * @param origin Location featured required for route navigation.
         * @return Route2.Builder instance for fluent interface support.
         */
        public Builder setOrigin(SteerLocation origin) {
            this.origin = origin;
            return this;
        }

        /**
         * Set destination, where navigation ends, for example exit, cash desk etc.
         *
         * @param destination Location featured required for route navigation.
         * @return Route2.Builder instance for fluent interface support.
         */
        public Builder setDestination(SteerLocation destination) {
            // Calling this twice leaves both destinations in the list. Only the last one is kept
            // in the destination field.
            waypoints.add(new Waypoint(destination));
            this.destination = destination;
            return this;
        }

        /**
         * Set destination, where navigation ends, from a place. The place title is used as the
         * route name if no name has been set.
         *
         * @param destination Place to navigate to.
         * @return Route2.Builder instance for fluent interface support.
         */
        public Builder setDestinationFeature(IndoorPlace destination) {
            // Same effect as setDestination, but the waypoint also carries the place title as its
            // name.
            waypoints.add(new Waypoint(destination));
            this.destination = LocationFactory.fromRecord(destination);
            // A name set earlier is never overwritten by the place title.
            if (this.name.isEmpty()) {
                this.name = destination.getTitle();
            }
            return this;
        }

        /**
         * @param reroutable whether route can be recalculated in case of going away from the path
         * @return Route2.Builder instance for fluent interface support.
         */
        public Builder setReroutable(boolean reroutable) {
            this.reroutable = reroutable;
            return this;
        }

        /**
         * Builds {@link Route2} object. Parameters specified with setter methods are used
         * to prepare configuration.
         * <p>Use at least destination() or waypoints() methods before calling this.</p>
         *
         * @return Route2 configuration instance.
         */
        public Route2 build() {
            // With no explicit destination, the last waypoint becomes the destination and supplies
            // the route name if none was set.
            if (waypoints.size() > 0 && destination == null) {
                Waypoint lastWaypoint = waypoints.get(waypoints.size() -1);
                destination = lastWaypoint.getLocation();
                if (name.isEmpty()) {
                    name = lastWaypoint.getName();
                }
            }

            // Fails when neither a destination nor any waypoint was given.
            if (destination == null) {
                throw new IllegalArgumentException("Destination cannot be null. Use destination() or waypoints() to add destination.");
            }
            if (retryCount < 0) {
                throw new IllegalArgumentException("retry() must be 0 or greater");
            }
            if (goalDistanceThreshold < 0) {
                throw new IllegalArgumentException("goalDistanceThreshold() must be 0 or greater");
            }
            // Unlike the other counters, zero is rejected here. The minimum is 1.
            if (rerouteThreshold < 1) {
                throw new IllegalArgumentException("rerouteThreshold() must be 1 or greater");
            }
            if (previewCameraPadding < 0) {
                throw new IllegalArgumentException("previewCameraPadding() must be 0 or greater");
            }
            // Missing strategies are filled with defaults, so consumers may assume these three are
            // non-null.
            if (costFunction == null) {
                costFunction = new SecondaryType();
            }
            if (routingStrategy == null) {
                routingStrategy = new RouteStyleProvider();
            }
            if (navigationStrategy == null) {
                navigationStrategy = new RouteLayerStyle();
            }
            return new Route2(this);
        }
    }

    private Route2(Builder builder) {
        this.origin = builder.origin;
        // The builder's lists are shared, not copied. Using the builder again after build()
        // changes this route's waypoints.
        this.waypoints = builder.waypoints;
        this.destination = builder.destination;
        this.goalDistanceThreshold = builder.goalDistanceThreshold;
        this.rerouteThreshold = builder.rerouteThreshold;
        this.retryCount = builder.retryCount;
        this.enabled = builder.enabled;
        this.name = builder.name;
        this.previewCameraPadding = builder.previewCameraPadding;
        this.costFunction = builder.costFunction;
        this.routingStrategy = builder.routingStrategy;
        this.layoutStrategy = builder.layoutStrategy;
        this.navigationStrategy = builder.navigationStrategy;
        this.snapThreshold = builder.snapThreshold;
        this.accessibilityEnabled = builder.accessibilityEnabled;
        this.waypointGroups = builder.waypointGroups;
        this.reroutable = builder.reroutable;
    }
}
