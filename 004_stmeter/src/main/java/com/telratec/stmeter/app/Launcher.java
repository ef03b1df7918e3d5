package com.telratec.stmeter.app;

import javafx.application.Application;

/**
 * Starts the meter application from a plain class path (a main class that extends Application
 * would need JavaFX on the module path).
 */
public class Launcher {

	public static void main(String[] args) {
		Application.launch(MeterApplication.class, args);
	}
}
