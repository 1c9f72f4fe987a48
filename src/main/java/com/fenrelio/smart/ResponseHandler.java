/*
 * Single-method callback that receives each GeofencingEvent delivered to it.
 */
package com.fenrelio.smart;

interface ResponseHandler {
    void onEvent(GeofencingEvent event);
}
