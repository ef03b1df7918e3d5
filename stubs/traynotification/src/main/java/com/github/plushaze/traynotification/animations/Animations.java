/*
 * Stand-in for the TrayNotification library (not served by a registry): only what the meter
 * application calls. How a notification comes and goes.
 */
package com.github.plushaze.traynotification.animations;

public enum Animations {
    /** The notification fades in, stays, and fades out. */
    FADE
}
