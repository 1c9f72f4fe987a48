/*
 * Converts one JSON object into an IndoorPlace.
 */
package com.fenrelio.smart;

import org.json.JSONObject;

interface JsonRecordParser {

    IndoorPlace parse(JSONObject object);
}
