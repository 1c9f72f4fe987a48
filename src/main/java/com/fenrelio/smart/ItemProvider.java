/*
 * Declares a single method that returns a list of RouteProvider items.
 */
package com.fenrelio.smart;

import java.util.List;

interface ItemProvider  {
	List<RouteProvider> getItems();
}
