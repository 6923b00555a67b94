/*
 * Builds a constant-power load list: steps entries of power at cumulative times spaced interval
 * apart, optionally with a secondPower entry secondInterval later between each pair. Each setter
 * and fromJson change parameters and then rebuild the list through notifyChanged().
 */
package com.dalvevan.telecardian.client.controllers.bike;

import com.dalvevan.telecardian.client.models.bike.BikeLoadList;

import com.google.gson.Gson;

public class ConstantProtocolParamBuilder extends BikeProtocolPattern {
  private int interval;
  private int steps;
  private int power;
  private int secondInterval;
  private int secondPower;

  @Override
  protected void rebuild() {
    // Starting from an empty list makes each rebuild replace all loads, and steps of zero or less
    // leaves it empty.
    loadList.clear();

    int id = 1;
    int time = 0;
    for (int i = 0; i < steps; i++) {
      time += interval;
      loadList.add(new BikeLoadList.LoadValue(time, power, id++));
      // Second entries go only between main ones, never after the last. Example: steps 3, interval
      // 60, power 100, secondInterval 30, secondPower 50 gives (60,100), (90,50), (150,100),
      // (180,50), (240,100) with ids 1 to 5.
      if (secondInterval > 0 && i < steps - 1) {
        time += secondInterval;
        loadList.add(new BikeLoadList.LoadValue(time, secondPower, id++));
      }
    }
  }

  @Override
  public int getPatternType() {
    return 1;
  }

  @Override
  public BikeProtocolPattern fromJson(String content) {
    // All five parameters come from one parsed object and the list is rebuilt once, rather than
    // once per setter.
    ConstantProtocolParamBuilder temp =
        new Gson().fromJson(content, ConstantProtocolParamBuilder.class);
    if (temp == null) return this;
    this.power = temp.power;
    this.steps = temp.steps;
    this.interval = temp.interval;
    this.secondInterval = temp.secondInterval;
    this.secondPower = temp.secondPower;
    notifyChanged();
    return this;
  }

  public int getPower() {
    return power;
  }

  public int getInterval() {
    return interval;
  }

  public int getSteps() {
    return steps;
  }

  public int getSecondInterval() {
    return secondInterval;
  }

  public int getSecondPower() {
    return secondPower;
  }

  public void setPower(int power) {
    this.power = power;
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

  public void setSecondInterval(int secondInterval) {
    this.secondInterval = secondInterval;
    notifyChanged();
  }

  public void setSecondPower(int secondPower) {
    this.secondPower = secondPower;
    notifyChanged();
  }
}
