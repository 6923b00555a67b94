/*
 * Holds a bike load list built from pattern parameters and passes changes to one listener.
 * Subclasses override rebuild() to fill loadList and fromJson to restore their own parameters,
 * while this base restores loads as they were saved. Parameter changes go through notifyChanged(),
 * which rebuilds before notifying.
 */
package com.dalvevan.telecardian.client.controllers.bike;

import com.dalvevan.telecardian.client.models.bike.BikeLoadList;

import com.google.gson.Gson;

public class BikeProtocolPattern {
  OnChangeListener changeListener;
  final BikeLoadList loadList = new BikeLoadList();

  protected void rebuild() {}

  /**
   * Rebuilding first means the listener sees a list that matches the current parameters.
   */
  protected void notifyChanged() {
    rebuild();
    if (changeListener != null) {
      changeListener.onChanged();
    }
  }

  public BikeLoadList getLoadList() {
    return loadList;
  }

  public int getPatternType() {
    return 0;
  }

  private BikeProtocolPattern replaceLoads(BikeLoadList loadList) {
    // A null list or this object's own list is left alone, since clearing the own list first would
    // leave nothing for the loop to copy.
    if (loadList == null || loadList == this.loadList) {
      return this;
    }
    this.loadList.clear();
    for (BikeLoadList.LoadValue loadValue : loadList) {
      this.loadList.add(loadValue);
    }
    return this;
  }

  public String toJson() {
    return new Gson().toJson(this);
  }

  public void setOnChangeListener(OnChangeListener changeListener) {
    this.changeListener = changeListener;
  }

  public BikeProtocolPattern fromJson(String content) {
    // Parses into a fresh base object and copies only its loads into this one, without notifying;
    // a null parse result leaves this unchanged.
    BikeProtocolPattern loadList = new Gson().fromJson(content, BikeProtocolPattern.class);
    return loadList != null ? replaceLoads(loadList.loadList) : this;
  }

  public interface OnChangeListener {
    void onChanged();
  }
}
