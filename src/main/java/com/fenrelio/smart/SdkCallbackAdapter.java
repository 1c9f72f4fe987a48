/*
 * Callback base whose methods all have empty bodies, so a subclass overrides only the events it
 * needs: locations, files, messages, errors, string lists and boolean flags.
 */
package com.fenrelio.smart;

import java.io.File;
import java.util.List;

abstract class SdkCallbackAdapter {

    public void onItem(SteerLocation location) {

    }

    public void onFile(File file, String format) {

    }

    public void onMessage(String message) {

    }

    public void onError(String message, Throwable error) {

    }

    public void onList(List<String> data) {

    }

    public void onFlag(boolean value) {

    }

    public void onStrings(String[] value) {

    }

    public void onIndexedStrings(String[] value, int type) {

    }

    public void onToggle(boolean value) {

    }
}
