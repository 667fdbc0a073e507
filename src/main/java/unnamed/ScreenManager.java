/*
 * Shows menus and directory listings on two alternating implicit lists wired to the midlet's
 * select and back commands. Each show call swaps to a fresh list and records the old selection. It
 * then appends up to 52 entries, sets the selection and title, and hands the list to the midlet
 * for display. The query methods read whichever list is active.
 */
package unnamed;

import com.belnelor.jamse.JBMidlet;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ScreenManager
{
    private JBMidlet midlet;
    private List firstList;
    private List secondList;
    private boolean useFirst;
    /**
     * Holds the selection of the list that was active before the latest swap; it is -1 if that
     * list had no selection.
     */
    public int lastSelectedIndex;

    public ScreenManager(JBMidlet jbmidlet)
    {
        this.midlet = jbmidlet;
        this.firstList = this.createList();
        this.secondList = this.createList();
    }

    private List createList()
    {
        List list = new List("", List.IMPLICIT);
        list.setSelectCommand(JBMidlet.CMD_SELECT);
        list.addCommand(JBMidlet.CMD_BACK);
        list.setCommandListener(this.midlet);
        return list;
    }

    public final void showEntries(FileEntry dirTree, String title)
    {
        this.showEntries(dirTree, title, 0);
    }

    public final void showList(String[] menuStrings, int[] menuIcons, String title)
    {
        this.buildImageList(menuStrings, menuIcons, title, 0);
    }

    public final void showEntries(FileEntry dirTree, String title, int index)
    {
        this.swapLists();
        // At most 52 entries are appended, and any further children are not shown.
        for (int i = 0; i < dirTree.getChildCount() && i < 52; i++)
        {
            this.activeList().append(dirTree.getChildName(i), dirTree.getChildIcon(i));
        }
        this.applyTitleAndSelection(title, index);
    }

    private void buildImageList(String[] menuStrings, int[] menuIcons, String title, int index)
    {
        this.swapLists();
        for (int i = 0; i < menuStrings.length && i < 52; i++)
        {
            Image image = null;
            if (menuIcons != null)
            {
                // menuIcons holds indexes into the skin icon array, paired with menuStrings by
                // position, so it must be at least as long as menuStrings.
                image = App.getInstance().getSkinIcons()[menuIcons[i]];
            }
            this.activeList().append(menuStrings[i], image);
        }
        this.applyTitleAndSelection(title, index);
    }

    private void applyTitleAndSelection(String title, int index)
    {
        // An out-of-range index, such as 5 on a three-entry list, selects the last entry, index 2.
        // An empty list gets no selection.
        if (index > -1 && index < activeList().size())
        {
            activeList().setSelectedIndex(index, true);
        }
        else if (activeList().size() > 0)
        {
            activeList().setSelectedIndex(activeList().size() - 1, true);
        }
        activeList().setTitle(title);
        this.midlet.setDisplayable(activeList());
    }

    // Two lists are alternated so the new one can be filled while the old one is shown
    private void swapLists()
    {
        System.gc();
        // This must be read before useFirst flips, because activeList depends on that flag.
        this.lastSelectedIndex = this.activeList().getSelectedIndex();
        this.useFirst = !this.useFirst;
        // The fresh list goes into the slot that is now active, replacing the list that was shown
        // two swaps earlier.
        this.storeList(this.createList());
    }

    private void storeList(List list)
    {
        if (this.useFirst)
        {
            this.firstList = list;
        }
        else
        {
            this.secondList = list;
        }
    }

    public final List activeList()
    {
        if (this.useFirst)
        {
            return this.firstList;
        }
        else
        {
            return this.secondList;
        }
    }

    public final int getSelectedIndex()
    {
        return this.activeList().getSelectedIndex();
    }

    public final String getSelectedString()
    {
        return this.activeList().getString(this.activeList().getSelectedIndex());
    }

    /**
     * Compares t with the active list's title, which shows which screen is currently displayed; a
     * null title never matches.
     */
    public final boolean isShowing(String t)
    {
        if (this.activeList().getTitle() != null && this.activeList().getTitle().equals(t))
        {
            return true;
        }
        return false;
    }

}
