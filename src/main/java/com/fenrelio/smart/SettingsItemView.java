package com.fenrelio.smart;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

/**
 * A settings row: the title given as android:text and a switch that reports its changes.
 */
class SettingsItemView extends LinearLayout {
    private final SwitchCompat toggle;
    private ToggleListener toggleListener = null;

    interface ToggleListener {
        void onToggle(SettingsItemView item, boolean enabled);
    }

    public SettingsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.bottom_bar_peek));
        int padding = getResources().getDimensionPixelSize(R.dimen.map_widget_margin_left);
        setPadding(padding, 0, padding, 0);
        View.inflate(context, R.layout.sp_settings_item, this);

        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        ((TextView) findViewById(R.id.settings_item_title)).setText(attributes.getText(0));
        attributes.recycle();

        toggle = findViewById(R.id.settings_item_switch);
        toggle.setOnCheckedChangeListener((button, checked) -> {
            if (toggleListener != null) {
                toggleListener.onToggle(this, checked);
            }
        });
    }

    void setChecked(boolean checked) {
        toggle.setChecked(checked);
    }

    void setToggleListener(ToggleListener listener) {
        toggleListener = listener;
    }
}
