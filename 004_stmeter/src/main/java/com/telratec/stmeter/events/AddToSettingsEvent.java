package com.telratec.stmeter.events;

import javafx.scene.control.MenuItem;

/**
 * Adds a view's menu item to the settings menu of the main window.
 */
public class AddToSettingsEvent {

	private final MenuItem menuItemSettings;

	public AddToSettingsEvent(MenuItem menuItemSettings) {
		this.menuItemSettings = menuItemSettings;
	}

	public MenuItem getMenuItemSettings() {
		return menuItemSettings;
	}
}
