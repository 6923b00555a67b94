/*
 * Battery reading made of a voltage, a stored percentage and a charging flag.
 */
package com.dalvevan.telecardian.client.models;

import java.io.Serializable;

public class BatteryStatus implements Serializable {
    public float voltage;
    public int percentage;
    public boolean charging;

    /**
     * Return relative battery percentage
     */
    public int percentage() {
        // While charging, the stored percentage is ignored and the level comes from voltage
        // instead: (voltage − 3.5) / 0.0065, clamped to 0..100. For example, 3.8 V gives 46 and
        // 4.2 V gives 100.
        if (charging) {
            return (int) Math.min(Math.max((voltage - 3.5) / 0.0065, 0), 100);
        } else {
            return percentage;
        }
    }
}
