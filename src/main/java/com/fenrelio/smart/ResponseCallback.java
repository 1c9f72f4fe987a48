/*
 * Single-method callback that receives an integer status code and a string body.
 */
package com.fenrelio.smart;

interface ResponseCallback {
    void onEvent(int statusCode, String body);
}
