/*
 * Runs the main window of the JavaFX application. It wires the menu bar and tool bar, keeps the
 * user settings in one Properties object loaded from config/config.properties, and writes the
 * whole file back after each change. Choosing a device swaps the center pane for that device's
 * view, and ST177x names add a second tool bar for a second serial port. Connection, login,
 * language and settings changes are passed to other parts of the program as events on the shared
 * Guava EventBus, and this class subscribes to user, property, activation and settings-menu
 * events. The order of steps in initialize matters, because loading the saved values already fires
 * control handlers that read the properties and post events.
 */
package com.telratec.stmeter.app.main;

import com.airhacks.afterburner.injection.Injector;
import com.github.plushaze.traynotification.animations.Animations;
import com.github.plushaze.traynotification.notification.Notifications;
import com.github.plushaze.traynotification.notification.TrayNotification;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.about.AboutPresenter;
import com.telratec.stmeter.app.about.AboutView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.HipotTesterView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.LCRMeterPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.LCRMeterView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSettings.TestPlanSettingsView;
import com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmView;
import com.telratec.stmeter.app.error.noLicence.NoLicence;
import com.telratec.stmeter.app.help.Help;
import com.telratec.stmeter.app.licence.LicencePresenter;
import com.telratec.stmeter.app.licence.LicenceView;
import com.telratec.stmeter.app.userLogin.lock.LockDialogView;
import com.telratec.stmeter.app.userLogin.login.LoginDialogView;
import com.telratec.stmeter.app.userLogin.manager.UserManagerView;
import com.telratec.stmeter.devices.deviceSpecs.DeviceSpecs;
import com.telratec.stmeter.devices.deviceSpecs.lcr.DeviceSpecLCR;
import com.telratec.stmeter.events.ActivationSuccessfullEvent;
import com.telratec.stmeter.events.AddToSettingsEvent;
import com.telratec.stmeter.events.AdminLoggedInOrOutEvent;
import com.telratec.stmeter.events.ChangeLanguageEvent;
import com.telratec.stmeter.events.ChangeUserEvent;
import com.telratec.stmeter.events.ConnectedToBothDevicesEvent;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.RemoveFromSettingsEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.events.SetDeviceNameEvent;
import com.telratec.stmeter.events.SetFirmwareEvent;
import com.telratec.stmeter.events.SetLCRMaxFrqEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;
import com.telratec.stmeter.utils.LicenceUitls;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.Pair;

import javax.inject.Inject;

/**
 * This is the main view presenter. It handles all events from the menu and tool bar and mainly provides the device chooser.
 * Depending on the selected device, this class initializes and loads the corresponding view ans presenter for this device.
 * If an ST177x device is selected, an additional tool bar is shown to choose a second device and open a second serial port.
 */
public class MainPresenter implements Initializable {

	/**
	 * Gets horizontal grow priority ALWAYS in initToolBar, so it takes up the spare width in its
	 * row.
	 */
	@FXML
	Region spacer;
	/**
	 * Holds the device names from DeviceSpecs plus one of the placeholder texts "Choose Device" or
	 * "Gerät wählen". The placeholders are compared as literals in several methods, and its action
	 * handler loads the device view.
	 */
	@FXML
	ComboBox<String> cmbDevice;
	@FXML
	ComboBox<String> cmbBaudrate;
	@FXML
	ComboBox<String> cmbPort;
	/**
	 * Clicking it opens the lock dialog. toggleLock switches its graphic between the lock and
	 * unlock images.
	 */
	@FXML
	Label lblLock;
	/**
	 * Shows the current user name. The literal "No user login" means that no one is logged in, and
	 * toggleLock and changeUser test for exactly that text.
	 */
	@FXML
	Label lblUser;
	/**
	 * loadDeviceView compares its text with "Connected" to decide whether the open port must be
	 * disconnected before the view changes.
	 */
	@FXML
	Label lblStatus;
	@FXML
	BorderPane root;
	/**
	 * Device views add their own entries here and remove them again through AddToSettingsEvent and
	 * RemoveFromSettingsEvent.
	 */
	@FXML
	Menu menuFile;
	@FXML
	Menu menuSettings;
	@FXML
	Menu menuUser;
	@FXML
	Menu menuUserSettings;
	@FXML
	Menu menuHelp;
	@FXML
	MenuItem menuItemSave;
	@FXML
	MenuItem menuItemClose;
	@FXML
	Menu menuLanguage;
	@FXML
	MenuItem menuItemAbout;
	@FXML
	MenuItem menuItemLicence;
	@FXML
	MenuItem menuItemHelp;
	@FXML
	MenuItem menuItemLogin;
	@FXML
	MenuItem menuItemLogout;
	@FXML
	MenuItem menuItemUserManager;
	@FXML
	RadioMenuItem menuItemEnglish;
	@FXML
	RadioMenuItem menuItemDeutsch;
	@FXML
	Button btnConnect;
	@FXML
	Button btnRefresh;
	/**
	 * loadAndSetProperties treats toggle index 0 as English and index 1 as German. Its listener
	 * saves the language and relabels the UI.
	 */
	@FXML
	ToggleGroup lang_group;
	@FXML
	Label lblDevice;
	/**
	 * Saved as the "autoLogin" property. When it is selected, initialize skips the initial lock
	 * and autoLoginLastUser posts the saved user instead.
	 */
	@FXML
	CheckMenuItem menuItemStartupLogin;
	/**
	 * removeAdditionalToolBar assumes that this box normally has two children, so any third child
	 * is the tool bar for the second device.
	 */
	@FXML
	VBox mainControls;
	@Inject
	private LicenceUitls licenceUitls;
	@Inject
	LCRMeterView lcrMeterView;
	@Inject
	LoginDialogView loginDialogView;
	@Inject
	EventBus eventBus;
	@Inject
	TestPlanSettingsView testPlanSettingsView;
	@Inject
	LicenceView licenceView;
	/**
	 * Not injected; initialize fills it from the presenter of the injected licence view.
	 */
	LicencePresenter licencePresenter;
	@Inject
	LockDialogView lockDialogView;
	@Inject
	HipotTesterView hipotTesterView;
	@Inject
	MilliohmView milliohmView;
	@Inject
	UserManagerView userManagerView;
	/**
	 * Handler instance 0 serves the main device. Its open state is also checked by the second tool
	 * bar and by changeLang.
	 */
	private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
	/**
	 * Handler instance 1 serves the second device that only the ST177x tool bar connects to.
	 */
	private SerialPortHandler spHandler2 = SerialPortHandler.getInstance(1);
	@Inject
	AboutView aboutView;
	/**
	 * Shared lock flag: true means the center pane is locked. toggleLock flips it and
	 * loadDeviceView and changeUser read it.
	 */
	@Inject
	AtomicBoolean appLocked;
	@Inject
	TestPlanControlView testPlanControlView;
	/**
	 * While it is true, toggleLock always takes the locking branch. The first call clears it and
	 * starts the thread that opens the login dialog.
	 */
	private Boolean iniState = true; // Used to check if this is the initial entry to "toggleLock()" during program start.

