/*
 * Runs a phone app that finds a Bluetooth robot, remembers its address and drives it over a packet
 * link. Screens are built once by initScreens, and each list's listener sends its commands to a
 * handle method that switches screens. Device and service searches run through DeviceDiscovery,
 * which calls back into the onDeviceSearch and onServiceSearch methods. Connecting and
 * disconnecting run on their own threads, and their alerts come back to the event thread through
 * callSerially. The link, the tickers and the two thread fields are shared state, read by isLinked
 * to decide whether driving is allowed.
 */
package midlet;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import midlet.communication.PacketConnection;
import midlet.config.ConfigStore;
import midlet.config.Language;
import midlet.connection.BluetoothStream;
import midlet.connection.DeviceDiscovery;

/**
 * BoeBot BT controller midlet class.
 */
public class BoeBotMidlet extends MIDlet {

	/**
	 * Set after the first successful startApp, so that later calls, which come when the app
	 * resumes from pause, skip initialisation.
	 */
	private boolean started;

	private Display display;

	/**
	 * Replaced on every connectTo call and handed to the drive canvas, so the canvas and this
	 * class always send through the same link.
	 */
	private PacketConnection link;
	private BluetoothStream connection;
	private DeviceDiscovery search;

	private List mainMenu;
	private List robotMenu;
	private List deviceList;

	private Command newSearchCommand,
	stopSearchCommand,
	backCommand,
	enableCommand,
	disableCommand;

	private DriveCanvas driveCanvas;
	private SplashCanvas splashScreen;

	private List settingsMenu;
	private List languageList;
	private List optionsList;
	private List serviceList;

	private Thread connectThread;
	private Thread disconnectThread;

	/**
	 * The device picked from the device list. It is cleared whenever the device list is shown, and
	 * onDeviceSearchFinished checks it to decide whether to go on to the service search.
	 */
	private RemoteDevice selectedDevice = null;

	/**
	 * Stays at -1 until a service is picked. onServiceSearchFinished reads a value of zero or more
	 * as a choice made during the search.
	 */
	private int serviceIndex = -1;

	private Ticker deviceSearchTicker;
	private Ticker serviceSearchTicker;
	private Ticker connectingTicker;
	private Ticker disconnectingTicker;
	private Ticker connectedTicker;

	/**
	 * An alert with its own command listener no longer returns to the previous screen on its own,
	 * so the runnable decides what follows its dismissal.
	 */
	private void showAlertThenRun(Alert alert, final Runnable runnable) {
		alert.setCommandListener(
				new CommandListener() {

					public final void commandAction(Command c, Displayable d) {
						runnable.run();
					}
				});
		display.setCurrent(alert);
	}

	/**
	 * Queued with callSerially because callers include the connect thread and the discovery
	 * callbacks. Setting the screen first makes it the one the alert returns to.
	 */
	private void showAlertOver(final Alert alert, final Displayable screen) {
		display.callSerially(
				new Runnable() {

					public final void run() {
						display.setCurrent(screen);
						display.setCurrent(alert);

					}
				});

	}

	/**
	 * The platform calls this on first start and again on every resume, so initialisation must run
	 * only once.
	 */
	protected void startApp() throws MIDletStateChangeException {
		if(started) {
			checkLinkState();
			return;
		}
		initApp();
		started = true;
	}

	/**
	 * Sends a stop to the robot on pause, so it does not keep moving while the app is in the
	 * background.
	 */
	protected void pauseApp() {
		if(isLinked()) {
			driveCanvas.sendStop();
		}

	}

	private void checkLinkState() {
		isLinked();
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// An open link is closed, telling the robot first.
		if(link != null) {
			link.disconnect(false);
		}
		ConfigStore.closeRecords();

	}

	/**
	 * If no stored records load, the defaults are saved first, so the locale read on the next line
	 * has a value.
	 */
	private void initApp() throws MIDletStateChangeException {

		display = Display.getDisplay(this);

		if(!ConfigStore.loadRecords()) {
			ConfigStore.saveRecords();
		}

		Language.setLanguage(ConfigStore.getLocale());

		splashScreen = new SplashCanvas(Language.getLanguage(), getAppProperty("MIDlet-Version"));

		display.setCurrent(splashScreen);

		// If Bluetooth cannot be set up, the app cannot work, so an alert that never times out
		// stays up until dismissed, and dismissing it exits.
		try {
			search = new DeviceDiscovery(this);
		} catch(Exception e) {
			final Alert exitAlert = new Alert(
					Language.getMessage("title.error"),
					Language.getMessage("error.bluetooth"),
					null,
					AlertType.ERROR);
			exitAlert.setTimeout(Alert.FOREVER);
			showAlertThenRun(exitAlert,
					new Runnable() {

						public final void run() {
							exitApp();
						}
					});
			return;
		}

		initScreens();


		// Must follow initScreens, because that is where the device and service lists are created.
		search.setListViews(deviceList, serviceList);

		try {
			Thread.sleep(1000);
		} catch(InterruptedException ie) {
		}

	}

