package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl;

import static com.telratec.stmeter.app.main.AppTestSupport.fx;
import static com.telratec.stmeter.app.main.AppTestSupport.fxRun;
import static com.telratec.stmeter.app.main.AppTestSupport.text;
import static com.telratec.stmeter.app.main.AppTestSupport.window;

import com.airhacks.afterburner.injection.Injector;
import com.google.common.eventbus.EventBus;
import com.telratec.stmeter.events.ChangeUserEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * What the test plan tests (LCR meter and hipot tester) share: plan files in the working folder's
 * config/, users, and the dialogs a running plan opens.
 */
public class TestPlanTestSupport {

    /**
     * ..writes a file into the working folder's config/ (e.g. the last test plan).
     */
    public static void writeConfigFile(String name, String content) throws Exception {
        Files.createDirectories(Paths.get("config"));
        Files.write(Paths.get("config", name), content.getBytes(StandardCharsets.UTF_8));
    }

    public static String readConfigFile(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("config", name)), StandardCharsets.UTF_8);
    }

    /**
     * @return the shipped blank protocol header image, copied into the working folder.
     */
    public static Path header() throws Exception {
        Path header = Paths.get("config", "protocol_header.jpg");
        Files.copy(Paths.get(System.getProperty("shippedConfig")).resolveSibling("protocol_header.jpg"), header,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return header;
    }

    /**
     * ..logs the user in as the login dialog does.
     */
    public static void login(String user, boolean admin) throws Exception {
        fxRun(() -> Injector.instantiateModelOrService(EventBus.class).post(new ChangeUserEvent(user, admin)));
    }

    /**
     * ..waits up to the given seconds for the condition, checked on the JavaFX thread.
     */
    public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!fx(condition)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /**
     * @return the window with the title once it shows.
     */
    public static Stage shown(String title) throws Exception {
        waitFor(() -> window(title) != null && window(title).isShowing(), 20);
        return fx(() -> window(title));
    }

    /**
     * ..answers the dialog with the title: types the text (if not null) and presses the button.
     */
    public static void answer(String title, String text, ButtonType button) throws Exception {
        waitFor(() -> window(title) != null && window(title).isShowing()
                && ((DialogPane) window(title).getScene().lookup(".dialog-pane")).lookupButton(button) != null, 30);
        Stage dialog = fx(() -> window(title));
        fxRun(() -> {
            DialogPane pane = (DialogPane) dialog.getScene().lookup(".dialog-pane");
            if (text != null) {
                ((TextField) pane.lookup(".text-field")).setText(text);
            }
            ((Button) pane.lookupButton(button)).fire();
        });
        waitFor(() -> !dialog.isShowing(), 10);
    }

    /**
     * @return the node with the fx:id in the LCR meter's Test plan pane (call on the JavaFX thread).
     */
    @SuppressWarnings("unchecked")
    public static <T extends javafx.scene.Node> T pane(String id) {
        return (T) Injector.instantiateModelOrService(TestPlanControlView.class).getView().lookup("#" + id);
    }

    /**
     * @return true while the licence gate keeps the main window's device area disabled.
     */
    public static boolean gateClosed() {
        return ((javafx.scene.layout.BorderPane) window("Meter").getScene().getRoot()).getCenter().isDisabled();
    }

    /**
     * @return true if a notification with the title and message shows.
     */
    public static boolean notice(String title, String message) {
        return Window.getWindows().stream().anyMatch(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())
                && text((Stage) w).contains(message));
    }

    /**
     * @return a hipot device step as a .tst file holds it, with a test time of 1 s and no rise or fall.
     */
    public static String hipotStep(String name, String function, String voltage, String high, String low, boolean repeat) {
        return name + "[HPTestOnDeviceStep]\n{\nFunction: " + function + ";\nTime: 1 s;\nRise: 0 s;\nFall: 0 s;\nVoltage: " + voltage
                + ";\nHigh Limit: " + high + ";\nLow Limit: " + low + ";\nFrequency: 50 Hz;\nRepeat until passed: " + repeat + ";\n}\n";
    }

    /**
     * ..runs the action on the JavaFX thread and answers the file dialog it opens (the desktop's
     * own, driven with xdotool as a user would): types the file's path and presses Enter.
     */
    public static void fileDialog(Runnable action, Path file, boolean open) throws Exception {
        List<String> before = javaWindows();
        Platform.runLater(action);
        String dialog = null;
        for (long deadline = System.currentTimeMillis() + 15000; dialog == null; Thread.sleep(100)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no file dialog");
            }
            dialog = javaWindows().stream().filter(w -> !before.contains(w)).findFirst().orElse(null);
        }
        xdotool("windowfocus", "--sync", dialog);
        xdotool("key", open ? "ctrl+l" : "ctrl+a");
        xdotool("type", "--delay", "10", file.toString());
        xdotool("key", "Return");
    }

    private static List<String> javaWindows() throws Exception {
        return new ArrayList<>(Arrays.asList(xdotool("search", "--onlyvisible", "--class", "java").split("\n")));
    }

    private static String xdotool(String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(Arrays.asList(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output.trim();
    }
}