	/**
	 * Created in loadAndSetProperties. Each handler changes one key and then calls
	 * storeProperties, which rewrites the whole file.
	 */
	private Properties properties;
	private ImageView imgLock;
	private ImageView imgUnlock;
	private ImageView imgConnected;
	private ImageView imgDisconnected;
	/**
	 * Kept as strings for the combo boxes and parsed with Integer.parseInt only when connecting.
	 * The same array fills the second tool bar.
	 */
	private String[] baudRates = { "4800", "9600", "19200", "28800", "38400", "48000", "57600", "67200", "76800", "86400", "96000", "105600", "115200" };
	private List<String> devices = new ArrayList<>();

	/**
	 * Static, so other classes can read it through getSelectedDeviceName without a presenter
	 * instance. It stays empty until a real device is chosen.
	 */
	static String selectedDeviceName = "";

	/**
	 * The event bus is registered first so that this class already receives the events posted
	 * during startup, such as AddToSettingsEvent from the restored device view or ChangeUserEvent
	 * from toggleLock. The empty VBox gives checkLicence and toggleLock a center node to disable
	 * before any device view exists. The menus and combo boxes are filled before the saved values
	 * are selected, because loadAndSetProperties only picks among existing items.
	 */
	@Override
	public void initialize(URL u, ResourceBundle rb) {
		eventBus.register(this);
		Injector.injectMembers(AtomicBoolean.class, appLocked);
		licencePresenter = (LicencePresenter) licenceView.getPresenter();
		root.setCenter(new VBox());
		initMenuBar();
		initToolBar();
		loadAndSetProperties();
		changeLang();
		// With a valid licence and no auto login, this first call locks the app, posts the "No
		// user login" user and schedules the login dialog. Without a licence, the center stays
		// disabled by checkLicence.
		if (checkLicence() && !menuItemStartupLogin.isSelected()) {
			toggleLock();
		}
		autoLoginLastUser();
		// A non-empty result from checkForNewVersion opens the About window at startup.
		if (!AboutPresenter.checkForNewVersion().equals("")) {
			aboutView.openInWindow(false);
		}
	}

	/**
	 * ..checks if licence is valid/activated.
	 *
	 * @return true if licence is valid, false if it is not.
	 */
	private boolean checkLicence() {
		// Reads the licence key from the loaded properties. If it is invalid, the center is
		// disabled and the NoLicence notice is created.
		if (LicenceUitls.checkLicence(properties.getProperty("key"))) {
			root.getCenter().setDisable(false);
			return true;
		} else {
			root.getCenter().setDisable(true);
			new NoLicence();
			return false;
		}
	}

	/**
	 * ..login last user if it was selected in the settings.
	 */
	private void autoLoginLastUser() {
		testPlanControlView.getPresenter();
		// A missing or non-"true" lastUserIsAdmin value gives false from parseBoolean, so the user
		// is restored without admin rights.
		if (menuItemStartupLogin.isSelected() && properties.getProperty("lastUser") != null) {
			eventBus.post(new ChangeUserEvent(properties.getProperty("lastUser"), Boolean.parseBoolean(properties.getProperty("lastUserIsAdmin"))));
		}
	}

