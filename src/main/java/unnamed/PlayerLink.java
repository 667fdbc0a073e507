/*
 * Drives a remote media player over a transport as an event listener. Type-2, type-3 and type-4
 * events from the bus are routed to state handling, command execution or connection control, and
 * other types are forwarded. A command's event code picks its command word from COMMANDS, which is
 * sent through Transport. Replies framed by a seven-byte ACK header are parsed into tables, entry
 * trees or arrays and posted back as type-5 events. The connection state, the shared 512-byte
 * buffer and the last-activity time are shared across calls. A connect, whose handshake sends CHCK
 * while in state 1, must succeed before other commands run.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.bluetooth.BluetoothStateException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Controller to manage the low level transport works as an EventListener
 * 
 */
public final class PlayerLink implements EventListener 
{
   /**
    * Connection phase: 0 is disconnected, 1 is handshake in progress and 2 is connected. Only 2
    * counts as connected, but handleCommand also accepts commands in 1 so that the handshake can
    * run.
    */
   private int state;
   private Transport transport;
   private EventBus eventBus;
   public String deviceName;
   /**
    * Scratch buffer shared by every reply parser and by the local skin reader, so these calls must
    * not overlap. Its 512-byte size caps each read chunk, and readInfo uses that size to detect
    * the end of the title.
    */
   private byte[] buffer = new byte[512];
   /**
    * Time the last reply data arrived. copyStream treats three seconds without an update as the
    * end of a stream.
    */
   private long lastActivity;
   public boolean active;
   /**
    * Free-memory floor in bytes for readList; if free memory is still below it after a garbage
    * collection, the rest of the list is discarded.
    */
   private long memoryThreshold = 8096L;
   
   /**
    * Indexed by the event code in handleCommand, so order matters: code 0 sends "CHCK" and code 26
    * sends "STOP". Codes 30 and 31 reuse "DOWN" for remote skin and playlist-file reads. Code 33
    * maps to an empty string, which makes loadSkin read from local storage instead of the link.
    */
   public static final String[] COMMANDS = 
   {
      "CHCK",
      "DINF",
      "DLST",
      "DOWN",
      "FADE",
      "FFWD",
      "FINF",
      "GVOL",
      "INFO",
      "INF2",
      "LADD",
      "LIST",
      "NEXT",
      "PAUS",
      "PLAY",
      "PLEN",
      "PLST",
      "PREV",
      "REPT",
      "RMAL",
      "RWND",
      "SHFL",
      "SEEK",
      "SHUT",
      "STEN",
      "SLCT",
      "STOP",
      "STRT",
      "VOLM",
      "VERS",
      "DOWN",
      "DOWN",
      "",
      ""
   };
   
   public PlayerLink(EventBus eventBus) 
   {
      state = 0;
      transport = new Transport(this);
      this.eventBus = eventBus;
   }
   
   /**
    * Opens the transport and enters state 1 so handleCommand accepts the CHCK check (code 0). Only
    * after a 'Y' reply does it record the device name and move to state 2. A failure propagates
    * with state left at 1 and deviceName unchanged. It throws if a connection already exists.
    */
   private void connect(String device) throws IOException
   {
      if(isConnected())
      {
         throw new IOException("Device already connected");  
      }
      
      transport.connect(device);
      
      state = 1;
      log("sending handshake command");
      handleCommand(new AppEvent(this, 3, 0));
      this.deviceName = device;
      this.state = 2;
      log("handshake ok.");
   }
   
   /**
    * True when reply data arrived within the last 3000 ms; for example, data at t=10000 keeps it
    * true until t=12999.
    */
   public final boolean isRecentlyActive() {
      if(System.currentTimeMillis() - lastActivity < 3000L)
         return true;
      return false;
   }
   
   private void reconnect() throws IOException
   {
      // Reconnect reuses the name stored by the last successful connect, since disconnect does not
      // clear it.
      if(deviceName == null)
      {
         throw new IOException("No device set for reconnect");
      }
      connect(deviceName);
   }
   
   
   public final void start() throws IOException
   {
      // The active flag is set before the transport starts, so it stays true even when starting
      // fails.
      active = true;
      try
      {
         transport.start();
      }
      catch(BluetoothStateException e)
      {
         // The Bluetooth error is rewrapped so callers only deal with IOException, and only its
         // message is carried over.
         throw new IOException(e.getMessage());
      }
   }
   
