package com.telratec.stmeter.events;

/**
 * Posted when both serial ports (meter and DC bias source) are open.
 */
public class ConnectedToBothDevicesEvent {
}
