/*
 * Draws a position marker: a filled circle whose radius is the accuracy divided by the range,
 * optionally with a fading wedge that points along the orientation angle. updateState supplies the
 * position, heading and range, and the accuracy and orientation setters supply the rest. Each
 * setter stores a field and posts an invalidate, so onDraw always renders the latest values. The
 * animate methods drive those same setters through ObjectAnimator, so the setters must keep their
 * names and float parameters. Nothing is drawn until updateState has given a position.
 */
package com.fenrelio.smart;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

/**
 * Draws a circle around the given position, with a radius of the accuracy divided by the range.
 * Use {@link #setAccuracy(float)} to change the accuracy without a transition, or
 * {@link #animateAccuracy(float)} to animate the change.
 */
final class AccuracyView extends View {
    /**
     * Wedge diameter in pixels; initialize replaces this default with the orientation_size
     * dimension plus a third of it.
     */
    private int arcSize = 300;
    private RectF arcBounds = new RectF();
    private Paint arcPaint = new Paint();
    private int arcSweep = 30;
    private float orientation = 0;
    /**
     * The wedge is drawn only while this is true; setOrientation turns it on unless
     * orientationDisabled is set.
     */
    private boolean orientationVisible = false;
    /**
     * Set by hideOrientation and cleared only by animateOrientation, so plain setOrientation calls
     * after hiding update the angle without showing the wedge again.
     */
    private boolean orientationDisabled = false;

    /**
     * Used only to build a per-frame 3D tilt matrix around the x axis from the heading.
     */
    private Camera camera;
    private Matrix rotationMatrix;
    private Paint circlePaint;
    private float accuracy;
    private double heading;
    private float range;
    /**
     * Null until updateState is called; onDraw skips all drawing while it is null.
     */
    private PointF position;

    public AccuracyView(final Context context) {
        super(context);
        initialize();
    }

    public AccuracyView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AccuracyView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public AccuracyView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize();
    }

    private void initialize() {
        arcSize = getResources().getDimensionPixelSize(R.dimen.orientation_size);
        // Integer arithmetic: an orientation_size of 90 gives 90 + 30 = 120.
        arcSize += arcSize / 3;

        final int color = ContextCompat.getColor(getContext(), R.color.accuracy_view);

        arcPaint.setColor(color);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.FILL);

        final int lowAlphaColor = Color.argb(127, Color.red(color), Color.green(color), Color.blue(color));
        // The gradient is centred on the canvas origin, which onDraw moves to the position. It
        // fades from half-alpha colour to transparent at arcSize/3 (40 for 120), and CLAMP keeps
        // it transparent beyond that, so the outer part of the wedge is invisible.
        arcPaint.setShader(new RadialGradient(0, 0, arcSize / 3, lowAlphaColor, 0, Shader.TileMode.CLAMP));

        circlePaint = new Paint();
        // applyColor keeps the paint's current alpha, so the resource alpha must be set after it
        // for that alpha to stick.
        applyColor(color);
        setCircleAlpha(getResources().getInteger(R.integer.accuracy_view_alpha));

        rotationMatrix = new Matrix();
        camera = new Camera();
        camera.setLocation(0, 0, -1000f);

        // In the layout editor preview, initialization stops here, before the enabled state and
        // layout params are set.
        if (isInEditMode()) {
            return;
        }

        setEnabled(false);

        setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
    }

    private void applyColor(final int color) {
        // Paint.setColor also replaces alpha, so the old alpha is saved and restored to keep only
        // the RGB change.
        final int current = circlePaint.getAlpha();
        circlePaint.setColor(color);
        circlePaint.setAlpha(current);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (position == null) {
            return;
        }

        // Accuracy is scaled by range into pixels: an accuracy of 4 with a range of 0.02 gives a
        // radius of 200.
        final float radius = accuracy / range;

        rotationMatrix.reset();
        // save/restore around the rotation keeps the camera from accumulating heading rotations
        // across frames.
        camera.save();
        // Rotates about the x axis, tilting the drawing in perspective by the heading in degrees.
        camera.rotate((float) heading, 0f, 0f);
        camera.getMatrix(rotationMatrix);
        // The translation is applied after the tilt, so the tilt pivots on the marker's own
        // position rather than the view's corner.
        rotationMatrix.postTranslate(position.x, position.y);
        canvas.concat(rotationMatrix);
        camera.restore();

        if (orientationVisible) {
            // show a pizza slice under the circle
            int arcLeft = -arcSize / 2;
            // The arc box is shifted left by a twelfth of its size, which puts the wedge's tip
            // slightly behind the position. With arcSize 120 the box runs from -70 to 50
            // horizontally and -60 to 60 vertically.
            arcLeft = arcLeft - arcSize / 12;
            final int arcUp = -arcSize / 2;
            arcBounds.set(
                    arcLeft,
                    arcUp,
                    arcLeft + arcSize,
                    arcUp + arcSize
            );

            canvas.save();
            canvas.rotate(orientation - 90); // rotate so that orientation 0 points up
            // Integer halving centres the sweep on the +x axis (from -15 to +15 degrees for a
            // 30-degree sweep), and the rotation above turns that axis upward for orientation 0.
            canvas.drawArc(arcBounds, -arcSweep / 2, arcSweep, true, arcPaint);
            canvas.restore();
        }

        canvas.drawCircle(0f, 0f, radius, circlePaint);
    }

    /**
     * Defines whether the circle should have any transparency. If the color is used without
     * transparency, use the full int value. Otherwise use something in-between 0 and 255.
     */
    private void setCircleAlpha(final int alpha) {
        circlePaint.setAlpha(alpha);
    }

    /**
     * postInvalidate lets this be called from a non-UI thread; the redraw happens later on the UI
     * thread.
     */
    protected void updateState(final PointF position, final double heading, final float range) {
        this.heading = heading;
        this.position = position;
        this.range = range;
        postInvalidate();
    }

    /**
     * Sets the accuracy to given value without any transition.
     */
    public void setAccuracy(final float accuracy) {
        this.accuracy = accuracy;
        postInvalidate();
    }

    /**
     * ObjectAnimator in animateOrientation calls this setter on every frame, so each animation
     * step redraws.
     */
    public void setOrientation(final float orientation) {
        this.orientation = orientation;
        if (!orientationDisabled) {
            orientationVisible = true;
        }
        postInvalidate();
    }

    public void hideOrientation() {
        orientationVisible = false;
        orientationDisabled = true;
        postInvalidate();
    }

    /**
     * Animates the accuracy starting from current value to given value.
     */
    void animateAccuracy(final float accuracy) {
        // The "accuracy" property name makes ObjectAnimator call setAccuracy on each frame,
        // animating from the current value to the target over one second.
        final ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("accuracy", this.accuracy, accuracy));
        objectAnimator.setDuration(1000);
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.start();
    }

    /**
     * Animates the orientation starting from current value to given value.
     */
    public void animateOrientation(final float orientation) {
        // Re-enables the wedge after hideOrientation. If it is not yet visible, the angle jumps
        // straight to the target instead of animating from a stale value.
        orientationDisabled = false;
        if (!orientationVisible) {
            setOrientation(orientation);
            return;
        }
        final ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("orientation", this.orientation, orientation));
        objectAnimator.setDuration(500);
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.start();
    }
}
