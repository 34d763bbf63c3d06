// Stand-in for the vendor car library (a device): seat and steering-wheel comfort states in memory.
package com.ts.lib.caradapter.setting;

public class SettingAdapterManager {
    private int steeringWheelHeating;
    /** Seats: driver, passenger, left rear, right rear. */
    private final int[] seatHeating = new int[4];
    private final int[] seatVentilating = new int[4];

    public int getSteeringWheelHeatingState() { return steeringWheelHeating; }
    public int setSteeringWheelHeatingState(int state) { steeringWheelHeating = state; return 0; }

    public int getSeatHeatingStateDriver() { return seatHeating[0]; }
    public int getSeatHeatingStatePassenger() { return seatHeating[1]; }
    public int getSeatHeatingStateLeftRear() { return seatHeating[2]; }
    public int getSeatHeatingStateRightRear() { return seatHeating[3]; }
    public int setSeatHeatingStateDriver(int state) { seatHeating[0] = state; return 0; }
    public int setSeatHeatingStatePassenger(int state) { seatHeating[1] = state; return 0; }
    public int setSeatHeatingStateLeftRear(int state) { seatHeating[2] = state; return 0; }
    public int setSeatHeatingStateRightRear(int state) { seatHeating[3] = state; return 0; }

    public int getSeatVentilatingState() { return seatVentilating[0]; }
    public int getSeatVentilatingStatePassenger() { return seatVentilating[1]; }
    public int getSeatVentilatingStateBackLeft() { return seatVentilating[2]; }
    public int getSeatVentilatingStateBackRight() { return seatVentilating[3]; }
    public int setSeatVentilatingStateDriver(int state) { seatVentilating[0] = state; return 0; }
    public int setSeatVentilatingStatePassenger(int state) { seatVentilating[1] = state; return 0; }
    public int setSeatVentilatingStateLeftRear(int state) { seatVentilating[2] = state; return 0; }
    public int setSeatVentilatingStateRightRear(int state) { seatVentilating[3] = state; return 0; }
}
