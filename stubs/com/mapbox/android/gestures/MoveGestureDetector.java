// Stand-in for the Mapbox gestures library's MoveGestureDetector (the Mapbox renderer is not rebuilt):
// only the type that MapboxMap.OnMoveListener passes; the stand-in MapView makes one per view.
package com.mapbox.android.gestures;

public class MoveGestureDetector {
}
