/*
 * Contract for any object that can report a string label.
 */
package com.fenrelio.smart;

interface Labeled {
    String getLabel();
}
