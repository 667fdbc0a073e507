/*
 * Draws the player screen from skin areas and keeps a local copy of the player's state.
 * receiveEvent fills that copy from status and volume events taken off the event chain, and update
 * and animate advance it between those events. Input flows one way: keyPressed maps keys to midlet
 * actions, and handleAction turns player actions into posted commands. For volume, shuffle and
 * repeat it changes its own fields first so the screen shows them at once, then schedules the
 * midlet's infoEvent a second later. mode switches between the player and a seek view whose target
 * the soft keys confirm or drop.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.belnelor.jamse.JBMidlet;

/**
 * The player screen: draws the skin with the song's title, time, state and
 * volume and the player buttons, takes the player status from the event
 * chain and turns keys into player commands.
 */
public final class PlayerCanvas extends Canvas implements EventListener
{
   // command codes of the player buttons: previous, play, pause, stop, next
   private static final int[] BUTTON_COMMANDS = { 17, 14, 13, 26, 12 };

   /**
    * 0 player, 1 seek
    */
   public int mode;
   /**
    * Seek target as a part of the song, 0..1
    */
   public double seekPosition;
   /**
    * Song length and position are in seconds: update adds one to position per call and formatTime
    * prints both as minutes and seconds.
    */
   public int songLength;
   private JBMidlet midlet;
   private ActivityMonitor monitor;
   private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private Image buttons;
   /**
    * Index into BUTTON_COMMANDS of the highlighted button; it starts on the second one, the play
    * button.
    */
   private int selectedButton = 1;
   private int position;
   private boolean playing;
   private boolean paused;
   private boolean shuffle;
   private boolean repeat;
   /**
    * The -1 makes paint show a question mark and an empty bar, and the volume actions treat it as
    * 0.
    */
   private int volume = -1; // until the PC tells it
   private String title = "";
   /**
    * Pixels the title is shifted left inside its area; it is negative while the title re-enters
    * from the right.
    */
   private int tickerOffset;

   public PlayerCanvas(JBMidlet midlet)
   {
      this.midlet = midlet;
      this.monitor = new ActivityMonitor(this);
      addCommand(JBMidlet.CMD_MENU);
      addCommand(JBMidlet.CMD_EXIT);
      addCommand(JBMidlet.CMD_HELP);
      setCommandListener(midlet);
      try
      {
         // The installed skin is used only if it was chosen and the record store holds three
         // records; otherwise the default skin loads.
         reloadSkin(App.getInstance().storedSkin && App.getInstance().getRecordCount() == 3);
      }
      catch (IOException e)
      {
         // A skin that fails to load is reported through the midlet rather than thrown from the
         // constructor.
         midlet.showError(e, null, true);
      }
   }

   /**
    * Loads the default skin or the one installed in the record store, keeps
    * which one is in use and applies its screen size.
    */
   public final void reloadSkin(boolean fromRecordStore) throws IOException
   {
      App app = App.getInstance();
      app.loadSkinProperties(fromRecordStore);
      buttons = app.loadSkinImage(fromRecordStore);
      // Saving only when the choice changes avoids a record store write on each reload.
      if (app.storedSkin != fromRecordStore)
      {
         app.storedSkin = fromRecordStore;
         app.save();
      }
      setFullScreenMode(app.isLargeScreen(fromRecordStore));
   }

   public final void setMode(int mode)
   {
      this.mode = mode;
      if (mode == 1)
      {
         // Starts the seek target at the current place, e.g. 45 s of a 180 s song gives 0.25; a
         // zero length gives 0 and avoids dividing by zero.
         seekPosition = songLength > 0 ? (double) position / songLength : 0d;
         // OK exists only while seeking and is removed again on leaving seek mode.
         addCommand(JBMidlet.CMD_OK);
      }
      else
      {
         removeCommand(JBMidlet.CMD_OK);
         midlet.addDelayedEvent(midlet.infoEvent, 500);
      }
   }

