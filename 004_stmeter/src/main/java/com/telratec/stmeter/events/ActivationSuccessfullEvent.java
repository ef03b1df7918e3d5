package com.telratec.stmeter.events;

/**
 * Posted by the licence view once an entered key passes the licence check.
 */
public class ActivationSuccessfullEvent {
}
