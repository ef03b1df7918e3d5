package com.telratec.stmeter.events;

/**
 * Posted after the instrument on the first serial port was identified.
 */
public class ConnectedToSerialPortEvent {
}