   public final Hashtable getDevices() 
   {
      // Returns the transport's own table object.
      return transport.devices;
   }

   public final void stop()
   {
      transport.stop();
      active = false;
   }
   
   
   /**
    * Interprets response from server after a normal command
    * @param in
    * @throws IOException
    */
   private void awaitAck(DataInputStream in) throws IOException
   {
      //read first char if its "Y" then OK
      in.readFully(buffer, 0, 1);
      
      // Any first byte other than 'Y' fails the check; on success a type 4, code 12 event is
      // posted.
      if('Y' != (char) buffer[0])
      {
         throw new IOException("No Server response");
      }
      post(4, 12, null);
   }
   
   private void post(int type, int code, Object payload)
   {
      eventBus.post(new AppEvent(this, type, code, payload));
   }
   
   /**
    * Runs one command event. The payload's type must match the code: byte[] arguments for most,
    * Integer for SEEK, String[] for skins, FileEntry for code 31 and Object[] {path, args} for
    * DOWN, otherwise a ClassCastException escapes.
    */
   private void handleCommand(AppEvent cmdEvent) throws IOException
   {
      final int cmd = cmdEvent.code;
      final Object payload = cmdEvent.payload;
      final Task runnable = cmdEvent.task;
	      
      // Outside a connection and outside the handshake, the command is dropped and disconnect
      // posts the disconnect notice instead of an error.
      if(!isConnected() && state != 1)
      {
         disconnect();
         return;
      }
      
      try 
      {
         // getBytes uses the platform default encoding; every entry in COMMANDS is plain ASCII.
         final byte[] cmdBytes = COMMANDS[cmd].getBytes();
         DataInputStream in = null;
         
         switch (cmd) {
            case 0://CHCK
               in = transport.request(cmdBytes);
               awaitAck(in);
               log("server check ok");
               break;
            case 1://DINF
               handleDinf(cmdBytes);
               break;
            case 2://DLST
               {
                  // The payload bytes go out as arguments, and the root of the received tree is
                  // posted as type 5, code 2.
                  FileEntry entry = readList(cmdBytes, (byte[]) payload);
                  eventBus.post(new AppEvent(this, 5, 2, entry)); 
                  break;
               }
            case 3://DOWN
               {
                  Object [] params = (Object []) payload;
                  // params[0] is the local file URL written to, and params[1] holds the argument
                  // bytes sent with DOWN.
                  String savePath = (String) params[0];
                  saveFile(cmdBytes, (byte[]) params[1], savePath);
                  eventBus.post(new AppEvent(this, 5, 3));
                  break;
               }
            case 4://FADE
            case 5://FFWD
            case 12://NEXT
            case 13://PAUS
            case 14://PLAY
            case 17://PREV
            case 18://REPT
            case 19://RMAL
            case 20://RWND
            case 21://SHFL
            case 23://SHUT
            case 24://STEN
            case 25://SLCT
            case 26://STOP
            case 28://VOLM
               //no server response is read for these commands
               transport.requestWithArgs(cmdBytes, (byte[]) payload);
               break;
            case 7://GVOL
               {
                  // A GVOLNAK reply yields -1, which is posted like any other volume.
                  int volume = readVolume(cmdBytes);
                  eventBus.post(new AppEvent(this, 5, 7, new Integer(volume))); 
                  break;
               }
            case 8://INFO
            case 9://INF2
               {
                  // INF2 shares INFO's parser, and results from both are posted under code 8.
                  Hashtable status = readInfo(cmdBytes);
                  eventBus.post(new AppEvent(this, 5, 8, status)); 
                  break;
               }
            case 10://LADD
               // A raw byte[] payload is sent as one request with no completion event; only the
               // FileEntry[] form posts one.
               if(payload instanceof byte[])
               {
                  transport.requestWithArgs(cmdBytes, (byte[]) payload);
               }
               if(payload instanceof FileEntry[])
               {
                  FileEntry[] items = (FileEntry[]) payload;
                  // Items that are neither audio files nor URLs are skipped. Each sent item adds a
                  // 500 ms pause, so ten sendable items take at least five seconds.
                  for(int i=0; i < items.length; i++)
                  {
                     FileEntry item = items[i];
                     if(AppUtils.isAudioFile(item) || AppUtils.isUrl(item)) 
                     {
                        transport.requestWithArgs(cmdBytes, AppUtils.getPath(item));
                        //delay each item by half a second
                        AppUtils.sleep(500L);
                     }
                  }
                  // The completion event carries the originating task as its payload.
                  eventBus.post(new AppEvent(this, 5, 10, runnable));
               }
               break;
            case 11://LIST
               {
                  FileEntry entry = readList(cmdBytes, null);
                  eventBus.post(new AppEvent(this, 5, 11, entry)); 
                  break;
               }
            case 16://PLST
               {
                  // The posted array holds the declared length as an Integer and the parsed
                  // playlist root.
                  Object [] response = readPlaylist(cmdBytes);
                  eventBus.post(new AppEvent(this, 5, 16, response)); 
                  break;
               }
            case 22://SEEK
               seek(cmdBytes, (Integer) payload);  
               break;
            case 27://STRT
               // STRT posts its completion event as soon as the request is sent, without reading a
               // reply.
               this.transport.requestWithArgs(cmdBytes, (byte[]) payload);
               eventBus.post(new AppEvent(this, 5, 27));
               break;
            // Code 30 fetches both skin files over the link, while code 33 has an empty command
            // word and loads them from the download directory. Both post completion under code 30.
            case 30:
            case 33:
               loadSkin(cmdBytes, (String[]) payload);
               eventBus.post(new AppEvent(this, 5, 30));
               break;
            case 31:
               {
                  // Reads a playlist file stored on the player; relative lines in it resolve
                  // against that file's folder.
                  FileEntry entry = readEntry(cmdBytes, (FileEntry) payload);
                  eventBus.post(new AppEvent(this, 5, 31, entry));
                  break;
               }
            default:
               break;    
         } 
      } catch (IOException e) 
      {
         // Every IO failure is rewrapped with an "IO Error" prefix and the original message
         // appended directly after it.
         throw new IOException("IO Error"+e.getMessage());
      } 
      
   }
   
