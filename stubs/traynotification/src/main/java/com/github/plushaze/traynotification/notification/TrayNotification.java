/*
 * Stand-in for the TrayNotification library (not served by a registry): only what the meter
 * application calls. A small undecorated window in the lower right corner of the screen with a
 * title and a message; the window's title is the notification's title. It may be used from any
 * thread: the window is made and shown on the JavaFX application thread.
 */
package com.github.plushaze.traynotification.notification;

import com.github.plushaze.traynotification.animations.Animations;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class TrayNotification {

    private static final Duration FADE_TIME = Duration.millis(300);

    private String title = "";
    private String message = "";
    private Notifications notification = Notifications.INFORMATION;
    private Animations animation = Animations.FADE;

    public void setTray(String title, String message, Notifications notification) {
        this.title = title;
        this.message = message;
        this.notification = notification;
    }

    public void setAnimation(Animations animation) {
        this.animation = animation;
    }

    /**
     * Shows the notification and closes it after the given time.
     */
    public void showAndDismiss(Duration dismissDelay) {
        if (Platform.isFxApplicationThread()) {
            show(dismissDelay);
        } else {
            Platform.runLater(() -> show(dismissDelay));
        }
    }

    private void show(Duration dismissDelay) {
        Label lblTitle = new Label(title);
        lblTitle.setStyle("-fx-font-weight: bold; -fx-text-fill: white;");
        Label lblMessage = new Label(message == null ? "" : message);
        lblMessage.setWrapText(true);
        lblMessage.setStyle("-fx-text-fill: white;");
        VBox root = new VBox(4, lblTitle, lblMessage);
        root.setPadding(new Insets(10));
        root.setPrefWidth(320);
        root.setStyle("-fx-background-color: " + notification.colour + ";");

        Stage stage = new Stage(StageStyle.UNDECORATED);
        stage.setTitle(title);
        stage.setAlwaysOnTop(true);
        stage.setScene(new Scene(root));
        stage.show();
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        stage.setX(bounds.getMaxX() - stage.getWidth() - 10);
        stage.setY(bounds.getMaxY() - stage.getHeight() - 10);

        SequentialTransition life = new SequentialTransition();
        if (animation == Animations.FADE) {
            FadeTransition fadeIn = new FadeTransition(FADE_TIME, root);
            fadeIn.setFromValue(0);
            fadeIn.setToValue(1);
            FadeTransition fadeOut = new FadeTransition(FADE_TIME, root);
            fadeOut.setFromValue(1);
            fadeOut.setToValue(0);
            life.getChildren().addAll(fadeIn, new PauseTransition(dismissDelay), fadeOut);
        } else {
            life.getChildren().add(new PauseTransition(dismissDelay));
        }
        life.setOnFinished(e -> stage.close());
        life.play();
    }
}
