/*
 * Full-screen splash canvas. It fills the background, draws an image centred horizontally, and
 * prints up to four horizontally centred text lines stacked beneath it in a bold font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashScreen extends GameCanvas {
    public Image image;
    private String[] lines;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    public SplashScreen() {
        super(true);
        this.lines = new String[4];
    }

    /**
     * number must be 0..3 to fit the four-slot array.
     */
    public final void setText(String text, int number) {
        this.lines[number] = text;
    }

    /**
     * image must be set before painting. Example: a 320-pixel-high screen and an 80-pixel image
     * give y = 60. Everything is anchored top-left, and null lines are skipped but still use up a row's
     * height.
     */
    public final void paint(Graphics graphics) {
        int lineX;
        graphics.setFont(this.font);
        graphics.setColor(14138166);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        int x = (this.getWidth() - this.image.getWidth()) / 2;
        int y = (this.getHeight() - this.image.getHeight()) / 4;
        graphics.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        int base_line_y = y + this.image.getHeight();
        int i = 0;
        while (i < this.lines.length) {
            if (this.lines[i] != null) {
                lineX = (this.getWidth() - graphics.getFont().stringWidth(this.lines[i])) / 2;
                graphics.drawString(this.lines[i], lineX, base_line_y, Graphics.TOP | Graphics.LEFT);
            }
            base_line_y += this.font.getHeight();
            ++i;
        }
    }
}
