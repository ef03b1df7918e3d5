package com.telratec.stmeter.app.main;

import com.airhacks.afterburner.views.FXMLView;

/**
 * The main window's content: loads main.fxml beside it, presenter MainPresenter.
 */
public class MainView extends FXMLView {
}