   /**
    * Posts the command of a player action; false for the actions it leaves
    * to the midlet.
    */
   public final boolean handleAction(int action)
   {
      int command;
      byte[] args = null;
      switch (action)
      {
         case JBMidlet.ACT_BTN_PRESS:
            // Re-enters with the highlighted button's action, which takes the button actions to
            // follow ACT_BTN_BACK in the order of BUTTON_COMMANDS; e.g. selectedButton 2 gives
            // ACT_BTN_BACK + 2.
            return handleAction(JBMidlet.ACT_BTN_BACK + selectedButton);
         case JBMidlet.ACT_BTN_BACK:
         case JBMidlet.ACT_BTN_PAUSE:
         case JBMidlet.ACT_BTN_STOP:
         case JBMidlet.ACT_BTN_NEXT:
            // The index is the action's distance from ACT_BTN_BACK under the same ordering, e.g.
            // ACT_BTN_STOP maps to entry 3.
            command = BUTTON_COMMANDS[action - JBMidlet.ACT_BTN_BACK];
            break;
         case JBMidlet.ACT_BTN_PLAY:
            // Play takes a path argument, unlike the other buttons, so it is handled apart.
            command = BUTTON_COMMANDS[1];
            args = new byte[2]; // an empty path: play the current song
            break;
         case JBMidlet.ACT_MENU_VOL_DWN:
            // From the unknown -1 the volume goes to 0; otherwise it drops by 10 but not below 0.
            volume = Math.max(0, volume - 10);
            command = 28;
            args = AppUtils.singleByte(volume);
            break;
         case JBMidlet.ACT_MENU_VOL_UP:
            // Counts an unknown -1 as 0, so the first press gives 10; 95 goes to 100, not 105.
            volume = Math.min(100, Math.max(0, volume) + 10);
            command = 28;
            args = AppUtils.singleByte(volume);
            break;
         case JBMidlet.ACT_MENU_SHFL:
            shuffle = !shuffle;
            command = 21;
            args = AppUtils.booleanBytes(shuffle);
            break;
         case JBMidlet.ACT_MENU_RPT:
            repeat = !repeat;
            command = 18;
            args = AppUtils.booleanBytes(repeat);
            break;
         default:
            return false;
      }
      // The field changes above happen before posting, so the repaint below already shows them; a
      // later status event overwrites them with the PC's values.
      midlet.getEventManager().post(new AppEvent(this, 3, command, args));
      midlet.addDelayedEvent(midlet.infoEvent, 1000);
      repaint();
      return true;
   }

   public final void receiveEvent(EventBus bus, AppEvent event)
   {
      // A status event must carry every key read here with the type it is cast to, or the cast or
      // unboxing throws.
      if (event.type == 5 && event.code == 8)
      {
         Hashtable status = (Hashtable) event.payload;
         playing = ((Boolean) status.get("PLAYSTATE")).booleanValue();
         paused = ((Boolean) status.get("PAUSE")).booleanValue();
         songLength = ((Integer) status.get("SONGLEN")).intValue();
         position = ((Integer) status.get("CURLEN")).intValue();
         shuffle = ((Boolean) status.get("SHFL")).booleanValue();
         repeat = ((Boolean) status.get("RPT")).booleanValue();
         // The ticker restarts only when the title changes, so repeated status for the same song
         // keeps it scrolling.
         if (!title.equals(status.get("TNAME")))
         {
            title = (String) status.get("TNAME");
            tickerOffset = 0;
         }
         repaint();
      }
      else if (event.type == 5 && event.code == 7)
      {
         volume = ((Integer) event.payload).intValue();
         repaint();
      }
      else
      {
         // Events this canvas does not handle go back to the bus for the next listener.
         bus.forward(event);
      }
   }

   /**
    * Called once a second: advances the shown time while playing
    */
   public final void update()
   {
      // Counts one second per call while playing and not paused, stopping at the song length until
      // the next status event sets position again.
      if (playing && !paused && position < songLength)
      {
         position++;
      }
      if (App.getInstance().keepBacklight)
      {
         // A two-second flash on each call keeps the light on as long as calls come at least every
         // two seconds.
         Display.getDisplay(midlet).flashBacklight(2000);
      }
   }

   /**
    * Moves the song ticker on
    */
   public final void animate()
   {
      int[] area = App.getInstance().getSkinIntArray("title");
      // Scrolls only a title wider than its area: with area width 100 and a 160 px title the
      // offset runs 0, 4, … up to 164, then jumps to -100, so the text re-enters at the area's
      // right edge.
      if (App.getInstance().isSongTicker() && font.stringWidth(title) > area[2])
      {
         tickerOffset = tickerOffset > font.stringWidth(title) ? -area[2] : tickerOffset + 4;
      }
      else
      {
         tickerOffset = 0;
      }
   }

   /**
    * Repaints the screen, or with a nonzero part only the song title
    */
   public final void refresh(int part)
   {
      if (part == 0)
      {
         repaint();
         return;
      }
      int[] area = App.getInstance().getSkinIntArray("title");
      // Only the title strip is repainted, with its height taken from the font as in paint.
      repaint(area[0], area[1], area[2], font.getHeight());
   }

