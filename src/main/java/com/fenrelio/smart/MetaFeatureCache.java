/*
 * Keeps indoor places in three id-keyed tables and answers filtered queries over them. add() sends
 * a place to the buildings table when its subtype is exactly "building", to the beacons table when
 * its name is non-empty, and to the points-of-interest table otherwise, and remove() follows the
 * same rule. getAll() filters a copied list of one table on the calling thread. getAsync() runs
 * the same filterResults() through an Android Filter and hands the result to a callback. The
 * static meters-per-degree helpers turn a query radius in meters into a latitude/longitude box.
 */
package com.fenrelio.smart;

import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * The cache registers itself as the Filter listener in getAsync(), but results reach callers only
 * through the callback given to MetaQueryFilter.
 */
class MetaFeatureCache implements Repository<IndoorPlace>, Filter.FilterListener {
    /**
     * Adding a place whose id is already present replaces the earlier entry, and Hashtable.put
     * throws NullPointerException for a null id.
     */
    private final Hashtable<String, IndoorPlace> buildings = new Hashtable<>();
    private final Hashtable<String, IndoorPlace> pois = new Hashtable<>();
    /**
     * Holds non-building places with a non-empty name; toString() reports its size as "assets".
     */
    private final Hashtable<String, IndoorPlace> beacons = new Hashtable<>();

    MetaFeatureCache() {
    }

    private void addBeacon(IndoorPlace place) {
        beacons.put(place.getId(), place);
    }

    private void addBuilding(IndoorPlace place) {
        buildings.put(place.getId(), place);
    }

    private void addPoi(IndoorPlace place) {
        pois.put(place.getId(), place);
    }

    @Override
    public void remove(IndoorPlace place) {
        // A place is removed from the table chosen by the same rule add() uses to send a place there.
        if (place.getSubType().compareTo("building") == 0) {
            buildings.remove(place.getId());
        } else if (!place.getName().isEmpty()) {
            beacons.remove(place.getId());
        } else {
            pois.remove(place.getId());
        }
    }

    @Override
    public String toString() {
        return SdkUtils.describeWithName("MetaFeatureCache", this, "buildings=" + buildings.size(), "pois=" + pois.size(), "assets=" + beacons.size());
    }

    /**
     * The constant 2.0037508342789244E07 is Pi times the equatorial radius. At latitude 0 the
     * cosine is 1 and the sine is 0, giving 20037508.34 / 180 = 111319.49 m per degree. At
     * latitude 60 the cosine is 0.5, and sqrt(1 - 0.75 * 0.0066944) is about 0.997486, giving
     * about 55800 m.
     */
    static double longitudeMetersPerDegree(double latitude, double longitude) {
        double rad = Math.PI * latitude / 180.0;
        // meters per degree of longitude on the WGS 84 ellipsoid:
        // L = (Pi * a / 180) * cos(latitude) / (1 - e^2 * sin^2(latitude))^(1/2)
        // where a = 6378137.0 m (equatorial radius) and e^2 = 0.006694380004260827 (first eccentricity squared)
        double arc = Math.cos(rad) * 2.0037508342789244E07
                / (Math.sqrt(1.0 - Math.sin(rad) * Math.sin(rad) * 0.006694380004260827) * 180.0);
        return arc;
    }

    @Override
    public List<IndoorPlace> getAll(Marker2 spec) {
        if (!(spec instanceof MetaQuery)) {
            throw new IllegalArgumentException("Specification must be instance of MetaQuery");
        }
        MetaQuery y = (MetaQuery) spec;

        if (y.getType() == MetaQuery.QueryType.POINTS_OF_INTEREST) {
            return filterResults(y, snapshot(pois));
        }
        if (y.getType() == MetaQuery.QueryType.BUILDINGS) {
            return filterResults(y, snapshot(buildings));
        }
        if (y.getType() == MetaQuery.QueryType.BEACONS) {
            return filterResults(y, snapshot(beacons));
        }
        // Reached for any query type other than the three handled above.
        throw new IllegalArgumentException("Unknown MetaQuery data type: " + spec);
    }

    @Override
    public IndoorPlace get(Marker2 spec) throws QueryException {
        // Single-item lookup is not supported. Callers must use getAll() or getAsync().
        throw new UnsupportedOperationException();
    }

