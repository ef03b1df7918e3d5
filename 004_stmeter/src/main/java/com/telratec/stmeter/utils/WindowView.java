package com.telratec.stmeter.utils;

import com.airhacks.afterburner.views.FXMLView;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * A view that opens in a window of its own (dialogs such as About, Licence, Login). The stage and
 * its scene are made on the first call and shown again on later calls.
 */
public abstract class WindowView extends FXMLView {

	private final String title;
	private Stage stage;

	protected WindowView(String title) {
		this.title = title;
	}

	/**
	 * ..shows the view in its window.
	 * @param modal true blocks the other windows of the application while this one is open.
	 */
	public void openInWindow(boolean modal) {
		if (stage == null) {
			stage = new Stage();
			stage.setTitle(title);
			stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/icon.png")));
			stage.setScene(new Scene(getView()));
			if (modal) {
				stage.initModality(Modality.APPLICATION_MODAL);
			}
		}
		stage.show();
		stage.toFront();
	}

	public void openInWindow() {
		openInWindow(true);
	}

	/**
	 * ..runs the action each time the window holding the node is about to show, e.g. to load
	 * what a dialog displays.
	 */
	public static void whenShown(Node node, Runnable action) {
		node.sceneProperty().addListener((obs, oldScene, scene) -> {
			if (scene != null) {
				scene.windowProperty().addListener((o, oldWindow, window) -> {
					if (window != null) {
						window.addEventHandler(WindowEvent.WINDOW_SHOWING, event -> action.run());
					}
				});
			}
		});
	}
}
