/*
 * Turns map query results into Geofence objects for a RouteCallback. Each fetch builds a MetaQuery
 * with the context stored by onPrepare, runs it through MapRuntime.executeQuery and does its work
 * in the result lambda. Features are filtered by regex tags from SdkConfig, their polygon is found
 * in the result's GeoJSON through JsonUtils.findPolygon, and failures go to onMessage as code
 * strings. Beacon fences follow a separate path and become circles keyed by beacon name.
 */
package com.fenrelio.smart;

import android.content.Context;

import com.fenrelio.smart.Geofence.GeofenceBuilder;
import com.fenrelio.smart.MetaQuery.MetaQueryBuilder;
import com.fenrelio.smart.MetaQuery.QueryType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class DefaultRouteFetcher implements RouteFetcher{
    /**
     * Set only by onPrepare, and every fetch passes it to MetaQueryBuilder, so onPrepare must run
     * first or the builder receives null.
     */
    private Context context;

    @Override public void onPrepare(Context context) {
        this.context = context;
    }

    /**
     * Looks up one named feature in the given category and considers only the first returned item.
     * It reports onLocation when one of the item's tags fully matches an include pattern, and
     * otherwise OBJECT_NOT_FOUND or MALFORMED_DATA.
     */
    @Override
    public synchronized void fetchRouteWithText(final SdkConfig config, final String name, final String category, final String requestId, final RouteCallback listener) {
        MapRuntime.executeQuery(
                new MetaQueryBuilder(this.context, QueryType.POINTS_OF_INTEREST).setKey("GEOFENCE/" + category + "/" + name).setNames(new String[]{name}).setCategory(category).build(),
                (result) -> {
                    // Here isUnpositioned is the success branch; any other result is logged with
                    // its title and reported as OBJECT_NOT_FOUND.
                    if(result.isUnpositioned()) {
                        List features = result.getItemsCopy();
                        if(features.size() > 0) {
                            try {
                                IndoorPlace feature = (IndoorPlace)features.get(0);
                                if(matchesAnyTag(feature, config.getIncludeTags())) {
                                    Geofence geofence = buildGeofence(feature, result.getJson(), requestId);
                                    listener.onLocation(geofence);
                                } else {
                                    listener.onMessage("OBJECT_NOT_FOUND");
                                }
                            } catch (JSONException | NullPointerException e) {
                                Logger.logException(e);
                                listener.onMessage("MALFORMED_DATA");
                            }
                        } else {
                            listener.onMessage("OBJECT_NOT_FOUND");
                        }
                    } else {
                        Logger.logError("failed to create geofences: " + result.getTitle());
                        listener.onMessage("OBJECT_NOT_FOUND");
                    }

                }
        );
    }

    /**
     * Returns true as soon as any tag fully matches any pattern. Pattern.matches anchors the whole
     * tag, so "shop.*" matches "shop-1" while "shop" does not match "shopping". An empty tag list
     * or pattern list gives false.
     */
    private static boolean matchesAnyTag(IndoorPlace record, List<String> patterns) {
        for (String tag : record.getTags()) {
            for (String pattern : patterns) {
                if(matchesPattern(pattern, tag)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the feature's localRef as info, its floor index as event type and a fixed priority of
     * 5, and throws JSONException when no polygon matches the feature's id.
     */
    private static Geofence buildGeofence(IndoorPlace record, JSONObject geoJson, String requestId) throws JSONException {
        JSONObject polygon = JsonUtils.findPolygon(record, geoJson);
        if(polygon == null) {
            throw new JSONException("No Polygon: " + geoJson.toString());
        } else {
            Geofence geofence = (new GeofenceBuilder()).parseGeoJson(polygon).setInfo(record.getLocalRef()).setEventType(record.getFloorIndex()).setRequestId(requestId).setPriority(5).build();
            return geofence;
        }
    }
    private static boolean matchesPattern(String regex, String input) {
        return Pattern.matches(regex, input);
    }

    /**
     * Builds fences for every auto-query feature whose tags match the auto-enabled tags, and
     * delivers them together in one onLocations call.
     */
    @Override
    public void fetchRoute(SdkConfig config, RouteCallback listener) {
        // The auto-enabled tags select which features become geofences; an empty list skips the
        // query and reports an empty result.
        List tags = config.getAutoEnabledTags();
        if(!tags.isEmpty()) {
            MapRuntime.executeQuery(
                new MetaQueryBuilder(this.context, QueryType.POINTS_OF_INTEREST).setKey("GEOFENCE/auto").build(),
                    (result) -> {
                        if(result.isUnpositioned()) {
                            List<Geofence> geofences = new ArrayList<>();

                            for (IndoorPlace feature : result.getItemsCopy()) {
                                if(DefaultRouteFetcher.matchesAnyTag(feature, tags)) {
                                    // The request id is localRef@buildingRef, so localRef "A12" in
                                    // building "b1" gives "A12@b1".
                                    String key = buildKey(feature.getLocalRef(), feature.getBuildingRef());

                                    try {
                                        geofences.add(DefaultRouteFetcher.buildGeofence(feature, result.getJson(), key));
                                    } catch (JSONException | NullPointerException e) {
                                        // features without a usable polygon are skipped
                                    }
                                }
                            }

                            // Reached even when every feature was filtered out or skipped, so the
                            // listener may receive an empty list.
                            listener.onLocations(geofences);
                        } else {
                            Logger.logError("failed to create geofences: " + result.getTitle());
                            listener.onMessage("OBJECT_NOT_FOUND");
                        }

                    }

        );
        } else {
            listener.onLocations(new ArrayList());
        }

    }
    private static String buildKey(String localRef, String buildingRef) {
        return localRef + "@" + buildingRef;
    }

    /**
     * Finds the beacon named fenceId among the beaconfence beacons and reports it as a circle
     * fence with the caller's event type, loiter delay and request id.
     */
    @Override
    public void fetchRouteByIds(final String fenceId, final int eventType, final int loiterDelay, final String requestId, final RouteCallback operationCallback) {
        MapRuntime.executeQuery(
                new MetaQueryBuilder(this.context, QueryType.BEACONS).setCategory("beaconfence").build(),
                result -> {
                    // Here a result with a position is the failure branch, the reverse of the
                    // check in the other fetches.
                    if(result.hasPosition()) {
                        Logger.logError("failed to register geofences: " + result.getTitle());
                        operationCallback.onMessage("OBJECT_NOT_FOUND");
                    } else {
                        List beacons = result.getItemsCopy();
                        if(beacons.size() > 0) {
                            for (IndoorPlace beacon : (List<IndoorPlace>) beacons) {
                                if(beacon.getName().equals(fenceId)) {
                                    Geofence geofence = buildBeaconFence(beacon.getName(), eventType, loiterDelay, requestId, beacon.getPriority());
                                    operationCallback.onLocation(geofence);
                                    // Returning stops at the first beacon whose name equals
                                    // fenceId, so later duplicates are ignored; when nothing
                                    // matches, control falls through to OBJECT_NOT_FOUND.
                                    return;
                                }
                            }
                            operationCallback.onMessage("OBJECT_NOT_FOUND");
                        } else {
                            operationCallback.onMessage("OBJECT_NOT_FOUND");
                        }
                    }

                }
        );
    }

    /**
     * The beacon's own priority and the event type go to setCircle, and the fence priority is then
     * set to a fixed 5.
     */
    private static Geofence buildBeaconFence(String name, int eventType, int loiterDelay, String requestId, int priority) {
        Geofence geofence = (new GeofenceBuilder()).setCircle(name, priority, eventType).setInfo(name).setRequestId(requestId).setPriority(5).setLoiterDelay(loiterDelay).build();
        return geofence;
    }

}