    /**
     * Series for meters per degree of latitude. At latitude 0: 111132.954 - 559.822 + 1.175 =
     * 110574.307 m. At latitude 90, cos(180 degrees) is -1 and cos(360 degrees) is 1, giving
     * 111693.951 m.
     */
    static double latitudeMetersPerDegree(double latitude, double longitude) {
        double rad = Math.PI * latitude / 180.0;
        double m1 = 111132.95400d;
        double m2 = -559.82200d;
        double m3 = 1.17500d;
        double arc = m1 + ( m2 * Math.cos(2*rad) ) + ( m3 * Math.cos(4*rad) );
        return arc;
    }

    @Override
    public void add(IndoorPlace place) {
        if (place.getSubType().compareTo("building") == 0) {
            addBuilding(place);

        } else if (!place.getName().isEmpty()) {
            addBeacon(place);

        } else {
            addPoi(place);
        }
    }

    @Override
    public void addAll(List<IndoorPlace> places) {
        for (IndoorPlace place : places) {
            add(place);
        }
        // Logs once after the whole list, so an empty list still logs "added 0 item(s)".
        Logger.write("[ CACHE ]", "added " + places.size() + " item(s), " + this);
    }

    @Override
    public void getAsync(Marker2 spec, ResultCallback2<IndoorPlace> listener) {
        if (!(spec instanceof MetaQuery)) {
            throw new IllegalArgumentException("Specification must be instance of MetaQuery");
        }
        MetaQuery y = (MetaQuery) spec;

        if (y.getType() == MetaQuery.QueryType.POINTS_OF_INTEREST) {
            new MetaQueryFilter(y, snapshot(pois), listener).getFilter().filter("", this);

        } else if (y.getType() == MetaQuery.QueryType.BUILDINGS) {
            new MetaQueryFilter(y, snapshot(buildings), listener).getFilter().filter("", this);

        } else if (y.getType() == MetaQuery.QueryType.BEACONS) {
            new MetaQueryFilter(y, snapshot(beacons), listener).getFilter().filter("", this);

        } else {
            throw new IllegalArgumentException("Unknown MetaQuery data type: " + spec);
        }
    }

    /**
     * Every criterion below starts as a match and only narrows when its query field is non-null,
     * so a query with all fields null returns every item. An item is kept only if all eight checks
     * pass.
     */
    private static List<IndoorPlace> filterResults(MetaQuery query, List<IndoorPlace> results) {
        List<IndoorPlace> filtered = new ArrayList<>();

        for (IndoorPlace item : results) {
            // The query's limit value is compared with the item's floor index.
            boolean matchesLojtti = (query.getLimit() == null) || (item.getFloorIndex() == query.getLimit());
            boolean matchesAvattava = (query.getOpenNow() == null) || (item.isActive() == query.getOpenNow());

            boolean tagsOk = true;
            String[] names = query.getNames();
            String[] types = query.getTypes();
            // When names are set, types are ignored. Every name must appear among the tags,
            // ignoring case, whereas for types one matching non-empty type is enough.
            if (names != null) {
                tagsOk = containsAll(names, item.getTags().toArray(new String[]{}));
            } else if (types != null){
                tagsOk = containsAny(types, item.getTags().toArray(new String[]{}));
            }

            boolean matchesId = true;
            String[] ids = query.getIds();
            // Ids are matched against the item's name, not getId(), using an exact case-sensitive
            // comparison.
            if (ids != null) {
                matchesId = false;
                for (String id : ids) {
                    if (item.getName().compareTo(id) == 0) {
                        matchesId = true;
                        break;
                    }
                }
            }

            boolean matchesBuildingRef = true;
            String category = query.getCategory();
            if (category != null) {
                matchesBuildingRef = item.getBuildingRef().compareTo(category) == 0;
            }

            boolean matchesLocalRef = true;
            String searchText = query.getSearchText();
            // Requires an exact match with the local reference, not a substring match.
            if (searchText != null) {
                matchesLocalRef = item.getLocalRef().compareTo(searchText) == 0;
            }

            boolean matchesDistance = true;
            Double Xkeskipiste = query.getLatitude();
            Double Ykeskipiste = query.getLongitude();
            Double radius = query.getRadius();
            // Needs all three of latitude, longitude and radius. The test is a square box rather
            // than a circle. Example: a radius of 100 m at the equator gives 100 / 110574.3 =
            // 0.000904 degrees of latitude and 100 / 111319.5 = 0.000898 degrees of longitude on
            // each side. The comparisons are strict, so an item exactly on the edge is excluded.
            if (Xkeskipiste != null && Ykeskipiste != null && radius != null) {
                double m_per_X = metersToLatDegrees(Xkeskipiste, Ykeskipiste);
                double m_per_Y = metersToLonDegrees(Xkeskipiste, Ykeskipiste);

                double lowerX = Xkeskipiste - (radius * m_per_X);
                double lowerY = Ykeskipiste - (radius * m_per_Y);
                double upperX = Xkeskipiste + (radius * m_per_X);
                double upperY = Ykeskipiste + (radius * m_per_Y);

                matchesDistance = (item.getLat() > lowerX) && (item.getLat() < upperX) && (item.getLon() > lowerY) && (item.getLon() < upperY);
            }

            boolean matchesBox = true;
            double[] radius2 = query.getBounds();
            // The bounds array is read as [minLongitude, minLatitude, maxLongitude, maxLatitude]:
            // indices 0 and 2 bound the longitude and 1 and 3 bound the latitude. It needs at
            // least four elements.
            if (radius2 != null) {
                double lowerX = radius2[0];
                double lowerY = radius2[1];
                double upperX = radius2[2];
                double upperY = radius2[3];
                matchesBox = (item.getLat() > lowerY) && (item.getLat() < upperY) && (item.getLon() > lowerX) && (item.getLon() < upperX);
            }

            if (matchesLojtti && matchesAvattava && tagsOk && matchesId && matchesBuildingRef && matchesLocalRef && matchesDistance && matchesBox) {
                filtered.add(item);
            }
        }

        return filtered;
    }

