package com.fenrelio.smart;

import java.util.Locale;

/**
 * An immutable progress snapshot; distances are in meters and times in seconds.
 */
final class Guidance {

    private final float nextStepDistance;
    private final float nextStepTime;
    private final float goalDistance;
    private final float goalTime;
    private final int levels;

    /**
     * Create a new instance of {@link Guidance} to
     * represent progress towards the goal.
     * @param nextStepDistance distance to next step
     * @param nextStepTime time required to complete the next step
     * @param goalDistance distance to the overall goal
     * @param goalTime estimated time to reach the destination
     * @param levels number of levels
     */
    @SuppressWarnings("SameParameterValue")
    public Guidance(float nextStepDistance, float nextStepTime,
                    float goalDistance, float goalTime, int levels) {
        this.nextStepDistance = nextStepDistance;
        this.nextStepTime = nextStepTime;
        this.goalDistance = goalDistance;
        this.goalTime = goalTime;
        this.levels = levels;
    }

    /**
     * Distance to the next guidance instruction event.
     * @return distance in meters
     */
    public float getNextStepDistance() {
        return nextStepDistance;
    }

    /**
     * Approximate time to the next guidance instruction.
     * @return duration in seconds
     */
    public float getNextStepTime() {
        return nextStepTime;
    }

    /**
     * Distance to the final destination.
     * @return distance in meters
     */
    public float getGoalDistance() {
        return goalDistance;
    }

    /**
     * Number of levels.
     * @return number of levels
     */
    public int getLevels() {
        return levels;
    }

    /**
     * Approximate time of arrival to the final destination.
     * @return duration in seconds
     */
    public float getGoalTime() {
        return goalTime;
    }

    @Override
    public String toString() {
        // For example, 12.34 m, 9.6 s, 100 m, 80 s and 2 levels give "<Progress next step: 12.3m
        // (10s), goal: 100.0m (80s) and 2 levels>".
        return String.format(Locale.US, "<Progress next step: %.1fm (%.0fs), "
                        + "goal: %.1fm (%.0fs) and %d levels>",
                getNextStepDistance(), getNextStepTime(),
                getGoalDistance(), getGoalTime(), getLevels());
    }
}
