/*
 * Immutable, parcelable description of an indoor place, built either through the nested
 * RoomBuilder or read back from a Parcel. Optional arrays and lists may be null inside the object,
 * and the public getters hand out an empty array or list in their place. The JSON accessors parse
 * the extra and extraProperties strings each time they are called. writeToParcel and the Parcel
 * constructor must keep exactly the same field order, including the presence flags written before
 * the two floor arrays.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class IndoorPlace implements Parcelable {
    private final String id;
    private final String title;
    private final String buildingRef;
    private final int floorIndex;
    private final double lat;
    private final double lon;
    private final String category;
    private final String subType;
    private final ArrayList<String> tags;
    private final ArrayList<String> aliases;
    /**
     * Kept as 1 or 0 rather than as a boolean so it can go through writeInt; isActive treats only
     * 1 as active.
     */
    private final int active;
    private final String localRef;
    private final String name;
    private final int priority;
    private final int rank;
    private final int order;
    /**
     * Parallel to floorNames: position i in each array describes the same floor.
     */
    private final int[] floorIndexes;
    private final String[] floorNames;
    private final String address;
    private final double area;
    private final String imageUrl;
    private final String extra;
    private final String description;
    /**
     * Nested places; the Parcel constructor reads them with this class's loader so the elements
     * come back as IndoorPlace.
     */
    private final ArrayList<IndoorPlace> children;
    private final String extraProperties;

    /**
     * Raw Creator that Parcelable requires; createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public IndoorPlace createFromParcel(Parcel parcel) {
            return new IndoorPlace(parcel);
        }

        @Override
        public IndoorPlace[] newArray(int count) {
            return new IndoorPlace[count];
        }
    };

    /**
     * Returns the stored array itself, not a copy. Only a null array is replaced, by a fresh empty
     * one that is not stored.
     */
    public String[] getFloorNames() {
        if(this.floorNames == null) {
            return new String[0];
        } else {
            return this.floorNames;
        }
    }

    /**
     * Same null handling as getFloorNames: an absent list becomes a new empty list, so adding to
     * that list does not change this place.
     */
    public ArrayList<IndoorPlace> getChildren() {
        if(this.children == null) {
            return new ArrayList<>();
        } else {
            return this.children;
        }
    }

    /**
     * An empty or unparsable extra yields an empty JSONObject, and parse failures are logged. A
     * null extra is not handled here; the builder defaults it to the empty string.
     */
    public JSONObject getExtraJson() {
        if(!extra.isEmpty()){
            try {
                return new JSONObject(extra);
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }

        return new JSONObject();
    }

    public String getExtra() {
        return extra;
    }

    public String getId() {
        return id;
    }

    public JSONObject getProperties() {
        // Only places of subType liveRoom that have non-empty extraProperties parse their own
        // JSON. All other places, including liveRoom places with empty properties, are looked up
        // through IndoorData by id, localRef and subType.
        if(!extraProperties.isEmpty() && subType.equals("liveRoom")){
            try {
                return new JSONObject(extraProperties);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A liveRoom whose properties fail to parse returns an empty object and does not fall
            // back to the IndoorData lookup.
            return new JSONObject();
        }

        return IndoorData.findFeatureByType(id, localRef, subType);
    }

    public ArrayList<String> getAliases() {
        if (this.aliases == null) {
            return new ArrayList<>();
        }
        return this.aliases;
    }

    public String getLocalRef() {
        return localRef;
    }

    public double getArea() {
        return this.area;
    }

    public String getAddress() {
        return address;
    }

    public int getPriority() {
        return priority;
    }

    public String getSubType() {
        return subType;
    }

    public ArrayList<String> getTags() {
        if(this.tags == null) {
            return new ArrayList<>();
        } else {
            return this.tags;
        }
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isActive() {
        return 1 == this.active;
    }

    public String getBuildingRef() {
        return this.buildingRef;
    }

    public int getFloorIndex() {
        return this.floorIndex;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public double getLon() {
        return lon;
    }

    public String getDescription() {
        return description;
    }

    public double getLat() {
        return this.lat;
    }

    @Override
    public String toString() {
        // Only a subset of fields appears; id, name and the JSON strings are left out.
        return SdkUtils.describeObject(this,
                "title=" + this.title,
                "buildingRef=" + this.buildingRef,
                "localRef=" + this.localRef,
                "subType=" + this.subType,
                "floorIndex=" + this.floorIndex,
                "lat=" + this.lat,
                "lon=" + this.lon,
                "tags=" + this.tags
        );
    }

    public int[] getFloorIndexes() {
        if(this.floorIndexes == null) {
            return new int[0];
        } else {
            return this.floorIndexes;
        }
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Strings may be null; writeString and readString carry null through the round trip.
        parcel.writeString( this.id );
        parcel.writeString( this.title );
        parcel.writeString( this.buildingRef );
        parcel.writeInt( this.floorIndex );
        parcel.writeDouble( this.lat );
        parcel.writeDouble( this.lon );
        parcel.writeString( this.category );
        parcel.writeString( this.subType );
        // writeList also records a null list, so a null tags or aliases list comes back as null.
        parcel.writeList( this.tags );
        parcel.writeList( this.aliases );
        parcel.writeInt( this.active );
        parcel.writeString( this.localRef );
        parcel.writeString( this.name );
        parcel.writeInt( this.priority );
        parcel.writeInt( this.rank );
        parcel.writeInt( this.order );
        // A presence flag of 1 or 0 comes first so that a null array survives the round trip. The
        // explicit length lets the reader allocate the array that readIntArray then fills, and
        // readIntArray needs that size to match the written one.
        if(this.floorIndexes != null) {
            parcel.writeInt(1);
            parcel.writeInt(this.floorIndexes.length);
            parcel.writeIntArray(this.floorIndexes);
        } else {
            parcel.writeInt(0);
        }

        if(this.floorNames != null) {
            parcel.writeInt(1);
            parcel.writeInt(this.floorNames.length);
            parcel.writeStringArray(this.floorNames);
        } else {
            parcel.writeInt(0);
        }

        parcel.writeString( this.address );
        parcel.writeDouble( this.area );
        parcel.writeString( this.imageUrl );
        parcel.writeString( this.extra );
        parcel.writeString( this.description );
        parcel.writeList( this.children );
        parcel.writeString( this.extraProperties );
    }

    /**
     * Both arrays come through the null-safe getters, so a place without floor data passes two
     * empty sequences. The index array is boxed to Integer to match the map's key type.
     */
    public Map<Integer, String> getFloorNameMap() {
        return SdkUtils.zipToMap(SdkUtils.arrayToList(getFloorIndexes(), Integer.class), Arrays.asList(getFloorNames()));
    }

    /**
     * Arrays and lists are taken by reference, so changing a list after handing it to the builder
     * also changes the built place. The boolean active flag becomes 1 or 0.
     */
    private IndoorPlace(RoomBuilder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.buildingRef = builder.buildingRef;
        this.floorIndex = builder.floorIndex;
        this.lat = builder.lat;
        this.lon = builder.lon;
        this.category = builder.category;
        this.subType = builder.subType;
        this.tags = builder.tags;
        this.aliases = builder.aliases;
        if(builder.active) {
            active = 1;
        } else {
            active = 0;
        }
        this.localRef = builder.localRef;
        this.name = builder.name;
        this.priority = builder.priority;
        this.rank = builder.rank;
        this.order = builder.order;
        this.floorIndexes = builder.floorIndexes;
        this.floorNames = builder.floorNames;
        this.address = builder.address;
        this.area = builder.area;
        this.imageUrl = builder.imageUrl;
        this.extra = builder.extra;
        this.description = builder.description;
        this.children = builder.children;
        this.extraProperties = builder.extraProperties;
    }

    /**
     * Reads fields in writeToParcel order; tags and aliases use the default loader, which is
     * enough for strings.
     */
    public IndoorPlace(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.buildingRef = in.readString();
        this.floorIndex = in.readInt();
        this.lat = in.readDouble();
        this.lon = in.readDouble();
        this.category = in.readString();
        this.subType = in.readString();
        this.tags = in.readArrayList(null);
        this.aliases = in.readArrayList(null);
        this.active = in.readInt();
        this.localRef = in.readString();
        this.name = in.readString();
        this.priority = in.readInt();
        this.rank = in.readInt();
        this.order = in.readInt();
        // A flag of 0 restores null, which getFloorIndexes then reports as an empty array.
        if(in.readInt() == 1) {
            this.floorIndexes = new int[in.readInt()];
            in.readIntArray(this.floorIndexes);
        } else {
            this.floorIndexes = null;
        }

        if(in.readInt() == 1) {
            this.floorNames = new String[in.readInt()];
            in.readStringArray(this.floorNames);
        } else {
            this.floorNames = null;
        }

        this.address = in.readString();
        this.area = in.readDouble();
        this.imageUrl = in.readString();
        this.extra = in.readString();
        this.description = in.readString();
        this.children = in.readArrayList(IndoorPlace.class.getClassLoader());
        this.extraProperties = in.readString();
    }

    /**
     * Fluent builder. Its defaults are empty strings, rank and order of -1, priority and area of
     * 0, inactive, and null for every list and array. Each setter returns the builder for
     * chaining, and each build call produces a new IndoorPlace from the current values.
     */
    public static class RoomBuilder {
        private String id = "";
        private String title = "";
        private String buildingRef = "";
        private int floorIndex;
        private double lat;
        private double lon;
        private String category = "";
        private String subType = "";
        private ArrayList<String> tags = null;
        private ArrayList<String> aliases = null;
        private boolean active = false;
        private String localRef = "";
        private String name = "";
        private int priority = 0;
        private int rank = -1;
        private int order = -1;
        private int[] floorIndexes = null;
        private String[] floorNames = null;
        private String address = "";
        private double area = 0D;
        private String imageUrl = "";
        private String extra = "";
        private String description = "";
        private ArrayList<IndoorPlace> children = null;
        private String extraProperties = "";
        private String note = "";

        public RoomBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public RoomBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public RoomBuilder setBuildingRef(String buildingRef) {
            this.buildingRef = buildingRef;
            return this;
        }

        public RoomBuilder setFloorIndex(int floorIndex) {
            this.floorIndex = floorIndex;
            return this;
        }

        public RoomBuilder setLat(double lat) {
            this.lat = lat;
            return this;
        }

        public RoomBuilder setLon(double lon) {
            this.lon = lon;
            return this;
        }

        public RoomBuilder setCategory(String category) {
            this.category = category;
            return this;
        }

        public RoomBuilder setSubType(String subType) {
            this.subType = subType;
            return this;
        }

        public RoomBuilder setTags(ArrayList<String> tags) {
            this.tags = tags;
            return this;
        }

        public RoomBuilder setAliases(ArrayList<String> aliases) {
            this.aliases = aliases;
            return this;
        }

        public RoomBuilder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public RoomBuilder setLocalRef(String localRef) {
            this.localRef = localRef;
            return this;
        }

        public RoomBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public RoomBuilder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public RoomBuilder setRank(int rank) {
            this.rank = rank;
            return this;
        }

        public RoomBuilder setOrder(int order) {
            this.order = order;
            return this;
        }

        public RoomBuilder setFloorIndexes(int[] floorIndexes) {
            this.floorIndexes = floorIndexes;
            return this;
        }

        public RoomBuilder setFloorNames(String[] floorNames) {
            this.floorNames = floorNames;
            return this;
        }

        public RoomBuilder setAddress(String address) {
            this.address = address;
            return this;
        }

        public RoomBuilder setArea(double area) {
            this.area = area;
            return this;
        }

        public RoomBuilder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public RoomBuilder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public RoomBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public RoomBuilder setExtraProperties(String properties) {
            this.extraProperties = properties;
            return this;
        }

        public RoomBuilder setChildren(ArrayList<IndoorPlace> build) {
            this.children = build;
            return this;
        }

        public IndoorPlace build() {
            return new IndoorPlace(this);
        }
    }

}
