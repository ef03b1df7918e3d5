package com.telratec.stmeter.app.deviceTemplates.lcr_meter;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.BiasVoltageSweep.BIASSweepControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ComparatorControl.ComparatorControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable.LogTableElemagView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable.LogTableViewElemagPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.FrequencySweepControl.FrequencySweepControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorControl.IncrementalComparatorControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable.IncrementalPassFailTablePresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable.IncrementalPassFailTableView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.LogTableView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.LogTableViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LoggingControl.LoggingControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDispControl.MeasDispControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable.PassAndFailTableView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.elemag.LoggingControlelemagView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBias.DCBiasView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBiasControl.DCBiasControlView;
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

/**
 * FX Controller class for the LCR Meter
 * It manages views for
 * <ul>
 * <li>measurement display
 * <li>data logging
 * <li>frequency sweep
 * <li>bias voltage sweep
 * <li>comparator
 * <li>test plan
 * <li>dc bias (with external source)
 * <li>elemag logging
 * <li>incremental comparator
 * </ul>
 */
public class LCRMeterPresenter implements Initializable
{
	/** device name of LCR meter */
	static String deviceName = "ST2830";

	@FXML SplitPane splitPane;
	@FXML
	Accordion accControlViews; //!< consists of all panes with controls
	@FXML
	public
	StackPane stackPaneGraphics; //!< shares common area for the graphical tabs

	@Inject protected MeasDispControlView measDispControlView;  //!< measurement display control
	@Inject protected MeasDispView measDispView;				//!< measurement displays
	@Inject protected LoggingControlView loggingControlView;   //!< log group control
	@Inject protected FrequencySweepControlView frequencySweepControlView;  //!< frequency sweep control
	@Inject protected ComparatorControlView comparatorControlView;  //!< comparator control
	@Inject protected LogTableView logTableView; //!< log table view
	@Inject protected TestPlanView testPlanView; //!< test plan view
	@Inject protected TestPlanControlView testPlanControlView; //!< test plan control
	@Inject protected PassAndFailTableView passAndFailTableView; //!< pass or fail table view
	@Inject protected DCBiasControlView dcBiasControlView; //!< dc bias control view
	@Inject protected DCBiasView dcBiasView; //!< dc bias view
	@Inject protected LoggingControlelemagView loggingControlelemagView; //!< logging control view for elemag
	@Inject protected LogTableElemagView logTable_elemagView; //!< log table for elemag
	@Inject protected IncrementalComparatorControlView incrementalComparatorControlView; //!< incremental comparator control view
	@Inject protected IncrementalPassFailTableView incrementalPassFailTableView; //!< incremental pass or fail table view
	@Inject protected EventBus eventBus; //!< event bus

	// sub views
	@Inject private BIASSweepControlView biasSweepControlView;  //!< bias sweep control

	// Initialize your logic here: all @FXML variables will have been injected
	@Override
	public void initialize(URL url, ResourceBundle rb)
	{
		//add measurement display
		accControlViews.getPanes().addAll((TitledPane)measDispControlView.getView());

		// add log group
		accControlViews.getPanes().addAll((TitledPane) loggingControlView.getView());

		// add frequency sweep control
		accControlViews.getPanes().addAll((TitledPane) frequencySweepControlView.getView());

		// add bias sweep control
		accControlViews.getPanes().addAll((TitledPane)biasSweepControlView.getView());

		// add comparator
		accControlViews.getPanes().addAll((TitledPane) comparatorControlView.getView());

		// add test plan
		accControlViews.getPanes().addAll((TitledPane)testPlanControlView.getView());

		// add logging control view for ELEMAG
		accControlViews.getPanes().addAll((TitledPane)loggingControlelemagView.getView());

		// add incremental comparator control
		accControlViews.getPanes().addAll((TitledPane)incrementalComparatorControlView.getView());

		// Watch for change in expandedControlView to switch corresponding graphical view
		accControlViews.expandedPaneProperty().addListener(
				(ChangeListener<TitledPane>) (observable, oldControlView, newControlView) -> {
					// Runs on every expansion change, including a collapse to null.
					switchGraphicViews(newControlView);
				});

		// Register this presenter on global eventbus to be informed about relevant presenter events
		eventBus.register(this);
		// Register sub views on global eventbus to be informed about application related events
		eventBus.register(measDispControlView.getPresenter());
		eventBus.register(loggingControlView.getPresenter());
		eventBus.register(frequencySweepControlView.getPresenter());
		eventBus.register(comparatorControlView.getPresenter());
		eventBus.register(testPlanControlView.getPresenter());
		eventBus.register(biasSweepControlView.getPresenter());
		eventBus.register(loggingControlelemagView.getPresenter());
		// The DC bias presenter is not registered here; setExternal_source registers it.
		eventBus.register(incrementalComparatorControlView.getPresenter());
	}

