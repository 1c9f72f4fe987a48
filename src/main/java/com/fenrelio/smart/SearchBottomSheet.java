/*
 * Bottom sheet page that lists waypoints and lets the user search them. Typed text is debounced by
 * 300 ms and sent to the host's repository, and answers arrive in onListResult. The sheet
 * callbacks record a BottomSheetState and switch the list between a one-row quick grid of the
 * first quickSearchCount items and a single-column full list. Actions that need the expanded sheet
 * are stored in pendingAction, expansion is requested, and onExpanded runs them. Every
 * programmatic setText that must not start a search sets suppressTextWatcher first, which makes
 * the watcher skip exactly one change.
 */
package com.fenrelio.smart;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Bottom sheet implementation for the search view
 */

@SuppressWarnings("WeakerAccess")
class SearchBottomSheet extends SheetPage implements ResultCallback2<MapItem> {

    /**
     * Number of items in the quick grid and also its column count, so quick items fill a single
     * row.
     */
    private final int quickSearchCount;
    private final GridLayoutManager layoutManager;
    private final Context context;
    private final EditText searchEdit;
    private final ImageView closeButton;
    private final View rootView;
    private final TextView errorView;
    /**
     * Drives the sheet (expand, half-expand, collapse, peek sync, saveState); the constructor
     * throws if the host gives none.
     */
    private final OptionsBuilder.Listener sheetController;
    /**
     * Top of the window's visible frame, used as the search panel's top margin while expanded
     * under a translucent or transparent status bar.
     */
    private final int topInset;
    private final View emptyView;
    private final View spinningWheel;
    private final SearchResultsAdapter adapter;
    private final LinearLayout searchPanel;
    private final View peekView;
    /**
     * Shared by the search debounce and openKeyboard's delayed cursor reset, so
     * removeCallbacksAndMessages(null) cancels both.
     */
    private final Handler handler = new Handler();
    /**
     * Peek height reported by getPeekHeightPx: the peek view alone when there were no waypoints at
     * construction, otherwise the whole root view measured unconstrained.
     */
    private int peekHeight2;
    /**
     * Null until the first sheet callback, which counts as not expanded in every check below.
     */
    private BottomSheetState sheetState;
    /**
     * Set by a tap on the search field so the next expansion opens the keyboard; onExpanded leaves
     * it true afterwards and only onCollapsed clears it.
     */
    private boolean searchRequested = false;
    /**
     * True while search or suggestion results are listed, so a back press returns to the full list
     * instead of leaving the expanded sheet.
     */
    private boolean showingSuggestions = false;
    private boolean keyboardShown = false;
    /**
     * One-shot flag consumed by the next onTextChanged call.
     */
    private boolean suppressTextWatcher = false;
    /**
     * False when there were no waypoints at construction; then taps on the field are ignored and
     * dragging collapses the sheet until onDragEnd measures real content.
     */
    private boolean contentMeasured = false;
    private List<MapItem> items;
    /**
     * Work deferred until the sheet reaches EXPANDED; run once and cleared in onExpanded.
     */
    private Runnable pendingAction;
    private final RouteRequestBuilder host;

