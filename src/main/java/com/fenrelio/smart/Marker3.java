/*
 * Declares an empty public final class with no fields or methods.
 */
package com.fenrelio.smart;

public final class Marker3 {
}
