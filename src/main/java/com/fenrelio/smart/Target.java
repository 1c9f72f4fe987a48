/*
 * Holds a target either as text (type 1) or as a Uri (type 3). Each factory leaves the other
 * fields null.
 */
package com.fenrelio.smart;

import android.net.Uri;

final class Target {

    /**
     * Type code set by the factory; the factories here produce only 1 and 3.
     */
    private final int type;
    private String text;
    private String extra;
    private Uri uri;

    private Target(int type, String text, String extra, Uri uri) {
        this.type = type;
        this.text = text;
        this.extra = extra;
        this.uri = uri;
    }

    static Target fromText(String text) {
        return new Target(1, text, null, null);
    }

    String getText() {
        return text;
    }

    int getType() {
        return type;
    }

    Uri getUri() {
        return uri;
    }

    static Target fromUri(Uri uri) {
        return new Target(3, null, null, uri);
    }

    String getExtra() {
        return extra;
    }
}
