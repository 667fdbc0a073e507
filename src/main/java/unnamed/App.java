/*
 * Holds the application's settings and resource lookups in one shared instance. load() first
 * parses the bundled /application.txt into a property table, then restores the settings from
 * record 1 of the record store, and save() writes them back in the same field order. Skin text and
 * image come either from bundled resources named by the skin-name property or from records 2 and
 * 3, which writeRecord stores. Parsed properties are kept as string arrays under lower-case keys
 * and read through the typed getters, several of which fall back to an application property when a
 * setting has no stored value.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Manage resources such as record store, image, properties
 */
public final class App {

    /**
     * The action of each shortcut key (0-9, #, *), persisted with the settings
     */
    public int[] shortcuts = new int[] { 11, 1, 2, 5, 8, 4, 9, 6, 10, 7, 14, 15 };

    /**
     * Name of the one record store that holds the settings record and the stored skin records.
     */
    private String recordStoreName = "1.3RC2";
    public String deviceUrl;
    public String deviceName;
    /**
     * Icons cut from the icon file on the first successful call to getSkinIcons; null until then.
     */
    private Image[] skinIcons;
    /**
     * Built by load() from /application.txt; every getter that reads it needs load() to have run
     * first.
     */
    private Hashtable appProperties;
    private Hashtable skinProperties;
    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static final App instance = new App();
    /**
     * Large-screen flag for the bundled skin, paired with storedSkinLarge for the skin held in the
     * record store; save() persists both.
     */
    private boolean defaultSkinLarge;
    private boolean storedSkinLarge;
    public boolean storedSkin;
    /**
     * Set once settings are saved or read back; until then isSongTicker reports true whatever
     * songTicker holds.
     */
    public boolean dataLoaded = false;
    public boolean skipScreenCheck;
    public boolean connectOnStartup;
    public boolean predictiveInput;
    public boolean showPlaylistIndex;
    public boolean keepBacklight;
    public boolean defaultEncoding;
    public boolean songTicker;
    public boolean timeoutEnabled;
    public int searchPattern;
    /**
     * -1 means no stored value, so getTimeoutMinutes uses the timeout-minutes property instead.
     */
    private int timeoutMinutes = -1;
    /**
     * -1 means unset: getCacheTime then reports 2, while save() writes the -1 as is.
     */
    public int cacheTime = -1;
    /**
     * Three ints when set; null makes getBackgroundColor fall back to the color-black property.
     */
    public int[] backgroundColor;
    public String downloadDir;

    /**
     * Defaults that stay in effect when no settings record exists; load() overwrites them from
     * record 1.
     */
    private App() {
        this.predictiveInput = true;
        this.defaultEncoding = true;
        this.timeoutEnabled = true;
        this.songTicker = true;
        this.searchPattern = 0;
        this.showPlaylistIndex = true;
        this.skipScreenCheck = false;
    }

    public final void setLargeScreen( boolean flag, boolean ofStoredSkin ) {
        if ( ofStoredSkin ) {
            storedSkinLarge = flag;
        } else {
            defaultSkinLarge = flag;
        }
    }

    public final boolean isLargeScreen( boolean ofStoredSkin ) {
        return ( ofStoredSkin ) ? storedSkinLarge : defaultSkinLarge;
    }

    public final int getCacheTime(){
        if(cacheTime == -1){
            return 2;
        }
        return cacheTime;
    }

    public final int getTimeoutMinutes(){
        if(timeoutMinutes == -1){
            // First value of the property; throws if load() has not run or the key is absent.
            return getIntArrayProperty( "timeout-minutes" )[ 0 ];
        }
        return timeoutMinutes;
    }

    public final int[] getBackgroundColor(){
        if(backgroundColor == null){
            return getIntArrayProperty( "color-black" );
        }
        return backgroundColor;
    }

    public final boolean isSongTicker(){
        if(!dataLoaded){
            return true;
        }
        return songTicker;
    }

