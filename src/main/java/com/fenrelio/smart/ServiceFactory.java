/*
 * Keeps one process-wide factory for NavigationView components. When none is set, getInstance
 * forces class initialization of RoutingEngineProvider and returns whatever instance exists then,
 * possibly null; setInstance rejects a second factory.
 */
package com.fenrelio.smart;

import android.content.Context;

abstract class ServiceFactory {
	private static ServiceFactory instance;
	protected abstract NavigationView createComponent(Context context);
	public static ServiceFactory getInstance() {
		if (instance != null) return instance;
		try {
			Class.forName(RoutingEngineProvider.class.getName(), true, RoutingEngineProvider.class.getClassLoader());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}
	public static void setInstance(ServiceFactory factory) {
		if (instance != null) throw new IllegalStateException();
		instance = factory;
	}
}
