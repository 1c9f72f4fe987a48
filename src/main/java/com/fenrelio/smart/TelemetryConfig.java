/*
 * Immutable, parcelable bundle of telemetry settings built through its Builder: defaults cover the
 * intervals and enum-like strings, the private constructor copies them, and build rejects a
 * missing api key, user id or URI. fromSettings maps an SdkConfig onto the builder field by field,
 * deriving the lists and capture URIs from one base URL. The Builder's constructor loads a
 * persisted GUID from SdkPreferences as the default user id, creating and storing one on first
 * use. writeToParcel and the Parcel constructor must keep the same field order, and equals and
 * hashCode cover every field, including the deprecated legacyInterval.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

final class TelemetryConfig implements Parcelable {

    public final String apiKey;
    /**
     * Both URIs are set together by Builder.baseUrl and stay Uri.EMPTY when it is never called.
     */
    public final Uri listsUri;
    public final Uri captureUri;
    public final String userId;
    public final int locationInterval;
    public final int transmissionInterval;
    public final String beaconLevel;
    public final String positioningMode;
    public final String backgroundPolicy;
    /**
     * The Builder has no setter for it, so built instances carry 15; parcel-created ones carry
     * whatever was written.
     */
    @Deprecated
    public final int legacyInterval;

    private TelemetryConfig(Builder builder) {
        this.apiKey = builder.apiKey;
        this.listsUri = builder.listsUri;
        this.captureUri = builder.captureUri;
        this.userId = builder.userId;
        this.locationInterval = builder.locationInterval;
        this.legacyInterval = builder.legacyInterval;
        this.transmissionInterval = builder.transmissionInterval;
        this.beaconLevel = builder.beaconLevel;
        this.positioningMode = builder.positioningMode;
        this.backgroundPolicy = builder.backgroundPolicy;
    }

    /**
     * Parcelable factory; createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public TelemetryConfig createFromParcel(Parcel in) {
            return new TelemetryConfig(in);
        }

        @Override
        public TelemetryConfig[] newArray(int size) {
            return new TelemetryConfig[size];
        }
    };

    /**
     * Projects {@code settings} onto a {@code TelemetryConfig}; enum-like string
     * fields (positioningMode, backgroundPolicy, beaconLevel) are uppercased.
     */
    public static TelemetryConfig fromSettings(Context context, SdkConfig settings) {
        // userId goes through userId(), which ignores null and so keeps the stored GUID; baseUrl
        // derives both URIs from the tiles URI. Uppercasing with Locale.US keeps the result
        // independent of the device locale; a Turkish locale would otherwise turn i into a dotted
        // capital I.
        return new TelemetryConfig.Builder(context.getApplicationContext())
                .apiKey(settings.getUserAgent())
                .userId(settings.getSheetModeName())
                .baseUrl(settings.getTilesUri().toString())
                .locationInterval(settings.getMinAccuracy())
                .transmissionInterval(settings.getMaxAccuracy())
                .beaconLevel(settings.getBuildingsAlt().toUpperCase(Locale.US))
                .positioningMode(settings.getOfflineBundleName().toUpperCase(Locale.US))
                .backgroundPolicy(settings.getBackgroundPolicy().toUpperCase(Locale.US))
                .build();
    }

    /**
     * Compares every field, legacyInterval included, so configs that differ only there are
     * unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TelemetryConfig)) return false;
        TelemetryConfig other = (TelemetryConfig) o;
        return other.apiKey.equals(apiKey)
                && other.listsUri.equals(listsUri)
                && other.captureUri.equals(captureUri)
                && other.userId.equals(userId)
                && other.locationInterval == locationInterval
                && other.legacyInterval == legacyInterval
                && other.transmissionInterval == transmissionInterval
                && Objects.equals(other.beaconLevel, beaconLevel)
                && Objects.equals(other.positioningMode, positioningMode)
                && Objects.equals(other.backgroundPolicy, backgroundPolicy);
    }

    /**
     * Uses 17/31 accumulation over the same fields that equals compares, so equal configs hash the
     * same.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + apiKey.hashCode();
        result = 31 * result + listsUri.hashCode();
        result = 31 * result + captureUri.hashCode();
        result = 31 * result + userId.hashCode();
        result = 31 * result + locationInterval;
        result = 31 * result + legacyInterval;
        result = 31 * result + transmissionInterval;
        result = 31 * result + beaconLevel.hashCode();
        result = 31 * result + positioningMode.hashCode();
        result = 31 * result + backgroundPolicy.hashCode();
        return result;
    }

    /**
     * Lists the user id, intervals, beacon level and background policy; apiKey, both URIs and
     * positioningMode are not included.
     */
    @Override
    public String toString() {
        return SdkUtils.describeWithName("TelemetryConfig", this,
                "userId=" + userId,
                "locationInterval=" + locationInterval,
                "transmissionInterval=" + transmissionInterval,
                "beaconLevel=" + beaconLevel,
                "backgroundPolicy=" + backgroundPolicy);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor field by field; a new field needs the same
     * position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.apiKey);
        dest.writeParcelable(this.listsUri, flags);
        dest.writeParcelable(this.captureUri, flags);
        dest.writeString(this.userId);
        dest.writeInt(this.locationInterval);
        dest.writeInt(this.legacyInterval);
        dest.writeInt(this.transmissionInterval);
        dest.writeString(this.beaconLevel);
        dest.writeString(this.positioningMode);
        dest.writeString(this.backgroundPolicy);
    }

    public TelemetryConfig(Parcel in) {
        this.apiKey = in.readString();
        // Uri's class loader lets readParcelable rebuild the Uri subclass that was written.
        this.listsUri = in.readParcelable(Uri.class.getClassLoader());
        this.captureUri = in.readParcelable(Uri.class.getClassLoader());
        this.userId = in.readString();
        this.locationInterval = in.readInt();
        this.legacyInterval = in.readInt();
        this.transmissionInterval = in.readInt();
        this.beaconLevel = in.readString();
        this.positioningMode = in.readString();
        this.backgroundPolicy = in.readString();
    }

    public static class Builder {

        private String apiKey = null;
        private Uri listsUri = Uri.EMPTY, captureUri = Uri.EMPTY;
        private String userId = null;
        /**
         * Defaults: 30 s location interval, 15 legacy, 1800 s (30 min) transmission, beacon level
         * ALL, mode INDOOR, policy ACTIVITY.
         */
        private int locationInterval = 30;
        private int legacyInterval = 15;
        private int transmissionInterval = 1800;
        private String beaconLevel = "ALL";
        private String positioningMode = "INDOOR";
        private String backgroundPolicy = "ACTIVITY";

        /**
         * Seeds userId with the persisted GUID, so a later userId(null) leaves that value in
         * place.
         */
        public Builder(Context context) {
            this.userId = loadOrCreateGuid(context);
        }

        /**
         * The first call on an install generates a random UUID and stores it under guid; later
         * calls return the stored value.
         */
        private static String loadOrCreateGuid(Context context) {
            String guid = SdkPreferences.getInstance().getString("guid", null);
            if (guid == null) {
                guid = UUID.randomUUID().toString();
                SdkPreferences.getInstance().putString("guid", guid);
            }
            return guid;
        }

        public Builder transmissionInterval(int seconds) {
            this.transmissionInterval = seconds;
            return this;
        }

        /**
         * Null throws IllegalArgumentException. One trailing separator is removed, so bases ending
         * in /v1/ and /v1 both yield .../v1/lists and .../v1/capture; a base ending in // keeps
         * one slash and yields .../v1//lists.
         */
        public Builder baseUrl(String baseUrl) {
            if (baseUrl == null) {
                throw new IllegalArgumentException("Telemetry baseUrl cannot be null");
            }
            if (baseUrl.endsWith(File.separator)) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            this.listsUri = Uri.parse(baseUrl + File.separator + "lists");
            this.captureUri = Uri.parse(baseUrl + File.separator + "capture");
            return this;
        }

        public Builder beaconLevel(String level) {
            this.beaconLevel = level;
            return this;
        }

        public Builder positioningMode(String mode) {
            this.positioningMode = mode;
            return this;
        }

        /**
         * Null is ignored, keeping the GUID or an earlier id.
         */
        public Builder userId(String userId) {
            if (userId != null) {
                this.userId = userId;
            }
            return this;
        }

        public Builder backgroundPolicy(String policy) {
            this.backgroundPolicy = policy;
            return this;
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder locationInterval(int seconds) {
            this.locationInterval = seconds;
            return this;
        }

        /**
         * Checks run in order, and the first missing value sets the message; without a baseUrl
         * call the URIs remain Uri.EMPTY.
         */
        public TelemetryConfig build() {
            if (apiKey == null) {
                throw new IllegalArgumentException("Telemetry apiKey cannot be null");
            } else if (userId == null) {
                throw new IllegalArgumentException("Telemetry userId cannot be null");
            } else if (captureUri == null) {
                throw new IllegalArgumentException("Capture uri cannot be null");
            } else if (listsUri == null) {
                throw new IllegalArgumentException("Lists uri cannot be null");
            }
            return new TelemetryConfig(this);
        }
    }
}
