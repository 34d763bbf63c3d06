package car.telemetry;

/** What a DL5 listener of this package reports to (the bodywork bridge's BodyworkListener). */
public interface TelemetryListener {
}
