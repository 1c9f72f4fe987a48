package com.fenrelio.smart;

/**
 * An installed offline bundle: its source and the data URIs its manifest names.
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

    private final Target source;
    private final BundleUris uris;

    private OfflineBundle(Target source, BundleUris uris) {
        this.source = source;
        this.uris = uris;
    }

    static OfflineBundle create(Target source, BundleUris uris) {
        return new OfflineBundle(source, uris);
    }

    Target getSource() {
        return source;
    }

    /**
     * The path of the bundle's default style file.
     */
    String getBundleName() {
        return uris.bundleName;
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
