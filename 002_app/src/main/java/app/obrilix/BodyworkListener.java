package app.obrilix;

import car.telemetry.TelemetryListener;

public final class BodyworkListener implements TelemetryListener {
    public final BodyworkController controller;

    public BodyworkListener(BodyworkController controller) {
        this.controller = controller;
    }
}
