/*
 * Builds a Person from a GeoJSON feature, carries it through Android Parcels, and compares people
 * by id only. fromJson checks the subtype, reads the id, title, geofence data and a point, then
 * assembles the object with chained setters that each return this.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents person on a map.
 */
class Person implements Parcelable {

	private SteerLocation location;
	private String personId;
	private String title;
	private String[] geofencesHit;
	private String geofenceStatus;

	/**
	 * Expects "id", "properties" {subType, title, layerIndex, buildingRef, geofenceStatus,
	 * geofencesHit[]} and "geometry" {"coordinates": [lon, lat]}; any missing key throws
	 * JSONException. compareTo == 0 means an exact, case-sensitive match on "person".
	 */
	public static Person fromJson(JSONObject obj) throws JSONException {
		JSONObject props = obj.getJSONObject("properties");
		String subType = props.getString("subType");
		if (subType.compareTo("person") != 0) {
			throw new JSONException("Person expected: " + subType);
		}

		String id = obj.getString("id");

		String title = props.getString("title");
		int layerIndex = props.getInt("layerIndex");
		String refBuilding = props.getString("buildingRef");
		String geofenceStatus = props.getString("geofenceStatus");
		JSONArray geofencesHitJson = props.getJSONArray("geofencesHit");
		String[] geofencesHit = new String[geofencesHitJson.length()];
		for (int j = 0; j < geofencesHitJson.length(); j++) {
			geofencesHit[j] = geofencesHitJson.getString(j);
		}

		JSONObject geometry = obj.getJSONObject("geometry");
		JSONArray coords = geometry.getJSONArray("coordinates");
		// GeoJSON puts longitude first: [13.4, 52.5] gives lat 52.5 and lon 13.4. layerIndex and
		// buildingRef reach only the location.
		double lat = coords.getDouble(1);
		double lon = coords.getDouble(0);
		SteerLocation location = LocationFactory.create("live", lat, lon, refBuilding, layerIndex);

		Person person = new Person()
			.setPersonId(id)
			.setTitle(title)
			.setGeofenceStatus(geofenceStatus)
			.setGeofencesHit(geofencesHit)
			.setLocation(location);

		return person;
	}
	Person setLocation(SteerLocation location) {
		this.location = location;
		return this;
	}
	Person setGeofenceStatus(String geofenceStatus) {
		this.geofenceStatus = geofenceStatus;
		return this;
	}
	public Person setTitle(String title) {
		this.title = title;
		return this;
	}
	Person setPersonId(String personId) {
		this.personId = personId;
		return this;
	}
	/**
	 * Equality and hashCode use only personId, so two objects with the same id but different
	 * titles or positions are equal, as are two with null ids.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null || Person.class != obj.getClass()) {
			return false;
		}

		Person that = (Person) obj;

		return Objects.equals(this.personId, that.personId);
	}
	public String getGeofenceStatus() {
		return geofenceStatus;
	}
	@Override
	public int hashCode() {
		return Objects.hash(personId);
	}
	public String[] getGeofencesHit() {
		return geofencesHit;
	}
	public String getTitle() {
		return title;
	}
	@Override
	public String toString() {
		return SdkUtils.describeObject(this,
			"userId=" + personId,
			"title=" + title,
			"geofencesHit=" + Arrays.toString(geofencesHit),
			"geofenceStatus=" + geofenceStatus,
			"location=" + location);
	}
	public String getPersonId() {
		return personId;
	}

	// Parcelable API

	public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
		public Person createFromParcel(Parcel in) {
			return new Person(in);
		}

		public Person[] newArray(int size) {
			return new Person[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order must match the Parcel constructor exactly: id, title, geofencesHit, status,
	 * location.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(personId);
		out.writeString(title);
		out.writeStringArray(geofencesHit);
		out.writeString(geofenceStatus);
		out.writeParcelable(location, flags);
	}

	Person() {
	}

	public Person(String personId) {
		this.personId = personId;
	}

	private Person(Parcel in) {
		personId = in.readString();
		title = in.readString();
		geofencesHit = in.createStringArray();
		geofenceStatus = in.readString();
		// SteerLocation's class loader is passed so that the nested Parcelable class can be found.
		location = in.readParcelable(SteerLocation.class.getClassLoader());
	}

	/**
	 * Stores the array itself, so later changes to that array show through getGeofencesHit.
	 */
	Person setGeofencesHit(String... geofencesHit) {
		this.geofencesHit = geofencesHit;
		return this;
	}
}
