/*
 * IndoorController variant that also accepts a ResponseCallback through a deprecated handle
 * method.
 */
package com.fenrelio.smart;

interface LegacyListener extends IndoorController {
    @Deprecated
    void handle(ResponseCallback response);
}
