/*
 * Shows a list of building levels in a card that holds a RecyclerView. The level data, the
 * selection and the indicators all live in a LevelAdapter, which this view fills and refreshes.
 * setBuildingLevels replaces the whole list, and the other methods forward single changes to the
 * adapter, calling notifyDataSetChanged where they need a redraw. The requested visibility is kept
 * apart from what is shown, so disabling hides the view and enabling brings back the last
 * visibility that was asked for.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Simple widget for picking IndoorLevel
 */
final class LevelPickerView extends FrameLayout {
    /**
     * Last visibility asked for through setVisibility. It starts at 0, which is View.VISIBLE.
     */
    private int visibility;
    private LevelAdapter adapter = new LevelAdapter();
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private CardView cardView;

    private void initView(@NonNull Context context){
        LayoutInflater.from(context).inflate(R.layout.level_picker, this, true);
        cardView = (CardView) this.findViewById(R.id.level_picker_card_view);
        recyclerView = (RecyclerView) this.findViewById(R.id.level_picker_recycler_view);
        
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        cardView.setBackgroundColor(Color.TRANSPARENT);

        // Sample levels are added only for the layout editor preview, so the widget shows content
        // without real building data.
        if(isInEditMode()) {
            addLevel(new IndoorLevel("unknown_building", 2, "2"));
            addLevel(new IndoorLevel("unknown_building", 1, "1"));
            addLevel(new IndoorLevel("unknown_building", 0, "G"));
            addLevel(new IndoorLevel("unknown_building", -1, "P1"));

            removeLevel(-1);
            setSelectedLevel(2);
            setSelectedLevel(0);
        }
    }

    public LevelPickerView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public LevelPickerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LevelPickerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    void scrollToSelected(){
        // Runs after 100 ms on the view's message queue. A negative position leaves the scroll
        // unchanged.
        postDelayed(()-> {
            int position = adapter.getSelectedPosition();
            if(position >= 0){
                layoutManager.scrollToPosition(position);
            }
        }, 100);
    }

    void setBuildingLevels(IndoorBuilding building){
        // Clearing first makes repeated calls replace the list instead of adding to it.
        adapter.clear();

        Map<Integer, IndoorLevel> levels = building.getLevels();
        Integer[] keys = levels.keySet().toArray(new Integer[]{});
        // Descending order puts the highest level first: keys 2, 1, 0 and -1 appear top to bottom
        // in that order.
        Arrays.sort(keys, Collections.reverseOrder());

        for(Integer key: keys){
            adapter.addLevel(levels.get(key));
        }

        adapter.notifyDataSetChanged();
    }


    void addLevel(IndoorLevel level){
        adapter.addLevel(level);
    }

    void removeLevel(int levelNumber){
        adapter.showLeftIndicator(levelNumber);
        adapter.notifyDataSetChanged();
    }

    void updateLevel(int newLevel){
        adapter.selectLevel(newLevel);
        adapter.notifyDataSetChanged();
    }

    void setOnLevelClickListener(OnIndoorLevelClickListener listener){
        adapter.addLevelClickListener(listener);
    }

    void setSelectedLevel(int levelNumber){
        adapter.showRightIndicator(levelNumber);
    }

    void refresh() {
        // Redraws only when clearLeftIndicators returns true.
        if(adapter.clearLeftIndicators()){
            adapter.notifyDataSetChanged();
        }
    }

    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);
        // Enabling restores the stored visibility. Disabling forces GONE on both the frame and the
        // card without overwriting the stored value.
        if(enabled){
            super.setVisibility(this.visibility);
            cardView.setVisibility(this.visibility);
        }else{
            super.setVisibility(FrameLayout.GONE);
            cardView.setVisibility(FrameLayout.GONE);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        this.visibility = visibility;
        // A request for VISIBLE while disabled is stored but not applied, so a later
        // setEnabled(true) shows the view.
        if(visibility == VISIBLE && !isEnabled()){
            return;
        }
        super.setVisibility(visibility);
        cardView.setVisibility(visibility);
    }

    public int getVisibility(){
        // Returns the card's visibility, which setEnabled and setVisibility always set to the same
        // value as the frame's.
        return this.cardView.getVisibility();
    }
}
