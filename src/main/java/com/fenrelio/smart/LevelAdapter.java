/*
 * Backs a RecyclerView level picker in which each row shows a level's display name, or its number
 * when the name is empty, styled as selected or unselected, with optional left and right indicator
 * icons and a divider. Callers fill it with addLevel and mark state by level number through
 * selectLevel, showLeftIndicator, showRightIndicator and clearLeftIndicators. None of these notify
 * the RecyclerView, so changes show only after rows are rebound. Taps on a row's text fan out to
 * the registered click listeners. Rows are forced square, and the first measured width is cached
 * in static fields for later rows.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class LevelAdapter extends RecyclerView.Adapter<LevelAdapter.LevelViewHolder> {

    /**
     * All three sets hold level numbers, not positions. Selected and left each keep at most one
     * entry because their setters clear first, while right only accumulates until clear.
     */
    private Set<Integer> leftIndicatorLevels = new HashSet<>();
    private Set<Integer> rightIndicatorLevels = new HashSet<>();
    private Set<Integer> selectedLevels = new HashSet<>();
    private List<IndoorLevel> levels = new ArrayList<>();
    private final List<OnIndoorLevelClickListener> listeners = new ArrayList<>();

    /**
     * Iterates a copy so that a listener which registers another listener during the callback does
     * not cause a ConcurrentModificationException; the lock is reentrant for the same thread.
     */
    private void notifyFloorClick(IndoorLevel level) {
        synchronized (listeners) {
            for (OnIndoorLevelClickListener listener : new ArrayList<>(listeners)) {
                listener.onFloorClick(level);
            }
        }
    }

    @Override
    public LevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.level_row, parent, false);
        return new LevelViewHolder(v);
    }

    void selectLevel(int levelNumber) {
        selectedLevels.clear();
        selectedLevels.add(levelNumber);
    }

    @Override
    public int getItemCount() {
        return levels.size();
    }

    void addLevelClickListener(OnIndoorLevelClickListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Returns true only when there was an indicator to remove.
     */
    boolean clearLeftIndicators() {
        if (leftIndicatorLevels.isEmpty()) {
            return false;
        }

        leftIndicatorLevels.clear();
        return true;
    }

    @Override
    public void onBindViewHolder(LevelViewHolder holder, int position) {
        final IndoorLevel level = levels.get(position);

        String levelShortName = level.getDisplayName();
        // Example: a level with an empty display name and number 3 is labelled 3.
        if (TextUtils.isEmpty(levelShortName)) {
            levelShortName = String.valueOf(level.getNumber());
        }
        holder.floorText.setText(levelShortName);

        if (selectedLevels.contains(level.getNumber())) {
            applyTextStyle(holder.floorText, R.style.Fenrelio_Style_LevelPicker_Text_Selected);
            holder.leftIndicator.setImageResource(R.drawable.left_side_indicator_focused);
            holder.rightIndicator.setImageResource(R.drawable.right_side_indicator_focused);
        } else {
            applyTextStyle(holder.floorText, R.style.Fenrelio_Style_LevelPicker_Text_Unselected);
            holder.leftIndicator.setImageResource(R.drawable.left_side_indicator);
            holder.rightIndicator.setImageResource(R.drawable.right_side_indicator);
        }
        holder.leftIndicator.setVisibility(leftIndicatorLevels.contains(level.getNumber()) ? View.VISIBLE : View.GONE);
        holder.rightIndicator.setVisibility(rightIndicatorLevels.contains(level.getNumber()) ? View.VISIBLE : View.GONE);
        // divider between floor rows is needed only between floors.
        holder.divider.setVisibility(position < getItemCount() - 1 ? View.VISIBLE : View.GONE);
        // The lambda captures the bound level object, so a tap reports that level rather than
        // whatever now sits at the position.
        holder.floorText.setOnClickListener(v -> LevelAdapter.this.notifyFloorClick(level));

        // The accessibility description reuses the shown label, so it also carries the fallback
        // number.
        final String contentDescriptionFormat = holder.floorText.getResources().getString(R.string.sp_accessibility_floor_switcher_item_selection_format);
        holder.floorText.setContentDescription(String.format(contentDescriptionFormat, levelShortName));
    }

    void showLeftIndicator(int levelNumber) {
        leftIndicatorLevels.clear();
        leftIndicatorLevels.add(levelNumber);
    }

    /**
     * Maps the selected level number back to a position by linear scan. It returns NO_POSITION
     * when nothing is selected or the level is not in the list. Taking the first array element is
     * enough because at most one level is selected.
     */
    int getSelectedPosition() {
        if (selectedLevels.size() > 0) {
            Integer selectedLevelNumber = (Integer) selectedLevels.toArray()[0];
            for (int i = 0; i < levels.size(); i++) {
                IndoorLevel level = levels.get(i);
                if (level.getNumber() == selectedLevelNumber) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * setTextAppearance applies only text attributes, so the style's background colour is read and
     * set separately. Below API 23 only the context overload exists.
     */
    private static void applyTextStyle(TextView tv, int style) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            tv.setTextAppearance(tv.getContext(), style);
        } else {
            tv.setTextAppearance(style);
        }
        tv.setBackgroundColor(getStyleBackgroundColor(tv.getContext(), style)[0]);
    }

    /**
     * Falls back to transparent when the style has no colour background. The TypedArray must be
     * recycled after reading.
     */
    private static int[] getStyleBackgroundColor(Context c, int styleResId) {
        int[] attr = new int[] { android.R.attr.background };
        TypedArray arr = c.obtainStyledAttributes(styleResId, attr);
        int backgroundColor = arr.getColor(0, Color.TRANSPARENT);
        arr.recycle();
        return new int[] {backgroundColor};
    }

    void addLevel(IndoorLevel level) {
        levels.add(level);
    }

    void showRightIndicator(int levelNumber) {
        rightIndicatorLevels.add(levelNumber);
    }

    /**
     * Listeners are kept; only the levels and all level-number state are reset.
     */
    void clear() {
        levels.clear();
        selectedLevels.clear();
        leftIndicatorLevels.clear();
        rightIndicatorLevels.clear();
    }

    static class LevelViewHolder extends RecyclerView.ViewHolder {

        final TextView floorText;
        final ImageView rightIndicator, leftIndicator;
        final View divider;
        /**
         * Shared by every holder. Zero in both means no row has been measured yet, so holders
         * created before the first layout pass each measure themselves.
         */
        private static int cachedWidth = 0; // in px
        private static int cachedHeight = 0; // in px

        LevelViewHolder(View v) {
            super(v);
            floorText = v.findViewById(R.id.floor_row_text);
            rightIndicator = v.findViewById(R.id.level_row_right_indicator);
            rightIndicator.setImageResource(R.drawable.right_side_indicator);
            leftIndicator = v.findViewById(R.id.level_row_left_indicator);
            leftIndicator.setImageResource(R.drawable.left_side_indicator);
            divider = v.findViewById(R.id.floor_row_divider);
            if (cachedWidth != 0 || cachedHeight != 0) {
                // reuse the size measured for an earlier row to keep rows square.
                v.setLayoutParams(new RecyclerView.LayoutParams(cachedWidth, cachedHeight));
            } else {
                // size not known yet, square layout has to be enforced by measuring width from view tree.
                enforceSquareLayout(v);
            }
        }

        // Sets the row's height to its measured width once layout is done and caches the size.
        private void enforceSquareLayout(View v) {
            floorText.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed on the first callback so the height is fixed once per view.
                        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int measuredWidth = v.getMeasuredWidth();
                        // Example: a row measured 120 px wide gets height 120, and later holders
                        // are built with 120 by 120 layout params.
                        v.getLayoutParams().height = measuredWidth;
                        v.invalidate();
                        v.requestLayout();
                        cachedWidth = measuredWidth;
                        cachedHeight = measuredWidth;
                    }
                });
        }
    }
}
