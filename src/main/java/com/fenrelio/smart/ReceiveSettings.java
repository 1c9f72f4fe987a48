/*
 * Holds the groups to receive and whether this device is shown. The values are read from the
 * "receive" object of a JSON document or set through chained setters, and they can be written to a
 * Parcel and read back.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReceiveSettings implements Parcelable
{
    public static final Creator<ReceiveSettings> CREATOR = new Creator<ReceiveSettings>()
    {
        @Override
        public ReceiveSettings createFromParcel(Parcel p)
        {
            return new ReceiveSettings(p);
        }

        @Override
        public ReceiveSettings[] newArray(int size)
        {
            return new ReceiveSettings[size];
        }
    };

    /**
     * The receive object and its showsThisDevice flag are required, and getJSONObject or
     * getBoolean throw JSONException when they are absent. groups is optional, so jgroups is null
     * when it is missing.
     */
    public static ReceiveSettings fromJson(JSONObject obj) throws JSONException
    {
        JSONObject rs = obj.getJSONObject("receive");
        boolean showsThisDevice = rs.getBoolean("showsThisDevice");
        JSONArray jgroups = rs.optJSONArray("groups");
        return new ReceiveSettings().setShowThisDevice(showsThisDevice).setGroups(SdkUtils.jsonArrayToStrings(jgroups));
    }

    /**
     * Stored and returned as the same array reference, without copying.
     */
    private String[] groups;

    private boolean showThisDevice = false;

    public ReceiveSettings()
    {
    }

    /**
     * Reads fields in the order writeToParcel writes them: the flag as an int, where 1 means true,
     * then the group array.
     */
    private ReceiveSettings(Parcel p)
    {
        this.showThisDevice = p.readInt() == 1;
        this.groups = p.createStringArray();
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    public String[] getGroups()
    {
        return groups;
    }

    public boolean isShowThisDevice()
    {
        return showThisDevice;
    }

    @Override
    public String toString()
    {
        return SdkUtils.describeObject(this, "showThisDevice=" + showThisDevice, "group=" + Arrays.toString(this.groups));
    }

    @Override
    public void writeToParcel(Parcel p, int flags)
    {
        p.writeInt(showThisDevice ? 1 : 0);
        p.writeStringArray(groups);
    }

    /**
     * Setters return this so calls can be chained, as fromJson does.
     */
    public ReceiveSettings setGroups(String... groups)
    {
        this.groups = groups;
        return this;
    }

    public ReceiveSettings setShowThisDevice(boolean showThisDevice)
    {
        this.showThisDevice = showThisDevice;
        return this;
    }
}
