/*
 * Maps options-builder classes to factories that build the matching bottom-sheet page. The static
 * registry is filled at class load and can be rebuilt with initRegistry. create looks up the exact
 * runtime class of the options, so an instance of a subclass of a registered builder finds no
 * factory and gets null.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.util.HashMap;

/**
 * Factory for OptionBuilder -> SheetPage.
 */
final class SheetFactory {

    /**
     * Keyed by builder class and shared by all callers of this class.
     */
    private static HashMap<Class, ProviderFactory> registry = new HashMap<>();

    static {
        initRegistry();
    }

    /**
     * @param context activity context
     * @param opts OptionsBuilder
     * @return returns SheetPage for specific OptionsBuilder, or null if none is registered
     */
    static SheetPage create(Context context, OptionsBuilder opts) {
        // getClass gives the runtime class, so only an exact key match is found.
        ProviderFactory pf = registry.get(opts.getClass());
        if (pf != null) {
            return pf.createProvider(context, opts);
        }
        return null;
    }

    /**
     * Resets factory registry into default.
     */
    public static void initRegistry () {
        // Clearing first makes repeated calls leave the same five entries.
        registry.clear();
        registry.put(RoutePlanBuilder.class, new RoutePreviewFactory());
        registry.put(EventBuilder.class, new NavigationFactory());
        registry.put(RouteRequestBuilder.class, new SearchFactory());
        registry.put(SelectedItemPanelBuilder.class, new SelectedItemFactory());
        registry.put(SheetContent.class, new SettingsFactory());
    }

    /**
     * Each nested factory only forwards the context and options to one page constructor.
     */
    private static class RoutePreviewFactory extends ProviderFactory {
        @Override
        public SheetPage createProvider(Context context, OptionsBuilder opts) {
            return new RoutePreviewPanel(context, opts);
        }
    }

    private static class NavigationFactory extends ProviderFactory {
        @Override
        public SheetPage createProvider(Context context, OptionsBuilder opts) {
            return new NavigationBottomSheet(context, opts);
        }
    }

    private static class SearchFactory extends ProviderFactory {
        @Override
        public SheetPage createProvider(Context context, OptionsBuilder opts) {
            return new SearchBottomSheet(context, opts);
        }
    }

    private static class SelectedItemFactory extends ProviderFactory {
        @Override
        public SheetPage createProvider(Context context, OptionsBuilder opts) {
            return new SelectedItemPanel(context, opts);
        }
    }

    private static class SettingsFactory extends ProviderFactory {
        @Override
        public SheetPage createProvider(Context context, OptionsBuilder opts) {
            return new SettingsSheet(context, opts);
        }
    }
}
