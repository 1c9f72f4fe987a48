// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): the type only; the
// project's code checks instanceof and never builds one.
package com.mapbox.mapboxsdk.annotations;

public final class PolygonOptions {
}
