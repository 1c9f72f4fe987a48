/*
 * Holds a config string and a checksum taken from a token, and checks content against that
 * checksum. parseToken decodes the middle, Base64-encoded part of a dot-separated token as UTF-8
 * JSON. A JSON or encoding failure is logged and yields empty fields, which hasConfig and
 * hasChecksum report as false. verify hashes the content with SdkUtils.sha256 in three forms and
 * passes when any of them matches.
 */
package com.fenrelio.smart;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class SignedConfig {

    private final String config;
    private final String checksum;

    private SignedConfig(String config, String checksum) {
        this.config = config;
        this.checksum = checksum;
    }

    private static boolean matchesDigest(SignedConfig signedConfig, String content) {
        // compareTo returns 0 only on an exact, case-sensitive match of the two strings.
        return SdkUtils.sha256(content).compareTo(signedConfig.checksum) == 0;
    }

    String getConfig() {
        return this.config;
    }

    boolean hasConfig() {
        return !this.config.isEmpty();
    }

    boolean hasChecksum() {
        return !this.checksum.isEmpty();
    }

    // Reads the "cfg" and "checksum" fields from the middle, Base64-encoded part of a dot-separated token.
    static SignedConfig parseToken(String str) {
        // Needs at least two dots: with fewer, substring throws StringIndexOutOfBoundsException,
        // and malformed Base64 makes decode throw IllegalArgumentException; the catch below
        // handles neither.
        byte[] decoded = Base64.decode(str.substring(str.indexOf(".") + 1, str.lastIndexOf(".")), 0);
        try {
            String json = new String(decoded, "UTF-8");
            JSONObject payload = new JSONObject(json);
            // A missing cfg or checksum becomes an empty string, so the matching has-method reads
            // false.
            String config = payload.has("cfg") ? payload.getString("cfg") : "";
            String checksum = payload.optString("checksum", "");
            return new SignedConfig(config, checksum);
        } catch (UnsupportedEncodingException | JSONException e) {
            Logger.logException(e);
            return new SignedConfig("", "");
        }
    }

    private static boolean matchesDigestWithNewline(SignedConfig signedConfig, String content) {
        return SdkUtils.sha256(content + "\n").compareTo(signedConfig.checksum) == 0;
    }

    private static boolean matchesDigestTrimmed(SignedConfig signedConfig, String content) {
        return SdkUtils.sha256(content.trim()).compareTo(signedConfig.checksum) == 0;
    }

    // Accepts the checksum of the content with a trailing newline, trimmed, or as is.
    static boolean verify(SignedConfig signedConfig, String content) {
        // The alternatives run in order and stop at the first match, so the plain digest is
        // computed only when the first two miss.
        return matchesDigestWithNewline(signedConfig, content) || matchesDigestTrimmed(signedConfig, content) || matchesDigest(signedConfig, content);
    }
}
