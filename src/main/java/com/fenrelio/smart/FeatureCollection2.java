/*
 * Tracks a list of Person entries parsed from a GeoJSON-style "features" array and reports
 * differences to one FeatureListener. update compares the new list with the stored one by person
 * id and sends removed, added and changed entries, in that order, before keeping the new list.
 * Separately, setFeatureTitle collects title overrides, which parseFeatures writes into the
 * matching features' properties before the JSON is passed on.
 */
package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FeatureCollection2 {
    private List<Person> features = new ArrayList();
    private FeatureListener listener = null;
    /**
     * Null until the first setFeatureTitle call; parseFeatures uses that null to skip all override
     * work.
     */
    private List<Person> pendingFeatures = null;

    FeatureCollection2() {
    }

    /**
     * An entry counts as changed when an old and a new entry share an id and differ in geofence
     * status or in geofences hit; the new entry is the one reported. Ids present on only one side
     * never appear here. A duplicated id on the new side is reported once per matching pair.
     */
    private static List<Person> changedFeatures(List<Person> old, List<Person> updated) {
        List<Person> result = new ArrayList();

        for(Person o : old) {
            for(Person n : updated) {
                if (o.getPersonId().compareTo(n.getPersonId()) == 0) {
                    boolean isEqual = Arrays.equals(o.getGeofencesHit(), n.getGeofencesHit());
                    if (o.getGeofenceStatus().compareTo(n.getGeofenceStatus()) != 0 || !isEqual) {
                        result.add(n);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only the property name "title" has any effect; any other name leaves the list unchanged. An
     * existing override for the id is overwritten; otherwise a new Person holding just the id and
     * title is added.
     */
    void setFeatureTitle(String personId, String propName, String propValue) {
        if (this.pendingFeatures == null) {
            this.pendingFeatures = new ArrayList();
        }

        boolean addNew = true;
        Iterator iterator = this.pendingFeatures.iterator();

        while(iterator.hasNext()) {
            Person p = (Person)iterator.next();
            if (p.getPersonId().compareTo(personId) == 0) {
                addNew = false;
                if (propName.compareTo("title") == 0) {
                    p.setTitle(propValue);
                    return;
                }
            }
        }

        if (addNew) {
            Person newPerson = new Person(personId);
            if (propName.compareTo("title") == 0) {
                newPerson.setTitle(propValue);
                this.pendingFeatures.add(newPerson);
            }
        }

    }

    /**
     * With no overrides, the text is parsed directly and a JSONException propagates to the caller.
     * With overrides, a parse failure instead yields an empty JSONObject. Features lacking an "id"
     * or "properties" are left as they are, and a matching override replaces any existing title.
     */
    JSONObject parseFeatures(String json) throws JSONException {
        if (this.pendingFeatures != null) {
            try {
                JSONObject geoJson = new JSONObject(json);
                JSONArray features = geoJson.getJSONArray("features");

                for(int i = 0; i < features.length(); ++i) {
                    JSONObject feature = features.getJSONObject(i);
                    if (feature.has("id")) {
                        String id = feature.getString("id");
                        Iterator iterator = this.pendingFeatures.iterator();

                        while(iterator.hasNext()) {
                            Person p = (Person)iterator.next();
                            if (p.getPersonId().compareTo(id) == 0 && feature.has("properties")) {
                                JSONObject properties = feature.getJSONObject("properties");
                                if (p.getTitle() != null) {
                                    properties.remove("title");
                                    properties.put("title", p.getTitle());
                                }
                            }
                        }
                    }
                }

                return geoJson;
            } catch (JSONException e) {
                return new JSONObject();
            }
        } else {
            return new JSONObject(json);
        }
    }

    /**
     * Empties the stored list without notifying, so the next update reports every incoming entry
     * as added.
     */
    void clear() {
        this.features.clear();
    }

    void setListener(FeatureListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing, and leaves the stored list untouched, while no listener is set; a missing
     * "features" array also leaves the list untouched.
     */
    void update(JSONObject geoJson) {
        if (this.listener != null) {
            try {
                JSONArray jsonArray = geoJson.getJSONArray("features");
                List<Person> newFeatures = parseArray(jsonArray);
                // Old entries whose id is absent from the new list; the next difference call gives
                // new entries whose id is absent from the old list. Example: old ids {a, b} and
                // new ids {b, c} give removed [a] and added [c].
                List<Person> removed = difference(newFeatures, this.features);
                if (!removed.isEmpty()) {
                    this.listener.onRemoved(removed);
                }

                List<Person> added = difference(this.features, newFeatures);
                if (!added.isEmpty()) {
                    this.listener.onAdded(added);
                }

                List<Person> changed = changedFeatures(this.features, newFeatures);
                if (!changed.isEmpty()) {
                    this.listener.onChanged(changed);
                }

                this.features = newFeatures;
            } catch (JSONException e) {
            }

        }
    }

    /**
     * Elements that are not objects, or that Person.fromJson rejects with a JSONException, are
     * skipped, so one bad feature does not drop the rest.
     */
    private static List<Person> parseArray(JSONArray jsonArray) {
        List<Person> features = new ArrayList();

        for(int i = 0; i < jsonArray.length(); ++i) {
            try {
                JSONObject object = jsonArray.getJSONObject(i);
                Person f = Person.fromJson(object);
                features.add(f);
            } catch (JSONException e) {
            }
        }

        return features;
    }

    /**
     * Returns the entries of the second argument whose id appears nowhere in the first.
     */
    private static List<Person> difference(List<Person> features, List<Person> newFeatures) {
        List<Person> result = new ArrayList();

        for (Person f : newFeatures) {
            if (containsId(f, features)) {
                result.add(f);
            }
        }

        return result;
    }

    /**
     * Returns true when no entry in the list shares the id, and false as soon as one does.
     */
    private static boolean containsId(Person p, List<Person> list) {

        for(Person f : list) {
            if (f.getPersonId().compareTo(p.getPersonId()) == 0) {
                return false;
            }
        }

        return true;
    }
}
