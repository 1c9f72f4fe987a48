package com.fenrelio.smart;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a geofence transition event.
 */
class GeofencingEvent {
    private String errorMessage;
    private List<Geofence> triggeringFences;
    private SteerLocation coordinate;
    private int errorCode;
    private int transition;

    /**
     * Leaves triggeringFences null; getTriggeringFences and toString assume the event came from
     * fromIntent or create.
     */
    GeofencingEvent() {
        errorMessage = null;
    }

    /**
     * Retrieve a {@link GeofencingEvent} from an {@link Intent}.
     *
     * @param intent received from the receiver
     *
     * @return GeofencingEvent
     *              Event that causes the intent to be sent, or null if the intent is null.
     *
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        // Missing extras default to errorCode -1, transition 0 and a null coordinate. The
        // triggering list is always non-null, and empty when there is no geofences extra.
        if (intent == null) {
            return null;
        }

        GeofencingEvent event = new GeofencingEvent();
        event.errorCode = intent.getIntExtra("com.fenrelio.geofencingevent.errorCode", -1);
        event.transition = intent.getIntExtra("com.fenrelio.geofencingevent.geofenceTransition", 0);
        event.coordinate = intent.getParcelableExtra("com.fenrelio.geofencingevent.coordinate");
        event.triggeringFences = new ArrayList<>();
        event.errorMessage = "";

        if (intent.getExtras() != null && intent.getExtras().containsKey("com.fenrelio.geofencingevent.geofences")) {
            // Each fence is written to a Parcel, rewound and read back through
            // ResponseStatus.CREATOR. The list therefore holds fresh objects of that type, not the
            // parcelables in the intent.
            for (Parcelable p : intent.getExtras().getParcelableArray("com.fenrelio.geofencingevent.geofences")) {
                Parcel parcel = Parcel.obtain();
                p.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);

                event.triggeringFences.add(ResponseStatus.CREATOR.createFromParcel(parcel));
            }
        }

        return event;
    }


    /**
     * Gets the geofences that were triggered by this event.
     *
     * @return List of {@link Geofence} that are triggered.
     */
    public List<Geofence> getTriggeringFences() {
        return triggeringFences;
    }

    @Override
    public String toString() {
        return SdkUtils.describeObject(this,
                "transition=" + transition,
                TextUtils.join(", ", this.triggeringFences));
    }

    /**
     * Builds a single-fence event with the same errorCode -1 as the fromIntent default. The
     * coordinate stays null.
     */
    public static GeofencingEvent create(Geofence fence, int transition, String errorMessage) {
        GeofencingEvent event = new GeofencingEvent();
        event.transition = transition;
        event.triggeringFences = new ArrayList<>();
        event.triggeringFences.add(fence);
        event.errorCode = -1;
        event.errorMessage = errorMessage;
        return event;
    }

    /**
     * Gets the transition that was received, or 0 if none was given.
     *
     * @return int
     *              The transition.
     */
    public int getTransition() {
        return this.transition;
    }
}