   private void seek(byte [] cmd, Integer offset) throws IOException
   {
      log("seek:"+offset.toString());
      transport.requestWithArgs(cmd, AppUtils.intToBytes(offset.intValue()));
   }
   
   private void handleDinf(byte [] cmd) throws IOException
   {
      DataInputStream in = transport.request(cmd);
      // The reply must start with "DINFACK", followed by three big-endian ints: bit rate, sample
      // rate and channel count, posted as int[3] under code 1.
      in.readFully(buffer, 0, 7);
      lastActivity = System.currentTimeMillis();
      if(!"DINFACK".equals(new String(buffer, 0, 7)))
      {
         throw new IOException("Protocol Error");
      }
      
      int bitRate = in.readInt();
      int sampleRate = in.readInt();
      int channels = in.readInt();
      int songInfo[] = new int[]{bitRate, sampleRate, channels};
      eventBus.post(new AppEvent(this, 5, 1, songInfo));
      log("send rx dinf");
   }
   
   /**
    * Loads two skin files and stores each in record i+2, so records 2 and 3. The first file gets
    * an appended "skinname:" line holding its base name. Any failure closes the file and clears
    * all stored records before rethrowing.
    */
   private void loadSkin(byte [] cmd, String [] paths) throws IOException
   {
      FileConnection skinFile = null;
      try
      {
         String skinPath = null;
         // paths must hold at least two entries; any further ones are ignored.
         for(int i=0; i < 2; i++) //load only first 2 skin files
         {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            skinPath = paths[i];
            if(cmd.length < 1) //no command: read the skin from local storage
            {
               int numRead = -1;
               try {
                  // Local files are looked up in the download directory by the name
                  // FileEntry.baseName returns, minus one leading backslash; "\\skin.txt" becomes
                  // download dir + "skin.txt".
                  String filter = FileEntry.baseName(skinPath);
                  if(filter.startsWith("\\"))
                  {
                     filter = filter.substring(1);
                  }
                  skinFile = (FileConnection) Connector.open(App.getInstance().getDownloadDir() + filter);
                  log(filter+" exists="+skinFile.exists());
                  InputStream in = skinFile.openInputStream();
                  while ((numRead = in.read(buffer)) > -1) {
                     out.write(buffer, 0, numRead);
                  }
                  in.close();
               } catch (Exception e) {
                  log("msg:"+e.getMessage());
                  // Any local read problem becomes a bare IOException, which the outer handler
                  // turns into a skin load failure.
                  throw new IOException();
               } 
            } else {
               
               // The path is sent length-encoded, and the reply uses the DOWNACK framing that
               // copyStream reads.
               DataInputStream in = transport.requestWithArgs(cmd, AppUtils.encodeWithLength(paths[i]));
               copyStream(in, out);
            }
            
            if(i == 0) //first file
            {
               String name = FileEntry.baseName(skinPath);
               out.write("\nskinname: ".getBytes());
               out.write(name.getBytes());
               out.write("\n".getBytes());
               out.flush();
            }
            App.getInstance().writeRecord(out.toByteArray(), i+2);
            AppUtils.closeStream(out);
            AppUtils.closeConnection(skinFile);
         }
      } catch (Exception e) 
      {
         AppUtils.closeConnection(skinFile);
         //the skin will not load, remove the stored skin data
         App.getInstance().clearRecords();
         throw new IOException("Unable to load skin: "+e.getMessage());
      }
   }
   
