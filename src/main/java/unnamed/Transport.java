/*
 * Finds PC servers over Bluetooth and carries the byte exchange with the chosen one. Discovery
 * runs in two stages driven by the JSR-82 callbacks. First the inquiry queues each device found.
 * Once it ends, searchNext searches the queued devices one at a time for the serial port UUID,
 * each completed search starting the next, while servicesDiscovered fills devices. When the queue
 * runs dry the link gets a type 2 event with code 6, or code 7 if the inquiry failed. After
 * connect opens a device's URL, each request writes its bytes and hands back the shared input
 * stream for the caller to read the reply.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Bluetooth (JSR-82) transport of a PlayerLink: finds the PC servers that
 * offer the serial port service and talks to the connected one.
 */
public final class Transport implements DiscoveryListener
{
   /**
    * Friendly name of each server found, mapped to its connection URL
    */
   public Hashtable devices = new Hashtable();
   private PlayerLink link;
   private DiscoveryAgent agent;
   /**
    * Devices found by the inquiry and not yet searched for services, taken in the order found.
    */
   private Vector toSearch = new Vector();
   /**
    * Id of the running service search, or -1 while none runs; pause uses it to pick which search
    * to cancel.
    */
   private int searchId = -1;
   /**
    * Set by stop so that the end of the discovery is not reported to the link.
    */
   private boolean stopped;
   private StreamConnection connection;
   private DataInputStream in;
   private DataOutputStream out;

   public Transport(PlayerLink link)
   {
      this.link = link;
   }

   /**
    * Starts device discovery; each device found is then searched for the
    * serial port service.
    */
   public final void start() throws BluetoothStateException
   {
      agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
      toSearch.removeAllElements();
      stopped = false;
      // Returns at once; the results arrive through the DiscoveryListener callbacks below.
      agent.startInquiry(DiscoveryAgent.GIAC, this);
   }

   /**
    * Ends a running search without reporting it
    */
   public final void stop()
   {
      stopped = true;
      pause();
   }

   /**
    * Ends a running search early: what was found so far is reported as done
    */
   public final void pause()
   {
      if (agent == null)
      {
         return;
      }
      // Emptying the queue first means the cancelled search's completion callback finds nothing
      // left, so searchNext reports the end with what was found so far.
      toSearch.removeAllElements();
      if (searchId > -1)
      {
         agent.cancelServiceSearch(searchId);
      }
      else
      {
         agent.cancelInquiry(this);
      }
   }

   public final void connect(String device) throws IOException
   {
      // Only names present in devices can be connected to.
      String url = (String) devices.get(device);
      if (url == null)
      {
         throw new IOException("Unknown device " + device);
      }
      connection = (StreamConnection) Connector.open(url);
      in = connection.openDataInputStream();
      out = connection.openDataOutputStream();
   }

   public final DataInputStream request(byte[] cmd) throws IOException
   {
      return requestWithArgs(cmd, null);
   }

   public final DataInputStream requestWithArgs(byte[] cmd, byte[] args) throws IOException
   {
      if (out == null)
      {
         throw new IOException("Not connected");
      }
      out.write(cmd);
      if (args != null)
      {
         out.write(args);
      }
      out.flush();
      // The same stream is returned on each call, so the caller must read a reply before sending
      // the next request.
      return in;
   }

   public final void close()
   {
      AppUtils.closeStream(out);
      try
      {
         if (in != null)
         {
            in.close();
         }
      }
      catch (IOException e)
      {
         // closed anyway
      }
      AppUtils.closeConnection(connection);
      // Clearing the streams makes later requests fail with Not connected until connect runs
      // again.
      out = null;
      in = null;
      connection = null;
   }

   public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
   {
      toSearch.addElement(device);
   }

   public final void inquiryCompleted(int discType)
   {
      if (discType == INQUIRY_ERROR)
      {
         report(7);
         return;
      }
      searchNext();
   }

   public final void servicesDiscovered(int transId, ServiceRecord[] records)
   {
      for (int i = 0; i < records.length; i++)
      {
         // Records without a URL for this security level are skipped below.
         String url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
         RemoteDevice device = records[i].getHostDevice();
         String name;
         try
         {
            name = device.getFriendlyName(false);
         }
         catch (IOException e)
         {
            // When the name cannot be read, the Bluetooth address serves as the key; a name seen
            // twice keeps the later URL.
            name = device.getBluetoothAddress();
         }
         if (url != null)
         {
            devices.put(name, url);
         }
      }
   }

   public final void serviceSearchCompleted(int transId, int respCode)
   {
      // Cleared before the next search starts, since searchNext sets it again only when a search
      // starts.
      searchId = -1;
      searchNext();
   }

   // Searches the next device found, or reports the end of the discovery
   private void searchNext()
   {
      while (!toSearch.isEmpty())
      {
         RemoteDevice device = (RemoteDevice) toSearch.elementAt(0);
         toSearch.removeElementAt(0);
         try
         {
            // 0x1101 is the serial port service class, so only records offering it come back. A
            // device whose search cannot start is logged and the next one is tried.
            searchId = agent.searchServices(null, new UUID[] { new UUID(0x1101) }, device, this);
            return;
         }
         catch (BluetoothStateException e)
         {
            AppUtils.logMessage("search failed: " + e.getMessage());
         }
      }
      report(6);
   }

   private void report(int code)
   {
      if (!stopped)
      {
         link.receiveEvent(null, new AppEvent(this, 2, code));
      }
   }
}
