package com.telratec.stmeter.events;

/**
 * File > Save as: the expanded pane saves what it shows.
 */
public class SaveEvent {
}
