package com.fenrelio.smart;

import android.content.Context;
import android.net.Uri;

/**
 * Query for collections of map data.
 */
final class MetaQuery extends AppConfig implements Marker2 {

    /**
     * The type indicates the entity being queried for.
     */
    public enum QueryType {
        /**
         * The string is the name of the collection in the query sent to the API.
         */
        POINTS_OF_INTEREST("pois"),
        BUILDINGS("buildings"),
        BEACONS("assets");

        private final String apiName;

        QueryType(String apiName) {
            this.apiName = apiName;
        }

        String getApiName() {
            return apiName;
        }
    }

    /**
     * Builder for {@link MetaQuery}.
     */
    public static class MetaQueryBuilder extends AppConfigBuilder<MetaQueryBuilder> {

        private final QueryType type;
        private Double latitude = null;
        private Double longitude = null;
        private Double radius = null;
        private double[] bounds = null;
        private String[] ids = null;
        private String[] types;
        private String[] names;
        private String category = null;
        private String searchText = null;
        private Boolean openNow = null;
        private Integer limit;
        /**
         * -1 means no offset is set; see hasOffset.
         */
        private int offset = -1;
        private boolean includeHidden = false;
        private JsonRecordParser sortOrder = null;
        private Uri uri = null;
        private boolean enabled = true;

        /**
         * The access token starts as "request" and can be changed through the inherited builder
         * methods.
         */
        public MetaQueryBuilder(Context context, QueryType type) {
            super(context);
            withAccessToken("request");
            this.type = type;
        }

        @Override
        protected MetaQueryBuilder self() {
            return this;
        }

        /**
         * Build a new MetaQuery using this builder configuration.
         * @return new instance of MetaQuery
         */
        public MetaQuery build() {
            return new MetaQuery(this);
        }

        /**
         * Set a category filter for the query.
         * @param category Category the queried objects must have.
         * @return updated builder
         */
        public MetaQueryBuilder setCategory(String category) {
            this.category = category;
            return this;
        }

        /**
         * Set the search text of the query.
         * @param text search text
         * @return updated builder
         */
        public MetaQueryBuilder setSearchText(String text) {
            this.searchText = text;
            return this;
        }

        /**
         * Search by names.
         * @param names array of names
         * @return updated builder
         */
        public MetaQueryBuilder setNames(String ... names) {
            this.names = names;
            return this;
        }

        /**
         * Set the order by which the results should be sorted in.
         * @param sortOrder Order that the query response should be sorted in.
         * @return updated builder
         */
        public MetaQueryBuilder setSortOrder(JsonRecordParser sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }
    }

    public String[] getTypes() {
        return types;
    }

    public String[] getNames() {
        return names;
    }

    public String[] getIds() {
        return ids;
    }

    public double[] getBounds() {
        return bounds;
    }

    public String getCategory() {
        return category;
    }

    public String getTypeName() {
        return type.getApiName();
    }

    public QueryType getType() {
        return type;
    }

    public Integer getLimit() {
        return limit;
    }

    public Double getLatitude() {
        return latitude;
    }

    public String getSearchText() {
        return searchText;
    }

    public Double getLongitude() {
        return longitude;
    }

    public int getOffset() {
        return offset;
    }

    public JsonRecordParser getSortOrder() {
        return sortOrder;
    }

    public Double getRadius() {
        return radius;
    }

    public Uri getUri() {
        return uri;
    }

    public Boolean getOpenNow() {
        return openNow;
    }

    /**
     * Check if a query configuration is enabled.
     * @return true if enabled, false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * An offset of -1 is the "unset" value, so -1 cannot be requested as a real offset.
     */
    public boolean hasOffset() {
        return offset != -1;
    }

    @Override
    public String toString() {
        // The locale is printed under the label "name".
        if (getName() != null) {
            return SdkUtils.describeWithName("MetaQuery", this, "type=" + type, "name=" + getName());
        }
        return SdkUtils.describeWithName("MetaQuery", this, "type=" + type);
    }

    private MetaQuery(MetaQueryBuilder builder) {
        super(builder);
        type = builder.type;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        bounds = builder.bounds;
        ids = builder.ids;
        types = builder.types;
        names = builder.names;
        category = builder.category;
        searchText = builder.searchText;
        openNow = builder.openNow;
        limit = builder.limit;
        offset = builder.offset;
        includeHidden = builder.includeHidden;
        sortOrder = builder.sortOrder;
        uri = builder.uri;
        enabled = builder.enabled;
    }

    private final QueryType type;
    private final Double latitude;
    private final Double longitude;
    private final Double radius;
    private final double[] bounds;
    private final String[] ids;
    private final String[] types;
    private final String[] names;
    private final String category;
    private final String searchText;
    private final Boolean openNow;
    private final Integer limit;
    private final int offset;
    private final boolean includeHidden;
    private final JsonRecordParser sortOrder;
    private final Uri uri;
    private final boolean enabled;
}
