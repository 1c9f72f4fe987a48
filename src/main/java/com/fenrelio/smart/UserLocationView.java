package com.fenrelio.smart;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapView;

/**
 * The default implementation for the user location view.
 *
 * It contains following subviews:
 *   - accuracyView: A circular area depicting the accuracy of the location
 *   - pulseView: A backpulse animation
 *   - pointerView: An image view to display user position
 */
final class UserLocationView extends BaseMarkerView {
    private ImageView pointerView;
    private CompassSensor compass;
    private SteerMapController state;
    private float heading;
    private boolean headingEnabled = false;
    private ObjectAnimator pulseAnimator;
    private ImageView pulseView;
    private AccuracyView accuracyView;

    /**
     * Returns null when the view's context chain contains no Activity, for example when the view
     * was built from the application context.
     */
    private Activity findActivity() {
        // Context wrappers are quite used in Android, keep unwrapping until either (1)
        // the context is actually the instance of the Activity or (2) until it is not
        // a wrapper object anymore.
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Heading listener interface for the compass.
     */
    interface HeadingListener {
        void onHeadingChanged(float heading);
    }


    /**
     * Constructor.
     *
     * @param context Current application's context.
     * @param attributeSet Attributes for example dimensions
     * @param defStyle Style to be used for view.
     */
    public UserLocationView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initViews(context);
        readStyleAttributes(context, attributeSet);
    }

