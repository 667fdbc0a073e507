/*
 * Turns key codes into game actions through the wrapped canvas, and sets a static flag on each
 * translateKey call that callers poll and clear.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ActivityMonitor
{
    private static boolean keyTranslated;
    private Canvas canvas;

    public ActivityMonitor(Canvas canvas)
    {
        this.canvas = canvas;
    }

    public final int translateKey(int i)
    {
        keyTranslated = true;
        return this.resolveGameAction(i);
    }

    public final int peekGameAction(int i)
    {
        return this.resolveGameAction(i);
    }

    // Negative key codes are mapped to game actions by the canvas
    private int resolveGameAction(int i)
    {
        if (i < 0)
        {
            i = this.canvas.getGameAction(i);
        }
        return i;
    }

    /**
     * Returns whether translateKey ran since the previous call, then resets the flag, so each
     * translation is reported once.
     */
    public static boolean takeActionPending()
    {
        boolean flag = keyTranslated;
        keyTranslated = false;
        return flag;
    }

}
