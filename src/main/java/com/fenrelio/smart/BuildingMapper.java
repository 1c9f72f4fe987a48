/*
 * Converts IndoorPlace records into MapItem entries for search and display. Each conversion loads
 * the building list into static state if needed and classifies the record as a building or a level
 * place. For level places it looks up the parent building and floor name, then it reads optional
 * feature properties and fills a StepBuilder. init must run before any conversion, since the
 * building query and icon lookup use the stored application context.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class BuildingMapper {
    /**
     * Shared by every conversion and queried again while null or empty, so an empty result is
     * retried on the next record.
     */
    private static Context appContext;
    private static List<IndoorPlace> buildings;

    static void init(Context context) {
        BuildingMapper.appContext = context.getApplicationContext();
    }

    /**
     * Subtype exactly "building" gives 0; otherwise a non-empty name gives 2 and an empty one
     * gives 1, e.g. subtype "room" with name "" gives 1.
     */
    private static int getLevelType(IndoorPlace record) {
        boolean isBuilding = record.getSubType().compareTo("building") == 0;

        int levelType = 0;
        if(!isBuilding) {
            if(!record.getName().isEmpty()) {
                levelType = 2;
            } else {
                levelType = 1;
            }
        }
        return levelType;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a record with neither title nor description
     * yields an empty string.
     */
    private static String getDisplayName(IndoorPlace record) {
        if(!TextUtils.isEmpty(record.getTitle())) {
            return record.getTitle();
        }
        if(!TextUtils.isEmpty(record.getDescription())) {
            return record.getDescription();
        }
        return "";
    }

    public static MapItem toRouteInfo(IndoorPlace record) {
        loadBuildings();

        int levelType = getLevelType(record);

        final SteerLocation location = LocationFactory.fromRecord(record);

        String building = null;
        String available = null;
        boolean shouldZoomToVenue = true;
        int image = 0;
        // Level places never zoom to a default layer; building, floor name and icon stay null,
        // null and 0 when no loaded building shares the building reference.
        if(levelType == 1 || levelType == 2) {
            shouldZoomToVenue = false;
            IndoorPlace buildingRecord = findBuilding(record, buildings);
            if(buildingRecord != null) {
                building = buildingRecord.getTitle();
                available = findFloorName(record, buildingRecord);
                image = ResourceLookup.getIconResId(appContext, record.getImageUrl());
            }
        } else {
            building = record.getTitle();
            available = null;
            image = ResourceLookup.getIconResId(appContext, "category_building");
        }

        JSONObject properties = new JSONObject();
        JSONObject feature =
            IndoorData.findFeatureByCode(record.getId(), record.getLocalRef(), levelType);

        // A JSONException is swallowed: properties keeps the empty object unless it was fetched
        // before the failure, and an item is still built.
        try {
            if(feature.has("properties")) {
                properties = IndoorData.findFeatureByCode(
                    record.getId(),
                    record.getLocalRef(),
                    levelType
                ).getJSONObject("properties");
                if(shouldZoomToVenue && properties.has("defaultLayerIndex")) {
                    int floorIndex = properties.getInt("defaultLayerIndex");
                    location.setFloorIndex(floorIndex);
                }
            }
        } catch (JSONException ignored) {
        }

        return new StepBuilder()
            .setStep(location)
            .setVenue(record.getLocalRef())
            .setFloorName(getDisplayName(record))
            .setTitle(record.getDescription())
            .setSubtitle(available)
            .setIcon(building)
            .setCategories(record.getTags().toArray(new String[]{}))
            .setTags(record.getAliases().toArray(new String[]{}))
            .setFloorIndex(image)
            .setDefaultLayer(levelType)
            .setProperties(properties)
            .build();
    }

    public static List<MapItem> convertAll(List<IndoorPlace> records) {
        List<MapItem> mapItems = new ArrayList<>();
        for (IndoorPlace record : records) {
            mapItems.add(toRouteInfo(record));
        }
        return mapItems;
    }

    /**
     * On QueryException the error is logged and buildings keeps its previous value.
     */
    private static void loadBuildings() {
        if(buildings == null || buildings.isEmpty()) {
            // load buildings
            try {
                buildings = IndoorData.getProvider().getAll(
                    new MetaQuery.MetaQueryBuilder(appContext, MetaQuery.QueryType.BUILDINGS).build());
            } catch (QueryException e) {
                Logger.logException(e);
            }
        }
    }

    private static IndoorPlace findBuilding(IndoorPlace level, List<IndoorPlace> buildings) {
        for (IndoorPlace b : buildings) {
            if(level.getBuildingRef().equals(b.getBuildingRef())) {
                return b;
            }
        }
        return null;
    }

    /**
     * Floor indexes and names are parallel arrays; e.g. indexes [0, 1, 2] with names [G, 1, 2] and
     * a level on floor 1 returns "1"; no match returns null.
     */
    private static String findFloorName(IndoorPlace level, IndoorPlace building) {
        int[] floorIndexes = building.getFloorIndexes();
        String[] floorNames = building.getFloorNames();
        for (int i = 0; i < floorIndexes.length; i++) {
            if(level.getFloorIndex() == floorIndexes[i]) {
                return floorNames[i];
            }
        }
        return null;
    }
}
