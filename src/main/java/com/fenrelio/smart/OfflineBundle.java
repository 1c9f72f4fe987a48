package com.fenrelio.smart;

/**
 * An installed offline bundle: the data URIs its manifest names.
 */
final class OfflineBundle {

    /**
     * The values read from the bundle's manifest; any of them may be null.
     */
    static class BundleUris {
        String bundleName;
        String region;
        String positioningNddUri;
        String positioningBeaconsUri;
        String mapDataUri;
        String mapRouteDataUri;
        String metaDataUri;
    }

    private final BundleUris uris;

    private OfflineBundle(BundleUris uris) {
        this.uris = uris;
    }

    static OfflineBundle create(Target source, BundleUris uris) {
        return new OfflineBundle(uris);
    }

    String getRegion() {
        return uris.region;
    }

    String getPositioningNddUri() {
        return uris.positioningNddUri;
    }

    String getPositioningBeaconsUri() {
        return uris.positioningBeaconsUri;
    }

    String getMapDataUri() {
        return uris.mapDataUri;
    }

    String getMapRouteDataUri() {
        return uris.mapRouteDataUri;
    }

    String getMetaDataUri() {
        return uris.metaDataUri;
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this, "region=" + uris.region, "style=" + uris.bundleName);
    }
}