	/**
	 * ..sets/initializes the functions of the menuItems of the menuBar and the menuBox above the toolBar.
	 */
	private void initMenuBar() {
		// File
		ImageView imgSave = new ImageView(new Image(this.getClass().getResource("/images/save.png").toExternalForm()));
		menuItemSave.setGraphic(imgSave);
		menuItemSave.setOnAction(event -> {
			eventBus.post(new SaveEvent());
		});
		ImageView imgClose = new ImageView(new Image(this.getClass().getResource("/images/close.png").toExternalForm()));
		menuItemClose.setGraphic(imgClose);
		// Closes the first serial port and then ends the JavaFX platform.
		menuItemClose.setOnAction(event -> {
			spHandler.closeSerialPort();
			Platform.exit();
		});
		// Settings
		ImageView imgLanguage = new ImageView(new Image(this.getClass().getResource("/images/lang.png").toExternalForm()));
		menuLanguage.setGraphic(imgLanguage);
		// Fires both when the user picks a language and when loadAndSetProperties selects the
		// saved toggle at startup. Either way the locale is set, saved and the texts are
		// reapplied.
		lang_group.selectedToggleProperty().addListener(
				(ChangeListener<Toggle>) (ov, toggle, new_toggle) -> {
					// The selected toggle can be null when the group is cleared, so no language is
					// derived in that case.
					if (lang_group.getSelectedToggle() != null) {
						// The language code is the first two letters of the item text in lower
						// case; for example, "Deutsch" gives "de" and "English" gives "en".
						String langStr = ((RadioMenuItem) lang_group.getSelectedToggle()).getText().substring(0, 2).toLowerCase();
						Locale.setDefault(new Locale(langStr));
						properties.setProperty("language", langStr);
						storeProperties();
						changeLang();
					}
				});
		// Help
		ImageView imgHelp = new ImageView(new Image(this.getClass().getResource("/images/help.png").toExternalForm()));
		menuItemHelp.setGraphic(imgHelp);
		menuItemHelp.setOnAction(event -> {
			new Help();
		});
		ImageView imgAbout = new ImageView(new Image(this.getClass().getResource("/images/icon_small.png").toExternalForm()));
		menuItemAbout.setGraphic(imgAbout);
		menuItemAbout.setOnAction(event -> {
			aboutView.openInWindow(false);
		});
		ImageView imgLicence = new ImageView(new Image(this.getClass().getResource("/images/licence.png").toExternalForm()));
		menuItemLicence.setGraphic(imgLicence);
		menuItemLicence.setOnAction(event -> {
			licenceView.openInWindow(true);
		});
		// User
		ImageView imgUser = new ImageView(new Image(this.getClass().getResource("/images/user.png").toExternalForm()));
		menuItemLogout.setGraphic(imgUser);
		// When the app is unlocked, toggleLock locks it and clears the user, and then the login
		// dialog is opened so that someone can log in again.
		menuItemLogout.setOnAction(event -> {
			toggleLock();
			loginDialogView.openInWindow(true);
		});
		// Each menu item gets its own ImageView, because a JavaFX node can have only one parent at
		// a time.
		imgUser = new ImageView(new Image(this.getClass().getResource("/images/user.png").toExternalForm()));
		menuItemLogin.setGraphic(imgUser);
		menuItemLogin.setOnAction(event -> {
			loginDialogView.openInWindow(true);
		});
		imgUser = new ImageView(new Image(this.getClass().getResource("/images/user.png").toExternalForm()));
		menuItemUserManager.setGraphic(imgUser);
		menuItemUserManager.setOnAction(event -> {
			userManagerView.openInWindow(true);
		});
		// Saved as the string "true" or "false", which loadAndSetProperties compares with "true"
		// on the next start.
		menuItemStartupLogin.setOnAction(event -> {
			properties.setProperty("autoLogin", String.valueOf(menuItemStartupLogin.isSelected()));
			storeProperties();
		});
	}

	/**
	 * ..sets/initializes the functions of the comboBoxes and Buttons of the toolBar
	 */
	private void initToolBar() {
		// CMBs
		cmbBaudrate.getItems().addAll(baudRates);
		cmbBaudrate.setOnAction(event -> {
			properties.setProperty("baudrate", cmbBaudrate.getValue());
			storeProperties();
		});
		devices.addAll(DeviceSpecs.getAllDevicesList());
		cmbDevice.getItems().addAll(devices);
		cmbDevice.setOnAction(event -> {
			// The placeholder texts and a null value neither load a view nor save anything.
			// SetDeviceNameEvent is still posted with whatever value the combo holds, including
			// the placeholder or null.
			if (cmbDevice.getValue() != null && !cmbDevice.getValue().equals("Choose Device") && !cmbDevice.getValue().equals("Gerät wählen")) {
				loadDeviceView(cmbDevice.getValue());
				properties.setProperty("device", cmbDevice.getValue());
				selectedDeviceName = cmbDevice.getValue();
				storeProperties();
			}
			eventBus.post(new SetDeviceNameEvent(cmbDevice.getValue()));
		});
		// The port list comes from the first handler's refreshSerialPorts and is replaced when
		// Refresh is pressed.
		ObservableList<String> initialPortList = FXCollections.observableList(spHandler.refreshSerialPorts());
		cmbPort.setItems(initialPortList);
		cmbPort.setOnAction(event -> {
			properties.setProperty("port", cmbPort.getValue());
			storeProperties();
		});
		HBox.setHgrow(spacer, Priority.ALWAYS);
		imgLock = new ImageView(new Image(this.getClass().getResource("/images/lock.png").toExternalForm()));
		imgUnlock = new ImageView(new Image(this.getClass().getResource("/images/unlock.png").toExternalForm()));
		// Starts with the unlock image; toggleLock switches it when the lock state changes.
		lblLock.setGraphic(imgUnlock);
		lblLock.setOnMouseClicked(event -> {
			lockDialogView.openInWindow();
		});
		ImageView imgUser = new ImageView(new Image(this.getClass().getResource("/images/user.png").toExternalForm()));
		lblUser.setGraphic(imgUser);
		imgConnected = new ImageView(new Image(this.getClass().getResource("/images/connect.png").toExternalForm()));
		imgDisconnected = new ImageView(new Image(this.getClass().getResource("/images/disconnect.png").toExternalForm()));
		lblStatus.setGraphic(imgDisconnected);
		btnConnect.setOnAction(event -> {
			connectToDevice();
		});
		btnRefresh.setOnAction(event -> {
			ObservableList<String> portList = FXCollections.observableList(spHandler.refreshSerialPorts());
			cmbPort.setItems(portList);
		});
	}

