/*
 * Declares an empty final class with no fields or methods.
 */
package com.fenrelio.smart;

final class EmptyMarker {
}