	/**
	 * Displays graphical views depending upon control view pane that is selected.
	 * @param expandedPane  selected pane of accordion menu
	 */
	protected void switchGraphicViews(TitledPane expandedPane)
	{
		// Clearing first keeps exactly one graphic view in the stack, since JavaFX rejects adding
		// a node that is already a child. It also leaves index 0 as the base view that the overlay
		// methods rely on. When every pane is collapsed (null), no branch matches and the area
		// stays empty.
		stackPaneGraphics.getChildren().clear();

		// add correct graphic view depending on selected control view pane:
		// pane with measurement display setup
		if (expandedPane == measDispControlView.getView())
		{
			// Branches compare by reference, so each control view must return from getView the
			// same node that was added to the accordion.
			stackPaneGraphics.getChildren().add(measDispView.getView());
			((MeasDispViewPresenter) measDispView.getPresenter()).initGetParamtersDialog();
		}
		// pane with log settings
		else if (expandedPane == loggingControlView.getView()) {
			// The logging, frequency sweep and bias sweep panes share the log table view. Each
			// branch reinitialises it with its own table layout after adding it.
			stackPaneGraphics.getChildren().add(logTableView.getView());
			((LogTableViewPresenter)logTableView.getPresenter()).initLoggingTable();
		}
		// pane with sweep settings
		else if (expandedPane == frequencySweepControlView.getView()) {
			stackPaneGraphics.getChildren().add(logTableView.getView());
			((LogTableViewPresenter)logTableView.getPresenter()).initFrequencySweepTable();
		}
		// pane with comparator settings
		else if (expandedPane == comparatorControlView.getView()) {
			stackPaneGraphics.getChildren().add(passAndFailTableView.getView());
		}
		// pane with test plan settings
		else if (expandedPane == testPlanControlView.getView()) {
			stackPaneGraphics.getChildren().add(testPlanView.getView());
		}
		// pane with dc bias settings
		else if (expandedPane == dcBiasControlView.getView()) {
			// This is only reachable while an external source is reported, because
			// setExternal_source is the only place that adds this pane.
			stackPaneGraphics.getChildren().add(dcBiasView.getView());
		}
		// pane with bias sweep settings
		else if (expandedPane == biasSweepControlView.getView()) {
			stackPaneGraphics.getChildren().add(logTableView.getView());
			((LogTableViewPresenter) logTableView.getPresenter()).initBIASVoltageSweepTable();
		}
		// pane with logging elemag settings
		else if (expandedPane == loggingControlelemagView.getView()) {
			stackPaneGraphics.getChildren().add(logTable_elemagView.getView());
			((LogTableViewElemagPresenter)logTable_elemagView.getPresenter()).initLoggingTable();
		}
		// pane with incremental comparator settings
		else if (expandedPane == incrementalComparatorControlView.getView()) {
			stackPaneGraphics.getChildren().add(incrementalPassFailTableView.getView());
			((IncrementalPassFailTablePresenter)incrementalPassFailTableView.getPresenter()).initMeasurementFunction();
		}
	}

	/**
	 * Adds a view on top of the stack pane graphics and blurs the bottom view.
	 * @param node  view to be added
	 */
	public void addToStackPaneGraphics(Node node)
	{
		stackPaneGraphics.getChildren().add(node);
		// Index 0 is the base graphic view placed by switchGraphicViews. The new node lies on top
		// and stays sharp while the base is blurred.
		stackPaneGraphics.getChildren().get(0).setEffect(new GaussianBlur());
	}

	/**
	 * Removes the view lying above the bottom view of the stack pane graphics and removes the blur from the bottom view
	 */
	public void removeFromStackPaneGraphics()
	{
		// Only the overlay at index 1 is removed. The size checks make this a no-op on an empty
		// pane or one holding only the base view.
		if(stackPaneGraphics.getChildren().size() > 1)
			stackPaneGraphics.getChildren().remove(1);
		if(stackPaneGraphics.getChildren().size() > 0)
			stackPaneGraphics.getChildren().get(0).setEffect(null);
	}

	/**
	 * Returns true if the measurement display pane of the accControlViews container is expanded
	 * @return is measurement display pane expanded
	 */
	public boolean isMeasurementDisplay()
	{
		// Returns false when every pane is collapsed, because the expanded pane is then null.
		return accControlViews.getExpandedPane() == measDispControlView.getView();
	}


	/**
	 * Sets whether or not an external source was detected
	 * @param externalSource was external source detected
	 */
	public void setExternal_source(boolean externalSource)
	{
		// The contains checks keep the DC bias pane from being added twice or removed when absent.
		// When added, it goes to the end of the accordion.
		if(!accControlViews.getPanes().contains(dcBiasControlView.getView()) && externalSource){
			accControlViews.getPanes().addAll((TitledPane)dcBiasControlView.getView());
		}
		else if(accControlViews.getPanes().contains((dcBiasControlView.getView())) && !externalSource)
			accControlViews.getPanes().remove(dcBiasControlView.getView());

		eventBus.register(dcBiasControlView.getPresenter());
	}

	/**
	 * Returns device name.
	 * @return LCR meter model
	 */
	public static String getDeviceName()
	{
		// Returns the default model name until a SetFirmwareEvent replaces it. The field is
		// static, so the value is shared by every caller rather than tied to one presenter.
		return deviceName;
	}

	/**
	 * Collapses all available panes in accordion control menu
	 * @param event connect to device event
	 */
	@Subscribe
	private void collapseAllPanes(ConnectedToSerialPortEvent event)
	{
		// at least one pane is expanded
		if (null != accControlViews.getExpandedPane()) {
			// An accordion has at most one expanded pane, so collapsing it closes all of them.
			// This fires the expanded-pane listener with null and empties the graphics area.
			accControlViews.getExpandedPane().setExpanded(false);
		}
	}

	/**
	 * Saves the device name given by the set firmware event.
	 * @param event  set firmware event
	 */
	@Subscribe
	private void saveDeviceName(SetFirmwareEvent event)
	{
		// Overwrites the static name for every reader of getDeviceName.
		deviceName = event.getDevice();
	}

}
