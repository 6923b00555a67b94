/*
 * Builds a staircase load list of steps entries spaced interval apart, with power spread evenly
 * from startPower to endPower. The setters and fromJson change parameters and then rebuild the
 * list through notifyChanged().
 */
package com.dalvevan.telecardian.client.controllers.bike;

import com.dalvevan.telecardian.client.models.bike.BikeLoadList;

import com.google.gson.Gson;

public class SteppedProtocolParamBuilder extends BikeProtocolPattern {
  private int startPower;
  private int endPower;
  private int steps;
  private int interval;

  @Override
  protected void rebuild() {
    loadList.clear();
    int id = 1;
    int time = 0;
    int power = startPower;
    // Steps of zero or less leaves the list empty.
    for (int i = 0; i < steps; i++) {
      time += interval;
      if (steps > 1) {
        // Both ends are reached exactly: startPower 50, endPower 100, steps 3, interval 120 gives
        // (120,50), (240,75), (360,100). A single step keeps startPower, and the steps > 1 check
        // avoids dividing by zero.
        power = (endPower - startPower) * i / (steps - 1) + startPower;
      }
      loadList.add(new BikeLoadList.LoadValue(time, power, id++));
    }
  }

  @Override
  public int getPatternType() {
    return 3;
  }

  @Override
  public BikeProtocolPattern fromJson(String content) {
    // All four parameters come from one parsed object, so the list is rebuilt once instead of once
    // per setter.
    SteppedProtocolParamBuilder temp =
        new Gson().fromJson(content, SteppedProtocolParamBuilder.class);
    if (temp == null) return this;
    this.startPower = temp.startPower;
    this.endPower = temp.endPower;
    this.steps = temp.steps;
    this.interval = temp.interval;
    notifyChanged();
    return this;
  }

  public int getStartPower() {
    return startPower;
  }

  public int getInterval() {
    return interval;
  }

  public int getSteps() {
    return steps;
  }

  public int getEndPower() {
    return endPower;
  }

  public void setStartPower(int startPower) {
    this.startPower = startPower;
    notifyChanged();
  }

  public void setInterval(int interval) {
    this.interval = interval;
    notifyChanged();
  }

  public void setSteps(int steps) {
    this.steps = steps;
    notifyChanged();
  }

  public void setEndPower(int endPower) {
    this.endPower = endPower;
    notifyChanged();
  }
}