	/**
	 * ..Initialise additional Toolbar Items to connect to a second device/serial port.
	 */
	private void initAdditionalToolBar() {
		// Builds the second tool bar in code each time an ST177x device is chosen. The local
		// controls shadow the fields of the same names, so these handlers work on the second set
		// of controls and on the property keys ending in "2".
		ToolBar additionalToolBar = new ToolBar();
		mainControls.getChildren().add(additionalToolBar);
		Label lblDevice = new Label("Device");
		ComboBox<String> cmbDevice = new ComboBox<>();
		cmbDevice.setPrefWidth(150);
		// The second device can only be one of these two fixed names.
		cmbDevice.getItems().addAll("ST1771", "ST1778A");
		cmbDevice.setOnAction(event -> {
			properties.setProperty("device2", cmbDevice.getValue());
			storeProperties();
		});
		// The handler is already set, so restoring a saved value fires it and writes the same
		// value back to the file.
		cmbDevice.setValue(properties.getProperty("device2"));
		additionalToolBar.getItems().addAll(lblDevice, cmbDevice);
		Label lblSerialPorts = new Label("Port");
		ComboBox<String> cmbPort = new ComboBox<>();
		cmbPort.setPrefWidth(150);
		// The second port list is also read through the first handler.
		ObservableList<String> initialPortList = FXCollections.observableList(spHandler.refreshSerialPorts());
		cmbPort.setItems(initialPortList);
		cmbPort.setOnAction(event -> {
			properties.setProperty("port2", cmbPort.getValue());
			storeProperties();
		});
		cmbPort.setValue(properties.getProperty("port2"));
		additionalToolBar.getItems().addAll(lblSerialPorts, cmbPort);
		Button btnRefresh = new Button("Refresh");
		btnRefresh.setOnAction(event -> {
			ObservableList<String> portList = FXCollections.observableList(spHandler.refreshSerialPorts());
			cmbPort.setItems(portList);
		});
		additionalToolBar.getItems().addAll(btnRefresh);
		Label lblBaudrate = new Label("Baudrate");
		ComboBox<String> cmbBaudrate = new ComboBox<>();
		cmbBaudrate.setPrefWidth(150);
		cmbBaudrate.getItems().addAll(this.baudRates);
		cmbBaudrate.setOnAction(event -> {
			properties.setProperty("baudrate2", cmbBaudrate.getValue());
			storeProperties();
		});
		cmbBaudrate.setValue(properties.getProperty("baudrate2"));
		additionalToolBar.getItems().addAll(lblBaudrate, cmbBaudrate);
		Button btnConnect = new Button("Connect");
		Label lblStatus = new Label("Disconnected");
		ImageView imgConnected = new ImageView(new Image(this.getClass().getResource("/images/connect.png").toExternalForm()));
		ImageView imgDisconnected = new ImageView(new Image(this.getClass().getResource("/images/disconnect.png").toExternalForm()));
		btnConnect.setOnAction(event -> {
			try {
				// Unlike the main connect button, this uses the full device name without splitting
				// at "_" and posts no firmware event. A key of true means the port is now open.
				Pair<Boolean, String> connectionTry = spHandler2.connectOrDisconnectToSerialPort(cmbDevice.getValue(), cmbPort.getValue(),
						Integer.parseInt(cmbBaudrate.getValue()));
				if (connectionTry.getKey()) {
					lblStatus.setGraphic(imgConnected);
					lblStatus.setText("Connected");
					btnConnect.setText("Disconnect");
					// ConnectedToBothDevicesEvent is posted only if the first port is already open
					// as well.
					if (spHandler.serialPortOpen) {
						Platform.runLater(() -> eventBus.post(new ConnectedToBothDevicesEvent()));
					}
				} else {
					lblStatus.setGraphic(imgDisconnected);
					lblStatus.setText("Disconnected");
					btnConnect.setText("Connect");
					Platform.runLater(() -> eventBus.post(new NotConnectedToSerialPortEvent()));
				}
				showConnectionNotification(connectionTry);
			} catch (NullPointerException | NumberFormatException ex) {
				lblStatus.setText("The selected serial port is blocked");
				Platform.runLater(() -> eventBus.post(new NotConnectedToSerialPortEvent()));
			}
		});
		lblStatus.setGraphic(imgDisconnected);
		additionalToolBar.getItems().addAll(btnConnect, lblStatus);
	}

