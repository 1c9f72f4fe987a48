/*
 * Feeds map items into a RecyclerView. Items of type 4 become suggestion rows, using the quick or
 * full suggestion layout according to quickMode, and every other type becomes a result row with
 * title, subtitle, building and floor. Texts come from the localized getters for the set language,
 * falling back to the plain getters when a localized value is empty. setItems swaps the whole list
 * and rebinds every row, and clicks map the holder's current adapter position back to the list
 * before notifying the listener.
 */
package com.fenrelio.smart;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class SearchResultsAdapter extends RecyclerView.Adapter {
  /**
   * Copy-on-write applies only to the initial empty list; setItems replaces it with whatever list
   * the caller passes.
   */
  private List<MapItem> items = new CopyOnWriteArrayList<>();
  private ItemClickListener clickListener;
  private boolean quickMode = true;
  private String language = null;
  private static final int TYPE_SUGGESTION = 200;
  private static final int TYPE_QUICK_SEARCH = 100;

  @Override
  public int getItemViewType(int position) {
    int type = items.get(position).getItemType();
    if (type == 4) {
      return quickMode ? 100 : 200;
    }
    return items.get(position).getItemType();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    switch (viewType) {
      case TYPE_QUICK_SEARCH:
        View quickItemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.sp_search_quick_item, parent, false);
        return new SuggestionViewHolder(quickItemView);
      case TYPE_SUGGESTION:
        View suggItemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.sp_search_suggestion_item, parent, false);
        return new SuggestionViewHolder(suggItemView);
      // Covers every type except the two suggestion codes, so all non-suggestion items share one
      // result layout.
      default:
        View itemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.sp_search_results_item, parent, false);
        return new ResultViewHolder(itemView);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    MapItem item = items.get(position);
    // Null entries are skipped without binding.
    if (item != null) {
      if (item.getItemType() == 4) {
        // The cast holds because getItemViewType routes every type 4 item to a suggestion layout.
        SearchResultsAdapter.SuggestionViewHolder typedViewHolder =
            (SearchResultsAdapter.SuggestionViewHolder) holder;
        // The full suggestion layout shows the full title, and the quick layout shows the short
        // title.
        if (holder.getItemViewType() == TYPE_SUGGESTION) {
          typedViewHolder.text.setText(titleOf(item));
        } else {
          typedViewHolder.text.setText(shortTitleOf(item));
        }
        typedViewHolder.icon.setImageResource(item.getIconResId());

        Resources res = typedViewHolder.root.getResources();
        String formatString = res.getString(R.string.sp_accessibility_search_suggestion_format);
        // The accessibility description is built from the text that was just set.
        typedViewHolder.root.setContentDescription(String.format(formatString, typedViewHolder.text.getText()));
      } else {
        ResultViewHolder typedViewHolder = (ResultViewHolder) holder;
        typedViewHolder.icon.setImageResource(item.getIconResId());

        final String title = titleOf(item);

        final String description = descriptionOf(item);

        // Example: an empty title with description "Gate 3" shows "Gate 3" as the title and an
        // empty subtitle.
        if (title.isEmpty() && !description.isEmpty()) {
          typedViewHolder.title.setText(description);
          typedViewHolder.subtitle.setText("");
        } else {
          typedViewHolder.title.setText(title);
          // An identical description is not repeated as a subtitle; in that case the subtitle
          // is cleared.
          if (!title.equals(description)) {
            typedViewHolder.subtitle.setText(description);
          } else {
            typedViewHolder.subtitle.setText("");
          }
        }
        // Visibility is set on every bind here and below, so a recycled holder shows or hides
        // the subtitle, building and floor according to the current item.
        if (description.isEmpty()) {
          typedViewHolder.subtitle.setVisibility(View.GONE);
        } else {
          typedViewHolder.subtitle.setVisibility(View.VISIBLE);
        }
        // Type 0 results hide building and floor and use the title alone as the description; every
        // other result type shows both.
        if (item.getItemType() != 0) {
          typedViewHolder.building.setText(item.getBuildingTitle());
          typedViewHolder.floor.setText(item.getFloorTitle());
          typedViewHolder.building.setVisibility(View.VISIBLE);
          typedViewHolder.floor.setVisibility(View.VISIBLE);

          Resources res = typedViewHolder.root.getResources();
          String formatString = res.getString(R.string.sp_accessibility_search_result_poi_format);
          typedViewHolder.root.setContentDescription(String.format(formatString, typedViewHolder.title.getText(),typedViewHolder.building.getText(), typedViewHolder.floor.getText()));
        } else {
          // don't show building and floor texts
          typedViewHolder.building.setVisibility(View.GONE);
          typedViewHolder.floor.setVisibility(View.GONE);
          typedViewHolder.root.setContentDescription(typedViewHolder.title.getText());

        }
      }
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  void setClickListener(ItemClickListener clickListener) {
    this.clickListener = clickListener;
  }

  /**
   * The list is kept by reference, not copied. notifyDataSetChanged rebinds every row, which also
   * applies a changed quickMode.
   */
  void setItems(List<MapItem> items, boolean quickMode) {
    this.items = items;
    this.quickMode = quickMode;
    notifyDataSetChanged();
  }


  /**
   * Rejects RecyclerView.NO_POSITION (-1) and positions past the end, which a click can report
   * after the list was swapped.
   */
  private static boolean isValidIndex(List<?> items, int index) {
    return index >= 0 && index < items.size();
  }

  interface ItemClickListener {
    void onItemClick(MapItem item);
  }

  void setLanguage(String language) {
    this.language = language;
  }

  /**
   * Example: language "de" with an empty localized title falls back to getTitle(), and a null
   * language skips the lookup.
   */
  private String titleOf(MapItem item) {
    if (language == null) {
      return item.getTitle();
    }
    String title = item.getLocalizedTitle(language);
    if (TextUtils.isEmpty(title)) {
      return item.getTitle();
    }
    return title;
  }

  private String descriptionOf(MapItem item) {
    if (language == null) {
      return item.getDescription();
    }
    String description = item.getLocalizedDescription(language);
    if (TextUtils.isEmpty(description)) {
      return item.getDescription();
    }
    return description;
  }

  private String shortTitleOf(MapItem item) {
    if (language == null) {
      return item.getShortTitle();
    }
    String shortTitle = item.getLocalizedShortTitle(language);
    if (TextUtils.isEmpty(shortTitle)) {
      return item.getShortTitle();
    }
    return shortTitle;
  }

  class SuggestionViewHolder extends RecyclerView.ViewHolder {
    private final ImageView icon;
    private final TextView text;

    final View root;

    SuggestionViewHolder(View view) {
      super(view);

      root = view;
      icon = view.findViewById(R.id.search_suggestion_image);
      text = view.findViewById(R.id.search_suggestion_text);

      view.setOnClickListener(v -> {
        // The listener is read at click time, so one set after holders were created still receives
        // clicks.
        if (clickListener == null) {
          return;
        }
        int position = getAdapterPosition();
        if (clickListener != null && isValidIndex(items, position)) {
          clickListener.onItemClick(items.get(position));
        }
      });
    }
  }

  class ResultViewHolder extends RecyclerView.ViewHolder {
    private final ImageView icon;
    private final TextView title;
    private final TextView subtitle;
    private final TextView building;
    private final TextView floor;

    private final View root;

    ResultViewHolder(View view) {
      super(view);

      root = view;
      icon = view.findViewById(R.id.sp_search_result_image);
      title = view.findViewById(R.id.sp_search_result_title_text);
      subtitle = view.findViewById(R.id.sp_search_result_subtitle_text);
      building = view.findViewById(R.id.sp_search_result_building_text);
      floor = view.findViewById(R.id.sp_search_result_floor_text);

      view.setOnClickListener(v -> {
        int position = getAdapterPosition();
        if (clickListener != null && isValidIndex(items, position)) {
          clickListener.onItemClick(items.get(position));
        }
      });
    }
  }
}