    /**
     * Copies the table's values into a new list so filtering never walks the Hashtable itself. The
     * places in the list are the same objects held in the table.
     */
    private List<IndoorPlace> snapshot(Hashtable<String, IndoorPlace> items) {
        return new ArrayList<>(items.values());
    }

    @Override
    public int size() {
        return buildings.size() + pois.size() + beacons.size();
    }

    @Override
    public void onFilterComplete(int count) {
    }

    /**
     * Pairs one query with its copied item list and callback. Each getFilter() call builds a new
     * Filter over them.
     */
    private static class MetaQueryFilter implements Filterable {
        private final MetaQuery query;
        private final List<IndoorPlace> items;
        private final ResultCallback2 callback;

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();
                    List<IndoorPlace> filtered = filterResults(query, items);
                    results.values = filtered;
                    results.count = filtered.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults results) {
                    // Rebuilds a typed list and skips any value that is not an IndoorPlace. When
                    // the count is zero the callback still receives an empty list.
                    List<IndoorPlace> list = new ArrayList<>();
                    if (results.count > 0) {
                        List values = (List) results.values;
                        for (int i = 0; i < results.count; i++) {
                            if (values.get(i) instanceof IndoorPlace) {
                                IndoorPlace result = (IndoorPlace) values.get(i);
                                list.add(result);
                            }
                        }
                    }
                    // With a null callback the filtered results are dropped.
                    if (callback != null) {
                        callback.onListResult(query, list);
                    }
                }
            };
        }

        private MetaQueryFilter(MetaQuery query, List<IndoorPlace> items, ResultCallback2 callback) {
            this.query = query;
            this.items = items;
            this.callback = callback;
        }
    }

    static double metersToLatDegrees(double latitude, double longitude) {
        // Reciprocal of the meters per degree, giving degrees per meter. At the equator this is 1
        // / 110574.3, about 9.04e-6.
        return 1 / latitudeMetersPerDegree(latitude, longitude);
    }

    /**
     * Returns false when either array is null and true when the first array is empty. Each element
     * of the first array must be found in the second.
     */
    private static boolean containsAll(String[] these, String[] those) {
        if (these == null || those == null) {
            return false;
        }
        for (String item : these) {
            if (!containsIgnoreCase(item, those)) {
                return false;
            }
        }
        return true;
    }

    private static boolean containsIgnoreCase(String target, String... collection) {
        for (String item : collection) {
            // Both sides are lowercased with the device's default locale before an exact
            // comparison.
            if (target.toLowerCase(Locale.getDefault()).compareTo(item.toLowerCase(Locale.getDefault())) == 0) {
                return true;
            }
        }
        return false;
    }

    static double metersToLonDegrees(double latitude, double longitude) {
        // Toward the poles the cosine in longitudeMetersPerDegree nears zero, so this value grows
        // very large.
        return 1 / longitudeMetersPerDegree(latitude, longitude);
    }

    /**
     * Returns false when either array is null or empty, or when it holds only empty strings, since
     * empty entries are skipped.
     */
    private static boolean containsAny(String[] these, String[] those) {
        if (these == null || those == null) {
            return false;
        }
        for (String item : these) {
            if (!item.isEmpty()) {
                if (containsIgnoreCase(item, those)) {
                    return true;
                }
            }
        }
        return false;
    }
}
