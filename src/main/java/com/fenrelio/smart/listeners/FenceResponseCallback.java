/*
 * Single-method callback that hands back a response as a string.
 */
package com.fenrelio.smart.listeners;

public interface FenceResponseCallback {

    void onResponse(String simpleResponse);

}
