/*
 * Shows one shared yes/no form with a message, with No chosen by default. getConfirmation creates
 * or reconfigures the instance. After the select command, callers read selectedEvent and
 * selectedScreen, which return the yes or no pair depending on whether index 0 is chosen.
 */
package unnamed;

import com.belnelor.jamse.JBMidlet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ConfirmationForm extends Form
{
    /**
     * There is only one shared form, and each getConfirmation call overwrites its events, screens
     * and message, so only the latest request is answered.
     */
    private static ConfirmationForm instance;
    private Displayable yesScreen;
    private Displayable noScreen;
    private AppEvent yesEvent;
    private AppEvent noEvent;
    private ChoiceGroup choice;
    private StringItem message;

    private ConfirmationForm(AppEvent yesAction, AppEvent noAction, Displayable yesScreen, Displayable noScreen, String messageText)
    {
        super("Confirmation");
        this.yesScreen = yesScreen;
        this.noScreen = noScreen;
        this.yesEvent = yesAction;
        this.noEvent = noAction;
        this.choice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
        this.choice.append("Yes", null);
        this.choice.append("No", null);
        this.message = new StringItem(null, messageText);
        this.append(this.message);
        this.append(this.choice);
        // Index 1 is the No entry, so the default answer is No.
        this.choice.setSelectedIndex(1, true);
        this.addCommand(JBMidlet.CMD_SELECT);
    }

    public static ConfirmationForm getConfirmation(AppEvent yesEvent, AppEvent noEvent, Displayable yesNext, Displayable noNext, String confirmText)
    {
        if (instance == null)
        {
            instance = new ConfirmationForm(yesEvent, noEvent, yesNext, noNext, confirmText);
        }
        else
        {
            instance.yesEvent = yesEvent;
            instance.noEvent = noEvent;
            instance.yesScreen = yesNext;
            instance.noScreen = noNext;
            instance.message.setText(confirmText);
            // Resets the choice to No so that a Yes from an earlier confirmation does not carry
            // over into this one.
            instance.choice.setSelectedIndex(1, true);
        }
        return instance;
    }

    public final Displayable selectedScreen()
    {
        // Index 0 is the Yes entry; any other index leads to the no screen.
        if (this.choice.getSelectedIndex() == 0)
        {
            return this.yesScreen;
        }
        else
        {
            return this.noScreen;
        }
    }

    public final AppEvent selectedEvent()
    {
        if (this.choice.getSelectedIndex() == 0)
        {
            return this.yesEvent;
        }
        else
        {
            return this.noEvent;
        }
    }

}
