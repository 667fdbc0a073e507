/*
 * PC-side stand-in: replaces the maker's PC server (the program on the PC that the phone
 * remote-controls over Bluetooth and that drives a media player). The real one cannot be had,
 * so this one plays no sound but keeps real state: the music folder tree, a playlist, and a
 * playback clock (playing / paused / stopped, position from the wall clock), volume, shuffle
 * and repeat. It speaks the phone-to-PC protocol as unnamed/PlayerLink.java reads and writes it.
 *
 * Bluetooth is BlueCove's emulator (JSR-82), everything on loopback (127.0.0.1).
 *   java -cp "$CP" stubs/PcServer.java --world          hosts the emulated Bluetooth world (port $BT_PORT, 8090)
 *   java -cp "$CP" stubs/PcServer.java <music-folder>   serves that folder as "Media PC"
 * stubs/pc-side.sh does both.
 */
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.rmi.server.RMISocketFactory;
import java.util.*;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class PcServer {
    static final String ADDRESS = "0B1000000001";
    static final String FRIENDLY_NAME = "Media PC";
    static final int WORLD_PORT = Integer.parseInt(System.getenv().getOrDefault("BT_PORT", "8090"));
    static final Set<String> AUDIO = Set.of("mp3", "wav", "ogg", "wma", "flac", "m4a", "aac", "mp2", "mid");

    /** One playlist entry: the file, the path as the phone names it, its length in ms. */
    record Song(File file, String phonePath, String title, long lengthMs) {}

    final File root;
    final String rootName;
    final List<Song> playlist = new ArrayList<>();
    final Random random = new Random();
    int current = -1;          // index in playlist, -1 none
    int state = 0;             // 0 stopped, 1 playing, 2 paused
    long startMs;              // while playing: wall-clock time at which position 0 was
    long heldMs;               // while paused: the position
    boolean shuffle, repeat;
    int volume = 50;

    PcServer(File folder) throws IOException {
        root = folder.getCanonicalFile();
        rootName = root.getName();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: PcServer --world | PcServer <music-folder>");
            System.exit(2);
        }
        loopbackRmi();
        if (args[0].equals("--world")) {
            world();
            return;
        }
        File folder = new File(args[0]);
        if (!folder.isDirectory()) {
            System.err.println("not a folder: " + folder);
            System.exit(2);
        }
        new PcServer(folder).serve();
    }

    static void log(String s) {
        System.out.println("[pc] " + s);
    }

    /** Makes every RMI server socket of this JVM bind to 127.0.0.1 only. */
    static void loopbackRmi() throws IOException {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            public Socket createSocket(String host, int port) throws IOException {
                return new Socket(host, port);
            }
            public ServerSocket createServerSocket(int port) throws IOException {
                return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
        });
    }

    // ---------------------------------------------------------------- Bluetooth world

    static void world() throws Exception {
        File dir = new File("target");
        File props = dir.isDirectory() ? new File(dir, "bt-world.properties")
                : File.createTempFile("bt-world", ".properties");
        if (!dir.isDirectory()) props.deleteOnExit();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(props), StandardCharsets.UTF_8)) {
            w.write("deviceInquiryDuration=2\n");
            w.write("deviceInquiryRandomDelay=false\n");
            w.write(ADDRESS + ".deviceName=" + FRIENDLY_NAME + "\n");
        }
        System.setProperty("bluecove.emulator.properties", props.getAbsolutePath());
        com.intel.bluetooth.emu.EmuServer.main(new String[] {"--port", String.valueOf(WORLD_PORT)});
        log("Bluetooth world listening on 127.0.0.1:" + WORLD_PORT + " (config " + props + ")");
        Thread.currentThread().join(); // stay running
    }

    // ---------------------------------------------------------------- connection loop

    void serve() throws IOException {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "127.0.0.1");
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(WORLD_PORT));
        System.setProperty("bluecove.deviceAddress", ADDRESS);
        try {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        } catch (IOException e) {
            log("setDiscoverable: " + e.getMessage());
        }
        String url = "btspp://localhost:" + new UUID(0x1101) + ";name=MediaServer";
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(url);
        log("serving " + root + " as " + ADDRESS + " (" + FRIENDLY_NAME + "), waiting for a phone");
        while (true) {
            StreamConnection conn = notifier.acceptAndOpen();
            RemoteDevice peer = null;
            try {
                peer = RemoteDevice.getRemoteDevice(conn);
            } catch (IOException ignored) {
            }
            log("phone connected: " + (peer == null ? "?" : peer.getBluetoothAddress()));
            Thread watchdog = watch(peer, conn);
            try (DataInputStream in = conn.openDataInputStream();
                 OutputStream out = conn.openOutputStream()) {
                while (true) {
                    byte[] cmd = new byte[4];
                    in.readFully(cmd);
                    lastCommand = System.currentTimeMillis();
                    handle(new String(cmd, StandardCharsets.ISO_8859_1), in, out);
                }
            } catch (IOException e) {
                log("phone disconnected (" + (e instanceof EOFException ? "EOF" : e.getMessage()) + ")");
            } finally {
                watchdog.interrupt();
                closeQuietly(conn);
            }
        }
    }

    volatile long lastCommand;

    /**
     * A phone whose JVM was killed never closes its end, and the emulator notices a dead device
     * only when something asks about it. While the link is idle, ask the world for the phone's
     * name every 5 s: for a dead phone this makes the world close its connections (our read then
     * ends), or it fails and we close ours.
     */
    Thread watch(RemoteDevice peer, StreamConnection conn) {
        lastCommand = System.currentTimeMillis();
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(5000);
                    if (peer != null && System.currentTimeMillis() - lastCommand > 5000) {
                        peer.getFriendlyName(true);
                    }
                }
            } catch (InterruptedException e) {
                // connection over
            } catch (Exception e) {
                log("phone unreachable (" + e.getMessage() + ")");
                closeQuietly(conn);
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void closeQuietly(StreamConnection conn) {
        try {
            conn.close();
        } catch (IOException ignored) {
        }
    }

    static String readPath(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static void send(OutputStream out, ByteArrayOutputStream answer) throws IOException {
        out.write(answer.toByteArray());
        out.flush();
    }

    static ByteArrayOutputStream ack(String tag) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(tag.getBytes(StandardCharsets.ISO_8859_1));
        return b;
    }

    void handle(String cmd, DataInputStream in, OutputStream out) throws IOException {
        tick();
        switch (cmd) {
            case "CHCK" -> { log("CHCK"); out.write('Y'); out.flush(); }
            case "DINF" -> { log("DINF"); send(out, dinf()); }
            case "DLST" -> { String p = readPath(in); log("DLST " + p); send(out, dlst(p)); }
            case "DOWN" -> { String p = readPath(in); log("DOWN " + p); down(p, out); }
            case "FADE" -> { log("FADE"); stop(); }
            case "FFWD" -> { log("FFWD"); moveBy(10_000); }
            case "RWND" -> { log("RWND"); moveBy(-10_000); }
            case "NEXT" -> { log("NEXT"); step(1); }
            case "PREV" -> { log("PREV"); step(-1); }
            case "PAUS" -> { log("PAUS"); pause(); }
            case "STOP" -> { log("STOP"); stop(); }
            case "RMAL" -> { log("RMAL"); playlist.clear(); current = -1; stop(); }
            case "SHUT" -> { log("SHUT: exiting"); System.exit(0); }
            case "GVOL" -> { log("GVOL " + volume); ByteArrayOutputStream b = ack("GVOLACK"); b.write(volume); send(out, b); }
            case "INFO", "INF2" -> send(out, info(cmd));
            case "LIST" -> { log("LIST"); send(out, listing(root, 1)); }
            case "PLST" -> { log("PLST"); send(out, plst()); }
            case "LADD" -> { String p = readPath(in); log("LADD " + p); ladd(p); }
            case "PLAY" -> { String p = readPath(in); log("PLAY \"" + p + "\""); play(p); }
            case "SEEK" -> { int s = in.readInt(); log("SEEK " + s); seek(s * 1000L); }
            case "SLCT" -> { int i = in.readUnsignedShort(); log("SLCT " + i); select(i); }
            case "VOLM" -> { volume = Math.min(100, in.readUnsignedByte()); log("VOLM " + volume); }
            case "SHFL" -> { shuffle = in.readUnsignedByte() != 0; log("SHFL " + shuffle); }
            case "REPT" -> { repeat = in.readUnsignedByte() != 0; log("REPT " + repeat); }
            default -> log("unknown command \"" + cmd + "\" ignored");
        }
    }

    // ---------------------------------------------------------------- paths

    /** Maps a path as the phone sends it to a file or folder under the root, or null. */
    File resolve(String phonePath) {
        String p = phonePath.replace('\\', '/');
        while (p.startsWith("/")) p = p.substring(1);
        int slash = p.indexOf('/');
        String first = slash < 0 ? p : p.substring(0, slash);
        if (first.equals(rootName)) p = slash < 0 ? "" : p.substring(slash + 1);
        Path r = root.toPath().resolve(p).normalize();
        if (!r.startsWith(root.toPath()) || !r.toFile().exists()) return null;
        return r.toFile();
    }

    /** The path as the phone would send it: root name, then the names below it, joined with '\'. */
    String phonePath(File f) {
        String rel = root.toPath().relativize(f.toPath()).toString().replace('/', '\\');
        return rel.isEmpty() ? rootName : rootName + "\\" + rel;
    }

    static File[] children(File dir) {
        File[] c = dir.listFiles(f -> !f.getName().startsWith("."));
        if (c == null) return new File[0];
        Arrays.sort(c, Comparator.comparing(File::getName));
        return c;
    }

    // ---------------------------------------------------------------- tree (LIST, DLST)

    /** "LISTACK", the folder as root entry, its children; sub-folders listed down 'levels' more. */
    static ByteArrayOutputStream listing(File dir, int levels) {
        ByteArrayOutputStream b = ack("LISTACK");
        entry(b, 0x01, dir.getName());
        tree(b, dir, levels);
        b.write(0xF0);
        return b;
    }

    static void tree(ByteArrayOutputStream b, File dir, int levels) {
        File[] c = children(dir);
        for (int i = 0; i < c.length; i++) {
            int place = i == 0 ? (c.length == 1 ? 0x20 : 0x10) : (i == c.length - 1 ? 0x40 : 0x30);
            if (!c[i].isDirectory()) {
                entry(b, place | 2, c[i].getName());
            } else if (levels > 0) {
                entry(b, place | 1, c[i].getName());
                tree(b, c[i], levels - 1);
            } else {
                entry(b, place | 3, c[i].getName());
            }
        }
    }

    static void entry(ByteArrayOutputStream b, int flags, String name) {
        b.write(flags);
        b.writeBytes(name.getBytes(StandardCharsets.UTF_8));
        b.write(0);
    }

    ByteArrayOutputStream dlst(String path) {
        File dir = resolve(path);
        if (dir != null && dir.isDirectory()) return listing(dir, 0);
        log("  no such folder; answering an empty one");
        ByteArrayOutputStream b = ack("LISTACK");
        String name = path.substring(path.lastIndexOf('\\') + 1);
        entry(b, 0x01, name);
        b.write(0xF0);
        return b;
    }

    // ---------------------------------------------------------------- files (DOWN, DINF)

    void down(String path, OutputStream out) throws IOException {
        File f = resolve(path);
        if (f == null || !f.isFile()) {
            log("  no such file");
            send(out, ack("DOWNACK"));
            return;
        }
        try (InputStream fin = new FileInputStream(f)) {
            byte[] buf = new byte[16384];
            ByteArrayOutputStream first = ack("DOWNACK");
            int n = fin.read(buf);
            if (n > 0) first.write(buf, 0, n);
            send(out, first);
            long total = Math.max(n, 0);
            while ((n = fin.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
                total += n;
            }
            log("  sent " + total + " bytes");
        }
    }

    /** Reads a RIFF/WAVE header: {byteRate, sampleRate, channels, dataSize}, or null. */
    static long[] wavHeader(File f) {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            byte[] h = new byte[12];
            r.readFully(h);
            if (!new String(h, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                    || !new String(h, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE")) return null;
            long[] fmt = null;
            while (r.getFilePointer() + 8 <= r.length()) {
                byte[] id = new byte[4];
                r.readFully(id);
                long size = Integer.toUnsignedLong(Integer.reverseBytes(r.readInt()));
                String name = new String(id, StandardCharsets.ISO_8859_1);
                long next = r.getFilePointer() + size + (size & 1);
                if (name.equals("fmt ") && size >= 16) {
                    r.readShort(); // audio format
                    int channels = Short.toUnsignedInt(Short.reverseBytes(r.readShort()));
                    long sampleRate = Integer.toUnsignedLong(Integer.reverseBytes(r.readInt()));
                    long byteRate = Integer.toUnsignedLong(Integer.reverseBytes(r.readInt()));
                    fmt = new long[] {byteRate, sampleRate, channels};
                } else if (name.equals("data") && fmt != null) {
                    long dataSize = Math.min(size, r.length() - r.getFilePointer());
                    return new long[] {fmt[0], fmt[1], fmt[2], dataSize};
                }
                r.seek(next);
            }
        } catch (IOException e) {
            // not a readable WAV
        }
        return null;
    }

    static long lengthMs(File f) {
        if (f.getName().toLowerCase().endsWith(".wav")) {
            long[] h = wavHeader(f);
            if (h != null && h[0] > 0) return h[3] * 1000 / h[0];
        }
        return f.length() * 1000 / 16000; // 128 kbps estimate
    }

    ByteArrayOutputStream dinf() throws IOException {
        long[] h = current >= 0 ? wavHeader(playlist.get(current).file()) : null;
        ByteArrayOutputStream b = ack("DINFACK");
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(h == null ? 0 : (int) (h[0] * 8 / 1000));
        d.writeInt(h == null ? 0 : (int) (h[1] / 1000));
        d.writeInt(h == null || h[2] < 2 ? 0 : 1); // the phone reads > 0 as stereo
        return b;
    }

    // ---------------------------------------------------------------- playlist

    Song song(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return new Song(f, phonePath(f), dot > 0 ? name.substring(0, dot) : name, lengthMs(f));
    }

    void ladd(String path) {
        File f = resolve(path);
        if (f == null) {
            log("  no such file");
            return;
        }
        if (f.isDirectory()) {
            for (File c : children(f)) {
                String n = c.getName();
                if (c.isFile() && AUDIO.contains(n.substring(n.lastIndexOf('.') + 1).toLowerCase())) {
                    playlist.add(song(c));
                }
            }
        } else {
            playlist.add(song(f));
        }
        log("  playlist has " + playlist.size() + " songs");
    }

    ByteArrayOutputStream plst() {
        ByteArrayOutputStream b = ack("PLSTACK");
        int index = playlist.isEmpty() ? -1 : Math.max(current, 0);
        b.write(index >> 8 & 0xFF);
        b.write(index & 0xFF);
        StringBuilder m3u = new StringBuilder();
        for (Song s : playlist) {
            m3u.append("#EXTINF:").append(s.lengthMs() / 1000).append(',').append(s.title()).append('\n');
            m3u.append(s.phonePath()).append('\n');
        }
        b.writeBytes(m3u.toString().getBytes(StandardCharsets.UTF_8));
        b.write(0);
        return b;
    }

    void select(int index) {
        if (index < 0 || index >= playlist.size()) {
            log("  no such playlist index");
            return;
        }
        startSong(index);
    }

    void play(String path) {
        if (path.isEmpty()) {
            if (playlist.isEmpty()) {
                log("  playlist is empty");
            } else if (state == 2) {
                pause(); // resume
            } else if (state == 0) {
                startSong(Math.max(current, 0));
            }
            return;
        }
        File f = resolve(path);
        if (f == null || !f.isFile()) {
            log("  no such file");
            return;
        }
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.get(i).file().equals(f)) {
                startSong(i);
                return;
            }
        }
        playlist.add(song(f));
        startSong(playlist.size() - 1);
    }

    // ---------------------------------------------------------------- playback clock

    void startSong(int index) {
        current = index;
        state = 1;
        startMs = System.currentTimeMillis();
        log("  playing #" + index + " " + playlist.get(index).title());
    }

    void stop() {
        state = 0;
        heldMs = 0;
    }

    long positionMs() {
        if (state == 1) return System.currentTimeMillis() - startMs;
        return state == 2 ? heldMs : 0;
    }

    void setPositionMs(long ms) {
        long len = playlist.get(current).lengthMs();
        ms = Math.max(0, Math.min(len, ms));
        if (state == 1) startMs = System.currentTimeMillis() - ms;
        else heldMs = ms;
    }

    void moveBy(long ms) {
        seek(positionMs() + ms);
    }

    void seek(long ms) {
        if (state == 0 || current < 0) return;
        setPositionMs(ms);
        tick();
    }

    void pause() {
        if (state == 1) {
            heldMs = positionMs();
            state = 2;
        } else if (state == 2) {
            startMs = System.currentTimeMillis() - heldMs;
            state = 1;
        }
    }

    int randomIndex() {
        if (playlist.size() < 2) return 0;
        int i;
        do i = random.nextInt(playlist.size()); while (i == current);
        return i;
    }

    /** NEXT (+1) / PREV (-1): wraps around the list; with shuffle a random song. */
    void step(int dir) {
        if (playlist.isEmpty()) return;
        int n = playlist.size();
        startSong(shuffle ? randomIndex() : Math.floorMod(Math.max(current, 0) + (current < 0 ? 0 : dir), n));
    }

    /** Brings the clock up to now: songs that have ended are followed by the next one. */
    void tick() {
        long now = System.currentTimeMillis();
        for (int guard = 0; state == 1 && guard <= playlist.size() + 1; guard++) {
            if (current < 0 || current >= playlist.size()) {
                stop();
                return;
            }
            long len = playlist.get(current).lengthMs();
            if (now - startMs < len) return;
            int next = repeat ? current : shuffle ? randomIndex() : current + 1;
            if (next >= playlist.size()) {
                stop();
                log("  end of playlist");
                return;
            }
            current = next;
            startMs = len > 0 ? startMs + len : now;
            log("  next song #" + current + " " + playlist.get(current).title());
        }
        if (state == 1) startMs = now; // songs of length 0 only: start the current one afresh
    }

    ByteArrayOutputStream info(String cmd) throws IOException {
        ByteArrayOutputStream b = ack("INFOACK");
        DataOutputStream d = new DataOutputStream(b);
        boolean has = current >= 0 && current < playlist.size();
        Song s = has ? playlist.get(current) : null;
        d.writeByte(state == 1 ? 1 : state == 2 ? 3 : 0);
        d.writeInt(has ? (int) (s.lengthMs() / 1000) : 0);
        d.writeInt(has ? (int) (positionMs() / 1000) : 0);
        d.writeByte(shuffle ? 1 : 0);
        d.writeByte(repeat ? 1 : 0);
        d.write(has ? s.title().getBytes(StandardCharsets.UTF_8) : new byte[0]);
        d.writeByte(0);
        log(cmd + " state=" + state + " pos=" + positionMs() / 1000 + (has ? " " + s.title() : ""));
        return b;
    }
}
