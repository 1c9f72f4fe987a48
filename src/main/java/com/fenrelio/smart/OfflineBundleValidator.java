/*
 * Checks that an offline bundle was built for the same servers and region as the SDK config.
 * validateUris compares five bundle URI strings with their config counterparts; a pair matches
 * when the hosts agree apart from their last dot-separated label, or when the config URI string
 * contains the bundle string. A null bundle URI or a mismatch throws SdkLoadException with code
 * -200 and a pair index from 1 to 5 under strict validation, and otherwise only logs a warning and
 * goes on to the next pair. validateRegion always throws on a region mismatch.
 */
package com.fenrelio.smart;

import android.net.Uri;

class OfflineBundleValidator {

    static void validateUris(final SdkConfig sdkConfig, final OfflineBundle bundle) throws SdkLoadException {

        boolean genEx = FlagUtils.isStrictValidation(sdkConfig.getDebugFlags());

        // The null test comes first, so parse and contains never receive null.
        if (bundle.getPositioningNddUri() == null || !(
                sameHost(sdkConfig.getCalculatorUri(), bundle.getPositioningNddUri())
                || sdkConfig.getCalculatorUri().toString().contains(bundle.getPositioningNddUri()))) {
            final String reason = "uri mismatch." +
                    " OfflineBundle uses: " + bundle.getPositioningNddUri() + "," +
                    " but Config uses: " + sdkConfig.getCalculatorUri().toString();
            if (genEx) {
                // Throwing stops at the first mismatch; a wrong map URI (index 3) leaves pairs 4
                // and 5 unchecked.
                throw new SdkLoadException(-200, 1, reason);
            }
            else
                Logger.logWarning(reason);
        }

        if (bundle.getPositioningBeaconsUri() == null ||
                !(sameHost(sdkConfig.getBuildingsUri(), bundle.getPositioningBeaconsUri())
                        || sdkConfig.getBuildingsUri().toString().contains(bundle.getPositioningBeaconsUri()))) {
            final String reason = "uri mismatch." +
                    " OfflineBundle uses: " + bundle.getPositioningBeaconsUri() + "," +
                    " but Config uses: " + sdkConfig.getBuildingsUri().toString();
            if (genEx) {
                throw new SdkLoadException(-200, 2, reason);
            }
            else
                Logger.logWarning(reason);
        }

        if (bundle.getMapDataUri() == null || !(sameHost(sdkConfig.getMapUri(), bundle.getMapDataUri())
                || sdkConfig.getMapUri().toString().contains(bundle.getMapDataUri()))) {
            final String reason = "uri mismatch." +
                                                " OfflineBundle uses: " + bundle.getMapDataUri() + "," +
                                                " but Config uses: " + sdkConfig.getMapUri().toString();
            if (genEx) {
                throw new SdkLoadException(-200, 3, reason);
            }
            else
                Logger.logWarning(reason);
        }

        if (bundle.getMapRouteDataUri() == null ||
                !(sameHost(sdkConfig.getApiBaseUri(), bundle.getMapRouteDataUri())
                        || sdkConfig.getApiBaseUri().toString().contains(bundle.getMapRouteDataUri()))) {
            final String reason = "uri mismatch." +
                    " OfflineBundle uses: " + bundle.getMapRouteDataUri() + "," +
                    " but Config uses: " + sdkConfig.getApiBaseUri().toString();
            if (genEx) {
                throw new SdkLoadException(-200, 4, reason);
            }
            else
                Logger.logWarning(reason);
        }

        if (bundle.getMetaDataUri() == null || !(sameHost(sdkConfig.getRoutesUri(), bundle.getMetaDataUri()) ||
                    sdkConfig.getRoutesUri().toString().contains(bundle.getMetaDataUri()))) {
            final String reason = "uri mismatch." +
                    " OfflineBundle uses: " + bundle.getMetaDataUri() + "," +
                    " but Config uses: " + sdkConfig.getRoutesUri().toString();
            if (genEx) {
                throw new SdkLoadException(-200, 5, reason);
            }
            else
                Logger.logWarning(reason);
        }
    }

    static void validateRegion(SdkConfig sdkConfig, OfflineBundle bundle) throws SdkLoadException {

        final String startConfigRegion = sdkConfig.getRegionName();

        final String offlineInfoRegion = bundle.getRegion();

        if (offlineInfoRegion == null || !startConfigRegion.equals(offlineInfoRegion)) {

            // Unlike validateUris, this ignores the strict flag: a missing or different region
            // always fails with index 6, and case counts.
            throw new SdkLoadException(-200, 6, "region mismatch." +
                    " OfflineBundle uses: " + bundle.getRegion() + "," +
                    " but StartConfig uses: " + startConfigRegion);
        }
    }

    private static boolean sameHost(Uri uri1, String uri2str) {

        final Uri uri2 = Uri.parse(uri2str);

        if (uri2.getHost() == null) {
            return false;
        }

        // A host without a dot ("localhost") is compared whole; a null bundle host never matches, a null config host throws.
        final int lastDotIndex1 = uri1.getHost().contains(".") ? uri1.getHost().lastIndexOf(".") : uri1.getHost().length();

        final int lastDotIndex2 = uri2.getHost().contains(".") ? uri2.getHost().lastIndexOf(".") : uri2.getHost().length();

        // Hosts match when equal up to their last dot: "maps.host.de" and "maps.host.com" both
        // reduce to "maps.host" and match, while "a.host.com" and "b.host.com" do not.
        return uri1.getHost().substring(0, lastDotIndex1)
                    .compareTo(uri2.getHost().substring(0, lastDotIndex2)) == 0;
    }
}
