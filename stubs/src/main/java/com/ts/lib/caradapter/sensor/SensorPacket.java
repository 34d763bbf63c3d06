// Stand-in for the vendor car library (a device): the sensor values sent with a change (none here).
package com.ts.lib.caradapter.sensor;

public class SensorPacket {
    public float getCurrentSpeedR() { return 0f; }
    public int getAccelerateDeepnessR() { return 0; }
    public int getBrakeDeepnessR() { return 0; }
}
