/*
 * Abstract task bound to the MapOverlay given at construction; subclasses supply its delay and its
 * run and cancel behaviour.
 */
package com.fenrelio.smart;

/**
 * @hide
 */
@Deprecated
abstract class TimedTask {

    private final MapOverlay owner;

    public TimedTask(MapOverlay mapOverlay) {
        owner = mapOverlay;
    }

    public MapOverlay getOwner() {
        return owner;
    }

    public abstract long getDelay();

    public abstract void run(Object token);

    public abstract void cancel();
}