	/**
	 * Also called after a language change, so every screen is rebuilt with labels in the new
	 * language.
	 */
	private void initScreens() {

		ConfigStore.initLabels();

		createTickersAndCommands();
		createMainMenu();
		createRobotMenu();
		createDeviceList();
		createServiceList();
		createOptionsList();
		createSettingsMenu();
		createDriveScreen();

		showMainMenu();

		// Dropped so that showLanguageList rebuilds it in the current language the next time it is
		// needed.
		languageList = null;
	}

	private void exitApp() {
		try {
			destroyApp(false);
		} catch(MIDletStateChangeException e) {
		}
		notifyDestroyed();
	}

	public final void onConnected() {
		System.out.println("Connected");
	}

	/**
	 * Goes on only when there is no link or the link still reports itself as connected. It clears
	 * the ticker and shows the main menu with a dropped-connection alert.
	 */
	public final void onDisconnected() {
		System.out.println("Disconnected");
		if(link != null && !link.isConnected()) {
			return;
		}
		robotMenu.setTicker(null);
		showMainMenu();
		showAlertOver(
				new Alert(
				Language.getMessage("title.info"),
				Language.getMessage("info.dropped"),
				null,
				AlertType.ERROR),
				mainMenu);
	}

	/**
	 * The stored address is turned into a serial-port URL, and a new stream and packet link are
	 * built for each attempt. The blocking connect runs on its own thread so the menus stay
	 * responsive. On failure the user goes back to the main menu with an error.
	 */
	private void connectTo(String address) {
		robotMenu.setTicker(connectingTicker);
		String url = "btspp://" + address;
		System.out.println(url);
		cancelRequested = false;
		connection = new BluetoothStream(url);
		link = new PacketConnection(connection);
		driveCanvas.setLink(link);
		link.addListener(this);

		connectThread = new Thread(
				new Runnable() {

					public final void run() {
						if(link.connect()) {
							robotMenu.setTicker(connectedTicker);
						} else {
							robotMenu.setTicker(null);
							showMainMenu();
							Alert alert = new Alert(
									Language.getMessage("title.error"),
									Language.getMessage("error.connection"),
									null,
									AlertType.ERROR);
							showAlertOver(alert, mainMenu);
						}
					}
				});
		connectThread.start();
	}
	/**
	 * Cleared at the start of each connection attempt and set by the first disconnect request made
	 * while that attempt is still running.
	 */
	boolean cancelRequested;

	/**
	 * Disconnects from the robot; a second request while still connecting
	 * forces the connection to be dropped.
	 */
	private void requestDisconnect() {
		// The first request during a connect only warns and sets the flag. A second request forces
		// the link down with disconnect(true).
		if(connectThread != null && connectThread.isAlive()) {
			if(cancelRequested) {
				link.disconnect(true);
				return;
			}
			cancelRequested = true;
			Alert alert = new Alert(
					Language.getMessage("title.warning"),
					Language.getMessage("warning.connecting"),
					null,
					AlertType.WARNING);
			display.setCurrent(alert);
			return;
		}
		if(disconnectThread != null && disconnectThread.isAlive()) {
			Alert alert = new Alert(
					Language.getMessage("title.warning"),
					Language.getMessage("warning.disconnecting"),
					null,
					AlertType.WARNING);
			display.setCurrent(alert);
			return;
		}
		robotMenu.setTicker(disconnectingTicker);

		disconnectThread = new Thread(
				new DisconnectTask(this));

		disconnectThread.start();
	}

	/**
	 * Driving is allowed only when the link is connected and no connect or disconnect thread is
	 * still running.
	 */
	private boolean isLinked() {
		return link != null && link.isConnected() && (connectThread == null || !connectThread.isAlive()) && (disconnectThread == null || !disconnectThread.isAlive());
	}