   /**
    * Downloads the named file's text and parses it as a playlist. The default path is the full
    * path up to and including the last backslash: "E:\\Music\\mix.m3u" gives "E:\\Music\\", and a
    * path without a backslash gives "".
    */
   private FileEntry readEntry(byte [] cmd, FileEntry entry) throws IOException   
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
      DataInputStream in = transport.requestWithArgs(cmd, AppUtils.encodeWithLength(entry.getFullPath()));
      copyStream(in, out);
      String response = AppUtils.bytesToString(out.toByteArray());
      AppUtils.closeStream(out);
      return parsePlaylist(response, 
            entry.getFullPath().substring(0, entry.getFullPath().lastIndexOf('\\') + 1) 
            );
   }
   
   private void saveFile(byte[] cmd, byte[] payload, String savePath) throws IOException
   {
      OutputStream out = null;
      FileConnection file = null;
      try
      {
         log("Opening :"+savePath);
         // create throws when the file already exists, and that case truncates it to zero length
         // so the download overwrites the file rather than appending to it.
         file = (FileConnection) Connector.open(savePath, Connector.WRITE); 
         try {
            file.create();
         } catch (IOException e) { //the file is there already: overwrite it
            file.truncate(0);
         }
         out = file.openOutputStream();
         DataInputStream in = transport.requestWithArgs(cmd, payload);
         copyStream(in, out);
      }  catch (Exception e) 
      {
         log(e.getClass().getName()+":df:"+e.getMessage());
         // Every failure, including transport IO errors, surfaces as a SecurityException with an
         // empty message, which safeHandle reports as an access error.
         throw new SecurityException("");
      }
      finally 
      {
         // Stream and connection are closed on both success and failure.
         AppUtils.closeStream(out);
         AppUtils.closeConnection(file);
      }
   }
   
   /**
    * Expects "DOWNACK", then copies raw bytes with no length header. The end is inferred when no
    * data arrives for three seconds, so a stalled transfer ends without an error and leaves
    * partial output.
    */
   private void copyStream(DataInputStream in, OutputStream out) throws IOException 
   {
      in.readFully(buffer, 0, 7);
      lastActivity = System.currentTimeMillis();
      if(!"DOWNACK".equals(new String(buffer, 0, 7)))
      {
         throw new IOException("Protocol Error");
      }
      
      int read = -1;
      int available = 0;
      do {
         // Polls every 30 ms until bytes are available or the three-second window lapses.
         while(isRecentlyActive() && available < 1) 
         {
            AppUtils.sleep(30L);//wait for data to come in ..
            available = in.available();
         }
         available = in.available();
         if(available > 0) {
             // Each pass reads at most 512 bytes.
             if(available > buffer.length)
             {
                available = buffer.length;
             }
             read = in.read(buffer, 0, available);
             lastActivity = System.currentTimeMillis();
         }
         // A pass that found no data writes nothing; the outer loop then ends once the activity
         // window lapses.
         if(available > 0) {
            out.write(buffer, 0, read); 
            out.flush();//save to storage
         }
      } while(isRecentlyActive());
   }
   
   /**
    * Receives a list of items and builds a tree of entries from it
    * @param cmdOut
    * @param payload
    * @return the root entry of the received list
    * @throws IOException
    */
   private FileEntry readList(final byte[] cmdOut, byte[] payload) throws IOException 
   {
      // Placeholder root, returned when the list ends before any entry is built.
      FileEntry currentItem = AppUtils.createEntry(null, 0, null);
      DataInputStream in = transport.requestWithArgs(cmdOut, payload);
      
      // Eight bytes are read but only the first seven are compared; the eighth is the first
      // entry's flags byte.
      in.readFully(buffer, 0, 8);
      lastActivity = System.currentTimeMillis();
      if(!"LISTACK".equals(new String(buffer, 0, 7)))
      {
         throw new IOException("Protocol Error");
      }
      
      //the byte after the acknowledge holds the flags of the first entry
      byte flags = buffer[7];
      // readMode keeps its value across reads, so a name or its terminator split between two
      // chunks is still assembled correctly.
      byte readMode = 0;//0=reading entry chars,1=entry complete
      ByteArrayOutputStream bytesRead = new ByteArrayOutputStream(512);
      String listItem = null;
      int read = 0;
      int offset = 0;

      do {
         
         //it is saved into internal buffer
         read = in.read(buffer);
         lastActivity = System.currentTimeMillis();
         offset = 0;
         // An entry is built on the pass after its 0 terminator; at that point offset points at
         // the next flags byte.
         while(read > -1 && offset < read) //read chars of single file name
         {
            if(readMode==0) {//reading chars of list entry
               //a 0 byte ends the entry name
               if(buffer[offset]==0)
               {
                  readMode = 1;
               } else {
                  bytesRead.write(buffer, offset, 1);
               }
               offset++;
               continue;
            }
            readMode = 0;
            // Only the high nibble selects placement; createEntry receives the whole flags byte.
            int type = flags & 0xF0;
            listItem = AppUtils.bytesToString(bytesRead.toByteArray());
            bytesRead.reset();//reuse
            log("e:"+listItem);
            if(type == 0)
            {
               // A type-0 entry replaces currentItem with a new parentless entry. The final climb
               // returns the root of the tree that holds the last entry.
               currentItem = AppUtils.createEntry(null, flags, listItem);
            } else if (type == 16) 
            {
               
               FileEntry child = AppUtils.createEntry(currentItem, flags, listItem);
               
               // An unsupported type-2 entry is not attached, but it still becomes currentItem, so
               // later child entries hang off the unattached node.
               if(isPlayable(child)) 
               {
                  currentItem.addChild(child, false);
               }
               currentItem = child;
            } else if (type == 32) 
            {
               
               FileEntry child = AppUtils.createEntry(currentItem, flags, listItem);
               
               if(isPlayable(child))
               {
                  currentItem.addChild(child, false);
               } 
               currentItem = child;
            } else if(type == 48) 
            {
               //move up to the enclosing level
               while(currentItem.getAttributes() == 64 || 
                     currentItem.getAttributes() == 32) {
                  currentItem = currentItem.parent;
               }
               
               FileEntry child = AppUtils.createEntry(currentItem.parent, flags, listItem);
               
               if(isPlayable(child)) 
               {
                  currentItem.parent.addChild(child, false);
               } 
               currentItem = child;
            } else if(type == 64) 
            {
               //move up to the enclosing level
               while(currentItem.getAttributes() == 64 || 
                     currentItem.getAttributes() == 32) {
                  currentItem = currentItem.parent;
               }
                
               FileEntry child = AppUtils.createEntry(currentItem.parent, flags, listItem);
               
               if(isPlayable(child)) 
               {
                  currentItem.parent.addChild(child, false);
               }
               currentItem = child;
            }
            
            // Reads the next flags byte; unless it marks the end, it is consumed and name reading
            // resumes.
            flags = buffer[offset];
            if((flags & 0xF0) != 0xF0) {
               offset++;
            } else {
               break;
            }
         }
         
         // Checked once per chunk. If free memory stays below the threshold after System.gc, the
         // rest of the reply is read and discarded so the link stays in step, and the partial tree
         // is returned.
         if(Runtime.getRuntime().freeMemory() < memoryThreshold) 
         {
            System.gc();
            if(Runtime.getRuntime().freeMemory() < memoryThreshold) 
            {
               while ((read = in.read(buffer)) > -1);
               break;
            }
         }
      } while ( ((flags & 0xF0) != 0xF0) && read > 0 );
         
      //move up to the root node
      while(currentItem != null && currentItem.parent != null) {
         currentItem = currentItem.parent;
      }
      
      AppUtils.closeStream(bytesRead);
      return currentItem;
   }
   
   /**
    * Builds a one-level list of the download directory's files, hidden ones included, as type-2
    * children. It hands the list to the event's task by setting result and calling execute on the
    * current thread. The task runs even when the listing failed.
    */
   private static void loadLocalPlaylist(AppEvent cmd) 
   {
      FileEntry root = AppUtils.createEntry(null, 1, App.getInstance().getDownloadDir());
      FileConnection connection = null;
      try {
         Enumeration resultset;
         connection = (FileConnection) Connector.open(App.getInstance().getDownloadDir());         
         String filter = "*";
         String item = null;
         resultset = connection.list(filter, true);
         while(resultset.hasMoreElements()) 
         {
            item = (String) resultset.nextElement();
            //skip directory entries
            if(!item.startsWith("/") && !item.endsWith("/"))
            {
               FileEntry child = AppUtils.createEntry(root, 2, item);
               root.addChild(child, false);
            }
         }
      } catch (IOException e) 
      {
         //a failed listing leaves the root without children
      } finally {
         AppUtils.closeConnection(connection);
      }
      
      root.resetPage();
      cmd.task.result = root;
      cmd.task.execute();
   }
   
   /**
    * Rejects only type-2 entries that AppUtils.isSupported refuses; every other type passes.
    */
   private static boolean isPlayable(FileEntry item)
   {
      if(item.getType() == 2 && !AppUtils.isSupported(item))
      {
         return false;
      }
      
      return true;
   }
   
   /**
    * Reply: "PLSTACK", a 16-bit count returned as list[0], then playlist text read chunk by chunk
    * until a chunk's last byte is 0. Each chunk adds a 250 ms pause. The count is passed through
    * without being compared with the parsed entries.
    */
   private Object[] readPlaylist(byte[] cmd) throws IOException
   {
      DataInputStream in = transport.request(cmd);
      in.readFully(buffer, 0, 7);
      lastActivity = System.currentTimeMillis();
      if(!"PLSTACK".equals(new String(buffer, 0, 7)))
      {
         throw new IOException("Protocol Error");
      }
      short length = in.readShort();
      int read = -1; 
      ByteArrayOutputStream out = new ByteArrayOutputStream(120);
      do {
         read = in.read(buffer);
         lastActivity = System.currentTimeMillis();
         if(read > 0) out.write(buffer, 0, read);
         AppUtils.sleep(250L);
      } while(read > 0 && buffer[read-1] != 0);
      String response = AppUtils.bytesToString(out.toByteArray());
      AppUtils.closeStream(out);
      
      Object[] list = new Object[2];
      list[0] = new Integer(length);
      list[1] = parsePlaylist(response, null);
      return list;
   }
   
   /**
    * Splits the text on '\n' and turns non-comment lines into type-2 children of a new root. A
    * "#EXTINF:" line names the next path line with its text after the first comma, and other lines
    * starting with '#' are ignored. Text after the last newline is not used.
    * "#EXTINF:200,Intro\nintro.mp3\n" with indexing on gives one child shown as "1. Intro".
    */
   private FileEntry parsePlaylist(final String response, 
		   final String defaultPath) 
   {
      FileEntry list = new FileEntry(null, 0, "", null);
      int itemIndex = 0;
      StringBuffer item = new StringBuffer(100);
      String listItem = null;
      String displayName = null;
      for(int i=0; i < response.length(); i++)
      {
         if(response.charAt(i) == '\n')
         {
            listItem = item.toString().trim();
            if(listItem.startsWith("#EXTINF:"))
            {
               displayName = listItem.substring(
               listItem.indexOf(',') + 1);
               // The number is assigned when the name is set, so an EXTINF line and its path line
               // share one number.
               displayName = withIndex(displayName, ++itemIndex);
            } else if(!listItem.startsWith("#")) {
               if(displayName == null) {
            	   if(AppUtils.isAudioFileName(listItem))
            	   {
            		   //get base name
            		   displayName = FileEntry.baseName(listItem);
            		   displayName = AppUtils.stripExtension(displayName);
            		   displayName = withIndex(displayName, ++itemIndex);
            	   } else {
	                  //use the entry itself as display name
	                  displayName = withIndex(listItem, ++itemIndex);
            	   }
               }
               //this is a new list item
               if(defaultPath != null && !(listItem.startsWith("\\") || listItem.indexOf(':') > -1)) {
            	   listItem = defaultPath + listItem;
               }
               final FileEntry child = new FileEntry(null, 2, listItem, null, displayName);
               list.addChild(child, false);
               displayName = null;//reset for the next entry
            } 
            
            item.setLength(0);
         } else {
            item.append(response.charAt(i));
         }
      }
      
      log("done plst");
      return list;
   }
   
   /**
    * Prefixes a 1-based position when the app's showPlaylistIndex is set: ("Song", 3) gives "3.
    * Song".
    */
   private static String withIndex(final String listItem, 
      final int itemIndex)
   {
      if(App.getInstance().showPlaylistIndex)
      {
         final StringBuffer b = new StringBuffer(String.valueOf(itemIndex));
         b.append(". ");
         b.append(listItem);
         return b.toString();
      } else {
         return listItem;
      }
   }

   /**
    * "GVOLNAK" yields -1, and "GVOLACK" is followed by one unsigned byte from 0 to 255. Any other
    * header throws with the received text.
    */
   private int readVolume(byte[] cmd) throws IOException   
   { 
	   DataInputStream in = transport.request(cmd);
	   in.readFully(buffer, 0, 7);
	   
	   if("GVOLNAK".equals(new String(buffer, 0, 7)))
	   {
		   return -1;
	   }
	   else if(!"GVOLACK".equals(new String(buffer, 0, 7)))
	   {
		   throw new IOException("Invalid response:"+new String(buffer, 0, 7));
	   }
	   
	   int volume = in.readUnsignedByte();	   
	   return volume;
   }

   /**
    * After "INFOACK" the reply holds: a state byte (bit 0 playing, bit 1 paused), the song length
    * and current position as ints, shuffle and repeat bytes (bit 0 of each), then the track name.
    * A state byte of 3 sets both PLAYSTATE and PAUSE to true.
    */
   private Hashtable readInfo(final byte[] cmdOut) throws IOException 
   {
      Hashtable status = new Hashtable();
      DataInputStream in = transport.request(cmdOut);
      StringBuffer buf = new StringBuffer(20);
      int read = 0;
      
      in.readFully(buffer, 0, 7);
      if(!"INFOACK".equals(new String(buffer, 0, 7))) 
      {
         throwProtocolError();
      }

      buf.setLength(0);
      int val = in.readUnsignedByte();
      status.put("PLAYSTATE", toBoolean(val & 1));
      status.put("PAUSE",  toBoolean(val & 2));
      
      int x = in.readInt();
      status.put("SONGLEN", new Integer(x));
      
      x = in.readInt();
      status.put("CURLEN", new Integer(x));
      
      x = in.readUnsignedByte();
      status.put("SHFL",  toBoolean(x & 1));
      
      x = in.readUnsignedByte();
      status.put("RPT",  toBoolean(x & 1));
      
      // Title chunks are read until one is shorter than the 512-byte buffer. A trailing 0 is
      // dropped from each chunk, and the bytes are decoded with the platform default encoding.
      do{
         read = in.read(buffer);
         if(read < 0)
            throwProtocolError();
         
         if (buffer[read-1] == 0) {
            read--;//drop the terminating 0
         }
         if (read > 0) {
            buf.append(new String(buffer, 0, read)); 
         }
      } while (read == buffer.length);
      status.put("TNAME", buf.toString());
      return status;
   }
   
   /**
    * Any nonzero masked value gives true.
    */
   private static Boolean toBoolean(int value)
   {
      return new Boolean(value > 0);
   }
   
   private static void throwProtocolError() throws IOException
   {
      throw new IOException("Protocol error");
   }
   
   
   /**
    * Runs a command and turns failures into events without rethrowing. Null pointer and security
    * errors post type 4, code 18 with a restart hint, and encoding errors post code 18 with their
    * own text. Other IO errors post type 4, code 11 with the message. The encoding catch must come
    * before the IOException catch because it is a subclass.
    */
   private void safeHandle(AppEvent cmd)
   {
	   try {
	        handleCommand(cmd);
	      } 
	      catch (NullPointerException e) {
		         log("NPE");
		         eventBus.post(new AppEvent(this, 4, 18, "Access Error.\nPlease restart")); 
	      }
	      catch (SecurityException e) {
		         log("SecurityException type: "+e.getClass().getName());
		         eventBus.post(new AppEvent(this, 4, 18, "Access Error.\nPlease restart")); 
	      }
	      catch (UnsupportedEncodingException e) {
	         eventBus.post(new AppEvent(this, 4, 18, "Unsupported character encoding")); 
	      }
	      catch (IOException e) {
	         log("IOException: "+e.getMessage());
	         eventBus.post(new AppEvent(this, 4, 11, e.getMessage())); 
	      }
   }
   
   /**
    * Code 13 connects to the device named in the payload, 19 reconnects to the last device, 21
    * starts the transport and 24 lists local files. An IO failure in any of them calls disconnect,
    * which resets state to 0 and posts the disconnect notice.
    */
   private void handleControl(AppEvent cmd)
   {
      try {
            final int code = cmd.code;
            Object payload = cmd.payload;
            
            switch (code) 
            {
               case 13:
                  connect((String) payload);
                  break;
               case 19:
                  reconnect();
                  break;
               case 21:
                  start();
                  break;
               case 24:
                  loadLocalPlaylist(cmd);
                  break;
               default:
                  break;
            }
         } catch (SecurityException e) {
            eventBus.post(new AppEvent(this, 4, 18, "Access denied, please restart"));
         } catch (IOException e) {
        	 log("IOException type:"+e.getClass().getName());
            disconnect();
         }
   }
   
   /**
    * Code 6 clears active and posts type 4, code 14; code 7 posts type 4, code 11; code 22 pauses
    * the transport; code 23 posts a type 2, code 22 event.
    */
   private void handleState(AppEvent cmd)
   {
	      switch (cmd.code) 
	      {
	         case 6: 
	            active = false;
	            eventBus.post(new AppEvent(this, 4, 14));
	            break;
	         case 7:
	            eventBus.post(new AppEvent(this, 4, 11));
	            break;
	         case 22:
	            transport.pause();
	            break;
	         case 23:
	            eventBus.post(new AppEvent(this, 2, 22));
	            break;
	         default:
	            break;
	      }
   }
   
   /**
    * Events this link posted are forwarded first and then still dispatched by type. Type 2 goes to
    * state handling, 3 to command execution and 4 to control, and any other type is forwarded.
    */
   public final void receiveEvent(EventBus bus, AppEvent event) 
   {
      if(event.source == this) 
      {
         //events sent by this link are forwarded
         bus.forward(event);
      }
      
      switch (event.type) 
      {
         case 2: handleState(event); break;
         case 3: safeHandle(event); break;
         case 4: handleControl(event); break;
         default: bus.forward(event); break;
      }
   }

   /**
    * Resets to state 0 and closes the transport but keeps deviceName so reconnect can reuse it,
    * then posts type 4, code 17.
    */
   public final void disconnect()
   {
      state = 0;
      transport.close();
      eventBus.post(new AppEvent(this, 4, 17));
   }
   
   public final boolean isConnected() 
   {
      return state == 2 ? true : false;
   }
   
   public final boolean isConnecting() 
   {
      return state == 1 ? true : false;
   }
   
   public final boolean hasDevice()
   {
      return deviceName != null;
   }

   /**
    * Writes each message both to standard output and to the app's log.
    */
   private static void log(String msg) 
   {
      System.out.println(msg);
      AppUtils.logMessage(msg);
   }
}
