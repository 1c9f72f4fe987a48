/*
 * An immutable value for one indoor level, holding an id, a level number and a name, printed
 * through SdkUtils for logs.
 */
package com.fenrelio.smart;

import androidx.annotation.NonNull;

/**
 * An indoor level with id, number and name.
 */
final class IndoorLevel {

    private final String id;
    private final String name;
    private final int number;
    private final String displayName;

    public IndoorLevel(@NonNull String id, int number, @NonNull String name) {
        this.id = id;
        this.number = number;
        // name and displayName both hold the name argument, so getName and getDisplayName return
        // the same string.
        this.displayName = name;
        this.name = displayName;
    }

    public @NonNull String getId() {
        return id;
    }

    public @NonNull String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public @NonNull String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return SdkUtils.describeWithName("IndoorLevel", this,
                "id=" + id,
                "name=" + name,
                "number=" + number);
    }
}
