/*
 * Drives the real MIDlet in a headless MicroEmulator through the user's tasks against a separate
 * PC server process, the two linked by BlueCove's emulated Bluetooth. start launches the Bluetooth
 * world (unless one already listens on the port), then the PC server on a generated music tree,
 * then the MIDlet. Daemon threads feed two shared lists: one records each change of screen title,
 * the other copies the server's output lines. Tests run in name order and share the MIDlet, so
 * each first gets back to the player screen. They act through commandAction, keyPressed and posted
 * events, then wait with shows for a new screen and with expect for the server's next matching
 * line after mark.
 */
package unnamed;

import static com.belnelor.jamse.JBMidlet.*;
import static org.junit.Assert.*;

import com.belnelor.jamse.JBMidlet;
import java.io.*;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import javax.microedition.lcdui.List;
import javax.sound.sampled.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * The user's jobs on the real MIDlet (headless MicroEmulator) against the PC-side stand-in, on an
 * emulated Bluetooth world on port 8091 that this class starts and stops. The stand-in's state is
 * read from its log lines; each test gets itself back to the player screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	/**
	 * Serves as the RMI registry port of the Bluetooth emulation and as BT_PORT for the child
	 * processes, so all of them meet on it.
	 */
	static final String PORT = "8091";
	/**
	 * Project root from the basedir property, else the working directory; the stubs and skin
	 * resources are found from it.
	 */
	static final File BASE = new File(System.getProperty("basedir", ".")).getAbsoluteFile();
	/**
	 * Synchronized because daemon threads append while the test thread reads; log holds server
	 * lines, and screens holds each title that differs from the one before it.
	 */
	static final java.util.List<String> log = Collections.synchronizedList(new ArrayList<>()),
			screens = Collections.synchronizedList(new ArrayList<>());
	static File tmp, music, eDir;
	static Process world, server;
	static JBMidlet m;
	static PlayerCanvas pc;
	static PlayerLink link;
	/**
	 * The screen last acted on; shows waits for a screen other than this one, so a stale screen
	 * with the same title is not taken.
	 */
	static Displayable prev;
	/**
	 * Index in log where expect starts looking; each match moves it past the matched line, so no
	 * line is matched twice.
	 */
	static int at;

	@BeforeClass
	public static void start() throws Exception {
		// These properties are set before anything Bluetooth- or file-related starts.
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "127.0.0.1");
		System.setProperty("bluecove.emu.rmiRegistryPort", PORT);
		System.setProperty("fileconn.dir.memorycard", "file:///e/");
		// The emulator's file system roots c and e; e backs the memory card URL and receives
		// downloads, which t07 checks and t15 writes into.
		File fs = new File(System.getProperty("user.home"), ".microemulator/filesystem");
		new File(fs, "c").mkdirs();
		(eDir = new File(fs, "e")).mkdirs();
		// Emptying e removes files left by an earlier run.
		for (File f : eDir.listFiles()) f.delete();
		music = new File(tmp = Files.createTempDirectory("jobs").toFile(), "music");
		// Lengths of 180, 120 and 60 s give the song lengths the tests check, such as 180 for a in
		// t03a.
		wav("rock/a.wav", 180);
		wav("rock/b.wav", 120);
		wav("rock/live/c.wav", 60);
		// Forty-five one-second files fill more than one browser page, which t06 pages through.
		for (int i = 0; i < 45; i++) wav(String.format("many/s%02d.wav", i), 1);
		// Uses backslash separators like the server's paths; the second entry's EXTINF title makes
		// its preview read Live C, while the first shows its file name.
		Files.writeString(new File(music, "list.m3u").toPath(), "#EXTM3U\nrock\\a.wav\n#EXTINF:60,Live C\nrock\\live\\c.wav\n");
		for (String x : new String[] {"txt", "png"})
			Files.copy(new File(BASE, "src/main/resources/default." + x).toPath(), new File(music, "myskin." + x).toPath());
		// Ends the child processes even if the JVM stops without running stop.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> Arrays.asList(server, world).forEach(p -> { if (p != null) p.destroy(); })));
		// A world already listening is reused; otherwise one is started and awaited for up to 60
		// s.
		if (!listening()) {
			world = java("--world").redirectOutput(new File(tmp, "world.log")).start();
			until("the Bluetooth world on " + PORT, 60, JobsTest::listening);
		}
		startServer();
		Field f = field(org.microemu.MIDletBridge.class, "midletContexts"); // holds a MIDlet from its construction on
		daemon(() -> { // records the title (or class) of each screen shown
			// Polls every 5 ms and skips a title equal to the last one recorded, so screens is a
			// list of transitions.
			for (;; sleep(5)) {
				String t = null;
				try {
					for (Object o : ((Map<?, ?>) f.get(null)).keySet().toArray()) { // Display.getDisplay would race to create it
						org.microemu.DisplayAccess d = o instanceof JBMidlet ? org.microemu.MIDletBridge.getMIDletAccess((JBMidlet) o).getDisplayAccess() : null;
						if (d != null) t = title(d.getDisplay().getCurrent());
					}
				} catch (Exception e) {
					// not yet
				}
				if (t != null && (screens.isEmpty() || !t.equals(screens.get(screens.size() - 1)))) screens.add(t);
			}
		});
		// Uses the system class loader, so the test's own App.getInstance and reflective reads see
		// the MIDlet's objects.
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--impl",
				"org.microemu.cldc.file.FileSystem", "com.belnelor.jamse.JBMidlet"});
		// Waits until both the MIDlet and its connectionManager exist, since the helpers use the
		// link.
		until("the MIDlet", 15, () -> (m = (JBMidlet) org.microemu.MIDletBridge.getCurrentMIDlet()) != null
				&& (link = (PlayerLink) get(m, "connectionManager")) != null);
		pc = (PlayerCanvas) get(m, "playerCanvas");
	}

	@AfterClass
	public static void stop() throws Exception {
		// All processes are destroyed before any is awaited, so they end side by side.
		for (Process p : new Process[] {server, world})
			if (p != null) p.destroy();
		for (Process p : new Process[] {server, world})
			if (p != null) p.waitFor();
		// Reverse order deletes files before the directories that hold them.
		Files.walk(tmp.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	@Test
	public void t01_splashThenDeviceListAndSearchAgain() {
		// The first screens must be the splash, then Searching, then the device list with the one
		// server found.
		until("the device list", 30, () -> screens.contains("Device(s)"));
		java.util.List<String> s = since(screens, 0);
		assertEquals(s.toString(), "SplashScreen", s.get(0));
		assertTrue(s.toString(), s.indexOf("Searching") > 0 && s.indexOf("Device(s)") > s.indexOf("Searching"));
		assertArrayEquals(new String[] {"Media PC"}, items(deviceList()));
		int n = screens.size();
		// A new search must show Searching again, followed by Device(s), counting only screens
		// after n.
		m.commandAction(CMD_SEARCH, deviceList());
		until("Searching, then Device(s)", 30, () -> {
			java.util.List<String> t = since(screens, n);
			return t.indexOf("Searching") > -1 && t.lastIndexOf("Device(s)") > t.indexOf("Searching");
		});
		assertArrayEquals(new String[] {"Media PC"}, items(deviceList()));
	}

	@Test
	public void t02_selectDeviceConnectsAndIsSaved() throws Exception {
		// Disconnecting first makes the selection go through Connecting and a fresh connect.
		if (link.isConnected()) link.disconnect();
		mark();
		int n = screens.size();
		App a = App.getInstance();
		// With no colour chosen, getBackgroundColor gives black, which is checked after the reload
		// below.
		a.backgroundColor = null; // no colour chosen yet
		select(deviceList(), "Media PC");
		shows("PlayerCanvas");
		expect("CHCK");
		expect("INFO");
		assertTrue(since(screens, n).contains("Connecting"));
		// Clearing the values and reloading proves that the device name and URL were saved.
		a.deviceName = a.deviceUrl = null;
		a.load();
		assertEquals("Media PC", a.deviceName);
		assertArrayEquals("the background shown before", new int[] {0, 0, 0}, a.getBackgroundColor());
		assertTrue(a.deviceUrl, a.deviceUrl.startsWith("btspp://"));
	}

	@Test
	public void t03a_playerStatusButtonsAndVolume() throws Exception {
		playAB();
		// The GVOL line then gives the PC's volume, e.g. GVOL 50 gives vol 50 and up 60; the
		// canvas must show title a, length 180 and that volume.
		post(8, null);
		post(7, null);
		int vol = Integer.parseInt(expect("GVOL ").substring(5)), up = Math.min(100, vol + 10);
		until("title, length and volume", 15, () -> "a".equals(get(pc, "title")) && pc.songLength == 180 && (int) get(pc, "volume") == vol);
		// Pressing -3 selectedButton times brings the selection to the first button, whose fire
		// sends PREV.
		for (int i = (int) get(pc, "selectedButton"); i > 0; i--) key(-3);
		key(-5);
		expect("PREV");
		// Each right-then-fire moves to the next button; PLAY carries the empty path that
		// handleAction sends.
		for (String s : new String[] {"PLAY \"\"", "PAUS", "STOP", "NEXT"}) {
			key(-4, -5);
			expect(s);
		}
		// Up then down, e.g. from 95 the lines read VOLM 100 and then VOLM 90.
		key(-1);
		expect("VOLM " + up);
		key(-2);
		expect("VOLM " + (up - 10));
	}

	@Test
	public void t03b_defaultShortcutKeys() throws Exception {
		toPlayer();
		mark();
		// Digit keys with their default actions; 7 and 9 change the volume, so the expected value
		// is worked out from the volume read before each key, e.g. 0 stays 0 on 7.
		for (String k : new String[] {"1PREV", "2PLAY", "3NEXT", "4RWND", "5STOP", "6FFWD", "7", "9"}) {
			int v = (int) get(pc, "volume");
			key(k.charAt(0));
			expect(k.equals("7") ? "VOLM " + Math.max(0, v - 10) : k.equals("9") ? "VOLM " + Math.min(100, v + 10) : k.substring(1));
		}
		boolean sh = (boolean) get(pc, "shuffle"), rp = (boolean) get(pc, "repeat");
		key('#');
		expect("SHFL " + !sh);
		key('*');
		expect("REPT " + !rp);
		// Keys 0 and 8 open screens instead of sending, so the screen shown is checked.
		key('0');
		shows("Browse Computer");
		toPlayer();
		key('8');
		shows("Playlist");
	}

	@Test
	public void t03c_seek() throws Exception {
		playAB();
		post(8, null);
		until("a song length", 15, () -> pc.songLength == 180);
		// Seek mode starts at the current position as a part of the length.
		m.handleAction(ACT_MENU_SEEK);
		assertEquals(1, pc.mode);
		double p = pc.seekPosition;
		// Right, right, left nets one step of 0.05, capped at 1.
		key(-4, -4, -3);
		assertEquals(Math.min(1, p + 0.05), pc.seekPosition, 1e-9);
		// The sent target is that part of 180 s cut to whole seconds, e.g. 0.05 gives SEEK 9.
		int n = (int) (pc.songLength * pc.seekPosition);
		mark();
		key(-7); // right soft key as in full screen: OK
		expect("SEEK " + n);
		assertTrue(n > 0);
		key(-6); // left soft key: Exit leaves seek mode
		assertEquals(0, pc.mode);
	}

	@Test
	public void t04_menuAndHelp() throws Exception {
		toPlayer();
		m.commandAction(CMD_MENU, pc);
		assertArrayEquals(new String[] {"Playlist", "Browser", "Search", "Shortcuts", "Shuffle toggle", "Repeat toggle",
				"Clear Playlist", "Switch Skin", "Screen size", "Setup", "Help", "Shut down"}, items(shows("Main Menu")));
		toPlayer();
		m.commandAction(CMD_HELP, pc);
		assertTrue(text(shows("Help")).startsWith("Up/down for volume\nLeft/right for player button selection"));
		// OK on the help screen returns to the canvas.
		cmd(CMD_OK);
		shows("PlayerCanvas");
	}

	@Test
	public void t05_playlistNumberedAndSelect() throws Exception {
		// With the index shown, entries read as number and name, and picking the second sends the
		// zero-based SLCT 1.
		App.getInstance().showPlaylistIndex = true;
		playAB();
		menu("Playlist");
		expect("PLST");
		List l = shows("Playlist");
		assertArrayEquals(new String[] {"1. a", "2. b"}, items(l));
		select(l, "2. b");
		expect("SLCT 1");
		expect("  playing #1 b");
	}

	@Test
	public void t06_browser() throws Exception {
		// Clearing the cached root makes the browser ask the server again, so LIST is sent.
		field(JBMidlet.class, "rootDirectory").set(m, null); // as when the cache time is over
		mark();
		menu("Browser");
		expect("LIST");
		// open returns the page the entry was picked on, so each assert checks the page before the
		// one opened.
		String[] root = {"many", "rock", "list", "myskin.png", "myskin.txt"}, rock = {"..", "live", "a.wav", "b.wav"};
		assertArrayEquals(root, open("rock"));
		assertArrayEquals(rock, open("live"));
		expect("DLST music\\rock\\live");
		assertArrayEquals(new String[] {"..", "c.wav"}, open(".."));
		assertArrayEquals(rock, open(".."));
		assertArrayEquals(root, open("many"));
		// The first page of many holds .., s00 to s38 and the next-page entry, 41 in all; the
		// second page holds the six files left, so 39 + 6 = 45.
		String[] page = open(">> [1 of 2]");
		assertEquals("Processing Folder", ((Form) get(m, "progressForm")).getTitle());
		assertEquals(41, page.length);
		assertEquals("s38.wav", page[39]);
		assertArrayEquals(new String[] {"..", "<< [2 of 2]", "s39.wav", "s40.wav", "s41.wav", "s42.wav", "s43.wav", "s44.wav"},
				items(shows("Browse Computer")));
	}

	@Test
	public void t07_fileMenu() throws Exception {
		menu("Browser");
		mark();
		open("rock");
		// The returned entries are those offered for a file; the chosen action then shows up in
		// the server log.
		assertArrayEquals(new String[] {"Direct Play", "File to Playlist", "Dir to Playlist", "Save to Phone"}, fileMenu("a.wav", "Direct Play"));
		expect("PLAY \"music\\rock\\a.wav\"");
		fileMenu("a.wav", "File to Playlist");
		expect("LADD music\\rock\\a.wav");
		expect("  playlist has");
		// Dir to Playlist adds each file of the folder, one LADD per file.
		fileMenu("b.wav", "Dir to Playlist");
		Displayable b = shows("Browse Computer");
		expect("LADD music\\rock\\a.wav");
		expect("LADD music\\rock\\b.wav");
		until("back at the list", 15, () -> cur() == b);
		assertEquals("Uploading Files", ((Form) get(m, "progressForm")).getTitle());
		// With prev cleared, shows accepts the browser list still on screen even though it was the
		// one acted on last.
		prev = null;
		fileMenu("b.wav", "Save to Phone");
		expect("DOWN music\\rock\\b.wav");
		shows("PlayerCanvas");
		// The downloaded copy must match the server's file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(music, "rock/b.wav").toPath()), Files.readAllBytes(new File(eDir, "b.wav").toPath()));
	}

	@Test
	public void t08_m3uPreviewAndUploadAll() throws Exception {
		menu("Browser");
		mark();
		open("list");
		expect("DOWN music\\list.m3u");
		List p = shows("Playlist Preview");
		assertArrayEquals(new String[] {"1. a", "2. Live C"}, items(p));
		select(p, "1. a");
		select(shows("Playlist Menu"), "Upload All");
		expect("RMAL");
		// The second argument of expect is a suffix, so each LADD line must end with that path.
		expect("LADD ", "music\\rock\\a.wav");
		expect("LADD ", "music\\rock\\live\\c.wav");
		expect("SLCT 0");
		expect("  playing #0 a");
		shows("PlayerCanvas");
		StringBuilder b = new StringBuilder();
		// Forty-two entries make a two-page preview; an entry on page two is removed and both
		// pages are checked again.
		for (int i = 0; i < 42; i++) b.append(String.format("many\\s%02d.wav\n", i));
		Files.writeString(new File(music, "long.m3u").toPath(), b);
		// Clears the cached root again so that long.m3u shows up in the listing.
		field(JBMidlet.class, "rootDirectory").set(m, null);
		menu("Browser");
		open("long");
		select(shows("Playlist Preview"), ">> [1 of 2]");
		select(shows("Playlist Preview"), "41. s40");
		select(shows("Playlist Menu"), "Remove Selected");
		List p1 = shows("Playlist Preview");
		assertEquals("2. s01", items(p1)[1]);
		select(p1, ">> [1 of 2]");
		assertArrayEquals(new String[] {"<< [2 of 2]", "42. s41"}, items(shows("Playlist Preview")));
	}

	@Test
	public void t09_search() throws Exception {
		Displayable splash = (Displayable) get(m, "splashScreen");
		// The search starts from the splash screen, after its error is dismissed.
		m.setDisplayable(splash);
		until("the splash", 15, () -> cur() == splash);
		m.showError("Wrong screen size", null, false); // as at a start on a small screen
		shows("Error");
		cmd(Alert.DISMISS_COMMAND);
		menu("Search");
		Form f = shows("Directory Search");
		((ChoiceGroup) f.get(1)).setSelectedIndex(1, true);
		// An empty pattern and a pattern matching nothing each give an Info alert, after which the
		// form returns.
		for (String[] b : new String[][] {{"", "Please enter a valid search pattern"}, {"zzz", "No matching files found"}}) {
			((TextField) f.get(0)).setString(b[0]);
			cmd(CMD_SELECT);
			assertEquals(b[1], ((Alert) shows("Info")).getString());
			cmd(Alert.DISMISS_COMMAND);
			shows("Directory Search");
		}
		((TextField) f.get(0)).setString("b");
		cmd(CMD_SELECT);
		assertArrayEquals(new String[] {"b.wav"}, items(shows("Search Result")));
		// The chosen search option, index 1, is kept in App.
		assertEquals(1, App.getInstance().searchPattern);
	}

	@Test
	public void t10_shortcutSetsWhatAKeyDoes() throws Exception {
		int[] keys = App.getInstance().shortcuts;
		try {
			menu("Shortcuts");
			// List entry 5 is key 5; setting it from Stop to Fade stores action code 22 at index
			// 5.
			select(shows("Shortcuts"), "5 : Stop");
			select(shows("Select Shortcut"), "Fade");
			assertEquals("5 : Fade", ((List) shows("Shortcuts")).getString(5));
			assertEquals(22, keys[5]);
			cmd(CMD_BACK);
			shows("PlayerCanvas");
			mark();
			key('5');
			expect("FADE");
		} finally {
			// Puts the default back and saves it, so later tests and runs find it.
			keys[5] = 4;
			App.getInstance().save();
		}
	}

	@Test
	public void t11_mainMenuTogglesSongInfoShutDown() throws Exception {
		playAB();
		boolean sh = (boolean) get(pc, "shuffle"), rp = (boolean) get(pc, "repeat");
		menu("Shuffle toggle");
		expect("SHFL " + !sh);
		shows("PlayerCanvas");
		menu("Repeat toggle");
		expect("REPT " + !rp);
		shows("PlayerCanvas");
		m.handleAction(ACT_MENU_DINF);
		expect("DINF");
		// The expected text follows from the 8-bit, 8 kHz mono files: 8000 × 8 bits gives 64 kbps.
		assertEquals("Bit Rate: 64Kbps\nSample Rate: 8KHz\nChannels: Mono", text(shows("Song Info")));
		menu("Clear Playlist");
		expect("RMAL");
		toPlayer();
		// Clearing by action asks for confirmation first, unlike the menu entry; choice 0
		// confirms.
		m.handleAction(ACT_MENU_CLRPLST); // as by a shortcut key
		Form c = shows("Confirmation");
		((ChoiceGroup) c.get(1)).setSelectedIndex(0, true);
		cmd(CMD_SELECT);
		expect("RMAL");
		menu("Shut down");
		shows("Confirmation");
		assertEquals("Shut down?", text(c));
		// The form is reused for Shut down, and its choice starts at 1.
		assertEquals("No, until chosen", 1, ((ChoiceGroup) c.get(1)).getSelectedIndex());
		((ChoiceGroup) c.get(1)).setSelectedIndex(0, true);
		cmd(CMD_SELECT);
		expect("SHUT");
		// The server ends on SHUT, and the next test's toPlayer starts it again.
		until("the stand-in to exit", 15, () -> !server.isAlive());
	}

	@Test
	public void t12_setupSaved() throws Exception {
		App a = App.getInstance();
		String dir = a.getDownloadDir();
		try {
			a.dataLoaded = false; // as on a phone with no settings yet
			menu("Setup");
			Form f = shows("Setup");
			// Item 6 is checked by label first, so a shifted form layout fails here before the
			// index-based edits below.
			assertEquals("Encoding", f.get(6).getLabel());
			((TextField) f.get(0)).setString("7");
			((ChoiceGroup) f.get(1)).setSelectedIndex(1, true);
			((ChoiceGroup) f.get(2)).setSelectedIndex(1, true);
			((ChoiceGroup) f.get(7)).setSelectedIndex(0, true);
			((TextField) f.get(8)).setString("file:///c/");
			((ChoiceGroup) f.get(9)).setSelectedIndex(1, true);
			cmd(CMD_SELECT);
			shows("PlayerCanvas");
			assertFalse("songticker off at once", a.isSongTicker());
			// Setting other in-memory values and reloading proves that each edit was saved.
			a.cacheTime = 0;
			a.connectOnStartup = false;
			a.timeoutEnabled = true;
			a.downloadDir = null;
			a.backgroundColor = null;
			a.load();
			assertEquals(7, a.cacheTime);
			assertArrayEquals(new int[] {0, 0, 0}, a.getBackgroundColor());
			assertTrue(a.connectOnStartup);
			assertEquals("file:///c/", a.getDownloadDir());
			assertFalse(a.timeoutEnabled);
		} finally {
			a.downloadDir = dir;
		}
	}

	@Test
	public void t13_skinInstallSwitchAndSize() throws Exception {
		App a = App.getInstance();
		menu("Browser");
		mark();
		assertArrayEquals(new String[] {"Install Skin"}, fileMenu("myskin.txt", "Install Skin"));
		expect("DOWN music\\myskin.txt");
		expect("DOWN music\\myskin.png");
		shows("PlayerCanvas");
		// Installing stores the skin in the record store; three records is also what the canvas
		// constructor needs to use it.
		assertEquals(3, a.getRecordCount());
		assertTrue(a.storedSkin);
		assertTrue(a.getSkinString("skinname", 0).startsWith("myskin"));
		// Switch Skin toggles between the default skin, which has no skinname, and the installed
		// one, ending on the installed one.
		for (boolean b : new boolean[] {false, true}) {
			menu("Switch Skin");
			shows("PlayerCanvas");
			assertEquals(b, a.storedSkin);
			assertEquals(b, a.getSkinString("skinname", 0) != null);
		}
		boolean t = a.isLargeScreen(true);
		menu("Screen size");
		shows("PlayerCanvas");
		assertEquals(!t, a.isLargeScreen(true));
		// fullScreenMode is a Canvas field, which get finds by walking up the superclasses.
		assertEquals(!t, get(pc, "fullScreenMode"));
	}

	@Test
	public void t14_lostServerThenReconnect() throws Exception {
		loseServer();
		startServer();
		mark();
		// After a loss the phone shows either an alert, answered with CMD_CON, or the device list.
		if (cur() instanceof Alert) m.commandAction(CMD_CON, cur());
		else select(deviceList(), "Media PC");
		expect("CHCK");
		shows("PlayerCanvas");
	}

	@Test
	public void t15_localFilesInstallSkin() throws Exception {
		App a = App.getInstance();
		a.downloadDir = "file:///e/";
		// The added line lets the test see that this skin was the one installed.
		Files.writeString(new File(eDir, "phone.txt").toPath(),
				Files.readString(new File(BASE, "src/main/resources/default.txt").toPath()) + "local: yes\n");
		Files.copy(new File(BASE, "src/main/resources/default.png").toPath(), new File(eDir, "phone.png").toPath());
		toPlayer();
		m.handleAction(ACT_MENU_LOCAL_DIR);
		select(shows("Local Files"), "phone.txt");
		shows("PlayerCanvas");
		assertEquals("yes", a.getSkinString("local", 0));
		assertTrue(a.storedSkin);
	}

	@Test
	public void t16_noStandInFoundThenCancelAborts() throws Exception {
		loseServer();
		// With no saved URL and no known devices, the search must find none.
		App.getInstance().deviceUrl = null; // as on a first start
		link.getDevices().clear();
		m.commandAction(CMD_SEARCH, deviceList());
		shows("Searching");
		// Finding none shows Help before the list titled No device(s) found.
		assertTrue(text(shows("Help")).length() > 0);
		assertEquals("No device(s) found", ((List) get(m, "deviceList")).getTitle());
		cmd(CMD_OK);
		m.commandAction(CMD_SEARCH, deviceList());
		shows("Searching");
		until("search running", 20, () -> link.active); // a user is slower than the search's start
		// Cancelling a running search ends with a fatal alert.
		cmd(CMD_CANCEL);
		Alert abort = shows("Fatal Error");
		assertEquals("Aborted, please restart", abort.getString());
	}

	// ---------------------------------------------------------------- helpers

	static void wav(String name, int secs) throws IOException {
		File f = new File(music, name);
		f.getParentFile().mkdirs();
		// At 8 kHz, 8-bit mono that is 8000 bytes per second; 128 is the unsigned midpoint, which
		// is silence.
		byte[] b = new byte[8000 * secs];
		Arrays.fill(b, (byte) 128);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), new AudioFormat(8000, 8, 1, false, false), b.length),
				AudioFileFormat.Type.WAVE, f);
	}

	static ProcessBuilder java(String arg) {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// Runs PcServer.java through the Java source launcher with the test class path, in the
		// temp directory.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
				new File(BASE, "stubs/PcServer.java").getPath(), arg).directory(tmp).redirectErrorStream(true);
		pb.environment().put("BT_PORT", PORT);
		return pb;
	}

	static boolean listening() {
		// Anything accepting a connection on the port counts as a running world.
		try (Socket s = new Socket("127.0.0.1", Integer.parseInt(PORT))) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static void startServer() throws IOException {
		Process p = server = java(music.getPath()).start();
		// Only lines after n count, so a line from an earlier server does not end the wait.
		int n = log.size();
		daemon(() -> {
			// Copies each output line into log until the process closes its output.
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String s; (s = r.readLine()) != null;) log.add(s);
			} catch (IOException e) {
				// the stand-in ended
			}
		});
		until("the stand-in", 60, () -> since(log, n).stream().anyMatch(s -> s.contains("waiting for a phone")));
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		// Daemon threads do not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
	}

	/** Back to the player screen, connected; restarts the stand-in if it is gone. */
	static void toPlayer() throws IOException {
		// The order matters: restart a gone server, dismiss an error alert, reconnect, leave seek
		// mode, then show the canvas.
		if (!server.isAlive()) {
			if (link.isConnected()) noticeLoss(); // as a user would: disconnecting behind the phone's back races its own read
			startServer();
		}
		if (cur() == get(m, "errorAlert")) m.commandAction(Alert.DISMISS_COMMAND, cur());
		if (!link.isConnected()) {
			select(deviceList(), "Media PC");
			shows("PlayerCanvas");
		}
		if (pc.mode != 0) m.commandAction(CMD_EXIT, pc);
		m.setDisplayable(pc);
		until("the player screen", 15, () -> cur() == pc);
		// prev is the canvas, so the next shows waits for a different screen.
		prev = pc;
	}

	/** Stops the stand-in while connected and waits for the phone to notice, as in t14. */
	static void loseServer() throws Exception {
		toPlayer();
		server.destroy();
		server.waitFor();
		noticeLoss();
	}

	/** With the stand-in gone, a key makes the phone send, and so notice. */
	static void noticeLoss() {
		// Volume up makes the phone send to the missing server, which is how it notices.
		key(-1);
		until("the phone to notice", 30, () -> cur() == get(m, "deviceList") || "Disconnected".equals(title(cur())));
		prev = cur();
	}

	static List deviceList() {
		// Waits until the list exists and no search runs, so the list shown holds the finished
		// search's result.
		until("the end of the search", 30, () -> get(m, "deviceList") != null && !link.active);
		List d = (List) get(m, "deviceList");
		if (cur() != d) m.setDisplayable(d);
		until("the device list", 15, () -> cur() == d);
		return d;
	}

	/** A playlist of rock\a.wav and rock\b.wav, playing a. */
	static void playAB() throws IOException {
		toPlayer();
		mark();
		// Each post waits for its server line before the next, so the playlist ends as a then b
		// with a selected.
		post(19, null);
		expect("RMAL");
		for (String s : new String[] {"a", "b"}) {
			post(10, AppUtils.encodeWithLength("music\\rock\\" + s + ".wav"));
			expect("LADD ");
		}
		post(25, new byte[2]);
		expect("SLCT 0");
	}

	/** Selects an entry on the next browser page; gives that page's entries. */
	static String[] open(String entry) {
		select(shows("Browse Computer"), entry);
		return items(prev);
	}

	/** Selects a file on the next browser page, then an action of its File Menu; gives the menu's entries. */
	static String[] fileMenu(String file, String action) {
		select(shows("Browse Computer"), file);
		List f = shows("File Menu");
		select(f, action);
		return items(f);
	}

	static void menu(String entry) throws IOException {
		toPlayer();
		m.commandAction(CMD_MENU, pc);
		select(shows("Main Menu"), entry);
	}

	static void post(int code, Object payload) {
		// Posts as type 3, as PlayerCanvas.handleAction does, with the MIDlet as the source.
		m.getEventManager().post(new AppEvent(m, 3, code, payload));
	}

	static void key(int... codes) {
		// Calls keyPressed directly, so the keys skip the emulator's key handling; prev is the
		// screen before the keys.
		prev = cur();
		for (int c : codes) pc.keyPressed(c);
	}

	static void cmd(Command c) {
		m.commandAction(c, prev = cur());
	}

	static void select(Displayable d, String item) {
		List l = (List) d;
		// Fails with the list's entries if the item is missing; prev is set to the list before the
		// command.
		int i = Arrays.asList(items(l)).indexOf(item);
		assertTrue(item + " in " + Arrays.toString(items(l)), i > -1);
		l.setSelectedIndex(i, true);
		m.commandAction(CMD_SELECT, prev = l);
	}

	static String[] items(Displayable d) {
		List l = (List) d;
		String[] s = new String[l.size()];
		for (int i = 0; i < s.length; i++) s[i] = l.getString(i);
		return s;
	}

	static String text(Displayable form) {
		// Reads the first item of the form, which must be a StringItem.
		return ((StringItem) ((Form) form).get(0)).getText();
	}

	static Displayable cur() {
		return Display.getDisplay(m).getCurrent();
	}

	static String title(Displayable d) {
		// Screens without a title are named by their class, e.g. PlayerCanvas.
		return d == null ? null : d.getTitle() != null ? d.getTitle() : d.getClass().getSimpleName();
	}

	/** Waits for a screen with this title other than the one last acted on. */
	@SuppressWarnings("unchecked")
	static <T extends Displayable> T shows(String t) {
		// Waits up to 20 s for a different screen with that title and makes it prev.
		until("screen " + t, 20, () -> cur() != prev && t.equals(title(cur())));
		return (T) (prev = cur());
	}

	static java.util.List<String> since(java.util.List<String> l, int n) {
		// Copies first, so a list growing on another thread is read once; n is clamped, e.g. n 10
		// on 4 lines gives none and a negative n gives all.
		java.util.List<String> c = new ArrayList<>(l);
		return c.subList(Math.max(0, Math.min(n, c.size())), c.size());
	}

	static void mark() {
		at = log.size();
	}

	/** Waits for the next stand-in line after the mark that starts with s (and ends with end). */
	static String expect(String s, String... end) {
		String[] found = new String[1];
		until("[pc] " + s, 20, () -> {
			for (int i = at; i < log.size(); i++) {
				String l = log.get(i);
				// The text is returned without the five-character prefix, e.g. [pc] GVOL 50 gives
				// GVOL 50.
				if (l.startsWith("[pc] " + s) && (end.length == 0 || l.endsWith(end[0]))) {
					// Moving at past the match makes repeated expects for the same prefix match
					// successive lines.
					at = i + 1;
					found[0] = l.substring(5);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	static void until(String what, int secs, BooleanSupplier c) {
		// Polls every 20 ms; on timeout it fails, naming the current screen and the last eight
		// server lines.
		for (long end = System.currentTimeMillis() + secs * 1000L; !c.getAsBoolean(); sleep(20))
			if (System.currentTimeMillis() > end)
				fail("no " + what + "; screen " + (m == null ? null : title(cur())) + "; stand-in: " + since(log, log.size() - 8));
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt fails the test instead of cutting a wait short.
			throw new AssertionError(e);
		}
	}

	static Field field(Class<?> c, String name) {
		// Walks up the superclasses, so inherited private fields such as Canvas's are found too.
		for (;; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
	}

	static Object get(Object o, String name) {
		try {
			return field(o.getClass(), name).get(o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}
}
