package com.fenrelio.smart;

/**
 * @hide
 */
interface Marker2 {
}