   protected final void keyPressed(int keyCode)
   {
      // Game keys and shortcut characters are compared with this translated value, while the soft
      // keys are tested on the raw keyCode.
      int key = monitor.translateKey(keyCode);
      // in full screen mode the soft keys reach the canvas: in seek mode they
      // stand for Exit (left) and OK (right), else they open the menu
      if (keyCode == -6 || keyCode == -7)
      {
         midlet.commandAction(mode == 0 ? JBMidlet.CMD_MENU : keyCode == -6 ? JBMidlet.CMD_EXIT : JBMidlet.CMD_OK, this);
         return;
      }
      if (mode == 1)
      {
         if (key == LEFT)
         {
            // Each press moves the target by a twentieth of the song, kept within 0..1; the seek
            // itself is sent only on OK.
            seekPosition = Math.max(0d, seekPosition - 0.05d);
         }
         else if (key == RIGHT)
         {
            seekPosition = Math.min(1d, seekPosition + 0.05d);
         }
         repaint();
         return;
      }
      switch (key)
      {
         case UP:
            midlet.handleAction(JBMidlet.ACT_MENU_VOL_UP);
            break;
         case DOWN:
            midlet.handleAction(JBMidlet.ACT_MENU_VOL_DWN);
            break;
         case LEFT:
            // Adding the length before taking the remainder keeps the index non-negative, so 0
            // wraps to 4.
            selectedButton = (selectedButton + BUTTON_COMMANDS.length - 1) % BUTTON_COMMANDS.length;
            break;
         case RIGHT:
            selectedButton = (selectedButton + 1) % BUTTON_COMMANDS.length;
            break;
         case FIRE:
            midlet.handleAction(JBMidlet.ACT_BTN_PRESS);
            break;
         default:
            // Every KEY_CHARS entry whose first character matches fires its shortcut, unless the
            // stored action is 0 or less.
            for (int i = 0; i < JBMidlet.KEY_CHARS.length; i++)
            {
               // shortcut 0 is " - - ", no action
               if (JBMidlet.KEY_CHARS[i].charAt(0) == key && App.getInstance().shortcuts[i] > 0)
               {
                  midlet.handleAction(App.getInstance().shortcuts[i]);
               }
            }
      }
      repaint();
   }

   protected final void paint(Graphics g)
   {
      App app = App.getInstance();
      int[] color = app.getBackgroundColor();
      // Packs the skin's red, green and blue parts into one 0xRRGGBB value, e.g. {0, 0, 0} gives
      // 0.
      int background = (color[0] << 16) | (color[1] << 8) | color[2];
      g.setColor(background);
      g.fillRect(0, 0, getWidth(), getHeight());
      // Text and lines use the inverse colour, e.g. white on a black background.
      g.setColor(0xFFFFFF ^ background);
      g.setFont(font);

      int[] area = app.getSkinIntArray("title");
      // Clipping to the title area hides the parts of a shifted title outside it; the full clip is
      // restored for the rest of the screen.
      g.setClip(area[0], area[1], area[2], font.getHeight());
      g.drawString(title, area[0] - tickerOffset, area[1], Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, getWidth(), getHeight());

      area = app.getSkinIntArray("time");
      g.drawString(formatTime(position) + " / " + formatTime(songLength), area[0], area[1], Graphics.TOP | Graphics.LEFT);

      area = app.getSkinIntArray("state");
      String state = paused ? "Paused" : playing ? "Playing" : "Stopped";
      g.drawString(state + (shuffle ? "  Shuffle" : "") + (repeat ? "  Repeat" : ""), area[0], area[1], Graphics.TOP | Graphics.LEFT);

      area = app.getSkinIntArray("volume");
      g.drawRect(area[0], area[1], area[2], area[3]);
      // The fill is proportional: a 50 px bar at volume 30 fills 15 px, and an unknown volume
      // fills nothing.
      g.fillRect(area[0], area[1], area[2] * Math.max(0, volume) / 100, area[3]);
      g.drawString("Vol " + (volume < 0 ? "?" : String.valueOf(volume)), area[0], area[1] + area[3] + 2, Graphics.TOP | Graphics.LEFT);

      area = app.getSkinIntArray("buttons");
      // The buttons image holds one equal cell per command, and the frame is drawn around the
      // selected cell.
      int width = buttons.getWidth() / BUTTON_COMMANDS.length;
      g.drawImage(buttons, area[0], area[1], Graphics.TOP | Graphics.LEFT);
      g.drawRect(area[0] + selectedButton * width, area[1], width - 1, buttons.getHeight() - 1);

      if (mode == 1)
      {
         area = app.getSkinIntArray("seek");
         g.drawRect(area[0], area[1], area[2], area[3]);
         // The seek time shown is the target part of the length, e.g. 0.25 of 180 s shows 0:45.
         g.fillRect(area[0], area[1], (int) (area[2] * seekPosition), area[3]);
         g.drawString("Seek " + formatTime((int) (songLength * seekPosition)), area[0], area[1] + area[3] + 2, Graphics.TOP | Graphics.LEFT);
      }
   }

   private static String formatTime(int seconds)
   {
      // E.g. 125 seconds gives 2:05, where the added zero keeps two digits for the seconds.
      int s = seconds % 60;
      return seconds / 60 + (s < 10 ? ":0" : ":") + s;
   }
}
