package com.telratec.stmeter.events;

import javafx.scene.control.MenuItem;

/**
 * Removes a view's menu item from the settings menu of the main window.
 */
public class RemoveFromSettingsEvent {

	private final MenuItem menuItemSettings;

	public RemoveFromSettingsEvent(MenuItem menuItemSettings) {
		this.menuItemSettings = menuItemSettings;
	}

	public MenuItem getMenuItemSettings() {
		return menuItemSettings;
	}
}
