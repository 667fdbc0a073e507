/*
 * Shared static helpers for a file browser and remote-control client: they build FileEntry nodes
 * with skin icons, run wildcard searches over the entry tree, sort names by extension, encode
 * length-prefixed strings, keep a capped in-memory log, and offer small byte, thread and stream
 * utilities. findMatches pads the query for the chosen search type, tokenizePattern splits it at
 * '*' into lower-case literals, and collectMatches walks the tree from its root, calling
 * matchesPattern on each child. Every extension check goes through getExtension. The audio and
 * supported extension lists are built lazily from App configuration, so App.getInstance() must be
 * ready before the first check.
 */
package unnamed;

import com.belnelor.jamse.JBMidlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AppUtils {
    /**
     * Compared case-sensitively against the start of an entry's full path by isUrl.
     */
    public static final String[] URL_PREFIXES = new String[]{"http:", "file:", "ftp:", "https:", "ftps:", "jar:"};
    /**
     * Null until audioExtensionList first runs; after that it holds the configured
     * "audio-file-ext" values and is never rebuilt.
     */
    private static Vector audioExtensions;
    /**
     * Built once by supportedExtensionList as png, txt and m3u followed by the audio extensions.
     */
    private static Vector supportedExtensions;
    /**
     * Appended by logMessage and emptied once it reaches 8096 characters.
     */
    public static StringBuffer log = new StringBuffer();
    /**
     * booleanBytes hands out these same arrays to every caller, so writing into one changes what
     * later calls return.
     */
    public static final byte[] FALSE_BYTE = new byte[]{0};
    public static final byte[] TRUE_BYTE = new byte[]{1};
    /**
     * Rotates through 0..3 in getDeviceHelp.
     */
    public static int tipIndex = 0;

    /**
     * When the low four bits of type equal 2 the entry is a file and gets an icon chosen from its
     * name; every other type gets skin icon 3. For an ".m3u" name the label drops the last four
     * characters, so "rock.m3u" shows as "rock". A non-file entry with nonzero attributes also
     * gets a ".." child of type 0 whose parent is the new entry.
     */
    public static FileEntry createEntry(FileEntry fileEntry, int type, String fullPath) {
        Image icon = (type & 0xF) == 2 ? getIconFor(fullPath) : App.getInstance().getSkinIcons()[3];
        FileEntry entry = new FileEntry(fileEntry, type, fullPath, icon);
        if (isM3uName(fullPath)) {
            entry.label = fullPath.substring(0, fullPath.length() - 4);
        }
        if (entry.getAttributes() != 0 && entry.getType() != 2) {
            entry.addChild(new FileEntry(entry, 0, "..", App.getInstance().getSkinIcons()[3]), false);
        }
        return entry;
    }

    /**
     * Type 1 appends '*' (prefix match), type 2 prepends it (suffix match), and type 3 does both
     * (contains match). Any other type uses the text exactly as typed. For example, type 3 with
     * "rock" becomes "*rock*". The search always climbs to the root first, so the whole tree is
     * searched whichever entry is passed in.
     */
    public static Vector findMatches(FileEntry searchEntry, String searchText, int searchType) {
        switch (searchType) {
            case 1: {
                if (searchText.endsWith("*")) break;
                searchText = searchText + "*";
                break;
            }
            case 2: {
                if (searchText.startsWith("*")) break;
                searchText = "*" + searchText;
                break;
            }
            case 3: {
                if (!searchText.endsWith("*")) {
                    searchText = searchText + "*";
                }
                if (searchText.startsWith("*")) break;
                searchText = "*" + searchText;
            }
        }
        Vector searchPatterns = AppUtils.tokenizePattern(searchText);
        Vector result = new Vector();
        FileEntry root = searchEntry;
        while (root.parent != null) {
            root = root.parent;
        }
        AppUtils.collectMatches(result, root, searchPatterns);
        return result;
    }

    /**
     * "*Ab*" gives ["*", "ab", "*"]. Two stars in a row give two "*" tokens, and each literal is
     * lower-cased to match the lower-cased names in matchesPattern.
     */
    private static Vector tokenizePattern(String searchText) {
        Vector<String> result = new Vector<String>();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < searchText.length(); ++i) {
            if (searchText.charAt(i) == '*') {
                AppUtils.flushToken(result, buffer);
                result.addElement("*");
                continue;
            }
            buffer.append(searchText.charAt(i));
        }
        AppUtils.flushToken(result, buffer);
        return result;
    }

    /**
     * Adds the buffer only when it is not empty, so leading, trailing or adjacent stars never
     * produce empty literals.
     */
    private static void flushToken(Vector result, StringBuffer buffer) {
        if (buffer.length() > 0) {
            result.addElement(buffer.toString().toLowerCase());
            buffer.setLength(0);
        }
    }

    /**
     * Depth-first walk over start's children. A matching file (type 2) is added as it is. A
     * matching non-file is copied into a new parentless type-1 entry that holds the original's
     * children, and after it is added the method returns, so the remaining siblings at that level
     * are not examined. Non-files are always descended into, but files only when they have
     * children.
     */
    private static void collectMatches(Vector result, FileEntry start, Vector searchPatterns) {
        FileEntry folderEntry;
        int i = 0;
        while (i < start.children.length) {
            folderEntry = start.children[i];
            if (AppUtils.matchesPattern(folderEntry, searchPatterns)) {
                if (folderEntry.getType() != 2) {
                    folderEntry = createEntry(null, 1, folderEntry.getFullPath());
                    for (int j = 0; j < start.children[i].children.length; ++j) {
                        folderEntry.addChild(start.children[i].children[j], true);
                    }
                    result.addElement(folderEntry);
                    return;
                }
                result.addElement(folderEntry);
            }
            if (start.children[i].getType() != 2 || start.children[i].children.length > 0) {
                AppUtils.collectMatches(result, start.children[i], searchPatterns);
            }
            ++i;
        }
    }

    /**
     * idx is the position in the name consumed so far. A literal that follows '*' is searched for
     * from idx onward, and idx moves past its first occurrence, or past its last when it is the
     * final token. A literal with no '*' before it must start exactly at idx. Example: name "MyRock.mp3"
     * with ["*", "rock", "*"] finds "rock" at 2, so idx becomes 6. Since 6 < 10 and the last token
     * is "*", the result is true. With ["rock", "*"] the name does not start with "rock", so the
     * result is false.
     */
    private static boolean matchesPattern(FileEntry start, Vector patterns) {
        boolean result = true;
        int idx = 0;
        boolean wildcardActive = false;
        for (int i = 0; i < patterns.size() && result; ++i) {
            String pattern = (String)patterns.elementAt(i);
            if (pattern.equals("*")) {
                wildcardActive = true;
                continue;
            }
            if (wildcardActive) {
                result = false;
                for (int j = idx; j < start.getName().length(); ++j) {
                    if (!start.getName().substring(j).toLowerCase().startsWith(pattern)) continue;
                    result = true;
                    idx = j + pattern.length();
                    if (i < patterns.size() - 1) break;
                }
                wildcardActive = false;
                continue;
            }
            if (!start.getName().substring(idx).toLowerCase().startsWith(pattern)) {
                result = false;
            }
            idx += pattern.length();
            wildcardActive = false;
        }
        // The whole name must be consumed unless the pattern ends in '*'. An empty pattern list
        // therefore matches only an empty name.
        if (idx == start.getName().length() || idx < start.getName().length() && patterns.size() > 0 && patterns.elementAt(patterns.size() - 1).toString().equals("*")) {
            return result;
        }
        return false;
    }

    /**
     * Only entries of type 2 count; a directory named "x.mp3" does not.
     */
    public static boolean isAudioFile(FileEntry fileEntry) {
        if (fileEntry.getType() == 2 && AppUtils.isAudioFileName(fileEntry.getName())) {
            return true;
        }
        return false;
    }

    /**
     * The extension is lower-cased before the lookup, so "SONG.MP3" matches, but only if the
     * configured list holds lower-case entries.
     */
    public static boolean isAudioFileName(String fileName) {
        String extension = AppUtils.getExtension(fileName);
        if (extension != null && AppUtils.audioExtensionList().contains(extension.toLowerCase())) {
            return true;
        }
        return false;
    }

    public static boolean isUrl(FileEntry fileEntry) {
        for (int i = 0; i < URL_PREFIXES.length; ++i) {
            if (!fileEntry.getFullPath().startsWith(URL_PREFIXES[i])) continue;
            return true;
        }
        return false;
    }

    /**
     * Reads the name field directly, and the m3u test is case-sensitive, so "LIST.M3U" is not
     * treated as a playlist.
     */
    public static boolean isPlaylist(FileEntry fileEntry) {
        if (fileEntry.getType() == 2 && AppUtils.isM3uName(fileEntry.name)) {
            return true;
        }
        return false;
    }

    /**
     * An exact, case-sensitive comparison with "m3u".
     */
    private static boolean isM3uName(String fullPath) {
        String extension = AppUtils.getExtension(fullPath);
        return "m3u".equals(extension);
    }

    /**
     * Only type 2 entries can be supported. The lookup lower-cases the extension, as
     * isAudioFileName does.
     */
    public static boolean isSupported(FileEntry fileEntry) {
        String fileName = fileEntry.getName();
        if (fileEntry.getType() == 2) {
            String extension = AppUtils.getExtension(fileName);
            if (extension != null && AppUtils.supportedExtensionList().contains(extension.toLowerCase())) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Reads the configuration array only on the first call; later changes to it are not picked up.
     */
    private static Vector audioExtensionList() {
        if (audioExtensions == null) {
            audioExtensions = new Vector();
            String[] configured = App.getInstance().getAppArray("audio-file-ext");
            for (int i = 0; i < configured.length; ++i) {
                AppUtils.audioExtensions.addElement(configured[i]);
            }
        }
        return audioExtensions;
    }

    public static Vector supportedExtensionList() {
        if (supportedExtensions == null) {
            supportedExtensions = new Vector();
            supportedExtensions.addElement("png");
            supportedExtensions.addElement("txt");
            supportedExtensions.addElement("m3u");
            for (int i = 0; i < AppUtils.audioExtensionList().size(); ++i) {
                supportedExtensions.addElement(AppUtils.audioExtensionList().elementAt(i));
            }
        }
        return supportedExtensions;
    }

    /**
     * Encodes the full path, not just the name, with the two-byte length prefix.
     */
    public static byte[] getPath(FileEntry fileEntry) throws UnsupportedEncodingException {
        String path = fileEntry.getFullPath();
        return AppUtils.encodeWithLength(path);
    }

    /**
     * Writes the encoded byte count as two big-endian bytes and then the bytes themselves. For
     * example, 300 bytes gives a prefix of 1, 44. write(int) keeps only the low eight bits, so
     * lengths of 65536 or more lose their upper bits. The result is null if an IOException is
     * raised.
     */
    public static byte[] encodeWithLength(String text) throws UnsupportedEncodingException {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(2 + text.length());
            byte[] buffer = AppUtils.toBytes(text);
            out.write(buffer.length / 256);
            out.write(buffer.length % 256);
            out.write(buffer);
            bytes = out.toByteArray();
            AppUtils.closeStream(out);
        }
        catch (IOException ioException) {
        }
        return bytes;
    }

    /**
     * With defaultEncoding set, the platform default charset is used; otherwise the charset
     * named by the "encoding" app string is used.
     */
    private static byte[] toBytes(String text) throws UnsupportedEncodingException {
        if (App.getInstance().defaultEncoding) {
            return text.getBytes();
        }
        return text.getBytes(App.getInstance().getAppString("encoding", 0));
    }

    public static String bytesToString(byte[] buffer) {
        return AppUtils.decodeRange(buffer, 0, buffer.length);
    }

    /**
     * Mirrors toBytes but reads "secondary-encoding" instead. If that charset is unsupported, the
     * error is logged and null is returned.
     */
    private static String decodeRange(byte[] buffer, int start, int length) {
        String result = null;
        try {
            result = App.getInstance().defaultEncoding ? new String(buffer, start, length) : new String(buffer, start, length, App.getInstance().getAppString("secondary-encoding", 0));
        }
        catch (UnsupportedEncodingException uncEx) {
            AppUtils.logError("unsupported encoding");
        }
        return result;
    }

    /**
     * Cuts at the last '.', so "a.b.txt" gives "a.b". Null and names without a dot are returned
     * unchanged.
     */
    public static String stripExtension(String fileName) {
        String base = null;
        if (fileName != null && fileName.lastIndexOf('.') > -1) {
            base = fileName.substring(0, fileName.lastIndexOf('.'));
        } else {
            base = fileName;
        }
        return base;
    }

    /**
     * Needs a name longer than three characters with a dot that is neither first nor last.
     * "song.mp3" gives "mp3", while ".txt", "abc." and "a.b" give null. Case is preserved.
     */
    private static String getExtension(String fileName) {
        String extension = null;
        int lastIndex = fileName != null && fileName.length() > 3 ? fileName.lastIndexOf('.') : -1;
        if (lastIndex > 0 && lastIndex < fileName.length() - 1) {
            extension = fileName.substring(lastIndex + 1);
        }
        return extension;
    }

    /**
     * For a txt or png child selected by its visible index, this looks among all children
     * (skipping the selected one) for a name that starts with the same base and ends with the
     * other extension. For "cover.png" it looks for a name starting "cover" and ending ".txt", so
     * "cover2.txt" also counts.
     */
    public static boolean isSkinFile(FileEntry parent, int index) {
        String[] exts = new String[]{"txt", "png"};
        String selName = parent.getPageEntries()[index].name;
        if (AppUtils.isTxtOrPng(selName)) {
            String nameBase = AppUtils.stripExtension(selName);
            String givenExt = AppUtils.getExtension(selName);
            int givenExtIndex = AppUtils.indexOfIgnoreCase(givenExt, exts);
            int selIndexInParent = parent.getPageEntries()[index].getIndexInParent();
            String otherExt = "." + (givenExtIndex == 0 ? exts[1] : exts[0]);
            for (int i = 0; i < parent.children.length; ++i) {
                if (i == selIndexInParent || !parent.children[i].name.startsWith(nameBase)) continue;
                if (!parent.children[i].name.endsWith(otherExt)) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Case-sensitive, so "PNG" is rejected. Both comparisons always run because of the
     * non-short-circuit '|'.
     */
    private static boolean isTxtOrPng(String name) {
        String extension = AppUtils.getExtension(name);
        return "txt".equals(extension) | "png".equals(extension);
    }

    /**
     * Returns -1 when no element matches.
     */
    private static int indexOfIgnoreCase(String token, String[] tokens) {
        for (int i = 0; i < tokens.length; ++i) {
            if (!token.equalsIgnoreCase(tokens[i])) continue;
            return i;
        }
        return -1;
    }

    /**
     * Polls every 500 ms and blocks the caller until the display's current screen is the given
     * one. Interrupts are swallowed, so the loop only ends when that screen is shown.
     */
    public static void waitForDisplay(MIDlet midlet, Displayable screen) {
        while (Display.getDisplay(midlet).getCurrent() != screen) {
            try {
                Thread.sleep(500L);
            }
            catch (InterruptedException iEx) {
            }
        }
    }

    public static String getMainHelp() {
        return "For help on installation and usage please visit:\n\nhttp://www.project.example";
    }

    /**
     * The check runs before use, so indices 0..3 cycle and any value above 3 restarts at the first
     * tip.
     */
    public static String getDeviceHelp() {
        String[] tips = new String[]{"No running Server found on your PC.\nYou can download free Server from http://www.project.example", "Is your PC in discoverable mode?\nYou can switch to discoverable mode from your Bluetooth Management Console", "Try to pair your mobile with your PC, see phone manual for details", "Need Help?\nSend email to info@project.example"};
        if (tipIndex > 3) {
            tipIndex = 0;
        }
        return tips[tipIndex++];
    }

    public static String getReconnectHelp() {
        return "Application disconnected to save battery power.\nTo reconnect press the 'connect' button";
    }

    public static String getPlayerHelp() {
        return "Up/down for volume\nLeft/right for player button selection\nPress joystick for player button selection";
    }

    private static void logError(String message) {
        System.out.println(message);
        AppUtils.logMessage(message);
    }

    /**
     * Audio is checked first, then m3u, then txt/png; any other file gets skin icon 6.
     */
    private static Image getIconFor(String itemName) {
        int iconIndex = 6;
        if (AppUtils.isAudioFileName(itemName)) {
            iconIndex = 11;
        } else if (AppUtils.isM3uName(itemName)) {
            iconIndex = 7;
        } else if (AppUtils.isTxtOrPng(itemName)) {
            iconIndex = 12;
        }
        return App.getInstance().getSkinIcons()[iconIndex];
    }

    /**
     * Returns the payload only when it is a Task, otherwise null.
     */
    public static Task getTask(AppEvent event) {
        Task action = null;
        if (event.payload != null && event.payload instanceof Task) {
            action = (Task)event.payload;
        }
        return action;
    }

    /**
     * Captures midlet and screen; each execute() switches the midlet to that screen.
     */
    public static Task createDisplayTask(final JBMidlet midlet, final Displayable screen) {
        Task task = new Task(midlet){
            public final void execute() {
                midlet.setDisplayable(screen);
            }
        };
        return task;
    }

    /**
     * When the log already holds 8096 or more characters, everything is dropped and replaced by a
     * "...skipped" marker before the append. This means the log can run one message past the
     * limit.
     */
    public static void logMessage(String message) {
        if (log.length() >= 8096) {
            log.setLength(0);
            log.append("...skipped\n");
        }
        log.append(message + '\n');
    }

    public static void clearLog() {
        log.setLength(0);
    }

    /**
     * Returns a copy with a header line; the stored log is left unchanged.
     */
    public static String getLog() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("-- start --\n");
        buffer.append(log.toString());
        return buffer.toString();
    }

    /**
     * Reads a platform-version system property and returns true when it starts with "jp-" in any
     * case. If the property is absent, the result is false.
     */
    public static boolean isJpPlatform() {
        String platform = System.getProperty("com.sonyericsson.java.platform");
        if (platform != null && platform.toLowerCase().startsWith("jp-")) {
            return true;
        }
        return false;
    }

    /**
     * Accepts "jp-" versions except those starting "jp-7": "JP-8" gives true, while "jp-7.5" gives
     * false.
     */
    public static boolean isNonJp7Platform() {
        String platform = System.getProperty("com.sonyericsson.java.platform");
        if (platform != null && platform.toLowerCase().startsWith("jp-") && !platform.toLowerCase().startsWith("jp-7")) {
            return true;
        }
        return false;
    }

    public static byte[] booleanBytes(boolean value) {
        return value ? TRUE_BYTE : FALSE_BYTE;
    }

    /**
     * Big-endian: 258 gives {0, 0, 1, 2}, and -1 gives four 0xFF bytes.
     */
    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        int i = 3;
        while (i > -1) {
            bytes[i] = (byte)(value & 0xFF);
            value >>= 8;
            --i;
        }
        return bytes;
    }

    /**
     * Keeps the low eight bits: 300 gives 44.
     */
    public static byte[] singleByte(int value) {
        byte[] data = new byte[1];
        data[0] = (byte)value;
        return data;
    }

    /**
     * On interruption the stack trace is printed and the method returns early.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flush and close run in separate try blocks, so close is still attempted when flush fails.
     * Errors are ignored and null is allowed.
     */
    public static void closeStream(OutputStream stream) {
        if (stream != null) {
            try {
                stream.flush();
            }
            catch (IOException ioEx) {
            }
            try {
                stream.close();
            }
            catch (IOException ioEx) {
            }
        }
    }

    /**
     * Null is allowed and close errors are ignored.
     */
    public static void closeConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            }
            catch (IOException e) {
            }
        }
    }
}
