/*
 * Builds the milliohm meter screen: two control panes in an accordion, and a stack that shows the
 * graphics view matching the expanded pane. Expanding a pane swaps the stack content and
 * initializes that view's presenter. Overlays can be stacked above the base view, which is blurred
 * while an overlay is present. The device name is static, starts as "ST2515" and is replaced by
 * each SetFirmwareEvent.
 */
package com.telratec.stmeter.app.deviceTemplates.milliohm;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable.LogTableView;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable.LogTableViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LoggingControl.LoggingControlView;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDispControl.MeasDispControlView;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.SetFirmwareEvent;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

public class MilliohmPresenter implements Initializable {
    /**
     * Static, so getDeviceName can be called without an instance; it holds the value from the last
     * SetFirmwareEvent.
     */
    static String deviceName = "ST2515";
    @FXML SplitPane splitPane;
    @FXML Accordion accControlViews;
    @FXML public StackPane stackPaneGraphics;
    @Inject protected EventBus eventBus;
    @Inject protected MeasDispControlView measDispControlView;
    @Inject protected MeasDispView measDispView;
    @Inject protected LoggingControlView loggingControlView;
    @Inject protected LogTableView logTableView;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        accControlViews.getPanes().addAll((TitledPane) measDispControlView.getView());
        accControlViews.getPanes().addAll((TitledPane) loggingControlView.getView());
        // Collapsing every pane passes null, which leaves the stack empty.
        accControlViews.expandedPaneProperty().addListener((ChangeListener<TitledPane>) (ov, oldControlView, newControlView) -> switchGraphicViews(newControlView));

        eventBus.register(this);
        // The control presenters are registered here, so they receive bus events only after this
        // screen initializes.
        eventBus.register(measDispControlView.getPresenter());
        eventBus.register(loggingControlView.getPresenter());
    }

    /**
     * Clearing first keeps a single base view at index 0. Panes are compared by identity; the
     * stack stays empty for a null pane or any other pane.
     */
    protected void switchGraphicViews(TitledPane expandedPane) {
        stackPaneGraphics.getChildren().clear();
        if (expandedPane == measDispControlView.getView()) {
            stackPaneGraphics.getChildren().add(measDispView.getView());
            ((MeasDispViewPresenter) measDispView.getPresenter()).initGetParamtersDialog();
        } else if (expandedPane == loggingControlView.getView()) {
            stackPaneGraphics.getChildren().add(logTableView.getView());
            ((LogTableViewPresenter) logTableView.getPresenter()).initLoggingTable();
        }
    }

    /**
     * The child at index 0 is blurred; if the stack was empty, the added node is itself at index 0
     * and is blurred.
     */
    public void addToStackPaneGraphics(Node node) {
        stackPaneGraphics.getChildren().add(node);
        stackPaneGraphics.getChildren().get(0).setEffect(new GaussianBlur());
    }

    /**
     * Removes only the overlay at index 1 and unblurs the base view; each step is guarded so that
     * an empty or base-only stack is left unchanged.
     */
    public void removeFromStackPaneGraphics() {
        if (stackPaneGraphics.getChildren().size() > 1) {
            stackPaneGraphics.getChildren().remove(1);
        }
        if (stackPaneGraphics.getChildren().size() > 0) {
            stackPaneGraphics.getChildren().get(0).setEffect(null);
        }
    }

    /**
     * False when the logging pane is expanded or no pane is expanded.
     */
    public boolean isMeasurementDisplay() {
        return accControlViews.getExpandedPane() == measDispControlView.getView();
    }

    public static String getDeviceName() {
        return deviceName;
    }

    @Subscribe
    private void collapseAllPanes(ConnectedToSerialPortEvent event) {
        // A new connection collapses the open pane, and through the accordion listener the
        // graphics stack is cleared.
        if(null != accControlViews.getExpandedPane()) {
            accControlViews.getExpandedPane().setExpanded(false);
        }
    }

    @Subscribe
    private void saveDeviceName(SetFirmwareEvent event) {
        deviceName = event.getDevice();
    }
}
