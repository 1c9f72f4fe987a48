/*
 * Keeps process-wide static indoor data: three JSON feature sets filled through setters, a
 * repository created by init, and a deprecated legacy flag. A lookup by numeric code goes through
 * typeName to a type string, then findFeatureByType picks the matching feature set and
 * searchFeature scans its features array. getProvider returns null until init has run. A feature
 * set that was never set makes every lookup on it return an empty JSONObject.
 */
package com.fenrelio.smart;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class IndoorData{
    static private JSONObject buildingsJson;
    static private JSONObject beaconsJson;
    static private JSONObject poisJson;
    static private Repository provider;
    @Deprecated
    static private boolean legacyEnabled;
    /**
     * Each call replaces the provider with a new MetaFeatureCache before initialising
     * BuildingMapper and enabling MapRuntime updates.
     */
    static void init(Context applicationContext) {
        provider = new MetaFeatureCache();
        BuildingMapper.init(applicationContext);
        MapRuntime.enableUpdates();
    }

        public static Repository getProvider() {
        return provider;
    }

    @Deprecated
    public static boolean isLegacyEnabled() {
        return legacyEnabled;
    }
    @Deprecated
    public static void setLegacyEnabled(boolean legacyEnabled) {
        IndoorData.legacyEnabled = legacyEnabled;
    }
    static void setBuildingsJson(JSONObject buildingsJson) {
        IndoorData.buildingsJson = buildingsJson;
    }
    static void setBeaconsJson(JSONObject beaconsJson) {
        IndoorData.beaconsJson = beaconsJson;
    }
    static void setPoisJson(JSONObject poisJson) {
        IndoorData.poisJson = poisJson;
    }
    /**
     * type must not be null. liveRoom searches the POI set with an empty id, which forces a match
     * on properties.localRef. Any other unknown type yields an empty object, never null.
     */
    static JSONObject findFeatureByType(String id,String localRef,String type) {
        if(type.equals("beacon"))return searchFeature(id,localRef,beaconsJson);
        if(type.equals("poi"))return searchFeature(id,localRef,poisJson);
        if(type.equals("building"))return searchFeature(id,localRef,buildingsJson);
        if(type.equals("liveRoom"))return searchFeature("",localRef,poisJson);
        return new JSONObject();
    }

    /**
     * Example: code 7 gives liveRoom, while an unlisted code such as 5 gives unknown, which
     * findFeatureByType answers with an empty object.
     */
    private static String typeName(int featureType){
        switch (featureType) {
            case 2:
                return "beacon";
            case 1:
                return "poi";
            case 7:
                return "liveRoom";
            case 0:
                return "building";
            default:
                return "unknown";
        }
    }

    static JSONObject findFeatureByCode(String id,String localRef,int featureCode){
        return findFeatureByType(id,localRef,typeName(featureCode));
    }
    /**
     * Returns the first feature whose id matches, or, when id is empty, whose properties.localRef
     * matches. A feature lacking the key throws JSONException, which is logged and ends the scan,
     * so later features are not checked.
     */
    private static JSONObject searchFeature(String id,String localRef,JSONObject featureSet){
        try {
            if(featureSet !=null){
                JSONArray featureArray=featureSet.getJSONArray("features");
                for(int i = 0; i< featureArray.length(); i++){
                    if(!id.isEmpty()){
                        if(featureArray.getJSONObject(i).getString("id").equals(id)){
                            return featureArray.getJSONObject(i);
                        }
                    } else {
                        if(featureArray.getJSONObject(i).getJSONObject("properties").getString("localRef").equals(localRef)) {
                            return featureArray.getJSONObject(i);
                        }
                    }
                }
            }
        }catch (JSONException e){
            Logger.logException(e);
        }
        return new JSONObject();
    }
    /**
     * Only resets MapRuntime; the stored feature sets and the provider stay as they are.
     */
    static void reload() {
        MapRuntime.reset();
    }
}
