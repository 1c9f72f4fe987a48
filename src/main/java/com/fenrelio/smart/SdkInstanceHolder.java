/*
 * Process-wide holder for one SdkInstanceHolder. An implementation registers itself once through
 * setInstance, and getInstance loads DiagnosticsController while nothing is registered.
 */
package com.fenrelio.smart;

abstract class SdkInstanceHolder extends ServiceModule {
    private static SdkInstanceHolder instance;

    public static void setInstance(SdkInstanceHolder instance) {
        // Registration is allowed once; a second call throws IllegalStateException, even with the
        // same object.
        if (SdkInstanceHolder.instance != null) {
            throw new IllegalStateException();
        }
        SdkInstanceHolder.instance = instance;
    }

    public static SdkInstanceHolder getInstance() {
        if (instance == null) {
            // force-load the implementation class
            try {
                // Passing true initializes the class and runs its static initializers. If they
                // register nothing, null is returned.
                Class.forName(DiagnosticsController.class.getName(), true, DiagnosticsController.class.getClassLoader());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }
}
