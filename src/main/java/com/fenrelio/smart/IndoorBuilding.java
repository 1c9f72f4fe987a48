/*
 * Holds a building's levels keyed by level number, tracks which level is active, and picks a level
 * to show by default, falling back to the lowest number.
 */
package com.fenrelio.smart;

import java.util.HashMap;
import java.util.Map;

final class IndoorBuilding
{
    private final String id;
    private final int defaultLevelIndex;
    /**
     * Keyed by IndoorLevel.getNumber(); adding a level whose number already exists replaces the
     * earlier one.
     */
    private HashMap<Integer, IndoorLevel> levels = new HashMap<>();
    /**
     * Starts at 0 even when no level 0 exists, so getActiveLevel returns null until a present
     * level is set.
     */
    private int activeLevelIndex = 0;

    public IndoorBuilding(String id, int defaultLevelIndex)
    {
        this.id = id;
        this.defaultLevelIndex = defaultLevelIndex;
    }

    public IndoorLevel getActiveLevel()
    {
        return levels.get(activeLevelIndex);
    }

    public int getActiveLevelIndex()
    {
        return activeLevelIndex;
    }

    public IndoorLevel getResolvedLevel()
    {
        return levels.get(getResolvedLevelIndex());
    }

    /**
     * Uses the default index when that level exists or when there are no levels, and otherwise the
     * lowest level number. For example, levels -1, 2 and 3 with default 0 give -1. With no levels,
     * getResolvedLevel returns null.
     */
    public int getResolvedLevelIndex()
    {
        if (levels.containsKey(defaultLevelIndex) || levels.isEmpty())
        {
            return defaultLevelIndex;
        }
        else
        {
            int lowest = Integer.MAX_VALUE;
            for (int id : levels.keySet())
            {
                if (id < lowest)
                {
                    lowest = id;
                }
            }
            return lowest;
        }
    }

    public String getId()
    {
        return id;
    }

    /**
     * Returns the live map, so changes made by the caller alter the building.
     */
    public Map<Integer, IndoorLevel> getLevels()
    {
        return levels;
    }

    @Override
    public String toString()
    {
        return SdkUtils.describeWithName("IndoorBuilding", this,
                "id=" + id,
                "activeLevel=" + activeLevelIndex);
    }

    public void addLevel(IndoorLevel level)
    {
        levels.put(level.getNumber(), level);
    }

    /**
     * An unknown number is logged and leaves the active level unchanged.
     */
    public void setActiveLevel(int number)
    {
        if (hasLevelIndex(number))
        {
            this.activeLevelIndex = number;
        }
        else
        {
            Logger.write("[ ERROR ]", "Building " + this + " has no level index: " + number);
        }
    }

    public boolean hasLevelIndex(int number)
    {
        for (IndoorLevel level : levels.values())
        {
            if (level.getNumber() == number)
            {
                return true;
            }
        }
        return false;
    }
}