	private void createTickersAndCommands() {
		deviceSearchTicker = new Ticker(Language.getMessage("info.searchdev"));
		serviceSearchTicker = new Ticker(Language.getMessage("info.searchsrv"));

		connectedTicker = new Ticker(Language.getMessage("info.connected"));
		connectingTicker = new Ticker(Language.getMessage("info.connecting"));
		disconnectingTicker = new Ticker(Language.getMessage("info.disconnecting"));

		// Enable and disable are item commands used only by the options list. The search commands
		// are swapped in and out by the search callbacks.
		enableCommand = new Command(Language.getMessage("command.enable"), Command.ITEM, 1);
		disableCommand = new Command(Language.getMessage("command.disable"), Command.ITEM, 2);

		newSearchCommand = new Command(Language.getMessage("command.newsearch"), Command.SCREEN, 3);
		stopSearchCommand = new Command(Language.getMessage("command.stopsearch"), Command.SCREEN, 2);
		backCommand = new Command(Language.getMessage("command.back"), Command.BACK, 4);

	}

	private void createMainMenu() {
		mainMenu = new List(Language.getMessage("title.mainmenu"), List.IMPLICIT);
		mainMenu.append(Language.getMessage("label.connection"), null);
		mainMenu.append(Language.getMessage("label.settings"), null);
		mainMenu.append(Language.getMessage("label.exit"), null);
		mainMenu.setCommandListener(
				new CommandListener() {

					public final void commandAction(Command command, Displayable list) {
						handleMainMenu(command);
					}
				});
	}

	private void showMainMenu() {
		display.setCurrent(mainMenu);
	}

	/**
	 * Entry 0 connects to the stored address. With no address stored yet, the user is sent to the
	 * device list with an error alert. Entries 1 and 2 open settings and exit.
	 */
	private void handleMainMenu(Command command) {
		if(command == List.SELECT_COMMAND) {
			switch(mainMenu.getSelectedIndex()) {
				case 0:
					String address = ConfigStore.getAddress();
					if(address == null) {
						showDeviceList();
						showAlertOver(
								new Alert(
								Language.getMessage("title.error"),
								Language.getMessage("error.pleasesearch"),
								null,
								AlertType.ERROR),
								deviceList);
						return;
					}
					// Drive is preselected, so the robot menu opens on it.
					robotMenu.setSelectedIndex(0, true);
					showRobotMenu();
					connectTo(address);
					break;
				case 1:
					showSettingsMenu();
					break;
				case 2:
					exitApp();
					break;
				default:
			}
		}
	}

	private void createRobotMenu() {
		robotMenu = new List(Language.getMessage("title.robotmenu"), List.IMPLICIT);
		robotMenu.append(Language.getMessage("label.drive"), null);
		robotMenu.append(Language.getMessage("label.disconnection"), null);
		robotMenu.setSelectedIndex(0, true);
		robotMenu.setCommandListener(
				new CommandListener() {

					public final void commandAction(Command command, Displayable list) {
						handleRobotMenu(command);
					}
				});
	}

	private void showRobotMenu() {
		display.setCurrent(robotMenu);
	}

	private void handleRobotMenu(Command command) {
		if(command == List.SELECT_COMMAND) {
			switch(robotMenu.getSelectedIndex()) {
				case 0:
					showDriveScreen();
					break;
				case 1:
					requestDisconnect();
					break;
				default:
			}
		}
	}

	private void createDeviceList() {
		deviceList = new List(Language.getMessage("title.devselect"), List.IMPLICIT);
		deviceList.setFitPolicy(Choice.TEXT_WRAP_ON);
		deviceList.addCommand(backCommand);
		deviceList.setCommandListener(
				new CommandListener() {

					public final void commandAction(Command command, Displayable list) {
						handleDeviceList(command);
					}
				});
	}

	/**
	 * Discovery starts only when the list is empty, so earlier results are kept until the user
	 * asks for a new search.
	 */
	private void showDeviceList() {
		selectedDevice = null;
		if(deviceList.size() == 0) {
			search.startDiscovery();
		}
		display.setCurrent(deviceList);
	}

	private void handleDeviceList(Command command) {
		if(command == backCommand) {
			showSettingsMenu();
		} else if(command == List.SELECT_COMMAND) {
			// Choosing a device while discovery is running only stops the search.
			// onDeviceSearchFinished then sees selectedDevice and opens the service list.
			selectedDevice = search.getDevice(deviceList.getSelectedIndex());
			if(search.isDiscovering()) {
				search.stopDiscovery();
			} else {
				showServiceList();
			}
		} else if(command == newSearchCommand) {
			search.startDiscovery();
		} else if(command == stopSearchCommand) {
			search.stopDiscovery();
		}
	}

	private void createServiceList() {
		serviceList = new List(Language.getMessage("title.servselect"), List.IMPLICIT);
		serviceList.addCommand(backCommand);
		serviceList.setCommandListener(
				new CommandListener() {

					public final void commandAction(Command command, Displayable list) {
						handleServiceList(command);
					}
				});

	}

