/*
 * Static helpers that link routes, features and locations to the Mapbox map held by a
 * SteerMapController. They fit the camera to a route's bounding box, compute the initial bearing
 * between two locations, find rendered features around a point and turn them into places, read a
 * bounding box from GeoJSON, focus the camera on a feature, and check or toggle style sources and
 * layers. Most helpers do nothing, or return false, an empty list or null, when the controller,
 * its map or its style is absent.
 */
package com.fenrelio.smart;

import android.graphics.PointF;
import android.graphics.RectF;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MapUtils {


    /**
     * Builds the box spanning every point of every route step and eases the camera onto it over
     * 2500 ms with the given padding. When the secondary engine has a location and
     * applyBuildingbounds is set, the camera is also rotated to the bearing from that location to
     * the route's location, with zero tilt.
     */
    public static void fitRouteBounds(SteerMapController mapController, RouteProvider route, int padding, boolean applyBuildingbounds) {
        if (mapController != null && mapController.getMap() != null) {
            double minLat = Double.MAX_VALUE;
            // The maximums start at the most negative double, so any value replaces them.
            double maxLat = -Double.MAX_VALUE;
            double minLon = Double.MAX_VALUE;
            double maxLon = -Double.MAX_VALUE;

            for (GeoFeature step : route.getSteps()) {
                for (LatLng latLng : step.getPoints()) {
                    double lat = latLng.getLatitude();
                    double lon = latLng.getLongitude();

                    if (lat < minLat) {
                        minLat = lat;
                    }
                    // Keeps the larger value, whatever its sign.
                    if (lat > maxLat) {
                        maxLat = lat;
                    }
                    if (lon < minLon) {
                        minLon = lon;
                    }
                    if (lon > maxLon) {
                        maxLon = lon;
                    }
                }
            }
            try {
                // Including only the two opposite corners is enough for the builder to span the
                // whole box.
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(new LatLng(maxLat, maxLon))
                        .include(new LatLng(minLat, minLon))
                        .build();

                if (SdkController.getSecondaryEngine().getLocation() != null && applyBuildingbounds) {
                    mapController.easeCameraWithDuration(
                            CameraUpdateFactory.newLatLngBounds(bounds, bearingBetween(SdkController.getSecondaryEngine().getLocation(), route.getLocation()),
                                    0,
                                    padding), 2500);
                } else {
                    mapController.easeCameraWithDuration(CameraUpdateFactory.newLatLngBounds(bounds, padding), 2500);
                }
            } catch (InvalidLatLngBoundsException e) {
                // If the bounds cannot be built, the error is printed and the camera stays where
                // it is.
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches the source id exactly. Returns false when the controller, map or style is
     * unavailable.
     */
    public static boolean hasSource(SteerMapController mapController, String sourceName) {
        if (mapController != null && mapController.getMap() != null) {
            Style style = mapController.getMap().getStyle();
            if (style == null) {
                return false;
            }
            for (Source item : style.getSources()) {
                if (item.getId().equals(sourceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the initial great-circle bearing in degrees, from -180 to 180, clockwise from north.
     * Example: from (0, 0) to (0, 1), y = sin(1°) ≈ 0.01745 and x = 0, so atan2 gives 90, due
     * east. Both arguments may be changed, because a missing encoded point is written into them.
     */
    public static double bearingBetween(SteerLocation nowLocation, SteerLocation predictLocation) {

        // An empty array from encodePoint means the location has no encoded point, so one is
        // written from its plain latitude and longitude before decoding.
        if (GeoCodec.getInstance().encodePoint(nowLocation).length == 0) {
            GeoCodec.getInstance().writePoint(nowLocation, GeoCodec.getInstance().encodeLatLng(nowLocation.getLatitude(), nowLocation.getLongitude()));
        }
        if (GeoCodec.getInstance().encodePoint(predictLocation).length == 0) {
            GeoCodec.getInstance().writePoint(predictLocation, GeoCodec.getInstance().encodeLatLng(predictLocation.getLatitude(), predictLocation.getLongitude()));
        }

        // Get bearing
        double[] latLngs = GeoCodec.getInstance().decodePoint(nowLocation);
        // The coordinates come from the decoded point, not directly from getLatitude and
        // getLongitude.
        double lat1 = Math.toRadians(latLngs[0]);
        double lat2;
        double long1 = Math.toRadians(latLngs[1]);
        double long2;
        double dLon;

        latLngs = GeoCodec.getInstance().decodePoint(predictLocation);
        lat2 = Math.toRadians(latLngs[0]);
        long2 = Math.toRadians(latLngs[1]);

        dLon = (long2 - long1);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) -
                Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.atan2(y, x);

        return Math.toDegrees(brng);
    }

    /**
     * Projects the map point to screen pixels and queries rendered features within 10 pixels of it
     * on each axis, so a tap near a feature still finds it. Returns an empty list when no map is
     * available.
     */
    public static List<IndoorPlace> featuresAt(final SteerMapController mapController, final LatLng pickLocation) {
        if (mapController != null && mapController.getMap() != null) {
            PointF screenPosition = mapController.getMap().getProjection().toScreenLocation(pickLocation);
            float touchTolerancePixels = 10;
            RectF rectF = new RectF(screenPosition.x - touchTolerancePixels,
                    screenPosition.y + touchTolerancePixels,
                    screenPosition.x + touchTolerancePixels,
                    screenPosition.y - touchTolerancePixels);
            return featuresToPlaces(mapController.getMap().queryRenderedFeatures(rectF));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Turns query results into places. A feature is kept only if it has localRef, or if it is a
     * person subtype with css_class and no isMarker property. Features whose css_class appears in
     * the configured route filter are skipped.
     */
    private static List<IndoorPlace> featuresToPlaces(List<Feature> features) {
        List<IndoorPlace> places = new ArrayList<>();
        JsonRecordParser parser = FeatureParser.defaultParserFactory();
        for (Feature feature : features) {
            if (feature.hasProperty("localRef") || (feature.hasProperty("subType") && feature.getStringProperty("subType").compareTo("person") == 0 && feature.hasProperty("css_class") && !feature.hasProperty("isMarker"))) {
                String cssClass = feature.getStringProperty("css_class");
                if (!SdkConfig.getInstance().getRouteFilter().contains(cssClass)) {
                    try {
                        // Each feature is reparsed from its JSON form. A parse failure is logged
                        // and drops only that feature.
                        JSONObject json = new JSONObject(feature.toJson());
                        IndoorPlace place = FeatureParser.parse(parser, json);
                        // A place whose latitude or longitude equals -1 is not added.
                        if (place.getLat() != -1 && place.getLon() != -1) {
                            places.add(place);
                        }
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }
                }
            }
        }
        return places;
    }

    /**
     * Exact id match over the style's layers. Returns false when the controller, map or style is
     * missing.
     */
    public static boolean hasLayerWithId(SteerMapController mapController, String layerName) {
        if (mapController != null && mapController.getMap() != null) {
            Style style = mapController.getMap().getStyle();
            if (style == null) {
                return false;
            }
            for (Layer layer : style.getLayers()) {
                if (layer.getId().equals(layerName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads only MultiPolygon geometry and uses just the outer ring of its first polygon. Other
     * types give null, and so does invalid JSON, because the exception is swallowed.
     */
    public static LatLngBounds boundsFromGeoJson(String geoJson) {
        LatLngBounds bounds = null;
        try {
            JSONObject object = new JSONObject(geoJson);
            if (object.has("type")) {
                String type = object.getString("type");
                if (type.compareTo("MultiPolygon") == 0) {
                    JSONArray coordinates = object.getJSONArray("coordinates").getJSONArray(0).getJSONArray(0);
                    double minLat = Double.MAX_VALUE;
                    double maxLat = -Double.MAX_VALUE;
                    double minLon = Double.MAX_VALUE;
                    double maxLon = -Double.MAX_VALUE;
                    for (int i = 0; i < coordinates.length(); ++i) {
                        JSONArray coordinatesPair = coordinates.getJSONArray(i);

                        // GeoJSON stores positions as [longitude, latitude], so index 1 is
                        // latitude. Example: [13.4, 52.5] gives lat 52.5 and lon 13.4.
                        double lat = coordinatesPair.getDouble(1);
                        double lon = coordinatesPair.getDouble(0);
                        if (lat < minLat) {
                            minLat = lat;
                        }
                        if (lat > maxLat) {
                            maxLat = lat;
                        }
                        if (lon < minLon) {
                            minLon = lon;
                        }
                        if (lon > maxLon) {
                            maxLon = lon;
                        }

                    }
                    bounds = new LatLngBounds.Builder()
                            .include(new LatLng(maxLat, maxLon))
                            .include(new LatLng(minLat, minLon))
                            .build();
                }
            }
        } catch (JSONException e) {
        }
        return bounds;
    }

    @SuppressWarnings("WeakerAccess")
    public static void focusFeature(SteerMapController mapController, GeoFeature feature) {
        if (mapController != null && mapController.getMap() != null && !feature.getPoints().isEmpty()) {
            LatLng latLng = feature.getPoints().get(0);
            mapController.setCameraPosition(new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(20)
                    .build());
            // The no-building sentinel leaves the selected building unchanged, but the floor call
            // below still runs with it.
            if (feature.getBuildingRef().compareTo("no-building") != 0) {
                mapController.setBuildingRef(feature.getBuildingRef());
            }
            mapController.setBuildingFloor(feature.getBuildingRef(), feature.getFloor());
            mapController.setFollowMode(SteerMapController.FollowMode.NORMAL);
            mapController.setHeadingMode(SteerMapController.HeadingMode.NORMAL);
        }
    }

    /**
     * Shows or hides every layer that draws from the named source. Only symbol, fill, line, circle
     * and fill-extrusion layers are checked, so layers of any other type keep their visibility.
     * The controller must not be null.
     */
    public static void setLayersVisibility(SteerMapController mapController, String sourceName, boolean visibility) {
        // Mapbox visibility takes the string constants for visible or none, not a boolean.
        String propertyVisibility = visibility ? Property.VISIBLE : Property.NONE;

        for (Layer layer : mapController.getStyleLayers()) {
            if (layer instanceof SymbolLayer) {
                SymbolLayer symbolLayer = (SymbolLayer) layer;
                if (symbolLayer.getSourceId().compareTo(sourceName) == 0) {
                    symbolLayer.setProperties(PropertyFactory.visibility(propertyVisibility));
                }
            } else if (layer instanceof FillLayer) {
                FillLayer fillLayer = (FillLayer) layer;
                if (fillLayer.getSourceId().compareTo(sourceName) == 0) {
                    fillLayer.setProperties(PropertyFactory.visibility(propertyVisibility));
                }
            } else if (layer instanceof LineLayer) {
                LineLayer lineLayer = (LineLayer) layer;
                if (lineLayer.getSourceId().compareTo(sourceName) == 0) {
                    lineLayer.setProperties(PropertyFactory.visibility(propertyVisibility));
                }
            } else if (layer instanceof CircleLayer) {
                CircleLayer circleLayer = (CircleLayer) layer;
                if (circleLayer.getSourceId().compareTo(sourceName) == 0) {
                    circleLayer.setProperties(PropertyFactory.visibility(propertyVisibility));
                }
            } else if (layer instanceof FillExtrusionLayer) {
                FillExtrusionLayer fillExtrusionLayer = (FillExtrusionLayer) layer;
                if (fillExtrusionLayer.getSourceId().compareTo(sourceName) == 0) {
                    fillExtrusionLayer.setProperties(PropertyFactory.visibility(propertyVisibility));
                }
            }
        }
    }
}
