/*
 * Telemetry listener bound to one bodywork bridge; it declares no methods of its own.
 */
package app.obrilix;

import car.telemetry.TelemetryListener;

public final class BodyworkListener implements TelemetryListener {
    public final TalbevoBodyworkBridge controller;

    public BodyworkListener(TalbevoBodyworkBridge controller) {
        this.controller = controller;
    }
}
