package com.telratec.stmeter.events;

/**
 * Posted after the measurement function was changed on the measurement display.
 */
public class MeasurementFunctionChangedEvent {
}
