/*
 * Runs the phone-side user interface of a remote media player: it loads stored settings, shows a
 * splash screen, checks the device's features and builds the screen manager, player canvas, event
 * bus and link, then either starts device discovery or offers the stored device. User commands
 * arrive in commandAction, which dispatches on which screen issued them; list screens are told
 * apart by the title the screen manager is showing. Replies come back through receiveEvent and are
 * routed by event type, with anything unhandled forwarded on the bus. A background thread started
 * at the end of initApplication runs a 250 ms loop for connect timeouts, delayed events, polling,
 * inactivity timeout and canvas animation. The fields returnDisplayable, previousDisplayable and
 * alertActive together decide which screen comes back after an alert or info form is closed.
 */
package com.belnelor.jamse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

import unnamed.ActivityMonitor;
import unnamed.AppEvent;
import unnamed.AppUtils;
import unnamed.App;
import unnamed.ConfirmationForm;
import unnamed.EventBus;
import unnamed.EventListener;
import unnamed.FileEntry;
import unnamed.PlayerCanvas;
import unnamed.PlayerLink;
import unnamed.ScreenManager;
import unnamed.SplashScreen;
import unnamed.Task;

public class JBMidlet extends MIDlet implements CommandListener, EventListener, Runnable, ItemStateListener {

	public static final String INF_DOWNLOADING = "Downloading";

	public static final String TITLE_BROWSE_LIST = "Browse Computer";

	public static final String TITLE_DIRECT_PLAY = "Direct Play";

	public static final String TITLE_DIR_TO_PLAYLIST = "Dir to Playlist";

	public static final String TITLE_FILE_MENU = "File Menu";

	public static final String TITLE_FILE_TO_PLAYLIST = "File to Playlist";

	public static final String TITLE_LOCAL_FILES = "Local Files";

	public static final String TITLE_PLAYER_MENU = "Main Menu";

	public static final String TITLE_PLAYLIST = "Playlist";

	public static final String TITLE_PLAYLIST_EDIT = "Playlist edit";

	public static final String TITLE_PLAYLIST_PREVIEW = "Playlist Preview";

	public static final String TITLE_PLST_MENU = "Playlist Menu";

	public static final String TITLE_SAVE_TO_PHONE = "Save to Phone";

	public static final String TITLE_SEARCH_RESULT = "Search Result";

	public static final String TITLE_SELECT_SHORTCUT = "Select Shortcut";

	public static final String VERSION = "1.3RC2";

	public static final int ACT_BTN_PRESS = 0;

	public static final int ACT_BTN_BACK = 1;

	public static final int ACT_BTN_PLAY = 2;

	public static final int ACT_BTN_PAUSE = 3;

	public static final int ACT_BTN_STOP = 4;

	public static final int ACT_BTN_NEXT = 5;

	public static final int ACT_MENU_VOL_DWN = 6;

	public static final int ACT_MENU_VOL_UP = 7;

	public static final int ACT_MENU_REWIND = 8;

	public static final int ACT_MENU_FFD = 9;

	public static final int ACT_MENU_PLST = 10;

	public static final int ACT_MENU_DIRLIST = 11;

	public static final int ACT_MENU_SEARCH = 12;

	public static final int ACT_MENU_SHORTCUTS = 13;

	public static final int ACT_MENU_SHFL = 14;

	public static final int ACT_MENU_RPT = 15;

	public static final int ACT_MENU_CLRPLST = 16;

	public static final int ACT_MENU_TGL_SKIN = 17;

	public static final int ACT_MENU_SIZE = 18;

	public static final int ACT_MENU_SETUP = 19;

	public static final int ACT_MENU_DINF = 20;

	public static final int ACT_MENU_SEEK = 21;

	public static final int ACT_MENU_FADE = 22;

	public static final int ACT_MENU_HELP = 23;

	public static final int ACT_MENU_LOCAL_DIR = 24;

	public static final int ACT_MENU_SHUTDWN = 25;

	public static final int ACT_MENU_DEBUG = 26;

	/**
	 * Labels indexed by the ACT_* values (" - - " is 0, "Debug" is 26), so the ints stored in the
	 * shortcut settings index straight into this array.
	 */
	public static final String[] MENU_SHORTCUTS = { " - - ", "Previous",
			"Play", "Pause", "Stop", "Next", "Volume -", "Volume +", "Rewind",
			"Forward", "Playlist", "Browser", "Search", "Shortcuts",
			"Shuffle toggle", "Repeat toggle", "Clear Playlist",
			"Switch Skin", "Screen size", "Setup", "Song Info", "Seek", "Fade",
			"Help", "Local Files", "Shut down", "Debug" };

	/**
	 * Twelve key names whose positions match the twelve shortcut slots listed by showShortCuts.
	 */
	public static final String[] KEY_CHARS = { "0", "1", "2", "3", "4", "5",
			"6", "7", "8", "9", "#", "*" };

	/**
	 * In the playlist menu, indices 0 and 1 take the upload path; the other two entries are
	 * matched by their label text.
	 */
	public static final String[] PLST_MENU = { "Play Selected", "Upload All",
			"Remove Selected", "Remove Others" };

	private SplashScreen splashScreen;

	private PlayerCanvas playerCanvas;

	private EventBus eventManager;

	private Form progressForm;

	private Form searchForm;

	private Form setupForm;

	private List deviceList;

	private ScreenManager screenManager;

	private PlayerLink connectionManager;

	/**
	 * Set by destroyApp; the background loop in run stops once it is true.
	 */
	private boolean destroyed;

	/**
	 * Screen to show once the current alert or info form is closed; while an alert is up,
	 * setDisplayable parks the requested screen here instead of showing it.
	 */
	private Displayable returnDisplayable;

	/**
	 * Screen that was current when the alert appeared; it is used as the return target when
	 * returnDisplayable is null.
	 */
	private Displayable previousDisplayable;

	private Form infoForm;

	private Alert errorAlert;

	/**
	 * True from showAlert until a command on the alert is handled; while true, setDisplayable
	 * defers every screen except the info form.
	 */
	private boolean alertActive;

	/**
	 * When true, the next one-second tick of the run loop posts the poll event; it is cleared when
	 * the info event is posted.
	 */
	private boolean handshakeRequested;

	public static final Command CMD_SEARCH = new Command("Search", Command.SCREEN, 1);

	public static final Command CMD_CANCEL = new Command("Cancel", Command.CANCEL, 1);

	public static final Command CMD_SELECT = new Command("Select", Command.OK, 1);

	public static final Command CMD_EXIT = new Command("Exit", Command.EXIT, 1);

	public static final Command CMD_BACK = new Command("Back", Command.BACK, 1);

	public static final Command CMD_MENU = new Command("Menu", Command.OK, 1);

	public static final Command CMD_CON = new Command("Connect", Command.ITEM, 1);

	public static final Command CMD_HELP = new Command("Help", Command.HELP, 1);

	public static final Command CMD_OK = new Command("OK", Command.OK, 1);

	public static final Integer KEY_FIRE = new Integer(Canvas.FIRE);

	/**
	 * The selected index in this list, not mainMenuActions, is what handleListCommand switches on,
	 * so cases 0 to 11 there must follow this order.
	 */
	private static String[] mainMenuLabels = { "Playlist", "Browser", "Search",
			"Shortcuts", "Shuffle toggle", "Repeat toggle", "Clear Playlist",
			"Switch Skin", "Screen size", "Setup", "Help", "Shut down" };

	private static int[] mainMenuActions = { 7, 3, 16, 2, 9, 8, 0, 12, 14, 17,
			6, 10 };

	/**
	 * File-menu choices are recognised in handleListCommand by comparing the selected label with
	 * these strings.
	 */
	private static String[] fileMenuLabels = { "Direct Play",
			"File to Playlist", "Dir to Playlist", "Save to Phone" };

	private static int[] fileMenuActions = { 4, 1, 1, 5 };

	/**
	 * Shown under the file-menu title for skin files and matched there by its label.
	 */
	private static String[] skinMenuLabels = { "Install Skin" };

	private static int[] skinMenuActions = { 13 };

	/**
	 * Reset by any command, item change, new connection or recent link activity; run adds one per
	 * one-second tick and compares it with the timeout minutes times 60.
	 */
	private int inactivityCounter;

	/**
	 * Cached directory tree from the server; its timestamp decides in loadDirectory when it must
	 * be fetched again.
	 */
	private FileEntry rootDirectory;

	/**
	 * Directory currently listed in the browse or search-result list; for a search it is a
	 * synthetic node holding only the matches.
	 */
	private FileEntry currentDirectory;

	private FileEntry currentPlaylist;

	/**
	 * Set by the task posted for ACT_MENU_LOCAL_DIR and used for paging and skin selection in the
	 * local files list.
	 */
	private FileEntry localDirectory;

	private Alert reconnectAlert;