	private void showServiceList() {
		serviceIndex = -1;
		search.startServiceSearch(selectedDevice);
		display.setCurrent(serviceList);
	}

	private void handleServiceList(Command command) {
		if(command == backCommand) {
			showDeviceList();
		} else if(command == List.SELECT_COMMAND) {
			// Same pattern as the device list: a choice made during the search stops it, and
			// onServiceSearchFinished then completes the selection.
			serviceIndex = serviceList.getSelectedIndex();
			if(search.isServiceSearching()) {
				search.stopServiceSearch();
			} else {
				onServiceSelected();
			}
		} else if(command == newSearchCommand) {
			search.startServiceSearch(selectedDevice);
		} else if(command == stopSearchCommand) {
			search.stopServiceSearch();
		}
	}

	private void onServiceSelected() {
		String url = search.getServiceUrl(serviceIndex);
		// store the address part of the URL, between "//" and the first ';'
		int posA = url.indexOf("//");
		if(posA > 0) {
			posA += 2;
			int posB = url.indexOf(';', posA);
			if(posB < 0) {
				posB = url.length();
			}
			ConfigStore.setAddress(url.substring(posA, posB));

		}
		mainMenu.setSelectedIndex(0, true);
		showMainMenu();
		showAlertOver(
				new Alert(
				Language.getMessage("title.info"),
				Language.getMessage("info.configured"),
				null,
				AlertType.INFO),
				mainMenu);
	}

	private void createDriveScreen() {
		driveCanvas = new DriveCanvas();
		driveCanvas.addCommand(backCommand);
		driveCanvas.setCommandListener(
				new CommandListener() {

					public final void commandAction(Command command, Displayable list) {
						handleDriveScreen(command);
					}
				});
	}

	/**
	 * Without a usable link, a warning is shown instead of the canvas.
	 */
	private void showDriveScreen() {
		if(!isLinked()) {
			Alert alert = new Alert(
					Language.getMessage("title.warning"),
					Language.getMessage("warning.offline"),
					null,
					AlertType.WARNING);
			display.setCurrent(alert);
			return;
		}
		display.setCurrent(driveCanvas);
	}

	private void handleDriveScreen(Command command) {
		if(command == backCommand) {
			showRobotMenu();
		}
	}

	private void createLanguageList() {
		languageList = new List(Language.getMessage("title.language"), List.IMPLICIT);
		languageList.addCommand(backCommand);
		Language.populateList(languageList);
		languageList.setCommandListener(
				new CommandListener() {

					public final void commandAction(Command command, Displayable list) {
						handleLanguageList(command);
					}
				});
	}

	private void showLanguageList() {
		if(languageList == null) {
			createLanguageList();
		}
		display.setCurrent(languageList);
	}

	/**
	 * Rebuilding the screens leaves the user on the main menu. The discovery object must then be
	 * given the new device and service lists.
	 */
	private void handleLanguageList(Command command) {

		if(command == List.SELECT_COMMAND) {
			int index = languageList.getSelectedIndex();
			Language.selectByIndex(index);
			ConfigStore.setLocale(Language.getLanguage());
			initScreens();
			search.setListViews(deviceList, serviceList);
		} else if(command == backCommand) {
			showSettingsMenu();
		}
	}

	private void createOptionsList() {
		// The title is a placeholder, and the listener is not attached here; showAdvancedOptions
		// sets both each time.
		optionsList = new List("[Options]", List.IMPLICIT);
		optionsList.setFitPolicy(Choice.TEXT_WRAP_ON);
		optionsList.addCommand(enableCommand);
		optionsList.addCommand(disableCommand);
		optionsList.addCommand(backCommand);
	}

	/**
	 * Row i of the list shows flag FLAG_START+i. The rows are rebuilt each time, so the labels
	 * match the current flags.
	 */
	private void showAdvancedOptions() {
		optionsList.deleteAll();
		optionsList.setTitle(Language.getMessage("title.advoptions"));
		for(int i = ConfigStore.FLAG_START; i < ConfigStore.FLAG_COUNT; i++) {
			optionsList.append(ConfigStore.getLabel(i), null);
		}
		optionsList.setCommandListener(
				new CommandListener() {

					public final void commandAction(Command command, Displayable list) {
						handleOptions(command, ConfigStore.FLAG_START);
					}
				});
		display.setCurrent(optionsList);
	}

