package com.telratec.stmeter.app;

import com.airhacks.afterburner.injection.Injector;
import com.telratec.stmeter.app.main.MainView;
import com.telratec.stmeter.utils.SerialPortHandler;

import javafx.application.Application;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * The meter application: opens the main window. It reads and writes config/config.properties in
 * the working folder.
 */
public class MeterApplication extends Application {

	private Stage stage;

	@Override
	public void start(Stage stage) {
		this.stage = stage;
		// The main view is the injector's own, so a presenter that injects MainView (the lock
		// dialog) reaches this window's presenter.
		MainView mainView = Injector.instantiateModelOrService(MainView.class);
		Scene scene = new Scene(new Group());
		// The scene is on the stage before the main view goes in: the main presenter's lock
		// reads the window of its scene.
		stage.setScene(scene);
		scene.setRoot(mainView.getView());
		stage.setTitle("Meter");
		stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/icon.png")));
		stage.show();
	}

	@Override
	public void stop() {
		// The main window closes before the toolkit ends: closed by the toolkit's own shutdown, with
		// the windows it owns, it crashes the GTK glass layer.
		stage.hide();
		SerialPortHandler.getInstance(0).closeSerialPort();
		SerialPortHandler.getInstance(1).closeSerialPort();
	}
}
