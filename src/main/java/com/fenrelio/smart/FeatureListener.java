/*
 * Callbacks that receive the lists of Person entries found added, changed or removed.
 */
package com.fenrelio.smart;

import java.util.List;

interface FeatureListener {
    void onAdded(List<Person> features);

    void onChanged(List<Person> features);

    void onRemoved(List<Person> features);
}