	private void handleOptions(Command command, int flagStart) {
		// Selecting a row toggles its flag, while enable and disable set it outright. Each case
		// rewrites only that row's label from ConfigStore.
		int index = flagStart + optionsList.getSelectedIndex();
		if(command == List.SELECT_COMMAND) {
			ConfigStore.setFlag(index, !ConfigStore.isFlagSet(index));
			optionsList.set(index - flagStart, ConfigStore.getLabel(index), null);
		} else if(command == enableCommand) {
			ConfigStore.setFlag(index, true);
			optionsList.set(index - flagStart, ConfigStore.getLabel(index), null);
		} else if(command == disableCommand) {
			ConfigStore.setFlag(index, false);
			optionsList.set(index - flagStart, ConfigStore.getLabel(index), null);
		} else if(command == backCommand) {
			showSettingsMenu();
		}
	}

	private void createSettingsMenu() {
		settingsMenu = new List(Language.getMessage("title.settings"), List.IMPLICIT);
		settingsMenu.append(Language.getMessage("label.changedevice"), null);
		settingsMenu.append(Language.getMessage("label.advoptions"), null);
		settingsMenu.append(Language.getMessage("label.language"), null);
		settingsMenu.addCommand(backCommand);
		settingsMenu.setCommandListener(
				new CommandListener() {

					public final void commandAction(Command command, Displayable list) {
						handleSettingsMenu(command);
					}
				});
	}

	private void showSettingsMenu() {
		display.setCurrent(settingsMenu);
	}

	private void handleSettingsMenu(Command command) {
		if(command == List.SELECT_COMMAND) {
			switch(settingsMenu.getSelectedIndex()) {
				case 0:
					showDeviceList();
					break;
				case 1:
					showAdvancedOptions();
					break;
				case 2:
					showLanguageList();
					break;
			}
		} else if(command == backCommand) {
			showMainMenu();
		}
	}

	/**
	 * Swaps stop for new-search and removes the ticker. An empty result seen on the device list
	 * returns to settings with an info alert. If a device was picked mid-search, the service list
	 * opens on the event thread.
	 */
	public final void onDeviceSearchFinished() {
		deviceList.addCommand(newSearchCommand);
		deviceList.removeCommand(stopSearchCommand);
		deviceList.setTicker(null);
		Thread.yield();
		if(deviceList.isShown() && deviceList.size() == 0) {
			showSettingsMenu();
			showAlertOver(
					new Alert(
					Language.getMessage("title.info"),
					Language.getMessage("info.nodevice"),
					null,
					AlertType.INFO),
					settingsMenu);
		} else if(selectedDevice != null) {
			display.callSerially(
					new Runnable() {

						public final void run() {
							showServiceList();
						}
					});
		}
	}

	public final void onDeviceSearchStarted() {
		// Stopping a search is offered only when the FLAG_INT_SEARCH option is set.
		if(ConfigStore.isFlagSet(ConfigStore.FLAG_INT_SEARCH)) {
			deviceList.addCommand(stopSearchCommand);
		}
		deviceList.removeCommand(newSearchCommand);
		deviceList.setTicker(deviceSearchTicker);
		Thread.yield();
	}

	/**
	 * An empty result seen on the service list returns to the device list with an alert. A service
	 * picked mid-search is completed through onServiceSelected.
	 */
	public final void onServiceSearchFinished() {
		serviceList.addCommand(newSearchCommand);
		serviceList.removeCommand(stopSearchCommand);
		serviceList.setTicker(null);
		Thread.yield();
		if(serviceList.isShown() && serviceList.size() == 0) {
			showDeviceList();
			showAlertOver(
					new Alert(
					Language.getMessage("title.info"),
					Language.getMessage("info.noservice"),
					null,
					AlertType.INFO),
					deviceList);
		} else if(serviceIndex >= 0) {
			onServiceSelected();
		}

	}

	public final void onServiceSearchStarted() {
		if(ConfigStore.isFlagSet(ConfigStore.FLAG_INT_SEARCH)) {
			serviceList.addCommand(stopSearchCommand);

		}
		serviceList.removeCommand(newSearchCommand);
		serviceList.setTicker(serviceSearchTicker);

		Thread.yield();
	}

	/**
	 * Package-level accessors that let DisconnectTask reach this midlet's private state.
	 */
	static Display getDisplay(BoeBotMidlet midlet) {
		return midlet.display;
	}

	static PacketConnection getLink(BoeBotMidlet midlet) {
		return midlet.link;
	}

	static List getRobotMenu(BoeBotMidlet midlet) {
		return midlet.robotMenu;
	}

	static void returnToMainMenu(BoeBotMidlet midlet) {
		midlet.showMainMenu();
	}
}
