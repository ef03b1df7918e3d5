/*
 * Stand-in for the TrayNotification library (not served by a registry): only what the meter
 * application calls. The kind of a notification, shown as the colour of its bar.
 */
package com.github.plushaze.traynotification.notification;

public enum Notifications {
    INFORMATION("#2c7fb8"),
    NOTICE("#e6a100"),
    SUCCESS("#2e9e44"),
    ERROR("#c62828");

    final String colour;

    Notifications(String colour) {
        this.colour = colour;
    }
}
