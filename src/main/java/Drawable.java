import javax.microedition.lcdui.Graphics;

/**
 * A screen that MainCanvas shows: draw paints a whole frame, drawFrame a loading frame at a given
 * progress.
 */
public interface Drawable {
    void draw(Graphics g);

    void drawFrame(Graphics g, int progress);
}
