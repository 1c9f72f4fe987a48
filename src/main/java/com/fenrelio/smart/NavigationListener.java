/*
 * Navigation event callbacks for start, step, progress, enter, exit and update, each defaulting to
 * nothing.
 */
package com.fenrelio.smart;

interface NavigationListener {

  default void onStart(){}

  default void onStep(SheetPage page){}

  default void onProgress(SheetPage page, float progress) {}

  default void onEnter(SheetPage page){}

  default void onExit(SheetPage page) {}

  default void onUpdate(SheetPage page){}
}