    /**
     * Constructor.
     *
     * @param context Current application's context.
     * @param attributeSet Attributes for example dimensions
     */
    public UserLocationView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
        readStyleAttributes(context, attributeSet);
    }

    /**
     * Constructor.
     *
     * @param context Current application's context.
     * @param attributeSet Attributes for example dimensions
     * @param defStyleAttr Style to be used for view.
     * @param defStyleRes Resource to be used for view.
     */
    public UserLocationView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        initViews(context);
        readStyleAttributes(context, attributeSet);
    }

    /**
     * Applies the compass heading as a fixed map bearing. The accuracy view's orientation is reset
     * to 0 because the map itself now rotates.
     */
    private class CompassHeadingListener implements HeadingListener {
        @Override
        public void onHeadingChanged(float heading) {
            if (data != null) {
                state.setFixedBearing(heading);
                accuracyView.setOrientation(0.0F);
            }
        }
    }

    private HeadingListener headingListener = new CompassHeadingListener();

    /**
     * Start the pulse animation.
     */
    private void startPulse() {
        // Guards against starting a second animator, and against animating inside the layout
        // editor.
        if (pulseAnimator == null && !isInEditMode()) {
            PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("scaleX", 0.0f, 1.0f);
            PropertyValuesHolder holder2 = PropertyValuesHolder.ofFloat("scaleY", 0.0f, 1.0f);
            // Each 2-second cycle grows the pulse from nothing to full size while fading it from
            // opaque to transparent, then restarts.
            PropertyValuesHolder holder3 = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);

            pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(pulseView, holder1, holder2, holder3);
            pulseAnimator.setDuration(2000);
            pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            pulseAnimator.setRepeatMode(ObjectAnimator.RESTART);
            pulseAnimator.start();
        }
    }

    /**
     * Stop the pulse animation.
     */
    private void stopPulse() {
        if (pulseAnimator == null) {
            return;
        }

        pulseAnimator.end();
        // Clearing the field lets startPulse create a fresh animator later.
        pulseAnimator = null;
    }

    void pause() {
        stopPulse();
    }

    void resume() {
        startPulse();
    }

    /**
     * Pushes the last known heading right away so the bearing is applied before the compass
     * reports a new value.
     */
    void startHeadingUpdates() {
        if (headingEnabled) {
            compass.start();
            headingListener.onHeadingChanged(heading);
        }
    }

    void stopHeadingUpdates() {
        // Stops the compass even when heading was never enabled.
        compass.stop();
        if (accuracyView != null) {
            accuracyView.hideOrientation();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Keeps the accuracy view, which lives in the map view rather than in this view, in step
        // with the marker's visibility.
        super.setVisibility(visibility);
        if (accuracyView != null) {
            accuracyView.setVisibility(visibility);
        }
    }

    @Override
    public void setMapView(MapView mapView) {
        super.setMapView(mapView);
        if (mapView != null) {
            // The accuracy view is looked up by id in the map's layout, so it stays null until a
            // map view is set.
            accuracyView = (AccuracyView) mapView.findViewById(R.id.fenrelio_map_user_location_accuracy_view);
        }
    }

    /**
     * Initializes pulse and location pointer views.
     *
     * @param context Application context.
     */
    private void initViews(Context context) {
        // Lifecycle callbacks pause and resume the pulse when the hosting activity pauses and
        // resumes.
        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            registerLifecycle((Application) appContext);
        }

        pulseView = new ImageView(context);
        FrameLayout.LayoutParams pulseLayout = new FrameLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.pulse_size), context.getResources().getDimensionPixelSize(R.dimen.pulse_size));
        pulseView.setLayoutParams(pulseLayout);
        pulseView.setImageResource(R.drawable.pulse);
        addView(pulseView);
        startPulse();

        pointerView = new ImageView(context);
        FrameLayout.LayoutParams pointerLayout = new FrameLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.location_point), context.getResources().getDimensionPixelSize(R.dimen.location_point));
        pointerView.setLayoutParams(pointerLayout);
        pointerView.setImageResource(R.drawable.location_pointer);
        addView(pointerView);

        compass = new CompassSensor(context);
        // Compass readings are only applied while heading is enabled.
        compass.setHeadingListener(heading -> {
            if (headingEnabled) {
                float newHeading = (float) heading;
                // Unwraps the heading so it never jumps across the 0/360 boundary. For example,
                // with a stored 350 and a new reading of 10, the delta is 340, so 370 is stored
                // and the bearing moves forward by 20 degrees instead of back by 340.
                float delta = UserLocationView.this.heading - newHeading;
                if (delta > 180.0f) {
                    newHeading += 360.0f;
                } else if (delta < -180.0f) {
                    newHeading -= 360.0f;
                }

                UserLocationView.this.heading = newHeading;
                headingListener.onHeadingChanged(newHeading);
            }
        });
    }

    /**
     * Hides or shows the view and stops or starts the pulse accordingly.
     *
     * @param item True to hide, false to show.
     */
    void setPointerShown(boolean item) {
        // Passing true hides the pointer: the accuracy circle is set to 0 and the pulse stops.
        if (item) {
            if (accuracyView != null) {
                accuracyView.setAccuracy(0);
            }
            stopPulse();
            pointerView.setImageResource(R.drawable.location_pointer);
            setVisibility(View.INVISIBLE);
        } else {
            startPulse();
            pointerView.setImageResource(R.drawable.location_pointer);
            // An explicit GONE is never overridden when showing the pointer.
            if (getVisibility() != GONE) {
                setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Defines the current radius of the accuracy circle view.
     *
     * @param radius Radius for the accuracy circle.
     */
    void setAccuracy(float radius) {
        accuracyView.setAccuracy(radius);
    }

    /**
     * Defines the drawable to be used for the pulse.
     *
     * @param pulseDrawable Drawable to be used.
     */
    public void setPulseDrawable(Drawable pulseDrawable) {
        pulseView.setImageDrawable(pulseDrawable);
    }

    /**
     * Defines the drawable to be used for location pointer.
     *
     * @param pointerDrawable Drawable to be used.
     */
    public void setPointerDrawable(Drawable pointerDrawable) {
        pointerView.setImageDrawable(pointerDrawable);
    }

    /**
     * Defines the color to be used for pulse.
     *
     * @param pulseColor Color int to be used.
     */
    public void setPulseColor(int pulseColor) {
        pulseView.setColorFilter(pulseColor);
    }

    /**
     * Defines if the compass heading should be used to rotate the UserLocationView.
     *
     * @param enabled Set false to disable.
     */
    public void setHeadingEnabled(boolean enabled) {
        headingEnabled = enabled;
        if (!headingEnabled) {
            stopHeadingUpdates();
        } else {
            startHeadingUpdates();
        }
    }

    /**
     * Reads the data from the attributes defined in either custom XML attributes or the style.
     *
     * @param context Application context.
     * @param attrs set of attributes defined for the view in XML
     */
    private void readStyleAttributes(Context context, AttributeSet attrs) {
        // The TypedArray is always recycled in the finally block, even if applying an attribute
        // throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UserLocationView, 0, 0);
        try {
            a.hasValue(R.styleable.UserLocationView_accuracyColor);
            if (a.hasValue(R.styleable.UserLocationView_pulseColor)) {
                setPulseColor(a.getColor(R.styleable.UserLocationView_pulseColor, Color.BLUE));
            }
            if (a.hasValue(R.styleable.UserLocationView_pulseImage)) {
                setPulseDrawable(a.getDrawable(R.styleable.UserLocationView_pulseImage));
            }
            if (a.hasValue(R.styleable.UserLocationView_locationPointer)) {
                setPointerDrawable(a.getDrawable(R.styleable.UserLocationView_locationPointer));
            }
            // The pointer size is applied only when both width and height are given.
            if (a.hasValue(R.styleable.UserLocationView_pointerWidth) &&
                    a.hasValue(R.styleable.UserLocationView_pointerHeight)) {
                setPointerSize(a.getDimensionPixelSize(R.styleable.UserLocationView_pointerWidth, getResources().getDimensionPixelSize(R.dimen.location_point)),
                        a.getDimensionPixelSize(R.styleable.UserLocationView_pointerHeight, getResources().getDimensionPixelSize(R.dimen.location_point)));
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * Defines the size of location pointer.
     *
     * @param width Width of the pointer.
     * @param height Height of the pointer.
     */
    void setPointerSize(int width, int height) {
        // Returns early if called before initViews has created the pointer view.
        if (pointerView == null) {
            return;
        }

        final ViewGroup.LayoutParams layoutParams = pointerView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        pointerView.setLayoutParams(layoutParams);
    }

    @Override
    void bindMapboxMap(SteerMapController steerMapController) {
        super.bindMapboxMap(steerMapController);
        state = steerMapController;
    }

    /**
     * Registers on the application rather than the activity so that events for every activity
     * arrive; each one is filtered to this view's own activity.
     */
    private void registerLifecycle(final Application application) {
        if (null == application) return;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (isCurrentActivity(activity)) {
                    UserLocationView.this.resume();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (isCurrentActivity(activity)) {
                    UserLocationView.this.pause();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Unregisters once the owning activity is destroyed, so the callback does not keep
                // the view alive after it.
                if (isCurrentActivity(activity)) {
                    Context context = UserLocationView.this.getContext().getApplicationContext();
                    if (context instanceof Application) {
                        ((Application) context).unregisterActivityLifecycleCallbacks(this);
                    }
                }
            }
        });
    }

    private boolean isCurrentActivity(Activity activity) {
        final Activity currentActivity = findActivity();
        return (currentActivity != null && currentActivity.equals(activity));
    }

    @Override
    protected void onPositionUpdated(PointF point, CameraPosition camera, float direction) {
        // Requires setMapView to have found the accuracy view first.
        accuracyView.updateState(point, camera.tilt, direction);
    }

    void animateAccuracy(float radius) {
        accuracyView.animateAccuracy(radius);
    }
}