	/**
	 * ..removes the tool bar that was added when a device was choosen with
	 * two serial ports/devices (currently ST177x chosen).
	 */
	private void removeAdditionalToolBar() {
		// Removes only the last child, so calling it when no extra tool bar exists leaves the two
		// standard children alone.
		if (mainControls.getChildren().size() > 2) {
			mainControls.getChildren().remove(mainControls.getChildren().size() - 1);
		}
	}

	/**
	 * ..connects or disconnects to serial port and sets lables on mainView.
	 */
	private void connectToDevice() {
		try {
			// A null device value throws NullPointerException here and reaches the catch block,
			// which shows the "blocked" message. The placeholder texts show a tray notice instead.
			if (cmbDevice.getValue().equals("") || cmbDevice.getValue().equals("Gerät wählen") || cmbDevice.getValue().equals("Choose Device")) {
				TrayNotification tray = new TrayNotification();
				tray.setTray("Connection failed", "Please choose a device!\"", Notifications.NOTICE);
				tray.setAnimation(Animations.FADE);
				tray.showAndDismiss(Duration.seconds(3));
				return;
			} else {
				// Only the part of the device name before the first underscore is passed; for
				// example, a name "A_B" passes "A". The same call disconnects when the port is
				// already open, so the key tells the new state.
				Pair<Boolean, String> connectionTry = spHandler.connectOrDisconnectToSerialPort(cmbDevice.getValue().split("_")[0], cmbPort.getValue(),
						Integer.parseInt(cmbBaudrate.getValue()));
				if (connectionTry.getKey()) {
					lblStatus.setGraphic(imgConnected);
					lblStatus.setText("Connected");
					btnConnect.setText("Disconnect");
					// Posting through runLater delivers the event on the FX thread after the
					// current button handler has finished.
					Platform.runLater(() -> {
						eventBus.post(new ConnectedToSerialPortEvent());
					});
					if (spHandler2.serialPortOpen) {
						Platform.runLater(() -> eventBus.post(new ConnectedToBothDevicesEvent()));
					}
					// The pair's value holds the device's reply text, which is parsed for the
					// model and firmware.
					postSetFirmwareEvent(connectionTry.getValue());
				} else {
					lblStatus.setGraphic(imgDisconnected);
					lblStatus.setText("Disconnected");
					btnConnect.setText("Connect");
					Platform.runLater(() -> eventBus.post(new NotConnectedToSerialPortEvent()));
				}
				this.showConnectionNotification(connectionTry);
			}
		} catch (NullPointerException | NumberFormatException ex) {
			lblStatus.setText("The selected serial port is blocked");
			Platform.runLater(() -> eventBus.post(new NotConnectedToSerialPortEvent()));
		}
	}

