/*
 * Boots the JBMidlet in a headless MicroEmulator whose Bluetooth runs on BlueCove's emulator
 * stack, then tests App, FileEntry, EventBus, the setup form and PlayerCanvas directly. It reaches
 * private fields and methods by reflection. All tests share the one running MIDlet `m` and the
 * `App` singleton, so they change live settings, listeners and RMS records. The finally blocks
 * undo the changes that would disturb later tests. `Rec` is a listener that records events and can
 * stall the bus's dispatch thread, so that queued events can be inspected.
 */
package unnamed;

import static com.belnelor.jamse.JBMidlet.*;
import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;

import com.belnelor.jamse.JBMidlet;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import javax.microedition.lcdui.*;
import org.junit.*;

/** Rules the jobs rest on. */
public class RulesTest {
  static JBMidlet m;
  static final App app = App.getInstance();

  static void eq(Object want, Object got) { assertEquals(want, got); }
  static void eq(String what, Object want, Object got) { assertEquals(what, want, got); }

  @BeforeClass public static void startMidlet() throws Exception {
    for (String p : "stack=emulator emu.rmiRegistryHost=127.0.0.1 emu.rmiRegistryPort=8099".split(" "))
      System.setProperty("bluecove." + p.split("=")[0], p.split("=")[1]);
    org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "com.belnelor.jamse.JBMidlet"});
    // Polls at most 300 times with 100 ms sleeps (about 30 s) for a thread named "Midlet". If none
    // shows up, the loop just ends and the assert below fails instead.
    for (int i = 0; i < 300 && Thread.getAllStackTraces().keySet().stream().noneMatch(
        x -> "Midlet".equals(x.getName())); i++) Thread.sleep(100);  // started last
    assertNotNull(m = (JBMidlet) org.microemu.MIDletBridge.getCurrentMIDlet());
  }

  /**
   * A Class argument looks the field up on that class, for static fields; `Field.get` and
   * `Field.set` ignore their object argument for static fields, so `get` and `set` below can pass
   * the Class itself.
   */
  static Field f(Object o, String n) {  // o: instance or class
    return JobsTest.field(o instanceof Class ? (Class<?>) o : o.getClass(), n);
  }
  static Object get(Object o, String n) throws Exception { return f(o, n).get(o); }
  static void set(Object o, String n, Object v) throws Exception { f(o, n).set(o, v); }
  /**
   * Reads EventBus's static `listeners` vector; it is the live one, so insertions here reach real
   * dispatch.
   */
  @SuppressWarnings("unchecked")
  static Vector<Object> listeners() throws Exception { return (Vector) get(EventBus.class, "listeners"); }

  // keeps events on bus (held at gate) or from source
  static class Rec implements EventListener {
    EventBus bus; Object source;
    final BlockingQueue<AppEvent> got = new LinkedBlockingQueue<>();
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * An event neither from `bus` nor from `source` is handed on with `forward` and not kept. A
     * kept event is not forwarded. An event from `bus` also blocks the dispatching thread on
     * `gate` until the test counts it down, so later posts stay queued.
     */
    public void receiveEvent(EventBus s, AppEvent e) {
      if (s != bus && e.source != source) { s.forward(e); return; }
      got.add(e);
      if (s == bus) try { gate.await(); } catch (InterruptedException x) { }
    }
  }

  /**
   * Joins the `FileEntry` names with commas; an empty collection gives "".
   */
  static String names(Collection<?> es) {
    StringJoiner j = new StringJoiner(",");
    for (Object e : es) j.add(((FileEntry) e).name);
    return j.toString();
  }
  static String find(FileEntry from, String text, int mode) { return names(AppUtils.findMatches(from, text, mode)); }
  /**
   * With a null parent the entry is a detached root; otherwise it is appended to the parent's
   * children.
   */
  static FileEntry fe(FileEntry p, int type, String name) {
    FileEntry e = AppUtils.createEntry(p, type, name);
    if (p != null) p.addChild(e, false);
    return e;
  }

  @Test public void findMatchesModes() {
    FileEntry root = fe(null, 1, "C:"), music = fe(root, 1, "Music");
    fe(music, 2, "Rockem.mp3");
    fe(music, 2, "MyRock.MP3");
    FileEntry live = fe(music, 1, "Live"), deep = fe(live, 2, "rock live.wav"), docs = fe(root, 1, "Docs");
    fe(docs, 2, "mp3 hits.mp3");
    fe(root, 2, "readme.txt");
    // Results come in tree order: the Music files first, then Docs; folders are not returned for
    // "mp3".
    String all = "Rockem.mp3,MyRock.MP3,mp3 hits.mp3";
    eq(all, find(deep, "mp3", 3));  // climbs from the deepest entry
    // Mode 1 needs the name to start with the text, ignoring case. "Rockem.mp3" and "rock
    // live.wav" qualify, "MyRock.MP3" does not. Starting in Docs still searches the whole tree.
    eq("Rockem.mp3,rock live.wav", find(docs, "ROCK", 1));
    eq("", find(root, "rock", 0));  // whole name consumed
    // Mode 0 compares the whole name ignoring case; "*" in it stands for any run of characters, so
    // "r*m.mp3" matches "Rockem.mp3" only.
    eq("MyRock.MP3", find(root, "myrock.mp3", 0));
    eq(all, find(root, "*.MP3", 0));
    eq("Rockem.mp3", find(root, "r*m.mp3", 0));
    // Mode 2 needs the name to end with the text: no name ends in "rock", while "WAV" matches
    // "rock live.wav".
    eq("", find(root, "rock", 2));
    eq("rock live.wav", find(root, "WAV", 2));
    eq("C:\\Music\\Live", find(music, "LIVE", 0));  // copy named by full path
    FileEntry copy = (FileEntry) AppUtils.findMatches(music, "LIVE", 0).get(0);
    assertNotSame(live, copy);
    eq(1, copy.getType());
    assertArrayEquals(new Object[]{deep}, copy.children);
    assertSame("parent after the search", live, deep.parent);
    eq(all, find(root, "MP3", 2));
  }

  static String page(FileEntry p) { return names(Arrays.asList(p.getPageEntries())); }
  static String kids(FileEntry p, int from, int to) { return names(Arrays.asList(p.children).subList(from, to)); }

  @Test public void fileEntrySortPagingPath() {
    FileEntry d = fe(null, 0x11, "Top");  // with a ".." child
    for (String s : "2b.mp3 zed A.mp3 (Live) -intro.mp3 alpha C.txt".split(" "))
      fe(d, "zed(Live)alpha".contains(s) ? 1 : 2, s);
    d.sortChildren();
    // ".." first, then folders, then files, each group in character order: '(' sorts before
    // letters, and '-' before '2' before 'A'.
    eq("..,(Live),alpha,zed,-intro.mp3,2b.mp3,A.mp3,C.txt", kids(d, 0, 8));

    FileEntry p = fe(null, 0x11, "Big");
    // 80 files plus ".." make 81 children: pages of 40 give 3 pages, the last holding only f180.
    for (int i = 1; i <= 80; i++) fe(p, 2, "f" + (100 + i));  // 81 children with ".."
    p.resetPage();
    String first = kids(p, 0, 40) + ",>> [1 of 3]";
    eq(first, page(p));
    // Page 1 shows children 0–39 plus a ">>" entry. Later pages repeat "..", add a "<<" entry, and
    // show 40 children. `nextPage` on the last page and `previousPage` on the first stay put.
    eq(2, p.nextPage());
    eq("..,<< [2 of 3]," + kids(p, 40, 80) + ",>> [2 of 3]", page(p));
    eq(3, p.nextPage());
    eq("..,<< [3 of 3],f180", page(p));
    eq(3, p.nextPage());
    p.previousPage();
    eq(1, p.previousPage());
    eq(1, p.previousPage());
    eq(first, page(p));
    // Each row is child index, expected page size, expected position. Index 40 opens page 2 (43
    // entries) at position 2, after ".." and "<<". Index 79 lands at 79 − 40 + 2 = 41. Index 80
    // opens page 3, 3 entries long.
    for (int[] s : new int[][]{{39, 41, 39}, {40, 43, 2}, {79, 43, 41}, {80, 3, 2}}) {
      p.selectPageFor(s[0]);  // -> page size, index on it
      eq("index " + s[0], s[1] + " " + s[2], p.getPageEntries().length + " " + p.indexOf(p.children[s[0]]));
    }
    eq(2, p.previousPage());
    // Exactly 40 children without "..": a single page whose entries are the children array itself.
    FileEntry q = fe(null, 1, "Forty");
    for (int i = 0; i < 40; i++) fe(q, 2, "g" + i);
    q.resetPage();
    assertSame(q.children, q.getPageEntries());
    eq(1, q.nextPage());

    eq("Music\\Rock\\a.mp3", fe(fe(fe(null, 1, "Music"), 1, "Rock"), 2, "a.mp3").getFullPath());
    eq("C:\\file.mp3", fe(fe(null, 1, "C:"), 2, "file.mp3").getFullPath());
    // A root named "" adds nothing to paths, so its child "C:" starts the path.
    FileEntry top = fe(null, 0, "");
    eq("C:\\Music\\a.mp3", fe(fe(fe(top, 1, "C:"), 1, "Music"), 2, "a.mp3").getFullPath());
    // The Java literal is the text "\\pc", so the path reads "\\pc\share".
    eq("\\\\pc\\share", fe(fe(top, 1, "\\\\pc"), 1, "share").getFullPath());
  }

  /**
   * SETTINGS are the App fields expected to survive save/load; SETUP lists the fields the setup
   * form edits, in the order of the steps in `layout`.
   */
  static final String SETTINGS = "searchPattern downloadDir shortcuts predictiveInput showPlaylistIndex defaultEncoding"
      + " timeoutEnabled keepBacklight songTicker backgroundColor cacheTime storedSkin storedSkinLarge defaultSkinLarge deviceName"
      + " deviceUrl connectOnStartup skipScreenCheck", SETUP = "cacheTime backgroundColor songTicker predictiveInput"
      + " keepBacklight showPlaylistIndex defaultEncoding connectOnStartup downloadDir timeoutEnabled";
  /**
   * Reads the named fields by reflection; int arrays go through `Arrays.toString`, so two
   * snapshots compare by content.
   */
  static Map<String, String> snap(String names) throws Exception {
    Map<String, String> r = new LinkedHashMap<>();
    for (String n : names.split(" ")) {
      Object v = get(app, n);
      r.put(n, v instanceof int[] ? Arrays.toString((int[]) v) : String.valueOf(v));
    }
    return r;
  }
  /**
   * Writes every SETTINGS field from `v` and `n`, so calls with other arguments give other values.
   */
  static void fill(boolean v, int n) {
    App a = app;
    a.searchPattern = n % 4; a.downloadDir = "d" + n;
    for (int i = 0; i < 12; i++) a.shortcuts[i] = (i * n + 3) % 27;
    a.predictiveInput = v; a.showPlaylistIndex = !v; a.defaultEncoding = v; a.timeoutEnabled = !v;
    a.keepBacklight = v; a.songTicker = !v; a.backgroundColor = new int[]{n, n + 1, n + 2};
    a.cacheTime = n + 5; a.storedSkin = v; a.setLargeScreen(v, true); a.setLargeScreen(!v, false);
    a.deviceName = "PC" + n; a.deviceUrl = "u" + n; a.connectOnStartup = !v; a.skipScreenCheck = v;
  }
  /**
   * A null argument leaves that record unwritten. Records 2 and 3 are read back with the private
   * `readRecord`, and the result leads with the record count.
   */
  static String skin(String txt, String png) throws Exception {
    if (txt != null) app.writeRecord(txt.getBytes(), 2);
    if (png != null) app.writeRecord(png.getBytes(), 3);
    Method r = App.class.getDeclaredMethod("readRecord", int.class);
    r.setAccessible(true);
    return app.getRecordCount() + " " + new String((byte[]) r.invoke(app, 2)) + " " + new String((byte[]) r.invoke(app, 3));
  }

  /**
   * In each round, saved values are overwritten with different ones, and `load` must bring back
   * exactly the saved snapshot.
   */
  @Test public void settingsAndRecordsInRms() throws Exception {
    Map<String, String> saved = null;
    for (boolean v : new boolean[]{true, false}) {
      fill(v, v ? 3 : 11);
      app.save();
      saved = snap(SETTINGS);
      fill(!v, 2);
      assertNotEquals(saved, snap(SETTINGS));
      app.load();
      eq(saved, snap(SETTINGS));
    }
    // Settings take a single record.
    eq(1, app.getRecordCount());
    eq("3 a png", skin("a", "png"));
    eq("3 b png", skin("b", null));
    // A second clear must not fail, and the settings record stays (count 1) and still loads the
    // last saved values.
    app.clearRecords();
    app.clearRecords();
    eq(1, app.getRecordCount());
    fill(true, 2);
    app.load();
    eq(saved, snap(SETTINGS));
    eq("3 c d", skin("c", "d"));  // a skin stored again after a clear
    fill(false, 11);
    // Leaves the store as the last round saved it.
    app.save();
  }

  /**
   * Renders each queued event as type/code followed by its payload; the "null" text of a missing
   * payload is dropped, giving e.g. "3/12".
   */
  static String q(Collection<?> v) {
    StringJoiner j = new StringJoiner(" ");
    for (Object o : v) {
      AppEvent e = (AppEvent) o;
      j.add((e.type + "/" + e.code + e.payload).replace("null", ""));
    }
    return j.toString();
  }

  @Test public void eventBusOrderDuplicatesCap() throws Exception {
    Vector<Object> l = listeners();
    EventBus b;
    // The bus constructor's swap of the static listeners, and its undo, both happen while this
    // test holds the monitor of the MIDlet bus's pending queue.
    synchronized (get(m.getEventManager(), "pendingEvents")) {
      b = new EventBus(m);
      set(EventBus.class, "listeners", l);  // its constructor replaced the MIDlet's listeners
    }
    Rec rec = new Rec();
    rec.bus = b;
    l.insertElementAt(rec, 0);
    Vector<?> v = (Vector<?>) get(b, "pendingEvents");
    try {
      // The first post reaches `rec` through `b` and blocks the dispatch thread on `gate`. From
      // then on every post stays in `pendingEvents`, so `v` shows the queue's own ordering,
      // replacement and size rules.
      b.post(new AppEvent(b, 2, 5));
      assertNotNull(rec.got.poll(10, SECONDS));  // dispatch thread now held
      // Each case reads input=expected queue. In the sixth case, 2/10b is expected at its own
      // later position with 2/10a gone, 3/8q at the head with 3/8p gone, and both 3/12 kept. `n`
      // is the nine-event result, reused by the last two cases.
      String n = "=3/8q 4/13 3/12 4/28x 4/28y 3/12 ", cases[] = {"4/13 3/14 5/7 3/22 3/7 3/9 3/8=3/8 3/9 3/7 4/13 3/14 5/7"
          + " 3/22", "3/7 1/2 3/9=3/9 3/7 1/2", "1/2 3/7 3/8 3/9=1/2 3/7 3/8 3/9", "3/28a 3/28b=3/28a 3/28b",
          "3/28a 3/28b 3/28c=3/28b 3/28c", "4/13 2/10a 3/12 4/28x 4/28y 3/12 2/10b 3/10c 5/8a 5/8b 3/8p 3/8q" + n
          + "2/10b 3/10c 5/8b", "+4/1 4/2" + n + "2/10b 3/10c 5/8b 4/1", "+2/10z" + n + "3/10c 5/8b 4/1 2/10z"};
      // "+": on top of the 9 pending; 4/2 is the 11th; 2/10z replaces 2/10b
      for (String c : cases) {
        // A token such as "4/28x" gives type 4, code 28 and payload "x"; a token without letters
        // gives a null payload.
        String[] io = c.split("=");
        if (!c.startsWith("+")) b.clear();
        for (String s : io[0].replace("+", "").split(" ")) {  // type/code[payload letter]
          String[] tc = s.replaceAll("[a-z]", "").split("/");
          String p = s.replaceAll("[^a-z]", "");
          b.post(new AppEvent(b, Integer.parseInt(tc[0]), Integer.parseInt(tc[1]), p.isEmpty() ? null : p));
        }
        eq(io[0], io[1], q(v));
      }
    } finally {
      set(b, "running", false);
      rec.gate.countDown();
      b.clear();
      synchronized (v) { v.notifyAll(); }
      l.removeElement(rec);
    }
  }

  /**
   * Matches by label prefix; the first match wins, and none fails the test.
   */
  static Item item(Form f, String label) {
    for (int i = 0; i < f.size(); i++) if (f.get(i).getLabel().startsWith(label)) return f.get(i);
    throw new AssertionError("no item " + label);
  }

  /**
   * Entry 1 of "secondary-encoding" decides whether the form has an Encoding item: 10 items with
   * it, 9 without. Nulling `setupForm` makes `showSetupForm` build it anew.
   */
  void layout(boolean enc) throws Exception {
    app.getAppArray("secondary-encoding")[1] = String.valueOf(enc);
    set(m, "setupForm", null);
    fill(false, 1);
    app.backgroundColor = app.getIntArrayProperty("color-white");
    app.dataLoaded = true;
    m.showSetupForm();
    Form f = (Form) get(m, "setupForm");
    eq(enc ? 10 : 9, f.size());
    Map<String, String> want = snap(SETUP);  // one item at a time: only its own field (SETUP order) changes
    // A step "label;value" types the value into a text field. A step with only a label flips a
    // yes/no choice group.
    String[] steps = "Cache;7|Background;[0, 0, 0]|Songticker|Text|Keep|Show|Encoding|Connect|Download;file:///e/|Timeout"
        .split("\\|");
    for (int i = 0; i < steps.length; i++) {
      String[] s = steps[i].split(";");
      String k = SETUP.split(" ")[i];
      // Skipping keeps `i` paired with the SETUP field name, and the expected snapshot is left
      // unchanged.
      if (!enc && s[0].equals("Encoding")) continue;
      Item it = item(f, s[0]);
      if (it instanceof TextField) ((TextField) it).setString(s[1]);
      else ((ChoiceGroup) it).setSelectedIndex(1 - ((ChoiceGroup) it).getSelectedIndex(), true);
      m.commandAction(CMD_SELECT, f);
      want.put(k, s.length > 1 ? s[1] : "" + !Boolean.valueOf(want.get(k)));  // yes/no: flips
      eq("encoding " + enc + ", " + s[0], want, snap(SETUP));
    }
    ((ChoiceGroup) item(f, "Background")).setSelectedIndex(0, true);
    ((TextField) item(f, "Download")).setString("file:///x/");
    ((TextField) item(f, "Cache")).setString("");
    // With Cache emptied, the whole commit is expected to be rejected, so the Background and
    // Download changes are not applied either.
    m.commandAction(CMD_SELECT, f);
    eq("no number", want, snap(SETUP));
  }

  @Test public void setupFormItems() throws Exception {
    try {
      layout(true);
      layout(false);
    } finally {
      // Restores the encoding option and drops the form, so later tests build a fresh one.
      app.getAppArray("secondary-encoding")[1] = "true";
      set(m, "setupForm", null);
    }
  }

  Rec cr;
  /**
   * Every action must be handled (`true`). Then up to 10 s is allowed for the canvas's event,
   * printed as type, command name, and payload bytes or "-"; "none" if nothing arrived.
   */
  String acts(PlayerCanvas c, int... actions) throws Exception {
    StringJoiner j = new StringJoiner(",");
    for (int a : actions) {
      assertTrue("action " + a, c.handleAction(a));
      AppEvent e = cr.got.poll(10, SECONDS);
      j.add(e == null ? "none" : e.type + " " + PlayerLink.COMMANDS[e.code] + " "
          + (e.payload == null ? "-" : Arrays.toString((byte[]) e.payload)));
    }
    return j.toString();
  }

  @Test public void playerCanvasActions() throws Exception {
    PlayerCanvas c = (PlayerCanvas) get(m, "playerCanvas");
    cr = new Rec();
    // With `source` set and `bus` null, `cr` keeps only events whose source is the canvas.
    cr.source = c;
    listeners().insertElementAt(cr, 0);
    try {
      String btn = "3 PREV -,3 PLAY [0, 0],3 PAUS -,3 STOP -,3 NEXT -";
      eq(btn, acts(c, ACT_BTN_BACK, ACT_BTN_PLAY, ACT_BTN_PAUSE, ACT_BTN_STOP, ACT_BTN_NEXT));
      StringJoiner press = new StringJoiner(",");
      // Pressing with buttons 0–4 selected must give the same commands as the direct actions, so
      // the buttons run PREV, PLAY, PAUSE, STOP, NEXT in that order.
      for (int i = 0; i < 5; i++) {
        set(c, "selectedButton", i);
        press.add(acts(c, ACT_BTN_PRESS));
      }
      eq("press", btn, press.toString());
      set(c, "selectedButton", 1);
      // A type 5 code 7 event sets the canvas volume to 95. Up sends 100 twice, since steps of 10
      // are capped at 100; down then sends 90.
      c.receiveEvent(null, new AppEvent(this, 5, 7, 95));
      eq("3 VOLM [100],3 VOLM [100],3 VOLM [90]", acts(c, ACT_MENU_VOL_UP, ACT_MENU_VOL_UP, ACT_MENU_VOL_DWN));
      // From 5, down floors at 0 and up gives 10.
      c.receiveEvent(null, new AppEvent(this, 5, 7, 5));
      eq("3 VOLM [0],3 VOLM [10]", acts(c, ACT_MENU_VOL_DWN, ACT_MENU_VOL_UP));
      Hashtable<Object, Object> st = new Hashtable<>();
      Object[] kv = {"PLAYSTATE", true, "PAUSE", false, "SONGLEN", 100, "CURLEN", 1, "SHFL", true, "RPT", false, "TNAME", ""};
      for (int i = 0; i < kv.length; i += 2) st.put(kv[i], kv[i + 1]);
      // Each toggle sends the opposite of the current state: SHFL 0 first, then REPT 1, then back.
      c.receiveEvent(null, new AppEvent(this, 5, 8, st));  // server: shuffle on, repeat off
      eq("3 SHFL [0],3 REPT [1],3 SHFL [1],3 REPT [0]", acts(c, ACT_MENU_SHFL, ACT_MENU_RPT, ACT_MENU_SHFL, ACT_MENU_RPT));
      // Only actions 0–7, 14 and 15 are handled; -1, 8–13 and 16–27 must return false.
      for (int a = -1; a <= 27; a++)
        if (a < 0 || a > 7 && a != 14 && a != 15) assertFalse("action " + a, c.handleAction(a));
      // Unhandled actions must send nothing within 500 ms.
      assertNull(cr.got.poll(500, MILLISECONDS));
    } finally {
      listeners().removeElement(cr);
    }
  }
}
