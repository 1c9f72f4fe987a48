package com.fenrelio.smart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Loads drawable resources, optionally tinted with a colour resource.
 */
final class TintedDrawableBuilder {
    private final Context context;
    private int colorRes = 0;
    private int drawableRes = 0;
    private Drawable tintedDrawable = null;

    private TintedDrawableBuilder(Context context) {
        this.context = context;
    }

    static TintedDrawableBuilder of(Context context) {
        return new TintedDrawableBuilder(context);
    }

    TintedDrawableBuilder setColor(@ColorRes int colorRes) {
        this.colorRes = colorRes;
        return this;
    }

    TintedDrawableBuilder setDrawable(@DrawableRes int drawableRes) {
        this.drawableRes = drawableRes;
        return this;
    }

    TintedDrawableBuilder applyTint() {
        tintedDrawable = loadTintedDrawable(context.getResources(), drawableRes, colorRes);
        return this;
    }

    Drawable getTintedDrawable() {
        return tintedDrawable;
    }

    /**
     * The drawable is mutated first, so other users of the same resource keep their colour.
     */
    static Drawable loadTintedDrawable(Resources resources, @DrawableRes int drawableRes, @ColorRes int colorRes) {
        Drawable drawable = DrawableCompat.wrap(loadDrawable(resources, drawableRes).mutate());
        DrawableCompat.setTint(drawable, ResourcesCompat.getColor(resources, colorRes, null));
        return drawable;
    }

    static Drawable loadDrawable(Resources resources, @DrawableRes int drawableRes) {
        return ResourcesCompat.getDrawable(resources, drawableRes, null);
    }

    /**
     * Draws the drawable at its intrinsic size, so vector drawables give a bitmap too.
     */
    static Bitmap loadBitmap(Resources resources, @DrawableRes int drawableRes) {
        Drawable drawable = loadDrawable(resources, drawableRes);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
