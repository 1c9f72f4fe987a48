// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): a marker that
// MapboxMap.addMarker returns; the project's code only hands it on.
package com.mapbox.mapboxsdk.annotations;

public class Marker {
}
