package com.telratec.stmeter.app.deviceTemplates.hipot_tester;

import com.google.common.eventbus.EventBus;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.HPTestPlanView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.HPTestPlanControlView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Accordion;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

/**
 * FX Controller class for the Hi-Pot Tester
 * It manages views for
 * <ul>
 * <li>test plan
 * <ul>
 * <li>test plan control
 * <li>test plan graphics
 * </ul>
 * </ul>
 */
public class HipotTesterPresenter implements Initializable {
	@FXML
	SplitPane splitPane;
	@FXML
	Accordion accControlViews; //consists of all panes with controls
	@FXML
	StackPane stackPaneGraphics; //shares common area for the graphical tabs

	@Inject
	HPTestPlanControlView testPlanControlView;
	@Inject HPTestPlanView testPlanView;

	@Inject
	EventBus eventBus;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// The only control pane. No pane is expanded at first, so the graphics area stays empty
		// until this pane is opened.
		accControlViews.getPanes().addAll((TitledPane)testPlanControlView.getView());

		// watch for change in expandedControlView to switch corresponding graphical view
		accControlViews.expandedPaneProperty().addListener((ChangeListener<TitledPane>) (observable, oldControlView, newControlView) -> {
			// This is an identity check against the same view node. Collapsing the pane reports
			// null, which falls into the else branch and empties the graphics area, so the plan
			// view is never stacked twice.
			if (newControlView == testPlanControlView.getView())
				stackPaneGraphics.getChildren().add(testPlanView.getView());
			else
				stackPaneGraphics.getChildren().clear();
		});
	}
}
