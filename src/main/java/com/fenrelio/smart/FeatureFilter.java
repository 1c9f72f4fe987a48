/*
 * Predicate that decides whether a given MarkerHolder is accepted.
 */
package com.fenrelio.smart;

interface FeatureFilter {
    boolean accept(MarkerHolder holder);
}
