package com.telratec.stmeter.events;

/**
 * Posted after the default locale changed; the views relabel themselves.
 */
public class ChangeLanguageEvent {
}
