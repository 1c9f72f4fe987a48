/*
 * Task builder for a generic sheet page, which BottomSheetController maps to type code 6. Peeking
 * is enabled by default and can be turned off through the chainable setPeekEnabled.
 */
package com.fenrelio.smart;

class SheetContent extends OptionsBuilder<SheetContent> {
    private SheetPage.OnCloseListener content;
    private boolean peekEnabled;

    public SheetContent() {
        this.peekEnabled = true;
    }

    @Override
    protected SheetContent self() {
        return this;
    }

    public SheetContent setPeekEnabled(boolean peekEnabled) {
        this.peekEnabled = peekEnabled;
        return this;
    }

    public SheetPage.OnCloseListener getContent() {
        return this.content;
    }

    public boolean isPeekEnabled() {
        return this.peekEnabled;
    }
}
