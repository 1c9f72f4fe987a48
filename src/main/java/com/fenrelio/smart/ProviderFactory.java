package com.fenrelio.smart;

import android.content.Context;

/**
 * Creates the sheet page for one kind of options builder.
 */
abstract class ProviderFactory {
    abstract SheetPage createProvider(Context context, OptionsBuilder opts);
}