	/**
	 * A single instance reused for every info request, whether posted directly, by the run loop or
	 * through the delayed queue.
	 */
	public AppEvent infoEvent = new AppEvent(this, 3, 8);

	private AppEvent pollEvent = new AppEvent(this, 3, 7);

	/**
	 * Each element is an Object[] of {Long due time, AppEvent or Task}; addDelayedEvent caps it at
	 * 10 and run releases at most one due item per pass.
	 */
	private java.util.Vector delayedEvents = new java.util.Vector(10);

	/**
	 * Chosen by loadDirectory; refreshBrowser uses it to choose between the browse and search
	 * branches, and the file menu uses it to pick which list Back returns to.
	 */
	private boolean searchMode;

	/**
	 * Selects what a code 31 media event does: 1 opens the playlist preview, 0 replaces the remote
	 * playlist, and any other value just returns to the canvas.
	 */
	private int downloadMode;

	private TextBox debugBox;

	/**
	 * run disconnects when still connecting more than 40000 ms after this time; the reconnect
	 * command backdates it by 20000 ms, leaving that attempt 20 seconds.
	 */
	private long lastConnectAttempt;

	public void startApp() {
		// A null canvas marks the first start, so the application is initialised once; later calls
		// after a pause only post the resume event.
		if (playerCanvas == null) {
			initApplication();
			eventManager.post(new AppEvent(this, 1, 1));
		} else {
			eventManager.post(new AppEvent(this, 1, 2));
		}
	}

	public void pauseApp() {
		// The link can still be null if the application is paused before initialisation has
		// created it.
		if (connectionManager != null) {
			connectionManager.disconnect();
		}
		notifyPaused();
	}

	public void destroyApp(boolean cond) {
		// The flag is set before disconnecting so the background loop exits on its next check.
		destroyed = true;
		connectionManager.disconnect();
		notifyDestroyed();

	}

