/*
 * Holds one API response item: its JSON, a list of IndoorPlace items, an optional position, a
 * title and a MetaQuery source type. setItems stores the given list as is, while getItemsCopy
 * returns a new list that callers can change freely.
 */
package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class ApiResponseItem {
  private List<IndoorPlace> items = new ArrayList<>();
  private final org.json.JSONObject json;
  /**
   * -100 means no position has been set; hasPosition and isUnpositioned compare against it.
   */
  private int position = -100;
  private MetaQuery sourceType;
  private String title;

  public ApiResponseItem(org.json.JSONObject json) {
    this.json = json;
  }

  public void setItems(List<IndoorPlace> items) {
    this.items = items;
  }

  public org.json.JSONObject getJson() {
    return json;
  }

  public ArrayList<IndoorPlace> getItemsCopy() {
    ArrayList<IndoorPlace> copy = new ArrayList<>();
    copy.addAll(items);
    return copy;
  }

  public MetaQuery getSourceType() {
    return sourceType;
  }

  public boolean hasPosition() {
    return position != -100;
  }

  public boolean isUnpositioned() {
    return !hasPosition();
  }

  @Override
  public String toString() {
    return SdkUtils.describeObject(this, "size=" + items.size());
  }

  void setPosition(int position) {
    this.position = position;
  }

  void setTitle(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  void setSourceType(MetaQuery sourceType) {
    this.sourceType = sourceType;
  }
}
