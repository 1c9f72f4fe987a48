package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.List;

/**
 * A directions request handed to the directions engine; see {@link DirectionsRequest}.
 */
interface RouteRequest {

    /**
     * Drops the outstanding request: its running calculation is cancelled and it leaves the
     * engine's queue.
     */
    void cancel();

    /**
     * Builds a {@link DirectionsRequest} from a start and one or more destinations.
     */
    final class Builder {
        private SteerLocation start = null;
        private final List<SteerLocation> destinations = new ArrayList<>();
        private boolean accessible = false;

        Builder setStart(SteerLocation start) {
            this.start = start;
            return this;
        }

        Builder addDestination(SteerLocation destination) {
            destinations.add(destination);
            return this;
        }

        /**
         * The name only labels the destination; the request itself carries locations only.
         */
        Builder addNamedDestination(SteerLocation destination, String name) {
            return addDestination(destination);
        }

        Builder setAccessible(boolean accessible) {
            this.accessible = accessible;
            return this;
        }

        RouteRequest build() {
            // The accessible flag is the request's search mode flag (see DirectionsRequest).
            return new DirectionsRequest(start, destinations, 0, false, null, null, accessible);
        }
    }
}
