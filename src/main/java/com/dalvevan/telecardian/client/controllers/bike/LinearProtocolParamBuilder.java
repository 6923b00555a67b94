/*
 * Builds a ramp load list interpolated from endPower toward startPower, with entries spread evenly
 * over durationMinutes times 60. The setters and fromJson store parameters and rebuild through
 * notifyChanged().
 */
package com.dalvevan.telecardian.client.controllers.bike;

import com.dalvevan.telecardian.client.models.bike.BikeLoadList;

import com.google.gson.Gson;

public class LinearProtocolParamBuilder extends BikeProtocolPattern {
  private int startPower;
  private int endPower;
  private int durationMinutes;

  @Override
  protected void rebuild() {
    loadList.clear();
    // There is one entry per 5 units of difference plus one. If startPower is below endPower by 5
    // or more, the count is zero or less and the list stays empty.
    int steps = (startPower - endPower) / 5 + 1;
    if (steps <= 0) return;
    int id = 1;
    int power = endPower;
    for (int i = 0; i < steps; i++) {
      // Each entry gets an even share of the whole duration, truncated by integer division.
      int time = durationMinutes * 60 * (i + 1) / steps;
      // interpolate power
      if (steps > 1) {
        // Example: startPower 100, endPower 50 gives 11 steps, so i = 0..10 yields powers 50 up to
        // 50*10/11+50 = 95.
        power = (startPower - endPower) * i / steps + endPower;
      }
      loadList.add(new BikeLoadList.LoadValue(time, power, id++));
    }
    // fix last time
    loadList.get(steps - 1).time = durationMinutes * 60;

    // notify the listener directly, notifyChanged() would rebuild again
    if (changeListener != null) {
      // When rebuild is reached through notifyChanged(), the listener is called here and again
      // after rebuild returns.
      changeListener.onChanged();
    }
  }

  @Override
  public int getPatternType() {
    return 2;
  }

  @Override
  public BikeProtocolPattern fromJson(String content) {
    // All three parameters come from one parsed object before a single rebuild.
    LinearProtocolParamBuilder temp =
        new Gson().fromJson(content, LinearProtocolParamBuilder.class);
    if (temp == null) return this;
    this.durationMinutes = temp.durationMinutes;
    this.startPower = temp.startPower;
    this.endPower = temp.endPower;
    notifyChanged();
    return this;
  }

  public int getDuration() {
    return durationMinutes;
  }

  public int getEndPower() {
    return endPower;
  }

  public int getStartPower() {
    return startPower;
  }

  public void setDuration(int durationMinutes) {
    this.durationMinutes = durationMinutes;
    notifyChanged();
  }

  public void setEndPower(int endPower) {
    this.endPower = endPower;
    notifyChanged();
  }

  public void setStartPower(int startPower) {
    this.startPower = startPower;
    notifyChanged();
  }
}