    /**
     * Serializes every setting into record 1. The write order here is the record format and must
     * match the read order in load(); a new field has to go at the same position in both.
     */
    public final void save() throws IOException {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore( recordStoreName, true );
            // write the data to store
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream( bytes );
            data.writeBoolean( predictiveInput );
            data.writeInt( searchPattern );
            // getDownloadDir turns a null directory into an empty string, since writeUTF needs a
            // non-null string.
            data.writeUTF( getDownloadDir() );
            data.writeBoolean( skipScreenCheck );
            // All 12 shortcut actions are written, one int each, and load() reads back the same
            // count.
            for ( int i = 0; i < shortcuts.length; i++ ) {
                data.writeInt( shortcuts[ i ] );
            }
            data.writeBoolean( showPlaylistIndex );
            data.writeBoolean( defaultEncoding );
            data.writeBoolean( timeoutEnabled );
            data.writeBoolean(keepBacklight);
            data.writeBoolean( songTicker );
            // Fills in the color-black default so exactly three ints are written; that property
            // needs at least three values.
            if(backgroundColor == null){
                backgroundColor = getBackgroundColor();
            }
            for ( int i = 0; i < 3; i++ ) {
                data.writeInt( backgroundColor[i] );
            }
            data.writeInt(cacheTime);
            data.writeBoolean(storedSkinLarge);
            data.writeBoolean(defaultSkinLarge);
            data.writeBoolean(storedSkin);
            // deviceName and deviceUrl must not be null: writeUTF would throw and the catch below
            // reports the whole save as failed.
            data.writeUTF(deviceName);
            data.writeUTF(deviceUrl);
            data.writeBoolean(connectOnStartup);
            byte[] dataBytes = bytes.toByteArray();

            // save data into record store
            if ( store.getNumRecords() < 1 ) {
                // In a fresh store the first added record gets id 1, which is where load() and
                // clearRecords look.
                store.addRecord( dataBytes, 0, dataBytes.length );
            } else {  // settings record already present
                store.setRecord( 1, dataBytes, 0, dataBytes.length );
            }
            dataLoaded = true;
        } catch ( Exception ex ) {
            // wrap any failure
            throw new IOException( "Unable to write data" );
        } finally {
            // Close errors are swallowed, so a completed write is still reported as successful.
            if ( store != null ) {
                try {
                    store.closeRecordStore();
                } catch ( RecordStoreNotOpenException ex ) {}
                catch ( RecordStoreException ex1 ) {}
            }
        }
    }

    /**
     * Reads the application properties and then the settings record. The property table is built
     * before the store is opened, so property fallbacks work even when no record exists or reading
     * it fails.
     */
    public final void load() throws IOException {
        RecordStore store = null;
        appProperties = parseProperties( new InputStreamReader( getClass()
                .getResourceAsStream( "/application.txt" ) ) );
        try {
            store = RecordStore.openRecordStore( recordStoreName, true );
            if ( store.getNumRecords() < 1 ) {  // no settings stored yet
                // Nothing stored: the constructor defaults stay in place and dataLoaded stays
                // false.
                return;
            }
            // settings record is available
            byte[] dataBytes = store.getRecord( 1 );
            if ( dataBytes != null ) {
                // read the settings values from byte array
                ByteArrayInputStream bytes = new ByteArrayInputStream( dataBytes );
                DataInputStream data = new DataInputStream( bytes );
                // Fields are read in exactly the order save() wrote them; a record shorter than
                // this layout makes a read throw, leaving the fields read so far already assigned.
                predictiveInput = data.readBoolean();
                searchPattern = data.readInt();
                downloadDir = data.readUTF();
                skipScreenCheck = data.readBoolean();
                for ( int i = 0; i < shortcuts.length; i++ ) {
                    shortcuts[ i ] = data.readInt();
                }
                showPlaylistIndex = data.readBoolean();
                defaultEncoding = data.readBoolean();
                timeoutEnabled = data.readBoolean();
                keepBacklight = data.readBoolean();
                songTicker = data.readBoolean();
                backgroundColor = new int[3];
                for ( int i = 0; i<backgroundColor.length; i++ ) {
                    backgroundColor[i] = data.readInt();
                }
                cacheTime = data.readInt();
                storedSkinLarge = data.readBoolean();
                defaultSkinLarge = data.readBoolean();
                storedSkin = data.readBoolean();
                deviceName = data.readUTF();
                deviceUrl = data.readUTF();
                connectOnStartup = data.readBoolean();
                dataLoaded = true;
            }
        } catch ( Exception ex ) {
            // Any failure, including a truncated record, is reported as one IOException without
            // its cause.
            throw new IOException( "Unable to load data" );
        } finally {
            if ( store != null ) {
                try {
                    store.closeRecordStore();
                } catch ( RecordStoreNotOpenException rsnoe ) {
                    rsnoe.printStackTrace();
                } catch ( RecordStoreException rse ) {
                    rse.printStackTrace();
                }
            }
        }

    }

    /**
     * Stored skins come from record 3; otherwise the image is the bundled PNG named by the first
     * skin-name value, so skin-name blue gives /blue.png.
     */
    public final Image loadSkinImage( boolean fromRecordStore ) throws IOException {
        if ( fromRecordStore ) {
            byte[] imageData;
            imageData = readRecord( 3 );
            return Image.createImage( imageData, 0, imageData.length );
        } else {
            return Image.createImage( getClass()
                    .getResourceAsStream( "/" + getAppString( "skin-name", 0 ) + ".png" ) );
        }
    }

    /**
     * Replaces skinProperties from record 2 or from the bundled /<skin-name>.txt, both parsed the
     * same way as the application properties.
     */
    public final void loadSkinProperties( boolean fromRecordStore ) throws IOException {
        ByteArrayInputStream bytes = null;
        InputStreamReader read = null;
        if ( fromRecordStore ) {  // if text from record store
            bytes = new ByteArrayInputStream( readRecord( 2 ) );
            read = new InputStreamReader( bytes );
        } else {
            read = new InputStreamReader( getClass()
                    .getResourceAsStream( "/" + getAppString( "skin-name", 0 ) + ".txt" ) );
        }
        skinProperties = parseProperties( read );
    }

    /**
     * Splits the text into lines at any control character or at end of input, and each line into
     * tokens at spaces. The first token is the key, lower-cased with its last character dropped;
     * the rest become the value array. For example the line "Icon-Size: 16" yields key icon-size
     * with values {"16"}, and with CR LF endings the LF finds an empty buffer and adds nothing.
     */
    private static Hashtable parseProperties( InputStreamReader read ) throws IOException {
        Hashtable hash = new Hashtable();
        int ch;
        StringBuffer buffer = new StringBuffer();
        Vector values = new Vector();
        do {
            ch = read.read();
            // A space, or a line end after a non-empty token, closes the current token; two spaces
            // in a row add an empty token.
            if ( ' ' == ch || ( buffer.length() > 0 && ch < ' ' ) ) {
                String value = buffer.toString();
                values.addElement( value );
            }
            // Line end with a pending token turns the collected tokens into one entry; a repeated
            // key keeps the later line.
            if ( buffer.length() > 0 && ch < ' ' ) {
                String key = (String)values.elementAt( 0 );
                key = key.toLowerCase();
                // Drops the key token's final character, e.g. the colon in "Icon-Size:".
                key = key.substring( 0, key.length() - 1 );
                values.removeElementAt( 0 );
                String[] toReturn = new String[ values.size() ];
                values.copyInto( toReturn );
                hash.put( key.toLowerCase(), toReturn );
                values.setSize( 0 );
            }
            // Any character above space, including non-ASCII ones, belongs to a token; spaces and
            // control characters reset the buffer.
            if ( ch > ' ' ) { // add character to the buffer till a token separater is found
                buffer.append( ( char ) ch );
            } else {
                buffer.setLength( 0 );
            }
        } while ( ch > -1 );
        read.close();
        return hash;
    }

    /**
     * Cuts the vertical strip named by icon-file into square icons of icon-size pixels, top to
     * bottom, and caches them. A 160-pixel-high strip with icon-size 16 gives 10 icons; leftover
     * rows below the last full icon are ignored. If the file cannot be read the method returns
     * null and tries again on the next call.
     */
    public final Image[] getSkinIcons() {
        Image image;
        int iconSize;
        if ( skinIcons == null ) {
            iconSize = getIntArrayProperty( "icon-size" )[ 0 ];
            try {
                image = Image.createImage( getAppString( "icon-file", 0 ) );
                skinIcons = new Image[ image.getHeight() / iconSize ];
                int top = 0;
                for ( int i = 0; i < skinIcons.length; ++i ) {
                    Image icon = Image.createImage( image, 0, top, iconSize, iconSize, 0 );
                    skinIcons[ i ] = icon;
                    top += iconSize;
                }
            } catch ( IOException ex1 ) {}
        }
        return skinIcons;
    }

    /**
     * Converts every value of key to an int. The key is lower-cased to match the stored keys; a
     * missing key throws NullPointerException and a non-numeric value NumberFormatException.
     */
    private static int[] toIntArray( Hashtable h, String key ) {
        String[] num = (String[])h.get( key.toLowerCase() );
        int[] toReturn = new int[ num.length ];
        for ( int i = 0; i < toReturn.length; ++i ) {
            toReturn[ i ] = Integer.parseInt( num[ i ] );
        }
        return toReturn;
    }

    public final int[] getIntArrayProperty( String key ) {
        return toIntArray( appProperties, key );
    }

    public final int[] getSkinIntArray( String key ) {
        return toIntArray( skinProperties, key );
    }

    public final String getSkinString( String key, int idx ) {
        return lookupString( skinProperties, key, idx );
    }

    public final String[] getSkinArray( String key ) {
        return (String[])skinProperties.get( key.toLowerCase() );
    }

    public final String getAppString( String key, int idx ) {
        return lookupString( appProperties, key, idx );
    }

    public final String[] getAppArray( String key ) {
        return lookupArray( appProperties, key );
    }

    /**
     * Returns null when the key is missing or idx is past the last value. Unlike toIntArray and
     * getSkinArray, the key is not lower-cased here, so it must already be lower case to match
     * parsed keys.
     */
    private static String lookupString( Hashtable h, String key, int idx ) {
        String value = null;
        String[] values = (String[])h.get( key );

        if ( values != null ) {
            if ( idx < values.length ) {
                value = values[ idx ];
            }
        }
        return value;
    }

    private static String[] lookupArray( Hashtable h, String key ) {
        return (String[]) h.get( key );
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Stores data at index in an existing store, opened without creating, so load() or save() must
     * have created it. When the store holds fewer than index records the data is added and gets
     * the next free id, not necessarily index: with only the settings record, writing index 2 and
     * then index 3 lands them at ids 2 and 3, so the skin records must be written in that order.
     */
    public final void writeRecord( byte[] dataBytes, int index ) throws IOException {

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore( recordStoreName, false );
            if ( store.getNumRecords() < index ) {
                store.addRecord( dataBytes, 0, dataBytes.length );
            } else {  // record already present
                store.setRecord( index, dataBytes, 0, dataBytes.length );
            }
        } catch ( RecordStoreException rse ) {
            throw new IOException( "Error accessing record store," + rse.getMessage() );
        } finally {
            if ( store != null ) {
                try {
                    store.closeRecordStore();
                } catch ( RecordStoreException rse ) {
                    // A close failure is also reported, replacing any exception thrown in the try
                    // block.
                    throw new IOException( "Error closing record store," + rse.getMessage() );
                }
            }
        }
    }

    public final int getRecordCount() throws IOException {
        int count;
        RecordStore store = null;
        count = -1;
        try {
            // Opened without creating, so a store that does not exist yet is reported as an
            // IOException.
            store = RecordStore.openRecordStore( recordStoreName, false );
            count = store.getNumRecords();
            store.closeRecordStore();
        } catch ( RecordStoreException rse ) {
            throw new IOException( "Error accessing record store," + rse.getMessage() );
        }
        return count;
    }

    public final void clearRecords() throws IOException {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore( recordStoreName, false );
            // Needs record 1 to exist; otherwise getRecord throws before the store is deleted and
            // its contents stay as they were.
            byte[] settings = store.getRecord( 1 );
            store.closeRecordStore();
            // record ids are never reused: start the store anew with the settings, so that
            // the skin parts are stored as records 2 and 3 again
            RecordStore.deleteRecordStore( recordStoreName );
            store = RecordStore.openRecordStore( recordStoreName, true );
            store.addRecord( settings, 0, settings.length );
            store.closeRecordStore();
        } catch ( RecordStoreException rse ) {
            throw new IOException( "Error accessing record store," + rse.getMessage() );
        }
    }

    private byte[] readRecord( int index ) throws IOException {
        RecordStore store = null;
        byte[] dataBytes = null;
        try {
            // Opens with create set, so a missing store is created empty; an absent record id
            // throws, and the exception is reported as an IOException.
            store = RecordStore.openRecordStore( recordStoreName, true );
            dataBytes = store.getRecord( index );
        } catch ( RecordStoreException rse ) {
            throw new IOException( "Unable to open record store," + rse.getMessage() );
        } finally {
            if ( store != null ) {
                try {
                    store.closeRecordStore();
                } catch ( RecordStoreException rse ) {}
            }
        }
        return dataBytes;
    }

    public final String getDownloadDir() {
        if(downloadDir == null){
            // The empty string is kept in the field itself, so later reads and save() see ""
            // rather than null.
            downloadDir ="";
        }
        return downloadDir;
    }

}