	/**
	 * ..posts a SetFirmwareEvent to set the firmware variable in the device specs classes.
	 * @param deviceResponse Response of the device after connecting.
	 */
	public void postSetFirmwareEvent(String deviceResponse) {
		System.out.println("Device response: "+deviceResponse);
		// The ST9201 firmware is the text between the first "Ver " and any later one; for example,
		// "X Ver 1.2" gives "1.2". A reply without "Ver " throws ArrayIndexOutOfBoundsException,
		// which is caught and printed. Replies naming neither model post nothing.
		if (deviceResponse.contains("ST9201")) {
			try {
				eventBus.post(new SetFirmwareEvent("ST9201", deviceResponse.split("Ver ")[1]));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (deviceResponse.contains("ST2827")) {
			try {
				eventBus.post(new SetFirmwareEvent("ST2827", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * ..show notification if connection try to serial port was successful or not.
	 * @param connectionTry Result of connection try to serial port.
	 */
	private void showConnectionNotification(Pair<Boolean, String> connectionTry) {
		// Chooses one of three messages: success, failure with an empty reply (the hint asks about
		// the port), or failure with a non-empty reply (the hint asks about the device).
		if (connectionTry.getKey()) {
			TrayNotification tray = new TrayNotification();
			tray.setTray("Connection successful", "Connected.", Notifications.SUCCESS);
			tray.setAnimation(Animations.FADE);
			tray.showAndDismiss(Duration.seconds(3));
		} else if (connectionTry.getValue().equals("")) {
			TrayNotification tray = new TrayNotification();
			tray.setTray("Connection failed", "Not Connected. Correct port?", Notifications.NOTICE);
			tray.setAnimation(Animations.FADE);
			tray.showAndDismiss(Duration.seconds(3));
		} else {
			TrayNotification tray = new TrayNotification();
			tray.setTray("Connection failed", "Not Connected. Correct device?", Notifications.NOTICE);
			tray.setAnimation(Animations.FADE);
			tray.showAndDismiss(Duration.seconds(3));
		}
	}

	/**
	 * ..not used anymore, calls connectOrDisconnectToSerialPort in SerialPortHandler.
	 */
	private void autoConnectSerialPort() {
		// Passes the full device name without splitting it and posts no events. Any exception,
		// including one from an empty selection, shows the "No Connection" notice.
		try {
			Pair<Boolean, String> connection = spHandler.connectOrDisconnectToSerialPort(cmbDevice.getValue(), cmbPort.getValue(),
					Integer.parseInt(cmbBaudrate.getValue()));
			if (connection.getKey()) {
				lblStatus.setGraphic(imgConnected);
				lblStatus.setText("Connected");
				btnConnect.setText("Disconnect");
			} else {
				lblStatus.setText("Auto connect failed!");
				TrayNotification tray = new TrayNotification();
				tray.setTray("No Connection", "Please connect to serial port.", Notifications.NOTICE);
				tray.setAnimation(Animations.FADE);
				tray.showAndDismiss(Duration.seconds(3));
			}
		} catch (Exception ex) {
			lblStatus.setText("Auto connect failed!");
			TrayNotification tray = new TrayNotification();
			tray.setTray("No Connection", "Please connect to serial port.", Notifications.NOTICE);
			tray.setAnimation(Animations.FADE);
			tray.showAndDismiss(Duration.seconds(3));
			ex.printStackTrace();
		}
	}

	/**
	 * ..loads properties/settings (device, port, ...) from config file and
	 * sets the preselected values to the corresponding UI elements (combo boxes).
	 */
	private void loadAndSetProperties() {
		// If the file cannot be read, the Properties object stays empty, an error notice is shown,
		// and every later lookup falls back to null or to its default.
		properties = new Properties();
		try (BufferedInputStream stream = new BufferedInputStream(
				new FileInputStream("config/config.properties"))) {
			properties.load(stream);
		} catch (Exception ex) {
			ex.printStackTrace();
			TrayNotification tray = new TrayNotification();
			tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
			tray.setAnimation(Animations.FADE);
			tray.showAndDismiss(Duration.seconds(3));
		}

		// Selects the item equal to the saved value. If nothing matches, the current value is
		// kept.
		if (!cmbBaudrate.getItems().isEmpty()) {
			cmbBaudrate.getItems().stream().filter(baudrate -> baudrate.equals(properties.getProperty("baudrate"))).forEach(baudrate -> {
				cmbBaudrate.setValue(baudrate);
			});
		}
		if (!cmbPort.getItems().isEmpty()) {
			cmbPort.getItems().stream().filter(portStr -> portStr.equals(properties.getProperty("port"))).forEach(portStr -> {
				cmbPort.setValue(portStr);
			});
		}
		if (!cmbDevice.getItems().isEmpty()) {
			if (!properties.getProperty("device", "").equals("")) {
				cmbDevice.getItems().stream().filter(deviceStr -> deviceStr.equals(properties.getProperty("device"))).forEach(deviceStr -> {
					cmbDevice.setValue(deviceStr);
				});
				// Fires the device combo's action handler so that the saved device view is loaded
				// and SetDeviceNameEvent is posted during startup.
				cmbDevice.fireEvent(new ActionEvent());
			} else {
				// Only a default locale of exactly "en" gives the English placeholder; anything
				// else, "en_US" included, gives the German one. changeLang later replaces it with
				// the bundle text.
				if (Locale.getDefault().toString().equals("en")) {
					cmbDevice.setValue("Choose Device");
				} else {
					cmbDevice.setValue("Gerät wählen");
				}
			}
		}
		// A saved language sets the default locale. Selecting the toggle then triggers the
		// language listener, which saves the value and reapplies the texts. Without a saved value,
		// only a "de_DE" system locale picks German.
		if (properties.getProperty("language", "").equals("de")) {
			Locale.setDefault(new Locale("de"));
			lang_group.getToggles().get(1).setSelected(true);
		} else if (properties.getProperty("language", "").equals("en")) {
			Locale.setDefault(new Locale("en"));
			lang_group.getToggles().get(0).setSelected(true);
		} else {
			if (Locale.getDefault().toString().equals("de_DE")) {
				lang_group.getToggles().get(1).setSelected(true);
			} else {
				lang_group.getToggles().get(0).setSelected(true);
			}
		}
		if (properties.getProperty("autoLogin", "").equals("true")) {
			menuItemStartupLogin.setSelected(true);
		}
	}

	/**
	 * ..stores settings/properties (after a change) to config file.
	 */
	private void storeProperties() {
		// Rewrites the file with all current properties after every single change. On an
		// IOException the value is kept in memory only and an error notice is shown.
		try (BufferedOutputStream out = new BufferedOutputStream(
				new FileOutputStream("config/config.properties"))) {
			properties.store(out, "");
		} catch (IOException ex) {
			ex.printStackTrace();
			TrayNotification tray = new TrayNotification();
			tray.setTray("Error", ex.getMessage(), Notifications.ERROR);
			tray.setAnimation(Animations.FADE);
			tray.showAndDismiss(Duration.seconds(3));
		}
	}

	/**
	 * ..locks or unlocks the main view and sets the padlock icon accordingly.
	 * On the first call, the login dialog is opened as soon as the main window is showing.
	 */
	public void toggleLock() {
		// Unlocking happens only when the app is locked after the first call. A user must be shown
		// for the center to be re-enabled, and then only if the licence is valid; otherwise the
		// login dialog opens instead.
		if (appLocked.get() && !iniState) {
			if (!lblUser.getText().equals("No user login")) {
				lblLock.setGraphic(imgUnlock);
				root.getCenter().setDisable(!LicenceUitls.checkLicence(properties.getProperty("key")));
				appLocked.set(!appLocked.get());
			} else {
				loginDialogView.openInWindow(true);
			}
		} else {
			lblLock.setGraphic(imgLock);
			root.getCenter().setDisable(true);
			// Because the posted user is "No user login", changeUser does not call back into
			// toggleLock. That text is also saved as lastUser.
			eventBus.post(new ChangeUserEvent("No user login", false));
			appLocked.set(!appLocked.get());
		}
		// On the first call, a background thread busy-waits until the lock label sits in a scene
		// whose window is showing, then opens the login dialog on the FX thread. Opening it
		// earlier would come before the main window is visible.
		if (iniState) {
			iniState = false;
			Runnable runnable = () -> {
				while (true) {
					if (lblLock.getScene() != null) {
						if (lblLock.getScene().getWindow().isShowing()) {
							break;
						}
					}
				}
				Platform.runLater(() -> {
					loginDialogView.openInWindow(true);
				});

			};
			Thread thread = new Thread(runnable);
			thread.start();
		}
	}

	/**
	 * ..loads the controller/presenter for the selected device and sets it as the center content in the main view.
	 * @param deviceName Name of the device for which the view should be loaded.
	 */
	private void loadDeviceView(String deviceName) {
		// If a port is open, pressing the connect button disconnects it before the device view
		// changes, because the same handler toggles the connection.
		if (lblStatus.getText().equals("Connected")) {
			btnConnect.fire();
		}
		if (deviceName.equals("Choose Device") || deviceName.equals("Gerät wählen")) {
			return;
		}
		// The checks run in this order: a name with "ST28" but not "ST17" gets the LCR view with
		// an internal source and a maximum frequency from its DeviceSpecLCR. "ST177" gets the LCR
		// view with an external source plus the second tool bar. "ST9201" gets the hipot view and
		// "ST25" the milliohm view. Any other name leaves the center unchanged.
		if (deviceName.contains("ST28") && !deviceName.contains("ST17")) {
			root.setCenter(lcrMeterView.getView());
			LCRMeterPresenter p = (LCRMeterPresenter) lcrMeterView.getPresenter();
			p.setExternal_source(false);
			eventBus.post(new SetLCRMaxFrqEvent(((DeviceSpecLCR)DeviceSpecs.deviceSpecMap.get(deviceName)).getMaxFrq()));
			eventBus.post(new AddToSettingsEvent(lcrMeterView.getSettingsMenuItem()));
			removeAdditionalToolBar();
		} else if (deviceName.contains("ST177")) {
			// The old extra tool bar is removed first, so switching between ST177x devices never
			// stacks two of them.
			removeAdditionalToolBar();
			root.setCenter(lcrMeterView.getView());
			LCRMeterPresenter p = (LCRMeterPresenter) lcrMeterView.getPresenter();
			p.setExternal_source(true);
			eventBus.post(new AddToSettingsEvent(lcrMeterView.getSettingsMenuItem()));
			initAdditionalToolBar();
		} else if (deviceName.substring(0, 6).equals("ST9201")) {
			root.setCenter(hipotTesterView.getView());
			eventBus.post(new RemoveFromSettingsEvent(lcrMeterView.getSettingsMenuItem()));
			removeAdditionalToolBar();
		} else if (deviceName.startsWith("ST25")) {
			root.setCenter(milliohmView.getView());
			eventBus.post(new RemoveFromSettingsEvent(lcrMeterView.getSettingsMenuItem()));
			removeAdditionalToolBar();
		}
		// The new center node starts out enabled, so it is disabled here. After the first
		// toggleLock call, this call unlocks again only if a user is shown, and otherwise it opens
		// the login dialog.
		if (appLocked.get()) {
			root.getCenter().setDisable(true);
			toggleLock();
		}
		// The licence check is applied again because the new center node was not covered by the
		// check made at startup.
		if (!LicenceUitls.checkLicence(properties.getProperty("key"))) {
			root.getCenter().setDisable(true);
		}
	}

	/**
	 * ..sets the texts of the UI elements in the language of the current default locale.
	 */
	private void changeLang() {
		// The bundle is resolved for the current default locale, which the language listener and
		// loadAndSetProperties set before calling this.
		ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
		menuFile.setText(bundle.getString("file"));
		menuItemSave.setText(bundle.getString("save_as"));
		menuItemClose.setText(bundle.getString("exit"));
		menuSettings.setText(bundle.getString("settings"));
		menuLanguage.setText(bundle.getString("language"));
		menuUser.setText(bundle.getString("user"));
		menuUserSettings.setText(bundle.getString("settings"));
		menuItemStartupLogin.setText(bundle.getString("startuplogin"));
		menuHelp.setText(bundle.getString("help"));
		menuItemHelp.setText(bundle.getString("help"));
		menuItemAbout.setText(bundle.getString("about"));
		menuItemLicence.setText(bundle.getString("licence"));
		lblDevice.setText(bundle.getString("device"));
		btnRefresh.setText(bundle.getString("refresh"));
		menuItemLogin.setText(bundle.getString("login"));
		menuItemLogout.setText(bundle.getString("logout"));
		menuItemUserManager.setText(bundle.getString("userMgr"));
		if (spHandler.serialPortOpen) {
			lblStatus.setText(bundle.getString("connected"));
			btnConnect.setText(bundle.getString("disconnect"));
		} else {
			lblStatus.setText(bundle.getString("disconnected"));
			btnConnect.setText(bundle.getString("connect"));
		}
		// Replacing the placeholder fires the device combo handler, which skips loading a view
		// only for the two literal placeholder texts.
		if (cmbDevice.getValue() != null) {
			if (cmbDevice.getValue().equals("Choose Device") || cmbDevice.getValue().equals("Gerät wählen")) {
				cmbDevice.setValue(bundle.getString("chooseDevice"));
			}
		}
		// Lets the other views reapply their own texts in the new language.
		eventBus.post(new ChangeLanguageEvent());
	}

	/**
	 * Runs for every ChangeUserEvent, including the "No user login" events that toggleLock posts
	 * when locking, and saves each of them as the last user. A user named "admin" or flagged as
	 * admin enables the user manager. If the app is locked and a real user is now shown,
	 * toggleLock unlocks it, which is how a successful login opens the view.
	 */
	@Subscribe
	/**
	 * ..changes user after a new user was logged in / logged out and sets
	 * this user as last user for auto login.
	 * @param event ChangeUserEvent
	 */
	public void changeUser(ChangeUserEvent event) {
		System.out.println("Change User Event");
		this.lblUser.setText(event.user);

		properties.setProperty("lastUser", event.user);
		properties.setProperty("lastUserIsAdmin", String.valueOf(event.isAdmin));
		this.storeProperties();

		if (event.user.equals("admin") || event.isAdmin) {
			this.menuItemUserManager.setDisable(false);
			eventBus.post(new AdminLoggedInOrOutEvent(true));
		} else {
			this.menuItemUserManager.setDisable(true);
			eventBus.post(new AdminLoggedInOrOutEvent(false));
		}
		this.menuItemLogout.setDisable(false);
		if (appLocked.get() && !lblUser.getText().equals("No user login")) {
			toggleLock();
		}
	}

	/**
	 * A null key or value makes Properties.setProperty throw NullPointerException before anything
	 * is stored.
	 */
	@Subscribe
	/**
	 * ..stores a property to config file, e.g. for the licence key.
	 * @param storePropertiesEvent
	 */
	public void storePropertiesFromEvent(StorePropertiesEvent storePropertiesEvent) {
		System.out.println("Property \"" + storePropertiesEvent.key + "\" stored.");
		properties.setProperty(storePropertiesEvent.key, storePropertiesEvent.value);
		this.storeProperties();
	}

	/**
	 * A missing key yields a null value in the reply. The key and requester are echoed back so
	 * that the subscriber that asked can recognise its own answer.
	 */
	@Subscribe
	/**
	 * ..loads a property from the config file, e.g. the licence key.
	 * The loaded property is returned together with the "requester" of the event, so that the requester can set this
	 * property where it is needed, e.g. the licence view displays the loaded licence key in a text field.
	 * @param loadPropertiesEvent
	 */
	public void loadPropertiesFromEvent(LoadPropertiesEvent loadPropertiesEvent) {
		System.out.println("Property \"" + loadPropertiesEvent.key + "\" loaded.");
		String value = properties.getProperty(loadPropertiesEvent.key);
		eventBus.post(new ReturnLoadedPropertiesEvent(value, loadPropertiesEvent.key, loadPropertiesEvent.requester));
	}

	/**
	 * Enables the center pane regardless of the lock flag.
	 */
	@Subscribe
	/**
	 * ..enables the main view center panel if activation via licence view was successfull.
	 * @param event ActivationSuccessfullEvent
	 */
	public void activationSuccessfull(ActivationSuccessfullEvent event) {
		this.root.getCenter().setDisable(false);
	}

	/**
	 * The LCR branches of loadDeviceView post this each time they run, so the contains check keeps
	 * the item from appearing twice.
	 */
	@Subscribe
	/**
	 * ..add a menu item to the setting menu of the view that is loaded to the center pane.
	 * @param event AddToSettingsEvent with the MenuItem that is added to the settings menu.
	 */
	private void addToSettingsMenu(AddToSettingsEvent event) {
		if (!this.menuSettings.getItems().contains(event.getMenuItemSettings()))
			this.menuSettings.getItems().add(event.getMenuItemSettings());
	}

	/**
	 * Removing an item that is not in the menu leaves the menu unchanged.
	 */
	@Subscribe
	/**
	 * ..removes a menu item from the settings menu, if this menu item cannot be used with the released view.
	 * @param event RemoveFromSettingsEvent with the MenuItem that is removed from the settings menu.
	 */
	private void removeFromSettingsMenu(RemoveFromSettingsEvent event) {
		this.menuSettings.getItems().remove(event.getMenuItemSettings());
	}
	
	/**
	 * @return Name of the selected device.
	 */
	public static String getSelectedDeviceName() {
		// Returns the last real device chosen in the device combo box, or an empty string before
		// any device has been chosen.
		return selectedDeviceName;
	}
}
