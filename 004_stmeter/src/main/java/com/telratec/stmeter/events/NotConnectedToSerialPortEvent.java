package com.telratec.stmeter.events;

/**
 * Posted after a disconnect or a failed connection try.
 */
public class NotConnectedToSerialPortEvent {
}