	public void initApplication() {

		final long start = System.currentTimeMillis();

		// Settings are loaded first because the splash file name, the screen-check flag and the
		// download directory below are all read from them; a load failure raises a fatal alert.
		try {
			App.getInstance().load();
		} catch (IOException e) {
			showError(e, null, true);
		}

		try {
			// Any IOException while reading the splash image is shown as a fatal error.
			Image image = Image.createImage(App.getInstance().getAppString("splash-file",
					0));
			splashScreen = new SplashScreen();
			splashScreen.setFullScreenMode(true);
			splashScreen.image = image;
			splashScreen.setText("(c) 2006-2008", 0);
			splashScreen.setText("Sam Sample", 1);
			splashScreen.setText(" V" + VERSION, 2);
			setDisplayable(splashScreen);
		} catch (IOException e) {
			showError("Unable to initialise application", null, true);
		}

		// The first missing required API is reported as fatal, so dismissing that alert ends the
		// application.
		String missing = findUnsupportedFeature();
		if (missing != null) {
			showError(missing + " is not supported on this device", null, true);
		}

		// The size check measures the splash screen, so it only runs when the splash screen was
		// created.
		if (splashScreen != null && !isScreenSizeOk() && !App.getInstance().skipScreenCheck) {
			showError("Wrong screen size.\nSkin might not fit the screen",
					null, false);
		}

		AppUtils.supportedExtensionList();
		screenManager = new ScreenManager(this);

		playerCanvas = new PlayerCanvas(this);
		eventManager = new EventBus(this);
		connectionManager = new PlayerLink(eventManager);

		// addListener returns the bus, so the three listeners are registered in this order: this
		// MIDlet, then the canvas, then the link.
		eventManager.addListener(this).addListener(playerCanvas).addListener(connectionManager);

		String downloadDir = App.getInstance().getDownloadDir();
		// With no configured directory, the first of these system properties that is non-null is
		// used; if all are null, the stored directory stays null.
		if ("".equals(downloadDir)) {
			String[] properties = { "fileconn.dir.memorycard",
					"fileconn.dir.music", "fileconn.dir.tones",
					"phone-music-dir" };
			for (int i = 0; i < properties.length; i++) {
				downloadDir = System.getProperty(properties[i]);
				if (downloadDir != null) {
					break;
				}
			}
			App.getInstance().downloadDir = downloadDir;
		}

		// Keeps the splash screen up until at least 4000 ms have passed since start, polling every
		// 100 ms.
		while (System.currentTimeMillis() - start < 4000) {
			AppUtils.sleep(100);
		}

		// Without a stored device URL, discovery starts behind a progress screen; otherwise the
		// stored name and URL are put into the device table and listed, and a connection starts at
		// once if connect-on-startup is set.
		if (App.getInstance().deviceUrl == null) {
			showProgress("Searching");
			try {
				connectionManager.start();
			} catch (IOException e) {
				showError(e, null, false);
			}
		} else {
			String deviceName = App.getInstance().deviceName;
			connectionManager.getDevices().put(deviceName, App.getInstance().deviceUrl);
			log("url:" + deviceName);
			updateDeviceList();
			log("create dev list ok");
			setDisplayable(deviceList);

			if (App.getInstance().connectOnStartup) {
				connectDevice(deviceName);
			}
		}

		// Runs the polling and timeout loop in run at minimum priority, so the UI thread gets
		// precedence.
		Thread thread = new Thread(this, "Midlet");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Probes three classes in a fixed order and returns the name of the first one that is missing;
	 * null means all three load.
	 */
	private static String findUnsupportedFeature() {
		try {
			Class.forName("javax.bluetooth.RemoteDevice");
		}
		catch (Exception e) {
			return "Bluetooth (JSR-82)";
		}

		try {
			Class.forName("javax.microedition.io.file.FileSystemRegistry");
		}
		catch (Exception e) {
			return "File access (JSR-75)";
		}

		try {
			Class.forName("java.lang.ref.Reference");
		}
		catch (Exception e) {
			return "CLDC1.1";
		}
		return null;
	}

	/**
	 * Records the attempt time so the 40-second no-handshake check in run has a start point.
	 */
	private void connectDevice(String deviceName) {
		showProgress("Connecting");
		eventManager.post(new AppEvent(this, 4, 13,
				deviceName));
		lastConnectAttempt = System.currentTimeMillis();
	}

	/**
	 * Reads the property as {width, height} and allows a 20-pixel shortfall; for example a minimum
	 * of 240x320 passes on a 230x300 screen, because 250 ≥ 240 and 320 ≥ 320.
	 */
	private boolean isScreenSizeOk() {
		int[] size = App.getInstance().getIntArrayProperty("min-screen-size");
		if (splashScreen.getHeight() + 20 < size[1]
				|| splashScreen.getWidth() + 20 < size[0]) {
			return false;
		}
		return true;
	}

	public EventBus getEventManager() {
		return eventManager;
	}

	public void setDisplayable(Displayable displayable) {
		// The info form is always shown at once and remembers the current screen so its OK command
		// can return there.
		if (displayable == infoForm) {
			returnDisplayable = Display.getDisplay(this).getCurrent();
			Display.getDisplay(this).setCurrent(displayable);
		} else if (alertActive) {
			// While an alert is up, the requested screen is only stored and is shown when the
			// alert is dismissed.
			returnDisplayable = displayable;
		} else {
			Display.getDisplay(this).setCurrent(displayable);
			returnDisplayable = null;
		}
		if (displayable instanceof Canvas) {
			((Canvas) displayable).repaint();
		}
	}

	public void showError(Exception e, Displayable returnTo, boolean fatal) {
		showError(e.getMessage(), returnTo, fatal);
	}

	/**
	 * The form is built once and reused with a new title; its Cancel command is handled by the
	 * progressForm branch of commandAction.
	 */
	public void showProgress(String title) {
		if (progressForm == null) {
			progressForm = new Form("");
			progressForm.append("\n\nPlease wait...");
			Gauge gauge = new Gauge(null, false, Gauge.INDEFINITE,
					Gauge.CONTINUOUS_RUNNING);
			gauge.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
			progressForm.append(gauge);
			progressForm.addCommand(CMD_CANCEL);
			progressForm.setCommandListener(this);
		}
		progressForm.setTitle(title);
		setDisplayable(progressForm);
	}

	public void showError(String message, Displayable returnTo, boolean fatal) {
		// alert types: 0 error, 1 fatal error, 2 info
		showAlert(message, returnTo, fatal ? 1 : 0);
	}

	public void showInfo(String message, Displayable returnTo) {
		showAlert(message, returnTo, 2);
	}

	public void showSeek(String songName, int songLength, int currTime) {
		Form seekDlg = new Form("Seek");
		seekDlg.append(new Gauge("", true, songLength, currTime));
		seekDlg.addCommand(CMD_BACK);
		seekDlg.setItemStateListener(this);
		Ticker songName4Screen = new Ticker(songName);
		seekDlg.setTicker(songName4Screen);
	}

	/**
	 * A second alert is dropped while an alert is already showing over the splash screen, so the
	 * first startup error stays visible.
	 */
	private void showAlert(String message, Displayable returnTo, int type) {
		if (alertActive && previousDisplayable == splashScreen) {
			return;
		}
		alertActive = true;
		String title = null;
		switch (type) {
		case 0:
			title = "Error";
			break;
		case 1:
			title = "Fatal Error";
			break;
		case 2:
			title = "Info";
			break;

		}
		// One Alert is reused for all kinds; commandAction recognises a fatal one by its "Fatal
		// Error" title and ends the application when it is dismissed.
		if (errorAlert == null) {
			errorAlert = new Alert("", "", null, AlertType.ERROR);
			errorAlert.setTimeout(Alert.FOREVER);
		}
		errorAlert.setTitle(title);
		errorAlert.setString(message);
		// Captured before the alert replaces it, so it can serve as the fallback return screen.
		previousDisplayable = Display.getDisplay(this).getCurrent();
		Display.getDisplay(this).setCurrent(errorAlert);
		errorAlert.setCommandListener(this);
		// A null returnTo leaves any earlier return target in place.
		if (returnTo != null) {
			returnDisplayable = returnTo;
		}
	}

	public void showReconnect(String title, String message) {
		// Built on first use with the Connect and Exit commands; later calls only replace the
		// message.
		if (reconnectAlert == null) {
			reconnectAlert = new Alert("Disconnected", message, null,
					AlertType.INFO);
			reconnectAlert.setTimeout(Alert.FOREVER);
			Command[] commands = { CMD_CON, CMD_EXIT,
					new Command("Debug", Command.ITEM, 2) };
			reconnectAlert.addCommand(commands[0]);
			reconnectAlert.addCommand(commands[1]);
			reconnectAlert.setCommandListener(this);
		} else {
			reconnectAlert.setString(message);
		}

		// The canvas is passed as the screen that follows the alert.
		Display.getDisplay(this).setCurrent(reconnectAlert, playerCanvas);
	}

	public void showSearchForm() {
		// The input constraint is applied only when the form is first built, so later changes to
		// the predictive setting do not affect an existing search form.
		int constraints = App.getInstance().predictiveInput ? TextField.ANY
				: TextField.NON_PREDICTIVE;
		if (searchForm == null) {
			searchForm = new Form("Directory Search");
			// Item 0 is the text field and item 1 the pattern choice; commandAction and
			// refreshBrowser read them by these indices.
			searchForm.append(new TextField("Enter string:", "", 20,
					constraints));
			String[] modes = { "Free form", "Starts with", "Ends with",
					"Has string" };
			ChoiceGroup searchMode = new ChoiceGroup("Search Pattern",
					ChoiceGroup.EXCLUSIVE, modes, null);
			searchMode.setSelectedIndex(App.getInstance().searchPattern, true);
			searchForm.append(searchMode);
			searchForm.addCommand(CMD_SELECT);
			searchForm.addCommand(CMD_BACK);
			searchForm.setCommandListener(this);
			searchForm.setItemStateListener(this);
		}
		setDisplayable(searchForm);
	}

	public void showShortCuts() {
		// Builds one line per key as "key : action"; each stored value must be a valid
		// MENU_SHORTCUTS index, e.g. shortcuts[10] = 2 gives "# : Play".
		int[] shortcuts = App.getInstance().shortcuts;
		String[] keyMapping = new String[12];
		for (int i = 0; i < keyMapping.length; i++) {
			keyMapping[i] = KEY_CHARS[i] + " : "
					+ MENU_SHORTCUTS[shortcuts[i]];
		}
		screenManager.showList(keyMapping, null, "Shortcuts");
	}

	public void showHelp(String text) {
		showBox("Help", text);
	}

	public void showBox(String title, String text) {
		// One form serves all boxes; after the first call only its title and the text of item 0
		// change.
		if (infoForm == null) {
			infoForm = new Form(title);
			StringItem item = new StringItem(null, text);
			infoForm.append(item);
			infoForm.addCommand(CMD_OK);
			infoForm.setCommandListener(this);
		} else {
			StringItem item = (StringItem) infoForm.get(0);
			infoForm.setTitle(title);
			item.setText(text);
		}
		setDisplayable(infoForm);
	}

	public void showSetupForm() {
		// The form is built once, and commandAction reads its items by position: 0 cache time, 1
		// background, 2 ticker, 3 input style, 4 backlight, 5 playlist index, then an optional
		// encoding item, connect on startup, download dir and an optional timeout item.
		if (setupForm == null) {
			setupForm = new Form("Setup");
			final TextField timeFld = new TextField("Cache Time in Minutes",
					"", 5, TextField.NUMERIC);
			timeFld.setString(String.valueOf(App.getInstance().getCacheTime()));
			setupForm.append(timeFld);
			ChoiceGroup backgroundCbx = new ChoiceGroup("Background",
					ChoiceGroup.EXCLUSIVE);
			backgroundCbx.append("white", null);
			backgroundCbx.append("black", null);
			int[] currColor = App.getInstance().getBackgroundColor();
			int[] whiteColor = App.getInstance().getIntArrayProperty("color-white");
			// White is preselected only when all three colour components equal the color-white
			// property; any other colour selects black.
			if ((currColor[0] == whiteColor[0])
					&& (currColor[1] == whiteColor[1])
					&& (currColor[2] == whiteColor[2])) {
				backgroundCbx.setSelectedIndex(0, true);
			} else {
				backgroundCbx.setSelectedIndex(1, true);
			}
			setupForm.append(backgroundCbx);
			ChoiceGroup songticker = new ChoiceGroup("Songticker", Choice.EXCLUSIVE);
			songticker.append("on", null);
			songticker.append("off", null);
			songticker.setSelectedIndex(App.getInstance().isSongTicker() ? 0 : 1, true);
			setupForm.append(songticker);
			ChoiceGroup textInputMode = new ChoiceGroup("Text Input Style", Choice.EXCLUSIVE);
			textInputMode.append("Predictive", null);
			textInputMode.append("Non Predictive", null);
			textInputMode.setSelectedIndex(App.getInstance().predictiveInput ? 0 : 1, true);
			setupForm.append(textInputMode);
			ChoiceGroup keepLightOn = new ChoiceGroup("Keep Backlight on", Choice.EXCLUSIVE);
			keepLightOn.append("yes", null);
			keepLightOn.append("no", null);
			keepLightOn.setSelectedIndex(App.getInstance().keepBacklight ? 0 : 1, true);
			setupForm.append(keepLightOn);

			ChoiceGroup showIndex = new ChoiceGroup("Show Playlist Index ", Choice.EXCLUSIVE);
			showIndex.append("yes", null);
			showIndex.append("no", null);
			showIndex.setSelectedIndex(App.getInstance().showPlaylistIndex ? 0 : 1, true);
			setupForm.append(showIndex);

			// The encoding choice appears only when element 1 of the secondary-encoding property
			// equals "true"; the same test in commandAction shifts the later item indices.
			boolean altEncoding = "true".toLowerCase().equals(App.getInstance().getAppString("secondary-encoding", 1));
			if (altEncoding) {
				ChoiceGroup encoding = new ChoiceGroup("Encoding", Choice.EXCLUSIVE);
				encoding.append("Default:" + System.getProperty("microedition.encoding"), null);
				encoding.append("" + App.getInstance().getAppString("secondary-encoding", 0), null);
				encoding.setSelectedIndex(App.getInstance().defaultEncoding ? 0 : 1, true);
				setupForm.append(encoding);
			}

			ChoiceGroup connectOnStartup = new ChoiceGroup("Connect on startup", Choice.EXCLUSIVE);
			connectOnStartup.append("yes", null);
			connectOnStartup.append("no", null);
			connectOnStartup.setSelectedIndex(App.getInstance().connectOnStartup ? 0 : 1, true);
			setupForm.append(connectOnStartup);

			TextField downloadDir = new TextField("Download Dir", "", 128, TextField.NON_PREDICTIVE);
			downloadDir.setString(App.getInstance().getDownloadDir());
			setupForm.append(downloadDir);

			// The timeout choice is appended only when AppUtils.isNonJp7Platform() returns false,
			// and the same test governs reading it back.
			if (!AppUtils.isNonJp7Platform()) {
				ChoiceGroup allowTimeout = new ChoiceGroup("Timeout", Choice.EXCLUSIVE);
				allowTimeout.append("yes", null);
				allowTimeout.append("no", null);
				allowTimeout.setSelectedIndex(App.getInstance().timeoutEnabled ? 0 : 1, true);
				setupForm.append(allowTimeout);
			}
			setupForm.addCommand(CMD_SELECT);
			setupForm.addCommand(CMD_BACK);
			setupForm.setCommandListener(this);
			setupForm.setItemStateListener(this);
		}
		setDisplayable(setupForm);
	}

	public void showConfirmation(AppEvent confirmEvent, AppEvent rejectEvent, Displayable confirmDisplay, Displayable rejectDisplay, String question) {
		ConfirmationForm confirmationForm = ConfirmationForm.getConfirmation(confirmEvent, rejectEvent, confirmDisplay, rejectDisplay, question);
		confirmationForm.setItemStateListener(this);
		confirmationForm.setCommandListener(this);
		setDisplayable(confirmationForm);
	}

	public void commandAction(Command cmd, Displayable displayable) {

		// Any user command counts as activity for the inactivity timeout in run.
		inactivityCounter = 0;

		// Help on the active list shows the main help but does not return, so the command still
		// goes through the checks below.
		if (displayable == screenManager.activeList() && cmd == CMD_HELP) {
			showHelp(AppUtils.getMainHelp());
		}

		// Exit ends the application from any screen but the canvas, where Exit first leaves a
		// non-zero canvas mode.
		if (displayable != playerCanvas && cmd == CMD_EXIT) {
			destroyApp(true);
		}

		// The info form has only OK, which returns to the screen saved when the form was shown.
		if (displayable == infoForm) {
			if (returnDisplayable != null) {
				setDisplayable(returnDisplayable);
			}
			return;
		}

		if (displayable == setupForm) {
			if (cmd == CMD_SELECT) {
				TextField field = (TextField) setupForm.get(0);
				ChoiceGroup backgroundCbx = (ChoiceGroup) setupForm.get(1);
				boolean white = backgroundCbx.getSelectedIndex() < 1;
				ChoiceGroup songticker = (ChoiceGroup) setupForm.get(2);
				ChoiceGroup modeCbx = (ChoiceGroup) setupForm.get(3);
				ChoiceGroup lightCbx = (ChoiceGroup) setupForm.get(4);

				try {
					// The cache time is parsed first, so a non-numeric value throws before any
					// setting changes and the error alert returns to the setup form.
					int minutes = Integer.parseInt(field.getString());

					int[] color = white ? App.getInstance().getIntArrayProperty("color-white") : App.getInstance().getIntArrayProperty("color-black");
					App.getInstance().backgroundColor = color;
					App.getInstance().cacheTime = minutes;
					App.getInstance().songTicker = songticker.getSelectedIndex() == 0;
					App.getInstance().predictiveInput = modeCbx.getSelectedIndex() == 0;
					App.getInstance().keepBacklight = lightCbx.getSelectedIndex() == 0;
					ChoiceGroup indexCbx = (ChoiceGroup) setupForm.get(5);
					App.getInstance().showPlaylistIndex = indexCbx.getSelectedIndex() == 0;
					boolean altEncoding = "true".toLowerCase().equals(App.getInstance().getAppString("secondary-encoding", 1));
					if (altEncoding) {
						ChoiceGroup encodingCbx = (ChoiceGroup) setupForm.get(6);
						App.getInstance().defaultEncoding = encodingCbx.getSelectedIndex() == 0;
					}
					// Items after the optional encoding choice shift by one: connect-on-startup is
					// item 7 with the encoding choice and item 6 without it, and the download dir
					// and timeout follow it.
					int next = altEncoding ? 7 : 6;
					ChoiceGroup connectCbx = (ChoiceGroup) setupForm.get(next);
					App.getInstance().connectOnStartup = connectCbx.getSelectedIndex() == 0;
					TextField downloadDirFld = (TextField) setupForm.get(next + 1);
					App.getInstance().downloadDir = downloadDirFld.getString();
					if (!AppUtils.isNonJp7Platform()) {
						ChoiceGroup allowTimeout = (ChoiceGroup) setupForm.get(next + 2);
						App.getInstance().timeoutEnabled = allowTimeout.getSelectedIndex() == 0;
					}
					App.getInstance().save();
				} catch (Exception e) {
					e.printStackTrace();
					showError("Unable to save settings", setupForm, false);
					return;
				}
			}
			// Both Select and Back leave setup for the canvas when a connection exists or is being
			// made, otherwise for the device list.
			if (connectionManager.isConnected() || connectionManager.isConnecting()) {
				setDisplayable(playerCanvas);
			} else {
				setDisplayable(deviceList);
			}
			return;
		}
		if (displayable == progressForm) {
			// Cancelling a pending connection shows the reconnect alert and clears queued bus
			// events.
			if (connectionManager.isConnecting()) {
				showReconnect("Disconnected", "Check device or server");
				eventManager.clear();
				return;
			}
			// Cancelling while the link is active stops it with a fatal alert; otherwise the link
			// is simply disconnected.
			if (connectionManager.active) {
				connectionManager.stop();
				showError("Aborted, please restart", null, true);
				Display.getDisplay(this).vibrate(100);
			} else {
				connectionManager.disconnect();
			}
			return;
		}

		if (displayable == debugBox) {
			// The ITEM-type command is Clear, which empties both the log and the box; OK returns
			// to the error alert.
			if (cmd.getCommandType() == Command.ITEM) {
				AppUtils.clearLog();
				debugBox.setString("");
			} else {
				Display.getDisplay(this).setCurrent(errorAlert);
			}
		}

		if (displayable == errorAlert) {
			// Every command on the alert closes it, so screens deferred by setDisplayable can be
			// shown again.
			alertActive = false;
			if ("Debug".equals(cmd.getLabel())) {
				if (debugBox == null) {
					debugBox = new TextBox("Debug", AppUtils.getLog(), 32000,
							TextField.UNEDITABLE);
					debugBox.addCommand(CMD_OK);

					debugBox.addCommand(new Command("Clear", Command.ITEM, 1));
					debugBox.setCommandListener(this);
				} else {
					debugBox.setString(AppUtils.getLog());
				}
				Display.getDisplay(this).setCurrent(debugBox);
				return;
			}
			if ("Fatal Error".equals(((Alert) displayable).getTitle())) {
				destroyApp(true);
				return;
			}

			// The stored return target is used once and cleared; without it the screen that was
			// under the alert comes back.
			Displayable display = null;
			if (returnDisplayable != null) {
				display = returnDisplayable;
				returnDisplayable = null;
			} else {
				display = previousDisplayable;
			}
			Display.getDisplay(this).setCurrent(display);
			return;
		}
		if (displayable == searchForm) {
			if (cmd == CMD_BACK) {
				setDisplayable(playerCanvas);
				return;
			}
			if (cmd == CMD_SELECT) {
				TextField field = (TextField) searchForm.get(0);
				// An empty pattern keeps the user on the search form with an info alert.
				if (field.getString().length() < 1) {
					showInfo("Please enter a valid search pattern", searchForm);
					return;
				}
				ChoiceGroup patternCbx = (ChoiceGroup) searchForm.get(1);
				int selectedIndex = patternCbx.getSelectedIndex();
				// The pattern choice is saved only when it differs from the stored one.
				if (selectedIndex != App.getInstance().searchPattern) {
					try {
						App.getInstance().searchPattern = patternCbx.getSelectedIndex();
						App.getInstance().save();
					} catch (IOException e) {
						showError(e, null, false);
					}

				}
				loadDirectory(true);
			}
			return;
		}

		if (displayable == deviceList) {
			// Select is ignored on an empty list, since there is no name to connect to.
			if (cmd == CMD_SELECT && deviceList.size() > 0) {
				String deviceName = deviceList.getString(deviceList
						.getSelectedIndex());
				connectDevice(deviceName);
				return;
			}
			if (cmd == CMD_EXIT) {
				destroyApp(true);
				return;
			}
			if (cmd == CMD_SEARCH) {
				showProgress("Searching");
				eventManager.post(new AppEvent(this, 4,
						21, null));
				return;
			}
			if (cmd == CMD_HELP) {
				showHelp(AppUtils.getMainHelp());
				return;
			}
			if ("Debug".equals(cmd.getLabel())) {
				handleAction(ACT_MENU_DEBUG);
			}
			return;
		}
		if (displayable == playerCanvas) {
			if (cmd == CMD_EXIT) {
				// Exit quits only in canvas mode 0; in any other mode it switches back to mode 0.
				if (playerCanvas.mode == 0) {
					destroyApp(true);
				} else {
					playerCanvas.setMode(0);
					playerCanvas.repaint();
				}
				return;
			}
			if (cmd == CMD_MENU) {
				screenManager.showList(mainMenuLabels, mainMenuActions, TITLE_PLAYER_MENU);
				return;
			}
			if (cmd == CMD_HELP) {
				showHelp(AppUtils.getPlayerHelp());
				return;
			}
			if (cmd == CMD_OK) {
				// The seek target is the song length times the fractional seek position, e.g. 200
				// × 0.25 = 50; it stays 0 when either is not positive.
				int seekTime = 0;
				if (playerCanvas.seekPosition > 0d && playerCanvas.songLength > 0) {
					seekTime = (int) (playerCanvas.songLength * playerCanvas.seekPosition);
				}
				eventManager.post(new AppEvent(this, 3, 22,
						new Integer(seekTime)));
				return;
			}
			if (cmd == CMD_SELECT) {
				playerCanvas.handleAction(ACT_BTN_PRESS);
			}
		}
		if (displayable == reconnectAlert) {
			if (cmd == CMD_CON) {
				// Backdating by 20000 ms means the 40000 ms no-handshake check in run fires 20
				// seconds after this retry.
				lastConnectAttempt = System.currentTimeMillis() - 20000;
				eventManager.post(new AppEvent(this, 4,
						19));
				return;
			}
			if (cmd.getLabel().equals("Help")) {
				showHelp(AppUtils.getReconnectHelp());
				return;
			}
			if (cmd == CMD_EXIT) {
				destroyApp(true);
			}
			if (cmd.getLabel().equals("Debug")) {
				showHelp(AppUtils.getLog());
			}
			return;
		}
		// Lists not matched above are dispatched by title in handleListCommand.
		try {
			if (displayable instanceof List) {
				handleListCommand(cmd);
				return;
			}
			if (displayable instanceof ConfirmationForm) {
				ConfirmationForm confirmationForm = (ConfirmationForm) displayable;
				AppEvent event = confirmationForm.selectedEvent();
				// The event chosen on the confirmation form is posted unless the command was Back;
				// the form's chosen screen is shown either way.
				if (event != null && cmd != CMD_BACK) {
					eventManager.post(event);
				}
				setDisplayable(confirmationForm.selectedScreen());
			}
		} catch (UnsupportedEncodingException e) {
			showError(e, null, true);
		}

	}

	public void handleAction(int action) {
		// The canvas gets the action first; only when it returns false is the action handled
		// below.
		if (playerCanvas.handleAction(action)) {
			return;
		}

		// Actions that only need a plain request set evtCode, which is posted at the end as a type
		// 3 event with no payload; actions not listed here do nothing further.
		int evtCode = -1;
		switch (action) {
		case ACT_MENU_PLST:
			showProgress(INF_DOWNLOADING);
			evtCode = 16;
			break;
		case ACT_MENU_DINF:
			eventManager.post(new AppEvent(this, 3, 1));
			break;
		case ACT_MENU_DIRLIST:
			loadDirectory(false);
			break;
		case ACT_MENU_SETUP:
			showSetupForm();
			break;
		case ACT_MENU_SEARCH:
			showSearchForm();
			break;
		case ACT_MENU_HELP:
			showHelp(AppUtils.getMainHelp());
			break;
		case ACT_MENU_SEEK:
			if (playerCanvas.songLength > 0) {
				playerCanvas.setMode(1);
				playerCanvas.repaint();
			}
			break;
		case ACT_MENU_CLRPLST:
			// Clearing asks for confirmation only when the canvas is on screen; from any other
			// screen the request is posted directly.
			if (Display.getDisplay(this).getCurrent() == playerCanvas) {
				showConfirmation(new AppEvent(this, 3, 19),
						null, playerCanvas, playerCanvas, "Clear Playlist?");
			} else {
				evtCode = 19;
			}
			break;
		case ACT_MENU_SIZE:
			try {
				// Flips the large-screen setting for the currently stored skin, saves it and
				// reloads that skin.
				boolean storedSkin = App.getInstance().storedSkin;
				App.getInstance().setLargeScreen(
						!App.getInstance().isLargeScreen(storedSkin), storedSkin);
				App.getInstance().save();
				playerCanvas.reloadSkin(storedSkin);
				setDisplayable(playerCanvas);
			} catch (Exception e) {
				showError("Error while changing screen size", playerCanvas,
						false);
			}
			break;
		case ACT_MENU_SHORTCUTS:
			showShortCuts();
			break;
		case ACT_MENU_DEBUG:
			showHelp(AppUtils.getLog());
			break;
		case ACT_MENU_FFD:
			evtCode = 5;
			break;
		case ACT_MENU_REWIND:
			evtCode = 20;
			break;
		case ACT_MENU_FADE:
			evtCode = 4;
			break;
		case ACT_MENU_TGL_SKIN:
			try {
				// The skin is switched only when the record count is exactly 3; otherwise the
				// canvas is simply shown again.
				if (App.getInstance().getRecordCount() == 3) {
					boolean otherSkin = !App.getInstance().storedSkin;
					playerCanvas.reloadSkin(otherSkin);
					playerCanvas.refresh(0);
					playerCanvas.setMode(0);
				}
				setDisplayable(playerCanvas);
			} catch (IOException e) {
				showError(e, playerCanvas, false);
			}
			break;
		case ACT_MENU_LOCAL_DIR:
			// The task's result is filled in elsewhere; execute stores it as the local directory
			// and lists it.
			final Task task = new Task(connectionManager) {

				public final void execute() {
					localDirectory = (FileEntry) result;
					screenManager.showEntries(localDirectory, TITLE_LOCAL_FILES);
				}
			};
			eventManager.post(new AppEvent(this, 4, 24, null, task));
			break;
		case ACT_MENU_SHUTDWN:
			showConfirmation(new AppEvent(this, 3, 23), null, playerCanvas, playerCanvas, "Shut down?");
			break;
		}

		if (evtCode > -1) {
			getEventManager().post(new AppEvent(this, 3, evtCode, null));
		}
	}

	private void handleListCommand(Command cmd) throws UnsupportedEncodingException {

		if (screenManager.isShowing("Shortcuts")) {
			if (cmd == CMD_BACK) {
				setDisplayable(playerCanvas);
				return;
			}
			screenManager.showList(MENU_SHORTCUTS, null, TITLE_SELECT_SHORTCUT);
			return;
		}
		if (screenManager.isShowing(TITLE_SELECT_SHORTCUT)) {
			if (cmd != CMD_BACK) {
				int mainMenuEntryNr = screenManager.getSelectedIndex();
				App.getInstance().shortcuts[screenManager.lastSelectedIndex] = mainMenuEntryNr;
				try {
					App.getInstance().save();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			showShortCuts();
			return;
		}
		if (screenManager.isShowing(TITLE_BROWSE_LIST) || screenManager.isShowing(TITLE_SEARCH_RESULT)) {
			handleBrowseCommand(cmd);
			return;
		}
		if (screenManager.isShowing(TITLE_FILE_MENU)) {
			if (cmd == CMD_BACK) {
				if (searchMode) {
					screenManager.showEntries(currentDirectory, TITLE_SEARCH_RESULT);
				} else {
					screenManager.showEntries(currentDirectory, TITLE_BROWSE_LIST);
				}
			} else {
				// lastSelectedIndex still points at the entry picked in the browse list before the
				// file menu opened, so it identifies the target file.
				if (fileMenuLabels[0].equals(screenManager.getSelectedString())) {
					eventManager.post(new AppEvent(this, 3,
							14, AppUtils.getPath(currentDirectory.getPageEntries()[screenManager.lastSelectedIndex])));
					screenManager.showEntries(currentDirectory, TITLE_BROWSE_LIST);
				} else if (fileMenuLabels[1].equals(screenManager.getSelectedString())) {
					eventManager.post(new AppEvent(this, 3,
							10, AppUtils.getPath(currentDirectory.getPageEntries()[screenManager.lastSelectedIndex])));
					screenManager.showEntries(currentDirectory, TITLE_BROWSE_LIST);
				} else if (fileMenuLabels[2].equals(screenManager.getSelectedString())) {
					// The whole current directory is sent, and the display task returns to the
					// browse list once the upload completes.
					screenManager.showEntries(currentDirectory, TITLE_BROWSE_LIST);
					Task task = AppUtils.createDisplayTask(this, screenManager.activeList());
					showProgress("Uploading Files");
					eventManager.post(new AppEvent(this, 3,
								10, currentDirectory.children, task));
				} else if (fileMenuLabels[3].equals(screenManager.getSelectedString())) {
					String saveDir = App.getInstance().getDownloadDir();
					FileEntry fileEntry = currentDirectory.getPageEntries()[screenManager.lastSelectedIndex];
					// Adds a separator when needed, e.g. "/music" and "a.mp3" give "/music/a.mp3".
					if (!saveDir.endsWith("/")) {
						saveDir += "/";
					}
					saveDir += fileEntry.name;
					Object[] params = { saveDir, AppUtils.getPath(fileEntry) };
					showProgress(INF_DOWNLOADING);
					eventManager.post(new AppEvent(this, 3,
							3, params));
				} else if (skinMenuLabels[0].equals(screenManager.getSelectedString())) {
					String[] associatedFiles = associatedFiles(currentDirectory.getPageEntries()[screenManager.lastSelectedIndex]);
					showProgress(INF_DOWNLOADING);
					eventManager.post(new AppEvent(this, 3,
							30, associatedFiles));
				}

			}
			return;
		}
		if (screenManager.isShowing("Playlist")) {
			if (cmd == CMD_SELECT) {
				// Entries starting with ">>" or "<<" are paging markers, not songs.
				if (screenManager.getSelectedString() != null && screenManager.getSelectedString().trim().startsWith(">>")) {
					currentPlaylist.nextPage();
					screenManager.showEntries(currentPlaylist, "Playlist");
					return;
				}
				if (screenManager.getSelectedString() != null && screenManager.getSelectedString().trim().startsWith("<<")) {
					currentPlaylist.previousPage();
					screenManager.showEntries(currentPlaylist, "Playlist");
					return;
				}
				if (!"Empty".equals(screenManager.getSelectedString())) {
					FileEntry selectedEntry = currentPlaylist.getPageEntries()[screenManager.getSelectedIndex()];
					int index = selectedEntry.getIndexInParent();
					// The entry's position in its parent is sent as two big-endian bytes, e.g. 300
					// becomes {1, 44}; positions above 65535 do not fit.
					byte[] evtData = new byte[2];
					evtData[0] = (byte) ((index >>> 8) & 0xFF);
					evtData[1] = (byte) ((index & 0xFF));
					eventManager.post(new AppEvent(this, 3, 25, evtData));
					// Song info is requested one second after the play request.
					addDelayedEvent(infoEvent, 1000);
				}
			} else {
				setDisplayable(playerCanvas);
			}
			return;
		}

		else if (screenManager.isShowing(TITLE_PLST_MENU)) {
			if (cmd != CMD_BACK) {

				int mainMenuEntryNr = screenManager.getSelectedIndex();
				// Both upload choices first clear the remote playlist, then after 2000 ms send the
				// files; the attached task then starts the first entry and shows the canvas.
				if (mainMenuEntryNr < 2) {
					showProgress("Uploading");
					downloadMode = -1;
					Task task = new Task(connectionManager) {

						public final void execute() {
							eventManager.post(new AppEvent(this, 3, 25, new byte[] {0, 0}));
							setDisplayable(playerCanvas);
						}
					};
					eventManager.post(new AppEvent(this, 3, 19));
					FileEntry[] selectedFiles = null;
					if (PLST_MENU[1].equals(screenManager.getSelectedString())) {
						selectedFiles = currentPlaylist.children;
					} else if (PLST_MENU[0].equals(screenManager.getSelectedString())) {
						selectedFiles = new FileEntry[] { currentPlaylist.getPageEntries()[screenManager.lastSelectedIndex] };
					}
					addDelayedEvent(new AppEvent(this, 3, 10, selectedFiles, task), 2000);
					return;
				}

				FileEntry selectedEntry = currentPlaylist.getPageEntries()[screenManager.lastSelectedIndex];

				if (PLST_MENU[2].equals(screenManager.getSelectedString())) {
					currentPlaylist.removeChild(selectedEntry);
				}
				if (PLST_MENU[3].equals(screenManager.getSelectedString())) {
					// "Remove Others" replaces the playlist with a new root holding only the
					// selected entry.
					FileEntry trimmedPlaylist = new FileEntry(null, 0, "", null);
					trimmedPlaylist.addChild(selectedEntry, true);
					currentPlaylist = trimmedPlaylist;
				}
				screenManager.showEntries(currentPlaylist, TITLE_PLAYLIST_PREVIEW);
				return;
			}

			screenManager.showEntries(currentPlaylist, TITLE_PLAYLIST_PREVIEW);
			return;
		}
		else if (screenManager.isShowing(TITLE_PLAYLIST_PREVIEW)) {
			if (cmd != CMD_BACK) {
				if (screenManager.getSelectedString() != null && screenManager.getSelectedString().trim().startsWith(">>")) {
					currentPlaylist.nextPage();
					screenManager.showEntries(currentPlaylist, TITLE_PLAYLIST_PREVIEW);
					return;
				}
				if (screenManager.getSelectedString() != null && screenManager.getSelectedString().trim().startsWith("<<")) {
					currentPlaylist.previousPage();
					screenManager.showEntries(currentPlaylist, TITLE_PLAYLIST_PREVIEW);
					return;
				}
				screenManager.showList(PLST_MENU, null, TITLE_PLST_MENU);
			} else {
				screenManager.showEntries(currentDirectory, TITLE_BROWSE_LIST);
			}
			return;
		}
		else if (screenManager.isShowing(TITLE_LOCAL_FILES)) {
			if (cmd == CMD_BACK) {
				setDisplayable(playerCanvas);
				return;
			}
			if (cmd == CMD_SELECT) {
				if (screenManager.getSelectedString() != null
						&& screenManager.getSelectedString().trim().startsWith(">>")) {
					localDirectory.nextPage();
					screenManager.showEntries(localDirectory, TITLE_LOCAL_FILES);
					return;
				}
				if (screenManager.getSelectedString() != null
						&& screenManager.getSelectedString().trim().startsWith("<<")) {
					localDirectory.previousPage();
					screenManager.showEntries(localDirectory, TITLE_LOCAL_FILES);
					return;
				}
				// Only skin files react to Select here; their .txt and .png companions are
				// requested with a code 33 event.
				if (localDirectory != null && screenManager.getSelectedIndex() > -1
						&& AppUtils.isSkinFile(localDirectory, screenManager.getSelectedIndex())) {
					String[] files = associatedFiles(localDirectory.getPageEntries()[screenManager.getSelectedIndex()]);
					eventManager.post(new AppEvent(this, 3,
							33, files));
				}
			}
			return;
		}
		else if (screenManager.isShowing(TITLE_PLAYER_MENU)) {
			if (cmd == CMD_BACK) {
				setDisplayable(playerCanvas);
				return;
			}
			if (cmd == CMD_SELECT) {
				int mainMenuEntryNr = screenManager.getSelectedIndex();
				// The index follows the mainMenuLabels order; shuffle, repeat and clear return to
				// the canvas at once because their actions show no screen of their own.
				switch (mainMenuEntryNr) {
				case 0:
					handleAction(ACT_MENU_PLST);
					return;
				case 1:
					handleAction(ACT_MENU_DIRLIST);
					return;
				case 2:
					handleAction(ACT_MENU_SEARCH);
					return;
				case 3:
					handleAction(ACT_MENU_SHORTCUTS);
					return;
				case 4:
					handleAction(ACT_MENU_SHFL);
					setDisplayable(playerCanvas);
					return;
				case 5:
					handleAction(ACT_MENU_RPT);
					setDisplayable(playerCanvas);
					return;
				case 6:
					handleAction(ACT_MENU_CLRPLST);
					setDisplayable(playerCanvas);
					return;
				case 7:
					handleAction(ACT_MENU_TGL_SKIN);
					return;
				case 8:
					handleAction(ACT_MENU_SIZE);
					return;
				case 9:
					handleAction(ACT_MENU_SETUP);
					return;
				case 10:
					handleAction(ACT_MENU_HELP);
					return;
				case 11:
					handleAction(ACT_MENU_SHUTDWN);
					return;

				}
			}
		}
	}

	/**
	 * Both names share the base name from AppUtils.stripExtension, one ending in .txt and one in
	 * .png.
	 */
	private static String[] associatedFiles(FileEntry fileEntry) throws UnsupportedEncodingException {
		String location = fileEntry.getFullPath();
		String baseName = AppUtils.stripExtension(location);
		return new String[] { baseName + ".txt", baseName + ".png" };
	}

	private void handleBrowseCommand(Command cmd) throws UnsupportedEncodingException {
		FileEntry selectedFileEntry = null;
		if (cmd == CMD_BACK) {
			setDisplayable(playerCanvas);
			playerCanvas.repaint();
		}
		if (cmd == CMD_SELECT) {
			// Select on an empty directory is ignored.
			if (currentDirectory == null || currentDirectory.getChildCount() < 1) {
				return;
			}
			selectedFileEntry = currentDirectory.getPageEntries()[screenManager.getSelectedIndex()];
			// Paging markers keep the page position, while ".." and entering a folder reset it.
			if (selectedFileEntry.name != null && selectedFileEntry.name.trim().startsWith(">>")) {
				currentDirectory.nextPage();
				openDirectory(currentDirectory, TITLE_BROWSE_LIST, false);
				return;
			}
			if (selectedFileEntry.name != null && selectedFileEntry.name.trim().startsWith("<<")) {
				currentDirectory.previousPage();
				openDirectory(currentDirectory, TITLE_BROWSE_LIST, false);
				return;
			}
			if ("..".equals(selectedFileEntry.name)) {
				currentDirectory = currentDirectory.parent;
				openDirectory(currentDirectory, TITLE_BROWSE_LIST, true);
				return;
			}
			// entry types: 1 loaded folder, 2 file, 3 folder still to download
			if (selectedFileEntry.getType() == 2) {
				if (AppUtils.isAudioFile(selectedFileEntry)) {
					screenManager.showList(fileMenuLabels, fileMenuActions,
							TITLE_FILE_MENU);
					return;
				}
				if (AppUtils.isSkinFile(currentDirectory, screenManager.getSelectedIndex())) {
					screenManager.showList(skinMenuLabels, skinMenuActions,
							TITLE_FILE_MENU);
					return;
				}

				if (AppUtils.isPlaylist(selectedFileEntry)) {
					// Marks the coming code 31 reply as a playlist preview rather than an upload.
					downloadMode = 1;
					showProgress(INF_DOWNLOADING);
					FileEntry selectedEntry = currentDirectory.getPageEntries()[screenManager.getSelectedIndex()];
					eventManager.post(new AppEvent(this, 3, 31, selectedEntry));
				}
			} else if (selectedFileEntry.getType() == 3) {
				// A folder whose contents are not loaded yet is requested by path; the reply
				// arrives as media code 2.
				showProgress("Downloading Dir");
				FileEntry selectedEntry = currentDirectory.getPageEntries()[screenManager.getSelectedIndex()];
				eventManager.post(new AppEvent(this, 3,
							2, AppUtils.getPath(selectedEntry)));
			} else if (selectedFileEntry.getType() == 1
					&& selectedFileEntry.children.length > 0) {
				currentDirectory = selectedFileEntry;
				openDirectory(currentDirectory, TITLE_BROWSE_LIST, true);
			}
		}
	}

	public void loadDirectory(boolean doSearch) {
		searchMode = doSearch;
		// A new tree is fetched when none exists or the cache is older than the cache time; e.g.
		// with 5 minutes, an age over 300000 ms triggers a fetch, and a cache time of 0 never
		// expires. The reply arrives as media code 11, which calls refreshBrowser.
		if (rootDirectory == null
				|| (System.currentTimeMillis() - rootDirectory.timestamp > App.getInstance().getCacheTime() * 60000 && App
						.getInstance().getCacheTime() > 0)) {
			eventManager.post(new AppEvent(this, 3,
					11));
			showProgress(INF_DOWNLOADING);
			return;
		}
		refreshBrowser();
	}

	private void refreshBrowser() {
		if (!searchMode) {
			if (rootDirectory != null) {
				currentDirectory = rootDirectory;
				openDirectory(currentDirectory, TITLE_BROWSE_LIST, true);
			} else {
				String[] model = { "Empty" };
				screenManager.showList(model, null, TITLE_BROWSE_LIST);
			}
		} else {
			if (rootDirectory == null) {
				showInfo("No Directory entries found", playerCanvas);
				return;
			}
			// Search mode is only set from the search form, so that form exists here.
			TextField searchPattern = (TextField) searchForm.get(0);
			String pattern = searchPattern.getString();
			java.util.Vector matchedEntries = AppUtils.findMatches(rootDirectory, pattern,
					App.getInstance().searchPattern);
			// No matches clears the pattern and shows an info alert that returns to the search
			// form.
			if (matchedEntries == null || matchedEntries.size() < 1) {
				searchPattern.setString("");
				showInfo("No matching files found", searchForm);
				return;
			}
			// The matches are gathered under a synthetic root, which becomes the current
			// directory.
			FileEntry result = new FileEntry(null, 0, "", null);
			Enumeration entries = matchedEntries.elements();
			while (entries.hasMoreElements()) {
				FileEntry entry = (FileEntry) entries
						.nextElement();
				result.addChild(entry, entry.getType() == 2);
			}
			currentDirectory = result;
			openDirectory(currentDirectory, TITLE_SEARCH_RESULT, true);
		}
	}

	private void openDirectory(FileEntry directory, String title,
			boolean resetPageIndex) {
		// The reset flag travels as "true" or null because the parameters go through an event
		// payload.
		Object[] params = { directory, title, resetPageIndex ? "true" : null };
		// A directory with more than 20 unsorted children is handed to the bus as a type 1 code 20
		// event behind a progress screen, so handleEvent sorts and lists it later; smaller ones
		// are listed at once.
		if (directory.children.length > 20 && !directory.sorted) {
			showProgress("Processing Folder");
			eventManager.post(new AppEvent(this, 1,
					20, params));
		} else {
			showListing(params);
		}
	}

	private void showListing(Object[] evtObj) {
		FileEntry directory = ((FileEntry) evtObj[0]);
		String title = (String) evtObj[1];
		boolean resetIndex = "true".equals(evtObj[2]);

		// Sorting runs at most once per directory, because the sorted flag is checked first.
		if (!directory.sorted) {
			directory.sortChildren();
		}
		if (resetIndex) {
			directory.resetPage();
		}
		// An empty directory gets a single "Empty" row, which the playlist and browse handlers
		// treat as nothing to act on.
		if (directory.getChildCount() < 1) {
			String[] model = { "Empty" };
			screenManager.showList(model, null, title);
			return;
		}
		screenManager.showEntries(directory, title);
	}

	public void receiveEvent(EventBus eventManager, AppEvent event) {
		if (event.type == 5) {
			handleMediaEvent(eventManager, event);
			return;
		}
		// Type 4 events this MIDlet posted itself are forwarded rather than handled, so its
		// connect and search requests reach the other listeners.
		if (event.source != this
				&& event.type == 4) {
			handleConnectionEvent(eventManager, event);
			return;
		}
		if (event.type == 1) {
			handleEvent(event);
			return;
		}
		eventManager.forward(event);
	}

	private void handleEvent(AppEvent event) {
		switch (event.code) {
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			// Code 4 carries a message shown as a non-fatal error.
			showError(event.payload.toString(), null, false);
			break;
		case 20:
			showListing((Object[]) event.payload);
			return;
		}
	}

	private void handleConnectionEvent(EventBus eventManager, AppEvent event) {
		switch (event.code) {
		case 12:
			setDisplayable(playerCanvas);
			inactivityCounter = 0;
			// Saving the connected device's name and URL lets the next start skip discovery, since
			// initApplication checks deviceUrl.
			String deviceName = connectionManager.deviceName;
			if (deviceName != null) {
				App.getInstance().deviceName = deviceName;
				App.getInstance().deviceUrl = (String) connectionManager.getDevices()
						.get(deviceName);
				try {
					App.getInstance().save();
				} catch (IOException e) {
					showError(e, null, false);
				}
			}
			eventManager.post(infoEvent);
			eventManager.post(pollEvent);
			break;
		case 14:
			updateDeviceList();
			setDisplayable(deviceList);
			// With no stored device and nothing discovered, device help is shown once the device
			// list is on screen.
			if (App.getInstance().deviceUrl == null && connectionManager.getDevices().size() < 1) {
				AppUtils.waitForDisplay(this, deviceList);
				showHelp(AppUtils.getDeviceHelp());
			}
			break;
		case 17:
			if (connectionManager.isConnecting()) {
				setDisplayable(deviceList);
				return;
			}
			setDisplayable(deviceList);
			break;
		case 18:
			showError((String) event.payload, null, true);
			break;
		case 11:
			// An error during an open or pending connection drops it and offers a reconnect;
			// otherwise the message is shown over the device list.
			if (connectionManager.isConnected() || connectionManager.isConnecting()) {
				disconnectWithReason("Connection Error");
			} else {
				showError((String) event.payload, deviceList, false);
			}
			break;
		default:
			eventManager.forward(event);
			break;
		}
	}

	private void handleMediaEvent(EventBus eventManager, AppEvent event) {
		switch (event.code) {
		case 1:
			int[] params = (int[]) event.payload;
			// The payload is read as {bit rate, sample rate, channels}; e.g. {128, 44, 1} gives
			// "Bit Rate: 128Kbps", "Sample Rate: 44KHz" and "Channels: Stereo", while a bit rate
			// of 0 means no song.
			String channels = params[2] > 0 ? "Stereo" : "Mono";
			String msg = null;
			if (params[0] == 0) {
				msg = "No song selected";
			} else {
				msg = "Bit Rate: " + String.valueOf(params[0])
						+ "Kbps\nSample Rate: " + String.valueOf(params[1])
						+ "KHz\nChannels: " + channels;
			}
			showBox("Song Info", msg);
			break;

		case 2:
			FileEntry updatedDir = (FileEntry) event.payload;
			if (updatedDir != null) {
				// Uses the list selection that started the download to find the placeholder entry,
				// which is then replaced in its parent by a loaded node with a ".." entry first.
				FileEntry oldDir = currentDirectory.getPageEntries()[screenManager
						.getSelectedIndex()];
				FileEntry newDir = new FileEntry(oldDir.parent,
						oldDir.getAttributes() | 1, oldDir.name, oldDir.icon);
				newDir.addChild(new FileEntry(newDir,
						0, "..", App.getInstance()
								.getSkinIcons()[3]), false);
				for (int i = 0; i < updatedDir.children.length; i++) {
					newDir.addChild(updatedDir.children[i], false);
				}
				// The new node takes the old entry's slot, so the cached tree keeps the loaded
				// contents.
				currentDirectory.children[oldDir.getIndexInParent()] = newDir;
				currentDirectory = newDir;
				openDirectory(currentDirectory, TITLE_BROWSE_LIST, true);
			} else {
				String[] model = { "Empty" };
				screenManager.showList(model, null, TITLE_BROWSE_LIST);
			}
			break;

		case 3:
			setDisplayable(playerCanvas);
			playerCanvas.repaint();
			break;

		case 10:
			// Runs the task attached to the event, if there is one.
			Task task = AppUtils.getTask(event);
			if (task != null) {
				task.execute();
				return;
			}
			break;

		case 30:
			try {
				// The skin is reloaded only when the record count is 3; the canvas is shown in
				// either case.
				if (App.getInstance().getRecordCount() == 3) {
					playerCanvas.reloadSkin(true);
				}
			} catch (IOException e) {
				showError(e, playerCanvas, false);
			}
			setDisplayable(playerCanvas);
			break;

		case 11:
			log("in rx cmd_list");
			rootDirectory = (FileEntry) event.payload;
			log("dirModel=" + rootDirectory);
			refreshBrowser();
			log("done rx cmd_list");
			break;

		case 16:
			// The payload is {Integer current index or null, playlist}; a null index leaves it at
			// -1.
			Object[] plistObj = (Object[]) event.payload;
			currentPlaylist = (FileEntry) plistObj[1];
			int index = -1;
			if (plistObj[0] != null) {
				index = ((Integer) plistObj[0]).intValue();
			}
			if (currentPlaylist != null) {
				currentPlaylist.resetPage();
				currentPlaylist.selectPageFor(index);
				int chosenIndex = 0;
				if (currentPlaylist.children.length > 0) {
					log("chcount="
							+ currentPlaylist.children.length
							+ ", idx=" + index);
					if (index > -1 && currentPlaylist.children.length > index) {
						FileEntry selectedFileEntry = currentPlaylist.children[index];
						log("child:" + selectedFileEntry.label);
						chosenIndex = currentPlaylist.indexOf(selectedFileEntry);
					}
				}
				log("pageidx:" + chosenIndex);
				// The current entry is preselected only when its position on the page is greater
				// than 0 and inside the page.
				if (chosenIndex > 0
						&& chosenIndex < currentPlaylist.getPageEntries().length) {
					screenManager.showEntries(currentPlaylist, "Playlist", chosenIndex);
				} else {
					screenManager.showEntries(currentPlaylist, "Playlist");
				}
				log("set list ok");
			} else {
				setDisplayable(playerCanvas);
			}
			break;

		case 31:
			FileEntry data = null;
			if (downloadMode != 2) {
				data = (FileEntry) event.payload;
			}
			// Mode 0 replaces the remote playlist with the downloaded one's children one second
			// after clearing it, then shows the canvas through the display task.
			switch (downloadMode) {
			case 0:
				eventManager.post(new AppEvent(this, 3, 19));
				task = AppUtils.createDisplayTask(this, playerCanvas);
				addDelayedEvent(new AppEvent(this, 3,
						10, data.children, task), 1000);
				break;
			case 1:
				currentPlaylist = data;
				currentPlaylist.resetPage();
				screenManager.showEntries(currentPlaylist,
						TITLE_PLAYLIST_PREVIEW);
				break;
			default:
				setDisplayable(playerCanvas);
				playerCanvas.repaint();
				break;
			}

			break;
		default:
			eventManager.forward(event);
			break;
		}

	}

	private void updateDeviceList() {
		// Built once as an implicit list whose select command is CMD_SELECT; later calls rebuild
		// only the entries from the device table keys.
		if (deviceList == null) {
			deviceList = new List("Select device", List.IMPLICIT);
			deviceList.addCommand(CMD_EXIT);
			deviceList.addCommand(CMD_SEARCH);
			deviceList.addCommand(CMD_HELP);
			deviceList.addCommand(new Command("Debug", Command.ITEM, 2));
			deviceList.setSelectCommand(CMD_SELECT);
			deviceList.setCommandListener(this);
		} else {
			deviceList.deleteAll();
		}
		Enumeration deviceNames = connectionManager.getDevices()
				.keys();
		while (deviceNames.hasMoreElements()) {
			String deviceName = deviceNames.nextElement().toString();
			deviceList.append(deviceName, null);
		}
		if (!connectionManager.getDevices().isEmpty()) {
			deviceList.setTitle("Device(s)");
		} else {
			deviceList.setTitle("No device(s) found");
		}
	}

	public void addDelayedEvent(Object event, int delay) {
		// Events are silently dropped once 10 are queued; the due time is now plus delay in ms.
		if (delayedEvents.size() < 10) {
			Object[] eventData = { new Long(System.currentTimeMillis() + delay), event };
			delayedEvents.addElement(eventData);
		}
	}

	public void run() {

		int watchdogTimer = 0;
		int refreshTimer = 1;
		long lastFrame = 0;

		while (!destroyed) {
			try {
				long currentTime = System.currentTimeMillis();
				// A connection still pending 40 seconds after the last attempt is dropped with a
				// reconnect alert.
				if (connectionManager.isConnecting() && currentTime - lastConnectAttempt > 40000) {
					log("no handshake disconnecting..");
					disconnectWithReason("No Server response");
				}
				if (connectionManager.isConnected()) {
					Enumeration enumeration = delayedEvents.elements();
					// Runs the first due item only and breaks, so the vector is not walked further
					// after an element is removed.
					while (enumeration.hasMoreElements()) {
						Object[] eventData = (Object[]) enumeration.nextElement();
						if (((Long) eventData[0]).longValue() < System.currentTimeMillis()) {
							delayedEvents.removeElement(eventData);
							if (eventData[1] instanceof Task) {
								((Task) eventData[1]).execute();
							} else {
								eventManager.post((AppEvent) eventData[1]);
							}
							break;
						}
					}

					// watchdogTimer makes every fourth pass, about once a second, a housekeeping
					// tick; the other passes animate the canvas in mode 0.
					watchdogTimer--;
					if (watchdogTimer < 1) {
						watchdogTimer = 4;
						if (ActivityMonitor.takeActionPending()
								|| connectionManager.isRecentlyActive()) {
							inactivityCounter = 0;
						}
						int timeout = App.getInstance().getTimeoutMinutes() * 60;
						inactivityCounter++;
						// Timeout needs the counter to reach minutes times 60, a positive timeout,
						// the timeout setting enabled and refreshTimer at 5; the disconnect itself
						// also requires AppUtils.isNonJp7Platform() to return false.
						if (inactivityCounter >= timeout && timeout > 0 && refreshTimer == 5 && App.getInstance().timeoutEnabled) {
							refreshTimer = 5;
							if (!AppUtils.isNonJp7Platform()) {
								disconnectWithReason("Timeout");
							}

						} else {
							if (playerCanvas.mode == 0) {
								playerCanvas.update();
								playerCanvas.refresh(0);
							}
							refreshTimer--;
							// With refreshTimer starting at 1, the first tick polls when the bus
							// is idle and resets it to 15; ten ticks later it reaches 5 and the
							// info event goes out.
							if ((refreshTimer <= 0 && eventManager
									.isIdle())
									|| handshakeRequested) {
								refreshTimer = 15;
								eventManager.post(pollEvent);
							} else if (refreshTimer == 5 && eventManager.isIdle()) {
								handshakeRequested = false;
								eventManager.post(infoEvent);
							}
						}

					} else if (playerCanvas.mode == 0) {
						playerCanvas.animate();
						playerCanvas
								.refresh(2);
					}
				}
				// keep a frame time of 250 ms
				int frameDelta = (int) (System.currentTimeMillis() - currentTime);
				// Sleeps for the rest of 250 ms, e.g. 210 ms after 40 ms of work; an overrun or a
				// negative elapsed time gives a full 250.
				int waitTime = (frameDelta < 250 && frameDelta > -1) ? 250
						- frameDelta : 250;
				AppUtils.sleep(waitTime);
			} catch (Throwable t) {
				// Any throwable is logged and the loop continues, so a single failure does not
				// stop polling.
				log("timer thread:" + t.getClass().getName() + ":"
						+ t.getMessage());
			}
		}
	}

	private void disconnectWithReason(String message) {
		connectionManager.disconnect();
		// Clearing the bus drops requests queued for the closed connection before the reconnect
		// alert appears.
		eventManager.clear();
		showReconnect("Disconnected", message);
	}

	public void itemStateChanged(Item item) {
		// Editing any form item counts as activity for the inactivity timeout.
		inactivityCounter = 0;
	}

	private static void log(String msg) {
		AppUtils.logMessage(msg);
	}
}