    public SearchBottomSheet(Context context, OptionsBuilder options) {
        super(context, options);
        this.context = context;
        // The options must be a RouteRequestBuilder, otherwise this cast throws
        // ClassCastException.
        this.host = (RouteRequestBuilder) options;
        rootView = View.inflate(context, R.layout.sp_bottomsheet_search, null);
        final Repository repository = host.getOptions();
        searchPanel = rootView.findViewById(R.id.search_panel);
        searchEdit = rootView.findViewById(R.id.sp_search_edittext);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(final CharSequence s, int i, int i1, int i2) {

                // Programmatic setText calls land here; clearing the flag now means only that one
                // change is skipped.
                if (suppressTextWatcher) {
                    suppressTextWatcher = false;
                    return;
                }

                if (s.toString().compareTo("") != 0) {
                    // Each new non-empty change cancels the pending search, so typing "cafe"
                    // quickly sends one request for "cafe" 300 ms after the last key.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> {
                        if (repository != null) {
                            // Language is read when the delayed search fires, not when the key was
                            // typed.
                            final String language = host.getPreferences().getLabel();
                            adapter.setLanguage(language);
                            repository.getAsync(new SearchRequest(s.toString())
                                    .sortByDistance(host.getConstraints().isRouteFilterEnabled())
                                    .withNonSearchableCssClasses(host.getTags())
                                    .withLanguage(language),
                                SearchBottomSheet.this);
                        } else {
                            Logger.logError("Search database not set!");
                        }
                    }, 300);
                } else {
                    // Emptied text clears messages, hides the close button and returns to the full
                    // list.
                    hideMessages();
                    if (closeButton.getVisibility() == View.VISIBLE)
                        closeButton.setVisibility(View.GONE);
                    showAllItems();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().compareTo("") != 0)
                    closeButton.setVisibility(View.VISIBLE);
            }
        });

        // Taps are ignored while contentMeasured is false, so an empty sheet never expands for
        // search.
        searchEdit.setOnClickListener(view -> {
            if (contentMeasured)
                onSearchClicked();
        });

        // TYPE_NULL keeps the soft keyboard from appearing on focus; openKeyboard switches to a
        // text type only when the sheet is expanded.
        searchEdit.setInputType(InputType.TYPE_NULL);
        searchEdit.requestFocus();

        closeButton = rootView.findViewById(R.id.sp_search_close);
        closeButton.setOnClickListener(view -> {
            // Suppression stops the cleared text from triggering the empty-text branch of the
            // watcher.
            suppressTextWatcher = true;
            searchEdit.setText("");
            closeButton.setVisibility(View.GONE);
            hideMessages();
            if (sheetState != BottomSheetState.EXPANDED)
                showAllItems();
            else
                showQuickResults();
        });

        quickSearchCount = context.getResources().getInteger(R.integer.nro_of_quick_search_items);
        items = host.getWaypoints();
        emptyView = rootView.findViewById(R.id.sp_empty_view);
        spinningWheel = rootView.findViewById(R.id.sp_search_items_spinning_wheel);
        errorView = rootView.findViewById(R.id.sp_search_items_error_view);
        final RecyclerView recyclerView = rootView.findViewById(R.id.sp_search_items_list);
        // Grid starts with quickSearchCount columns; showAllItems and showResults drop it to one
        // column.
        layoutManager = new GridLayoutManager(context, quickSearchCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Starting a list drag hides the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    closeKeyboard();
                }
            }
        });
        adapter = new SearchResultsAdapter();
        recyclerView.setAdapter(adapter);
        // Starts in quick mode with at most quickSearchCount waypoints.
        adapter.setItems(getVisibleItems(), true);
        adapter.setClickListener(this::onItemSelected);
        adapter.setLanguage(host.getPreferences().getLabel());
        peekView = rootView.findViewById(R.id.sp_search_bottomsheet_peek);
        measureAndSetPeekHeight(peekView);
        setView(rootView);

        // With no waypoints only the peek strip counts toward the peek height and clicks stay
        // disabled; otherwise measure(0, 0) passes UNSPECIFIED specs, giving the root's natural
        // full height.
        if (items.size() == 0) {
            contentMeasured = false;
            peekHeight2 = peekView.getMeasuredHeight();
        } else {
            contentMeasured = true;
            rootView.measure(0, 0);
            peekHeight2 = rootView.getMeasuredHeight();
        }

        sheetController = host.getListener();
        if (sheetController == null)
            throw new IllegalStateException("View must not be null!");

        // Needs the context to be an Activity, as getWindowTop casts it.
        topInset = getWindowTop();
    }

    private void openKeyboard() {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Enables text input only now; imm is null-checked, and nothing changes when no input
            // service is available.
            keyboardShown = true;
            searchEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            imm.showSoftInput(searchEdit, 0);

            /* re-set the text, move the cursor to its end and make it visible */
            handler.postDelayed(() -> {
                // Empty text is reset with suppression so no search runs; non-empty text is set
                // again to place the cursor at its end, 10 ms after showing the keyboard.
                if (searchEdit.getText().toString().compareTo("") == 0) {
                    suppressTextWatcher = true;
                    searchEdit.setText("");
                } else
                    searchEdit.setText(searchEdit.getText());
                searchEdit.setSelection(searchEdit.getText().toString().length());
                searchEdit.setCursorVisible(true);
                searchEdit.setTextIsSelectable(true);
            }, 10);
        }
    }

    /**
     * If the status bar is translucent or transparent, moves the search panel below it while expanded
     * and back to the top otherwise.
     */
    private void applyTopMargin() {
        if (isTranslucentStatusBar() || hasTransparentStatusBar()) {
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchPanel.getLayoutParams();
            final int margin;
            if (sheetState == BottomSheetState.EXPANDED) {
                margin = topInset;
            } else {
                // Already at zero margin: returning here avoids a layout pass on every slide
                // event.
                if (layoutParams.topMargin == 0)
                    return;
                margin = 0;
            }
            // Requires the panel to have a LayoutTransition; animates the margin change.
            searchPanel.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            layoutParams.topMargin = margin;
            searchPanel.setLayoutParams(layoutParams);
        }
    }

    private void clearSearchText() {
        // Only touches the field when it has text, so the suppress flag is not left set for a
        // change that never comes.
        if (!searchEdit.getText().toString().isEmpty()) {
            suppressTextWatcher = true;
            searchEdit.setText("");
            if (closeButton.getVisibility() == View.VISIBLE)
                closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Requests a full sheet expanded view
     */
    private void requestExpand() {
        sheetController.expandSheet();
    }

    /**
     * Returns a sublist of items for the 'quick search' mode
     *
     * @return Sublist
     */
    private List<MapItem> getVisibleItems() {
        // Example with quickSearchCount 4: 10 items give subList(0, 4), a view backed by items; 2
        // items give items itself; 0 items give a new empty list.
        if (items.size() >= quickSearchCount)
            return items.subList(0, quickSearchCount);
        if (items.isEmpty())
            return new ArrayList<>();
        return items;
    }

    /**
     * Returns the y location of the top edge of the window
     *
     * @return Y location
     */
    private int getWindowTop() {
        final Rect rectangle = new Rect();
        final Activity activity = (Activity) context;
        // The visible display frame excludes the status bar, so its top edge is the status bar
        // height.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    /**
     * Hides all search informational views
     */
    private void hideMessages() {
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void closeKeyboard() {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            keyboardShown = false;
            // Back to TYPE_NULL so refocusing below does not raise the keyboard again.
            searchEdit.setInputType(InputType.TYPE_NULL);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            // Clearing and then requesting focus keeps the field focused while the keyboard is
            // closed.
            searchEdit.clearFocus();
            searchEdit.requestFocus();
        }
    }

    /**
     * @return true if status bar is translucent
     */
    private boolean isTranslucentStatusBar() {
        // Tests the window flag bit exactly, so other flags set alongside it do not matter.
        return (((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
    }

    /**
     * @return true if status bar is transparent
     */
    private boolean hasTransparentStatusBar() {
        return ((Activity) context).getWindow().getStatusBarColor() == Color.TRANSPARENT;
    }

    private void onSearchClicked() {
        searchRequested = true;
        hideMessages();
        // When not expanded, only expansion is requested; onExpanded opens the keyboard since
        // searchRequested is now true.
        if (sheetState != BottomSheetState.EXPANDED) {
            requestExpand();
        } else {
            openKeyboard();
        }
    }

    private void showQuickResults() {
        showingSuggestions = false;
        // Restores the one-row grid of quick items without clearing the text.
        layoutManager.setSpanCount(quickSearchCount);
        adapter.setItems(getVisibleItems(), true);
    }

    private void showAllItems() {
        // Clears the text under suppression first, so the emptied field does not call back into
        // this method through the watcher.
        clearSearchText();
        showingSuggestions = false;
        layoutManager.setSpanCount(1);
        adapter.setItems(items, false);
    }

    private void loadFreeBusy(final SuggestionQuery query) {
        LiveSessionHolder.get().onStatusChanged(new ResultCallback() {
            @Override
            public void onResults(List<OccupancyInfo> list) {
                final List<String> availableRefs = new ArrayList<>();
                for (OccupancyInfo occupancyInfo : list) {
                    // Keeps only entries whose occupancy string is exactly "free" and collects
                    // their parent references.
                    if (occupancyInfo.getOccupancy().compareTo("free") == 0) {
                        availableRefs.add(occupancyInfo.getParentRef());
                    }
                }
                query.withFreeBusy(availableRefs.toArray(new String[0]));
                // Runs the suggestion search limited to those free references; results come back
                // through onListResult.
                host.getOptions().getAsync(query, SearchBottomSheet.this);
            }

            @Override
            public void onMessage(String message) {
                // Status failure: the spinner is hidden and the message is shown in the error
                // view.
                spinningWheel.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(message);
            }
        });
    }

    /**
     * A back press was captured in {@link SearchBottomSheet}
     */
    @Override
    public boolean handleBack() {
        // Only an expanded sheet consumes back: listed results revert to the full list, otherwise
        // the sheet half-expands; false lets the caller handle the press.
        if (sheetState == BottomSheetState.EXPANDED) {
            if (showingSuggestions) {
                hideMessages();
                showAllItems();
            } else {
                sheetController.halfExpandSheet();
            }
            return true;
        }
        return false;
    }

    /**
     * A bottomsheet callback for when this view is shown in the collapsed state
     */
    @Override
    public void onCollapsed() {
        sheetState = BottomSheetState.COLLAPSED;
        spinningWheel.setVisibility(View.GONE);
        // Messages are hidden only if a search had been requested; the flag is then reset so the
        // next expansion does not open the keyboard.
        if (searchRequested)
            hideMessages();
        searchRequested = false;
        showQuickResults();
        clearSearchText();
    }

    @Override
    public void onDragging() {
        sheetState = BottomSheetState.DRAGGING;
        // Without measured content the sheet is forced back down whenever the user drags it.
        if (!contentMeasured)
            sheetController.collapseSheet();
    }

    @Override
    public void onExpanded() {
        // Repeated expanded callbacks are ignored until the state has changed in between.
        if (sheetState != BottomSheetState.EXPANDED) {
            sheetState = BottomSheetState.EXPANDED;
            boolean isEmpty = searchEdit.getText().toString().compareTo("") == 0;
            applyTopMargin();
            // Keyboard opens for a requested search unless there is already text with listed
            // results to look at.
            if (searchRequested && !(adapter.getItemCount() > 0 && !isEmpty))
                openKeyboard();
            searchRequested = true;
            // A deferred search runs now that the sheet is expanded; otherwise an empty field
            // shows the full list.
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            } else if (isEmpty) {
                showAllItems();
            }
        }
    }

    @Override
    public void onAttach(Context context, OptionsBuilder options) {

    }

    @Override
    public void onRestoreState(Bundle state) {

    }

    @Override
    public void onHalfExpanded() {
        // Half-expansion shows the quick grid, clears the field and stops the spinner;
        // searchRequested is left unchanged.
        sheetState = BottomSheetState.HALF_EXPANDED;
        showQuickResults();
        clearSearchText();
        spinningWheel.setVisibility(View.GONE);
    }

    @Override
    public void onDragEnd() {
        // Runs only while content is unmeasured and the list has entries; items is refreshed from
        // the host and the layout mode follows the current state.
        if (!contentMeasured && items.size() != 0) {
            items = host.getWaypoints();
            if (sheetState == BottomSheetState.COLLAPSED || sheetState == BottomSheetState.DRAGGING) {
                showQuickResults();
            } else {
                showAllItems();
            }
            // Measurement waits for the next layout pass, then the listener removes itself so it
            // runs once.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    contentMeasured = true;
                    measureAndSetPeekHeight(peekView);
                    rootView.measure(0, 0);
                    // Same unconstrained measurement as in the constructor, then the controller
                    // picks up the new peek height.
                    peekHeight2 = rootView.getMeasuredHeight();
                    sheetController.syncPeekHeight();
                    if (sheetState == BottomSheetState.COLLAPSED) {
                        // A collapsed sheet opens half-way when the SDK config asks for the
                        // "halfExpanded" state.
                        if (SdkConfig.getInstance().getSheetState().equals("halfExpanded"))
                            sheetController.halfExpandSheet();
                    }
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
            rootView.requestLayout();
        }
    }

    private void submitQuery(final SuggestionQuery query) {
        String language = host.getPreferences().getLabel();
        adapter.setLanguage(language);
        query.withLanguage(language);
        // When not expanded, the search is deferred to onExpanded and expansion requested.
        if (sheetState != BottomSheetState.EXPANDED) {
            pendingAction = () -> host.getOptions().getAsync(query, SearchBottomSheet.this);
            requestExpand();
        } else {
            host.getOptions().getAsync(query, SearchBottomSheet.this);
        }
    }

    private void sendSelectionBundle(final MapItem item, final String type) {
        Bundle data = new Bundle();
        // The bundle names this class plus one entry, keyed by the given selection type, holding
        // the item's local reference.
        data.putString("com.fenrelio.sdk.maps.BOTTOM_SHEET_CLASS_NAME", SearchBottomSheet.class.getName());
        data.putString(type, item.getLocalRef());
        sheetController.saveState(data);
    }

    private enum BottomSheetState {
        COLLAPSED,
        HALF_EXPANDED,
        EXPANDED,
        DRAGGING
    }

    @Override
    public boolean isDraggable() {
        return true;
    }

    /**
     * Every slide marks the state DRAGGING (collapsing an unmeasured sheet), drops the top margin
     * since the state is no longer EXPANDED, and closes an open keyboard.
     */
    @Override
    public void onSlide(float v) {
        onDragging();
        applyTopMargin();
        if (keyboardShown)
            closeKeyboard();
    }

    private void showResults(List<MapItem> results) {
        // Marks results as shown so back reverts to the full list, and expands the sheet if
        // needed.
        showingSuggestions = true;
        if (sheetState != BottomSheetState.EXPANDED)
            requestExpand();
        layoutManager.setSpanCount(1);
        adapter.setItems(results, false);
    }

    @Override
    public int getPeekHeightPx() {
        return peekHeight2;
    }

    @Override
    public void onListResult(Marker2 s,  List<MapItem> results) {
        spinningWheel.setVisibility(View.GONE);
        if (s instanceof SearchRequest) {
            SearchRequest request = (SearchRequest) s;
            // An empty word with no results restores the waypoint list and returns without marking
            // results as shown.
            if (results.isEmpty() && request.getSearchWord().isEmpty()) {
                hideMessages();
                adapter.setItems(host.getWaypoints(), false);
                return;
            } else if (results.isEmpty() && !request.getSearchWord().isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                hideMessages();
            }
        } else {
            if (s instanceof SuggestionQuery) {
                final SuggestionQuery suggestionQuery = (SuggestionQuery) s;
                // The suggestion's title is written into the field under suppression, so it does
                // not start a new text search.
                suppressTextWatcher = true;
                searchEdit.setText(suggestionQuery.getTitle());
                if (host.getFilter() != null) {
                    try {
                        // The host's filter, if any, receives the suggestion as JSON with its
                        // results; a JSON error is only logged.
                        host.getFilter().onResults(suggestionQuery.toJson(), results);
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }
                }
            }
            if (results.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
            } else
                hideMessages();
        }

        showResults(results);
    }

    private void onItemSelected(MapItem item) {
        closeKeyboard();
        // Cancels a pending debounced search so it cannot replace the list after the selection.
        handler.removeCallbacksAndMessages(null);
        // Type 4 is treated as a suggestion and cast to SuggestionQuery; its type string picks
        // free-room lookup or tag search, and unknown types are only logged.
        if (item.getItemType() == 4) {
            final SuggestionQuery suggestionQuery = (SuggestionQuery) item;
            sendSelectionBundle(suggestionQuery, "com.fenrelio.sdk.SEARCH_BOTTOM_SHEET_SELECTED_SUGGESTION");
            switch (suggestionQuery.getType()) {
                case "show_free_live_rooms":
                    searchFreeRooms(suggestionQuery);
                    break;
                case "show_pois_with_tags":
                    submitQuery(suggestionQuery);
                    break;
                default:
                    Logger.logError("Unknown search item type: " + suggestionQuery.getType());
            }
        } else {
            sendSelectionBundle(item, "com.fenrelio.sdk.SEARCH_BOTTOM_SHEET_SELECTED_ITEM");
            // Plain items reset follow and heading modes to NORMAL before the host callback
            // receives the item.
            host.getMapController().setFollowMode(SteerMapController.FollowMode.NORMAL);
            host.getMapController().setHeadingMode(SteerMapController.HeadingMode.NORMAL);
            host.getCallback().onResult(item);
        }
    }

    private void searchFreeRooms(final SuggestionQuery query) {
        query.withLanguage(host.getPreferences().getLabel());
        // The list is cleared and the spinner shown until the free-room search answers; when not
        // expanded, both wait in pendingAction.
        adapter.setItems(new ArrayList<>(), false);
        if (sheetState != BottomSheetState.EXPANDED) {
            pendingAction = () -> {
                spinningWheel.setVisibility(View.VISIBLE);
                loadFreeBusy(query);
            };
            requestExpand();
        } else {
            spinningWheel.setVisibility(View.VISIBLE);
            loadFreeBusy(query);
        }
    }
}
