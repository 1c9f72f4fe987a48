// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): options of a plain
// marker.
package com.mapbox.mapboxsdk.annotations;

public final class MarkerOptions extends BaseMarkerOptions {
}
